package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog of a given pixel size showing a layout (the sign-up statement with its WebView). The
 * content is set in the constructor, so findViewById works before show().
 */
public class WebViewDialog extends Dialog {

	public WebViewDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}
}
