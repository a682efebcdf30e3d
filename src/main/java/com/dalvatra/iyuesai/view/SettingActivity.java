/*
 * Builds the system settings screen. onCreate inflates the layout, and __initView looks up the
 * rows, hiding the change-password and logout rows when Setting reports no login. __initEvent then
 * makes this activity the click listener for those rows. onClick dispatches by view id to the
 * password, about, feedback or privacy screens, to the application's logout, or to a delayed cache
 * clean. The cache clean is guarded by mClearCacheClick, so repeated taps while one is pending
 * start only one clean.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CacheManager;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.LoginNRegister;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{
	public static final String TAG="SettingFragment";	
	public static final int LOGLEVEL=4;
	public static final int LOGOUT = 1000;
	
	ToggleButton mBtnMessageRemind;
	View mLayChangePwd,mLayLogout;
	View txtResetPwd;
	RelativeLayout mLaySysAbout;
	RelativeLayout mLaySysFeedBack;
	RelativeLayout mLayClearCache;
	ProgressBar mProgressClearCache;
	LoginNRegister mLoginNReg=new LoginNRegister();
	/**
	 * Set when a cache clean is queued and cleared when it finishes, so taps in between are
	 * ignored.
	 */
	private boolean mClearCacheClick=false;
	
	View mMenu_myPrivacy; //我的隐私
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.personal_setting_last);
		// __initView must run before __initEvent, because the listeners are attached to the views
		// it looks up.
		__initView();
		__initEvent();
	}
	
	/**
	 * 初始化view
	 */
	private void __initView() {		
		mLayChangePwd=findViewById(R.id.layChangePwd);
		mLayLogout=findViewById(R.id.layLogout);		
		mBtnMessageRemind=(ToggleButton)findViewById(R.id.btnMessageRemind);
		mLaySysAbout=(RelativeLayout)findViewById(R.id.laySysAbout);
		mLaySysFeedBack=(RelativeLayout)findViewById(R.id.laySysFeedBack);
		mLayClearCache=(RelativeLayout)findViewById(R.id.layClearCache);
		mProgressClearCache=(ProgressBar)findViewById(R.id.progressClearCache);
		
		mMenu_myPrivacy=(LinearLayout)findViewById(R.id.menu_myPrivacy);
		if(!Setting.isLoggined()){
			//未登录时隐藏修改密码和退出登录
			mLayChangePwd.setVisibility(View.GONE);
			mLayLogout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 初始化事件
	 */
	private void __initEvent(){
		mLayChangePwd.setOnClickListener(this);
		mLaySysAbout.setOnClickListener(this);
		mLayLogout.setOnClickListener(this);
		mLaySysFeedBack.setOnClickListener(this);
		mLayClearCache.setOnClickListener(this);
		setTopBarBack("系统设置");
		mMenu_myPrivacy.setOnClickListener(this);
		
		mBtnMessageRemind.setOnCheckedChangeListener(mBtnMessageRemindListener);		
	}
	
	CompoundButton.OnCheckedChangeListener mBtnMessageRemindListener=new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	};
	
	/***
	 * 按钮事件
	 */
	@Override
	public void onClick(View view) {
        switch (view.getId()) {
        case R.id.layChangePwd:
        	_showChangePwd();        	
            break;
        case R.id.laySysAbout:
        	_showAbout();
            break; 
        case R.id.menu_myPrivacy:  //我的隐私
        	Intent intent = new Intent(this,
					SettingPrivacyActivity.class);
			startActivity(intent);			
            break; 
        case R.id.layClearCache:
        	if(!mClearCacheClick) {
        		mClearCacheClick=true;
        		mProgressClearCache.setVisibility(View.VISIBLE);
        		// A Handler built with no Looper argument binds to the current thread's looper,
        		// here the UI thread, so the Runnable also runs there and may touch views. The 500
        		// ms delay leaves the UI thread free to draw the progress bar before
        		// CacheManager.clean runs.
        		Handler handler=new Handler();
        		handler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    					CacheManager.clean(true);
						
						DialogUtil.alert(SettingActivity.this, "清理缓存", "缓存数据清理完毕！");		
						mProgressClearCache.setVisibility(View.GONE);
						// Cleared only after the clean and the alert, so a new tap is accepted
						// once this run has ended.
						mClearCacheClick=false;
    				}
            	}, 500);
        	}			
            break;
        case R.id.laySysFeedBack:
        	_showFeedBack();
            break;  
        case R.id.layLogout:
        	// Logout is delegated to the application singleton, with this activity passed as the
        	// context.
        	MyApplication.getInstance()._logOut(SettingActivity.this);
        	break;
        }
    }
	
	/**
	 * 显示修改密码页面
	 */
	private void _showChangePwd(){
    	Intent intent = new Intent(SettingActivity.this, PasswordActivity.class);
    	intent.putExtra("type", PasswordActivity.CHANGE_PWD);
    	startActivity(intent);    	
	}
	
	private void _showAbout(){
    	Intent intent = new Intent(SettingActivity.this, AboutPageActivity.class);
    	startActivity(intent);    	
	}	
	
	private void _showFeedBack(){		
		Intent intent = new Intent(SettingActivity.this, FeedBackPageActivity.class);
    	startActivity(intent); 
	}	
}
