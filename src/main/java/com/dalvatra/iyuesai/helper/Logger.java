package com.dalvatra.iyuesai.helper;

import android.util.Log;
import android.widget.Toast;

import com.dalvatra.iyuesai.BuildConfig;
import com.dalvatra.iyuesai.MyApplication;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Log output and toasts. The level is an android.util.Log priority (3 debug, 4 info); debug lines
 * are dropped in release builds.
 */
public class Logger {
	private static final int MIN_LEVEL = BuildConfig.DEBUG ? Log.VERBOSE : Log.INFO;

	public static void info(int level, String tag, String fmt, Object... args) {
		if (level < MIN_LEVEL) {
			return;
		}
		String msg = fmt;
		if (args.length > 0) {
			try {
				msg = String.format(fmt, args);
			} catch (IllegalFormatException e) {
				msg = fmt + " " + Arrays.toString(args);
			}
		}
		Log.println(level, tag, String.valueOf(msg));
	}

	public static void error(int level, String tag, Throwable e, Object... args) {
		String msg = args.length > 0 ? Arrays.toString(args) : String.valueOf(e);
		Log.e(tag, msg, e);
	}

	/** A short toast; safe from any thread. */
	public static void toast(final String msg) {
		MyApplication.runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
