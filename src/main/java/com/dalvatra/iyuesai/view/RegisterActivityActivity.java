/*
 * Shows an activity registration page in a WebView. It builds the page URL from the activity id
 * passed in the intent, the saved passport and the content server, and adds the current time in
 * milliseconds as r_temp so that each load asks for a fresh page. Links open inside the same view,
 * SSL errors cancel the load, and the progress overlay hides when loading reaches 100%.
 */
package com.dalvatra.iyuesai.view;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import java.util.Calendar;

public class RegisterActivityActivity extends BaseActivity {
    public static final int LOGLEVEL = 4;
    public static final String TAG = "RegisterActivityActivity";
    
    GamePage mGame = new GamePage();
	/**
	 * Taken from the intent's "id" extra and put unencoded into the page URL.
	 */
	String activityId;
    
	View mLayProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_game);
		activityId = getIntent().getStringExtra("id");
		__initView();
		__initEvent();
		__getDetail();
	}
	
	private void __getDetail() {
		Calendar ca = Calendar.getInstance();  
		
		String url = Setting.getServer(Setting.REGISTER_SERVER_KEY)+"activity.html?activityId=%s&passport=%s&server=%s&r_temp=%d";
		url = String.format(url,activityId, Setting.getPassport(), Setting.getServer(Setting.CONTENT_SERVER_KEY),ca.getTimeInMillis());
		WebView web = (WebView) findViewById(R.id.webView);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		web.setAnimationCacheEnabled(false);
		
		web.setWebViewClient(new WebViewClient() {
			// Loads every clicked link in this WebView rather than handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true; 
			}
			// Cancels on any certificate error, so the page does not load.
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
				handler.cancel();
			}
		});  
		
		web.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView webView, int newProgress) {
				super.onProgressChanged(webView, newProgress);
				if (newProgress==100) {
					mLayProgress.setVisibility(View.GONE);
				}
			}
		});
		web.loadUrl(url);
	}
	
	private void __initView() {
		setTopBarBack("报名");
		// Kept as a field so the WebChromeClient can hide it when loading completes.
		mLayProgress = findViewById(R.id.layProgress);
    }
	
	private void __initEvent() {
    }
}
