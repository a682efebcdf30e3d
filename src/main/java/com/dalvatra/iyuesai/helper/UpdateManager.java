/*
 * Asks Version for an update hint and turns it into a dialog that cannot be dismissed without
 * pressing a button. When no update is due, the callback gets GO_ON at once and no dialog is
 * shown.
 */
package com.dalvatra.iyuesai.helper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalvatra.iyuesai.MyApplication;

/**
 * The dialog side of Version.check. The callback gets 2 to go on normally, 1 when the user went
 * to the download. A forced update leaves no way on: the download opens, or the app closes.
 */
public class UpdateManager {
	public static final int GO_ON = 2;
	public static final int UPDATING = 1;

	private Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdate(final IHttpCallback callback) {
		// Any hint other than OK or FORCE_UPDATE is treated as an optional update.
		final int hint = Version.versionHint();
		if (hint == Version.OK) {
			callback.handle(GO_ON, null);
			return;
		}
		final boolean force = hint == Version.FORCE_UPDATE;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(Version.nowVersionTitle)
				.setMessage(Version.nowVersionMessage)
				.setCancelable(false)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Intent.ACTION_VIEW,
								Uri.parse(Setting.getServer(Setting.UPDATE_URL_KEY)));
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// A device with no app for the URL only gets a toast; the steps below run
						// either way.
						try {
							mContext.startActivity(it);
						} catch (ActivityNotFoundException e) {
							Logger.toast("无法打开下载地址");
						}
						// After a forced update's download the app closes instead of going on; an
						// optional update reports UPDATING even when the download could not open.
						if (force) {
							MyApplication.getInstance().closeAll();
						} else {
							callback.handle(UPDATING, null);
						}
					}
				});
		if (force) {
			builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyApplication.getInstance().closeAll();
				}
			});
		} else {
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.handle(GO_ON, null);
				}
			});
		}
		builder.show();
	}
}
