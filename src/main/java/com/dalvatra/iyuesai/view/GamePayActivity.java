/*
 * Shows a WebView with a title that loads one of three pages, chosen by the "type" extra. These
 * are a signup payment page, a photo payment page, or a URL passed in the intent. The payment URLs
 * are built from intent ids, the stored passport and the current time. For the two payment pages,
 * the activity is exposed to the page script as "wisdom_pay", whose goTo opens the next screen and
 * closes this one.
 */
package com.dalvatra.iyuesai.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import java.util.ArrayList;
import java.util.Calendar;

public class GamePayActivity extends BaseActivity {

	public static final int LOGLEVEL = 4;
	public static final String TAG = "GamePlayActivity";
	
	/**
	 * The "type" extra is compared against these as strings. Any other value leaves the URL empty.
	 */
	public static final String PAY = "0";
	public static final String WEB = "1";
	public static final String PHOTOPAY = "2";
	
	GamePage mGame = new GamePage();
	
	String uri;
	String gameId;
	String groupId;
	String signupId;
	String photoOrderId;
	String photoId;
	String type;
	String titleBar;
	
	View mLayProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_game);
		
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		// Each branch reads only the extras its page needs, and the other fields stay null.
		if (type.equals(PAY)) {
			gameId = intent.getStringExtra("gameId");
			groupId = intent.getStringExtra("groupId");
			signupId = intent.getStringExtra("data");
			titleBar = "支付";
		}
		else if (type.equals(PHOTOPAY)) {
			gameId = intent.getStringExtra("gameId");
			photoId = intent.getStringExtra("id");
			photoOrderId = intent.getStringExtra("photoorderid");
			titleBar = "支付";
		} else if (type.equals(WEB)) {
			uri = intent.getStringExtra("url");
			titleBar = intent.getStringExtra("title");
		}
		// titleBar must be set before __initView uses it. __initView must run before __getDetail,
		// because the progress callback hides mLayProgress.
		__initView();
		__initEvent();
		__getDetail();
	}
	
	private void __initEvent() {
		
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void __getDetail() {
		String url = "";
		WebView mWebView = (WebView) findViewById(R.id.webView);
		if (type.equals(PAY)) {
			Calendar ca = Calendar.getInstance();
			// r_temp is the current time in milliseconds, so every request URL differs and a
			// cached copy is not reused.
			url = String.format(Setting.PAY_URL + "pay.shtml" +
					"?gameId=%s&groupId=%s&signupId=%s&passport=%s&type=phone&r_temp=%d",
					gameId, groupId, signupId, Setting.getPassport(), ca.getTimeInMillis());
			// The page script can call goTo through the name "wisdom_pay", because goTo is marked
			// @JavascriptInterface.
			mWebView.addJavascriptInterface(this, "wisdom_pay");
		} else if (type.equals(PHOTOPAY)) {
			Calendar ca = Calendar.getInstance();
			url = String.format(Setting.PAY_URL + "photopay.shtml" +
					"?gameId=%s&photoId=%s&photoOrderId=%s&passport=%s&type=phone&r_temp=%d",
					gameId, photoId, photoOrderId, Setting.getPassport(), ca.getTimeInMillis());
			mWebView.addJavascriptInterface(this, "wisdom_pay");
		} else if (type.equals(WEB)) {
			url = uri;
		}

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		mWebView.setAnimationCacheEnabled(false);
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel(); // 证书无效时拒绝加载
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The progress overlay is hidden only when loading reaches 100.
				if (newProgress == 100) {
					mLayProgress.setVisibility(View.GONE);
				}
			}
		});
		
		mWebView.loadUrl(url); // 加载页面

	}
	
	@JavascriptInterface
	public void goTo(String uri) {
		// "game" opens the game detail list, with gameId parsed to an int, and "photo" opens the
		// purchased photo. Any value closes this screen.
		if (uri.equals("game")) {
			startActivity(new Intent(this, GameDetailListActivity.class).putExtra("gameId", Integer.parseInt(gameId)));
		} else if (uri.equals("photo")) {
			__showSelectedPic();
		}
		finish();
	}
	
	/**
	 * 选择查看显示图片
	 * */
	private void __showSelectedPic() {
		// The list holds one entry, the photo id, and viewing starts at position 0.
		ArrayList<String> listUrl = new ArrayList<String>();
		listUrl.add(photoId);
		Intent i = new Intent(GamePayActivity.this, ImageSliderActivity.class);
		i.putStringArrayListExtra("image_list", listUrl);
		i.putExtra("init_pos", 0);
        i.putExtra("type", 0);
        i.putExtra("paytype", 0);
		i.putExtra("data", ImageSliderActivity.SHOWQDS);
		 i.putExtra("message_status", 0);
		 i.putExtra("gameId", gameId);
		startActivity(i);
	}

	private void __initView() {
		setTopBarBack(titleBar);
		mLayProgress = findViewById(R.id.layProgress);
	}
	
}
