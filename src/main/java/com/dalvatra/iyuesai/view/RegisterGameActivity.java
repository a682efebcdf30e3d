/*
 * Opens the game registration form in a WebView for a logged-in user and offers a pay button that
 * leads to the user's games list. onCreate sends users who are not logged in to login and closes,
 * so the form is loaded only with a login name and passport. The form URL carries the URI-encoded
 * login name and passport, the game and group ids, the check flag, the content server, the type
 * and a timestamp. The pay action becomes visible after the page navigates to another link.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import java.util.Calendar;

public class RegisterGameActivity extends BaseActivity {
    public static final int LOGLEVEL = 4;
    public static final String TAG = "RegisterGameActivity";
    
    GamePage mGame = new GamePage();
	int mGameId;
	int mGroupId;
	int mType;
	/**
	 * Comes from the intent's "data" extra and is sent to the form as needCheck.
	 */
	int mNeedCheck;
    
	View mLayProgress;
	TextView mTxtAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() does not return early, so onCreate returns explicitly before loading the form.
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(this);
			finish();
			return;
		}
		setContentView(R.layout.register_game);
		// The game, group, type and check values default to 0 when the intent lacks them.
		mGameId = getIntent().getIntExtra("gameId", 0);
		mGroupId = getIntent().getIntExtra("groupId", 0);
		mType= getIntent().getIntExtra("type", 0);
		mNeedCheck = getIntent().getIntExtra("data", 0);
		__initView();
		__initEvent();
		__getDetail();
	}
	
	private void __getDetail() {
		Calendar ca = Calendar.getInstance();  
		
		String url = Setting.getServer(Setting.REGISTER_SERVER_KEY)+
				"form.html?loginName=%s&loginType=default&passport=%s&gameId=%d&groupId=%d&needCheck=%d&server=%s&type=%d&r_temp=%d";
		// Uri.encode keeps reserved characters in the login name and passport from breaking the
		// query string; r_temp is the current time in milliseconds, so the URL changes on each
		// load.
		url = String.format(url,Uri.encode(Setting.getLoginName()),Uri.encode(Setting.getPassport()),
				mGameId,mGroupId,mNeedCheck,
				Setting.getServer(Setting.CONTENT_SERVER_KEY),mType,
				ca.getTimeInMillis());
		WebView web = (WebView) findViewById(R.id.webView);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		web.setAnimationCacheEnabled(false);
		
		web.setWebViewClient(new WebViewClient() {
			// Any in-page navigation, such as after the form is submitted, loads in this view and
			// also shows the pay button.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				
				mTxtAction.setVisibility(View.VISIBLE);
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
		mLayProgress = findViewById(R.id.layProgress);
        mTxtAction = (TextView) findViewById(R.id.txtAction);
        // The pay button sits in the top bar; it stays hidden until shouldOverrideUrlLoading makes
        // it visible.
        mTxtAction.setText("支付");
    }
	
	private void __initEvent() {
        mTxtAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterGameActivity.this, MyGameActivity.class);
				// Type 1 is passed to the games list screen; this screen stays open underneath.
				intent.putExtra("type", 1);
				startActivity(intent);
			}
        });
    }
}
