package com.dalvatra.iyuesai.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's sharing of a ready-made text: SMS through the SMS compose intent, the other targets
 * (QQ, WeChat, Weibo) through Android's share intent, where the user picks the app.
 */
public class ShareUtil {

	public static void _shareSms(Activity a, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		ImageUtil.startActivity(a, intent, -1);
	}

	public static void _shareQQ(Activity a, String text) {
		__share(a, text, "分享到QQ");
	}

	public static void _shareWeix(Activity a, String text) {
		__share(a, text, "分享给微信好友");
	}

	public static void _shareWinxzone(Activity a, String text) {
		__share(a, text, "分享到微信朋友圈");
	}

	public static void _shareSina(Activity a, String text) {
		__share(a, text, "分享到新浪微博");
	}

	/**
	 * Callers pass every activity result here for third-party sharing. The share and SMS intents
	 * return no result that needs handling, so there is nothing to forward.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static void __share(Activity a, String text, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		ImageUtil.startActivity(a, Intent.createChooser(intent, title), -1);
	}
}
