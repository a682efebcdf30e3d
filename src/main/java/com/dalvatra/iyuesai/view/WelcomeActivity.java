/*
 * Runs the app's launch screen, which takes one of two paths depending on whether the intent
 * carries a "type" extra. With the extra, it makes sure the user is logged in, then opens
 * MyMessageActivity from __launchByType. Without it, it sets up the views, push and the device
 * token, then waits for Version.check before loading counts, launch info and prefetched data. For
 * logged-in users, __getLaunchInfo schedules __launch, which opens the home page after a delay
 * unless back was pressed first. For logged-out users, the login, register, QQ and Sina buttons
 * lead to the home page through onActivityResult or updateLoginData.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Network;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.UMLoginUtil;
import com.dalvatra.iyuesai.helper.Version;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "WelcomeActivity";
	ImageView mImg;
	private ScaleAnimation mInfoShowAnim;
	
	//点击欢迎页面后，进行的登录或注册
	ImageView mImgLogin,mImgRegister,mImgLoginQQ,mImgLoginSina;
	View mLayLoginReg; //登录注册布局
	public static final int MAX_DURATION = 3000;
	//组织者指南/约游戏/游戏好友/
	View mLoginNavigationAppointgame,mLoginNavigationGamefriend;
	TextView mTxtNext;
	TextView mTxtGameNum;
	TextView mTxtFriendNum;
	View mLayWelcomeWelcome;
	/**
	 * Request code for the login button's LoginActivity; onActivityResult goes on to the home page
	 * only when it comes back with RESULT_OK.
	 */
	private static final int ISLOGIN = 1003;
	
	/**
	 * Setting key for the launch image path; __getLaunchInfo writes it and the next normal launch
	 * reads it to show the image before the server answers.
	 */
	private static final String WELCOME_IMG = "welcome_img";
	private static final int LOGLEVEL = 4;
	/**
	 * Loading dialog created in onCreate; click handlers show it and __showHomePage dismisses it.
	 */
	Dialog MyDialog = null;
	/**
	 * Notification type taken from the "type" extra; non-null selects the notification path and is
	 * forwarded to MyMessageActivity.
	 */
	String mType;
	private static final int NOTIFICATION_LAUNCH = 1001;
	LoginNRegister mLoginNReg = new LoginNRegister();
	MyPage mMyPage = new MyPage();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome2);
		MyDialog = DialogUtil.createLoadingDialog(WelcomeActivity.this, "进入中...");
		
	    // Posting defers __normalLaunch until after onCreate returns, so it runs later on the same
	    // thread's message queue.
	    new Handler().post(new Runnable(){
			@Override
			public void run() {
				__normalLaunch();
			}
	    });
	    
	}
	
	
	private void __normalLaunch(){
		mType = this.getIntent().getStringExtra("type");
		if(mType != null){
			Logger.info(LOGLEVEL, TAG, "onCreate-notification-type=%s",mType);
			// Logged-out users must log in first; onActivityResult then calls __launchByType for
			// NOTIFICATION_LAUNCH whatever the result code.
			if(!Setting.isLoggined()){
				Intent it = new Intent(this,LoginActivity.class);
				startActivityForResult(it, NOTIFICATION_LAUNCH);
			} else {
				__launchByType();
			}
		} else{
			
			__initView();
			__initEvent();
			try{
				
				String _imgurl = Setting.getItem(WELCOME_IMG);
				// An empty stored value means no launch image has been cached, so the layout's own
				// image stays.
				if (!_imgurl.equals(""))
					MyImageLoader.getInstance().displayImageResize(Setting.getServer(Setting.IMAGE_SERVER_KEY) + _imgurl, mImg, 0, 0, new MyImageLoader.IShowImage(){
						@Override
						public void show(ImageView img) {
							
						}
					});
				// 设置消息推送
				PushAgent mPushAgent = PushAgent.getInstance(this);
				mPushAgent.enable();
				mPushAgent.onAppStart();
				// The push registration id is read and stored only while no device token is saved.
				if(Setting.getDeviceToken().isEmpty()){
					String device_token = UmengRegistrar.getRegistrationId(this);
					Setting.setDeviceToken(device_token);
					Logger.info(LOGLEVEL, TAG, "umeng message:device_token=%s",device_token);
				}
				
				//检查版本
				Version.check(this, new IHttpCallback(){
				@Override
				public void handle(int retCode, Object response) {
					// Runs whatever retCode the version check returns; everything else on the
					// normal path waits for this callback.
					mMyPage = new MyPage();
					__initData(true);
					__getLaunchInfo();
					mLoginNReg = new LoginNRegister();
					__prefetchAll();
				}
			});	
		}catch(Exception err){
			// Only exceptions thrown synchronously in the block are caught here, not those raised
			// later inside the callbacks.
			Logger.error(LOGLEVEL, TAG, err);
		}
		}
	}
	
	@SuppressWarnings("unused")
	private void __firstLaunch(){
		Intent it = new Intent(this,FirstTimeActivity.class);
		this.startActivity(it);
		this.finish();
	}
	
	/**
	 * Must run before __initEvent and __initData, which dereference these fields.
	 */
	private void __initView(){
		mLayWelcomeWelcome = this.findViewById(R.id.layWelcomeWelcome);
		//控件实例化 登录和注册和qq登录以及新浪微博登录
		mImgLogin = (ImageView) this.findViewById(R.id.imgLogin);
		mImgRegister = (ImageView) this.findViewById(R.id.imgRegister);
		mLayLoginReg = this.findViewById(R.id.layLoginReg);
		
		mImg = (ImageView)this.findViewById(R.id.imgShow);
		mTxtGameNum = (TextView)this.findViewById(R.id.txtGameNum);
		mTxtFriendNum = (TextView)this.findViewById(R.id.txtFriendNum);
		mLoginNavigationGamefriend = this.findViewById(R.id.loginNavigationGamefriend);
		mLoginNavigationAppointgame = this.findViewById(R.id.loginNavigationAppointgame);
		mInfoShowAnim = (ScaleAnimation)AnimationUtils.loadAnimation(this, R.anim.scale_tobig_righttop);
		//QQ登录
		mImgLoginQQ = (ImageView) this.findViewById(R.id.imgLoginQQ);
		
		//新浪微博登录
		mImgLoginSina = (ImageView) this.findViewById(R.id.imgLoginSina);
	}
	
	private void __initEvent(){
		mLoginNavigationGamefriend.setVisibility(View.GONE);
		mLoginNavigationAppointgame.setVisibility(View.GONE);
		// Logged-in users get neither the login buttons nor their click listeners, so onClick's
		// login cases only fire for logged-out users.
		if(Setting.isLoggined()){
			//不在显示登录和注册
			mLayLoginReg.setVisibility(View.GONE);
		}else{
			mLayLoginReg.setVisibility(View.VISIBLE);
			///添加登录和注册控件点击事件
			mImgLogin.setOnClickListener(this);
			mImgRegister.setOnClickListener(this);
			mImgLoginQQ.setOnClickListener(this);
			mImgLoginSina.setOnClickListener(this);
		}
	}
	
	private void __initData(boolean istrue){
		mMyPage.GetRecommendCount(getNetcallTag(), prepareCallBack(
				new ICallback(){

					@Override
					public void handle(int retCode, boolean error,
							JSONObject obj) throws JSONException {
						// On 200 the counts are shown and cached under GAME_NUM and FRIEND_NUM;
						// any other code shows fixed fallback labels and caches nothing.
						if(200 == retCode){							
							mTxtGameNum.setText(obj.getString("gameCount"));
							mTxtFriendNum.setText(obj.getString("userCount"));
							////缓存的处理
							Setting.setItem(Setting.GAME_NUM, obj.getString("gameCount"));
							Setting.setItem(Setting.FRIEND_NUM, obj.getString("userCount"));
							
						}else{
							mTxtGameNum.setText("一千+");
							mTxtFriendNum.setText("十万+");
						}
					}
					
				}),istrue);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Both navigation views share one case: logged-in users go home, others go to
		// registration.
		case R.id.loginNavigationGamefriend:
		case R.id.loginNavigationAppointgame:
			if(Setting.isLoggined()){
				MyDialog.show();
				__showHomePage();
			}
			else{
				toRegister();
			}
			break;
		case R.id.imgLogin:
			Intent it = new Intent(this,LoginActivity.class);
			startActivityForResult(it,ISLOGIN);
			break;
			//启动注册界面
		case R.id.imgRegister:
			toRegister();
			break;
		case R.id.imgLoginQQ:
			loginQQ();
			break;
		case R.id.imgLoginSina:
			loginSinaWB();
			break;
		case R.id.txtNext:
			// The dialog shown here is dismissed by __showHomePage.
			MyDialog.show();
			__showHomePage();
			break;
		default :
			break;
		}
	}

	
	/**
	 * 新浪微博登录
	 */
	private void loginSinaWB() {
		// This local dialog shadows the MyDialog field. The callbacks below dismiss this
		// one, not the field.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(WelcomeActivity.this, "登录中...");
		// The platform login returns a map holding access_token and uid; a non-empty token is then
		// sent to the server, and a 200 answer hands the dialog to updateLoginData.
		UMLoginUtil.loginSinaWB(this, new IHttpCallback() {
			
			@Override
			public void handle(int retCode, Object response) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> info = (Map<String, Object>)response;
				if(info.containsKey("access_token")){
					String _access_token = info.get("access_token").toString();
					final String uid = info.get("uid").toString();
					// An empty token ends the flow here, so the dialog is dismissed.
					if(!_access_token.equals("")){
						mLoginNReg.loginWeiBo(getNetcallTag(), prepareCallBack(new ICallback() {
							
							@Override
							public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
								// On 200, updateLoginData takes over dismissing the dialog; other
								// codes dismiss it here.
								if(retCode == 200){
									updateLoginData(response,MyDialog);
								}else{
									MyDialog.dismiss();
								}
							}
						}), _access_token, uid);
					}else{
						MyDialog.dismiss();
					}
				}
			}
		}, MyDialog);
	}
	
	/**
	 * QQ登录
	 */
	private void loginQQ() {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(WelcomeActivity.this, "登录中...");
		// Follows the same steps as loginSinaWB, but with the QQ platform login and server call.
		UMLoginUtil.loginQQ(this, new IHttpCallback(){						
			@Override
			public void handle(int retCode, Object response) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> info = (Map<String, Object>)response;
				if(info.containsKey("access_token")){
					String _access_token = info.get("access_token").toString();
					final String uid = info.get("uid").toString();
					if(!_access_token.equals("")){
						mLoginNReg.loginQQ(getNetcallTag(), prepareCallBack(new ICallback() {
							
							@Override
							public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
								if(retCode == 200){
									updateLoginData(response,MyDialog);
								}else{
									MyDialog.dismiss();
								}
							}
						}), _access_token, uid);
					}else{
						MyDialog.dismiss();
					}
				}
			}
		}, MyDialog);
	}
	
	
	//更新第三方登录的数据
	private void updateLoginData(JSONObject response,final Dialog MyDialog){
		// The login data is stored before the user-data refresh and the chat login, which read it.
		Setting.login(response);
		// This guard keeps the method from failing if mMyPage has been cleared.
		if(mMyPage == null )
			mMyPage = new MyPage();
		//更新数据
		mMyPage.updateUserData(this, new IHttpCallback(){

			@Override
			public void handle(int retCode, Object response) {
				// On success, the game, topic and message data are fetched, this dialog is
				// dismissed, and __showHomePage also dismisses the field dialog.
				if(200 == retCode){ //登录成功
					//登录环信: the chat password comes with the user data
					LoginActivity.loginToHX(null,0);
					Toast.makeText(WelcomeActivity.this, "成功登录", Toast.LENGTH_SHORT).show();
					//预取数据
					mMyPage.updateGame(WelcomeActivity.this,null);
					mMyPage.updateTopic(WelcomeActivity.this,null);
					mMyPage.updateMessage(WelcomeActivity.this,null);
					MyDialog.dismiss();
					//进入主页
					__showHomePage();
				}else{
					MyDialog.dismiss();
				}
			}
		});	
	}

	public void toRegister() {
		Intent it = new Intent(this,RegisterActivity.class);
		startActivity(it);		
	}
	private void __launchByType(){
		// A retCode of 2 opens MyMessageActivity with mType; any retCode finishes this activity.
		Version.check(this, new IHttpCallback(){
			@Override
			public void handle(int retCode, Object response) {
				if(retCode == 2){
					Intent it = new Intent(WelcomeActivity.this,MyMessageActivity.class);
					it.putExtra("type", mType);
					WelcomeActivity.this.startActivity(it);
				}
				WelcomeActivity.this.finish();
			}
		});
		
		
		}
	

	
	private void __prefetchAll(){
		// Prefetching runs only for logged-in users; the site lookup below runs for everyone.
		if(Setting.isLoggined()){
			mMyPage.updateUserData(this, null);
			mMyPage.updateGame(this, null);
			mMyPage.updateTopic(this, null);
			mMyPage.updateMessage(this, null);
		}
	
		Logger.info(LOGLEVEL, TAG, "@@site check");
		Network.getSite(new IHttpCallback(){
			@Override
			public void handle(int retCode, Object response) {
				Logger.info(LOGLEVEL, TAG, "the province is "+Setting.getSite());
				// A negative site id means no site has been resolved, so the server's site list is
				// fetched and matched.
				if(Setting.getSiteId()<0){
					GamePage o = new GamePage();
					o.getSiteInfo(getNetcallTag(), prepareCallBack(new ICallback(){
						@Override
						public void handle(int retCode, boolean error,
								JSONObject obj) throws JSONException {
							JSONArray sites = obj.getJSONArray("sites");
							//通过当地的城市去服务器获得匹配城市的List
							String localSite = Setting.getSite();
							//进行循环判断,服务器得到完整地点;
							Setting.setSiteId(0);
							for(int i=0;i<sites.length();i++){
								JSONObject o = sites.getJSONObject(i);
								String name = o.getString("name");
								// The first server name found inside the local site string wins;
								// for example, a local site "Hubei Province" matches the name
								// "Hubei".
								if(localSite.indexOf(name)!=-1){
									Setting.setSiteId(o.getInt("id"));
									break;
								}
							}
						}				
							
					}));
				}
			}
		});
	}

	
	@Override
	public void onResume(){
		super.onResume();
		
	}
	///请求服务器获取广告的时间
	boolean toHomePage = true;
	final long beginTime = System.currentTimeMillis();
	private void __getLaunchInfo(){
		mMyPage.getLaunchInfo(getNetcallTag(), prepareCallBack(new ICallback(){
			@Override
			public void handle(int retCode, boolean error, JSONObject obj)
					throws JSONException {
				// default delay when no launcher info is available
				long diff = 300;
				// The do/while(false) lets a non-200 code break out to the fallback below with the
				// 300 ms delay; the 200 path returns from inside the loop.
				do{
					if(retCode != 200)
						break;
					try{
						JSONArray lancher = obj.getJSONArray("lancher");
						int delay = 0;
						String img = "";
						for(int i=0;i<lancher.length();i++){
							JSONObject o = lancher.getJSONObject(i);
							String id = o.getString("id");
							if(id.equals("_launcher_delay")){
								// The server gives seconds, so 1.5 becomes 1500 ms; if there is no
								// delay entry, delay stays 0 and the launch is immediate.
								delay = (int)(o.getDouble("value")*1000);						
							} else if(id.equals("_launcher_endDate")){
								RegexUtils.getTimeValue(o.getString("value"), "yyyy-MM-dd hh:mm");
							}else if(id.equals("_launcher_img")){
								img = o.getString("value");
							}else if(id.equals("_launcher_objType")){
								o.getString("value");
							}else if(id.equals("_launcher_objValue")){
								o.getString("value");
							}
						}
						// A new image is cached for the next launch and also displayed now.
						if(!"".equals(img)){
							Setting.setItem(WELCOME_IMG, img);
							MyImageLoader.getInstance().displayImageResize(Setting.getServer(Setting.IMAGE_SERVER_KEY) + img, mImg, 0, 0, new MyImageLoader.IShowImage(){
								@Override
								public void show(ImageView img) {
									
								}
							});							
						}
						Logger.info(LOGLEVEL, TAG, "@@getLaunchInfo done");	
						// If parsing throws before this line, diff keeps its 300 ms default.
						diff = delay;
					}catch(Exception err){
						Logger.error(LOGLEVEL, TAG, err);
					} finally{
						// The finally block schedules the launch even after a parse error, but
						// only for logged-in users; logged-out users stay on this screen with the
						// login buttons.
						if(Setting.isLoggined()){
							__launch(diff);
						}
					}
					return;
				}while(false);
				if(Setting.isLoggined()){
					__launch(diff);
				}
			}
		}));
	}
	
	/**
	 * initHX runs when the delay ends even if back has cleared toHomePage; only the home page is
	 * skipped.
	 */
	private void __launch(long delay){
		Logger.info(LOGLEVEL, TAG, "@@__Launch_delay=%d",delay);
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {				
				MyApplication.getInstance().initHX();
				if(toHomePage){
					__showHomePage();
				}
			}		
		},delay);
	}
	
	/**
	 * Fetches the friend list for logged-in users, opens FragmentWrapperActivity on
	 * APPOINTMENT_GAME, and finishes so back does not return here.
	 */
	private void __showHomePage(){
		Logger.info(LOGLEVEL, TAG, "@@launch homepage");
		if(Setting.isLoggined()){
			//获取好友数据
			if(mMyPage == null)
				mMyPage = new MyPage();
			mMyPage.updateMyFriends(this,null);
		}
			
		Intent it = new Intent(this,FragmentWrapperActivity.class);
		it.putExtra("fragmentClass", FragmentWrapperActivity.APPOINTMENT_GAME);
		startActivity(it);
		// This dismisses the dialog that the click handlers show before calling this
		// method.
		MyDialog.dismiss();
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: it stops the pending home page launch and calls closeAll, and the
		// method returns true; other keys go to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			toHomePage = false;
			MyApplication.getInstance().closeAll();
		} else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	//handle for launch navigate
	private static final int ONCLICK_LAUNCH = 1002;
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NOTIFICATION_LAUNCH proceeds to __launchByType whatever the result code.
		switch (requestCode) {
		case NOTIFICATION_LAUNCH:
			this.__launchByType();
			break;
		case ONCLICK_LAUNCH:
			this.__showHomePage();
			break;
		}
		// A successful LoginActivity result has already stored the login, so data is prefetched
		// and the home page opens.
		if(resultCode == RESULT_OK && requestCode == ISLOGIN){ 
			//预取数据
			mMyPage.updateGame(this,null);
			mMyPage.updateTopic(this,null);
			mMyPage.updateMessage(this,null);
			//进入主页
			__showHomePage();
		}
		// Every request code is forwarded to UMLoginUtil, not only the codes handled above.
		UMLoginUtil.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
