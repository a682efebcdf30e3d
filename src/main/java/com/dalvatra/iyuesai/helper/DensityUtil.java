/*
 * Converts dp and sp to whole pixels for the current display, adding 0.5 to round; 10dp at density
 * 1.5 gives 15.
 */
package com.dalvatra.iyuesai.helper;

import android.util.DisplayMetrics;

import com.dalvatra.iyuesai.MyApplication;

public class DensityUtil {

	public static int dip2px(float dp) {
		return (int) (dp * __metrics().density + 0.5f);
	}

	public static int sp2px(float sp) {
		return (int) (sp * __metrics().scaledDensity + 0.5f);
	}

	private static DisplayMetrics __metrics() {
		return MyApplication.getInstance().getResources().getDisplayMetrics();
	}
}
