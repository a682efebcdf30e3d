package com.dalvatra.iyuesai.helper;

public class DateTimeUtil {

	/** "yyyy-MM-dd HH:mm", the format of the editor's date fields. */
	public static String getYMDHMByTime(long millis) {
		return RegexUtils.getTimeNoSecond(millis);
	}
}
