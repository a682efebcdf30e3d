package com.dalvatra.iyuesai.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Input checks, image size variants and the date formats of the screens. Date helpers read the
 * server's "yyyy-MM-dd HH:mm:ss" (with or without seconds or zone) and never throw: what cannot be
 * read comes back unchanged, or as 0 for a time value.
 */
public class RegexUtils {

	/** Tried in order; parsing stops at the end of the pattern, so the longer forms come first. */
	private static final String[] SERVER_FORMATS = { "yyyy-MM-dd HH:mm:ssZ", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static boolean checkMobile(String s) {
		return __match("1[3-9]\\d{9}", s);
	}

	public static boolean checkEmail(String s) {
		return __match("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", s);
	}

	/** 2-16 characters: Chinese, letters, digits and "_" (R.string.register_nickname_hint2). */
	public static boolean checkNickName(String s) {
		return __match("[\\u4e00-\\u9fa5A-Za-z0-9_]{2,16}", s);
	}

	/** 6-20 letters, digits or the shifted digit-row symbols, case sensitive. */
	public static boolean checkPwd(String s) {
		return __match("[A-Za-z0-9!@#$%^&*()]{6,20}", s);
	}

	public static boolean checkDigit(String s) {
		return __match("\\d+", s);
	}

	public static boolean checkDecimals(String s) {
		return __match("\\d+\\.?\\d*|\\.\\d+", s);
	}

	private static boolean __match(String regex, String s) {
		return s != null && Pattern.matches(regex, s);
	}

	/**
	 * Inserts a size variant before the extension: ("a/b.jpg", "_3_80") gives "a/b_3_80.jpg". A
	 * query stays at the end; a name without extension gets the suffix appended.
	 */
	public static String getImageNewUri(String uri, String suffix) {
		if (uri == null) {
			return null;
		}
		int q = uri.indexOf('?');
		String path = q < 0 ? uri : uri.substring(0, q);
		String query = q < 0 ? "" : uri.substring(q);
		int dot = path.lastIndexOf('.');
		if (dot <= path.lastIndexOf('/')) {
			return path + suffix + query;
		}
		return path.substring(0, dot) + suffix + path.substring(dot) + query;
	}

	/** Epoch milliseconds of text read with pattern (else with the server formats), or 0. */
	public static long getTimeValue(String text, String pattern) {
		Date d = __parse(text, pattern);
		if (d == null) {
			d = __parse(text);
		}
		return d == null ? 0 : d.getTime();
	}

	/** Short form for list rows, e.g. "08-19 10:30". */
	public static String getTime(String serverTime) {
		return __format(serverTime, "MM-dd HH:mm");
	}

	/** Full form ending with seconds, "yyyy-MM-dd HH:mm:ss". */
	public static String getTime2(String serverTime) {
		return __format(serverTime, "yyyy-MM-dd HH:mm:ss");
	}

	/** Reply and comment times, "yyyy-MM-dd HH:mm". */
	public static String getTime6(String createDate) {
		return standardTime(createDate);
	}

	public static String getDate3(String serverDate) {
		return __format(serverDate, "yyyy-MM-dd");
	}

	/** Dot-separated date, so that two of them can be joined with "-". */
	public static String getDate4(String serverDate) {
		return __format(serverDate, "yyyy.MM.dd");
	}

	/** "yyyy-MM-dd HH:mm", the form the editor splits on " ", "-" and ":". */
	public static String standardTime(String serverTime) {
		return __format(serverTime, "yyyy-MM-dd HH:mm");
	}

	public static String getTimeNoSecond(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}

	/** Whole days from start to end; a null start means now, an unreadable date gives 0. */
	public static int getIntervalDays(String start, String end) {
		Date from = start == null ? new Date() : __parse(start);
		Date to = __parse(end);
		if (from == null || to == null) {
			return 0;
		}
		return (int) ((to.getTime() - from.getTime()) / DAY);
	}

	private static String __format(String serverTime, String pattern) {
		Date d = __parse(serverTime);
		return d == null ? serverTime : new SimpleDateFormat(pattern, Locale.CHINA).format(d);
	}

	private static Date __parse(String text) {
		for (String pattern : SERVER_FORMATS) {
			Date d = __parse(text, pattern);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	private static Date __parse(String text, String pattern) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(text.trim().replace('T', ' '));
		} catch (ParseException e) {
			return null;
		}
	}
}
