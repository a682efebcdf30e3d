/*
 * Builds dialogs in code on the caller's context. Every helper shows its dialog at once except
 * createLoadingDialog. Button results reach callers as IHttpCallback calls with a fixed code: 0
 * for alertCallback and cancel, 1 for OK.
 */
package com.dalvatra.iyuesai.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

/**
 * Loading dialogs, alerts and confirmations.
 */
public class DialogUtil {

	/** A loading dialog with a spinner and the message, not shown yet. Back cancels it. */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setGravity(Gravity.CENTER);
		int pad = DensityUtil.dip2px(16);
		lay.setPadding(pad, pad, pad, pad);
		lay.addView(new ProgressBar(context));
		TextView txt = new TextView(context);
		txt.setText(msg);
		lay.addView(txt);
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(lay);
		// Back dismisses the dialog but a touch outside does not, so a stray tap cannot close the
		// spinner.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * The returned dialog is already showing and stays until it is dismissed or cancelled with
	 * back.
	 */
	public static Dialog showLoadingDialog(Context context, String msg) {
		Dialog dialog = createLoadingDialog(context, msg);
		dialog.show();
		return dialog;
	}

	public static void alert(Context context, String title, String msg) {
		alert(context, title, msg, null);
	}

	/** After OK the focus view, when given, takes the focus. */
	public static void alert(Context context, String title, String msg, final View focus) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (focus != null) {
							focus.requestFocus();
						}
					}
				}).show();
	}

	/** An alert whose closing, by OK or back, calls callback.handle(0, null). */
	public static void alertCallback(Context context, String title, String msg, final IHttpCallback callback) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Any dismissal triggers this, including one made in code.
				callback.handle(0, null);
			}
		});
		dialog.show();
	}

	/** OK calls onOk; cancel calls onCancel when given. */
	public static void confirm(Context context, String title, String msg, final IHttpCallback onOk,
			final IHttpCallback onCancel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// onOk must not be null; back closes the dialog without calling either
						// callback.
						onOk.handle(1, null);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onCancel != null) {
							onCancel.handle(0, null);
						}
					}
				}).show();
	}
}
