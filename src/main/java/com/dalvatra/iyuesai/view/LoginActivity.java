/*
 * Signs a user in with a name and password, then refreshes the user's profile and signs into the
 * chat server. The screen closes with RESULT_OK only when both the account login and the profile
 * refresh return 200. Clicks from the button, the eye icon and the two text links all go through
 * onClick. The static helpers login, loginToHX, logoutHX, loginFirst and loginFirstForResult can
 * be called from other activities. The chat login runs only when Setting.isLoggined is true and
 * reads the user id and a stored chat password from Setting.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chatuidemo.DemoApplication;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	public static final String TAG = "LOGINACTIVITY";
    public static final int LOGLEVEL = 4;
    
    public static final int LOGIN = 1;
    public static final int REGISTER = 2;
    public static final String MODE = "mode";
    EditText mEdtPwd;
    EditText mEdtLoginName;
    Button mBtnLoginReg;
    View mTxtForgetPwd;
    View mTxtNotRegister;
    ImageView mImgShowPwd;
    boolean mIsLogin = true;
    
    LoginNRegister mLoginNReg = new LoginNRegister();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
        // Read from the MODE extra; it defaults to true when the starting intent does not carry
        // it.
        mIsLogin = getIntent().getBooleanExtra(MODE, true);
        
		__initView();
		__initEvent();
		
	}
	
	private void __initView(){
		mEdtPwd = (EditText) findViewById(R.id.edtPwd);
		mEdtLoginName = (EditText) findViewById(R.id.edtUserName);
		mBtnLoginReg = (Button) findViewById(R.id.btnLoginReg);
		mTxtForgetPwd = (TextView) findViewById(R.id.txtForgetPwd);
		mTxtNotRegister = (TextView) findViewById(R.id.txtNotRegister);
		mImgShowPwd = (ImageView) findViewById(R.id.imgShowPwd);
		// The R.id.key tag holds whether the password is shown as plain text; it starts false, and
		// __showPwd reads it with a cast to Boolean, so it must be set before any click.
		mImgShowPwd.setTag(R.id.key,new Boolean(false));
		
		setTopBarBack("欢迎登录");
		mBtnLoginReg.setText("登录");
		
	}
	
	private void __initEvent(){
		mBtnLoginReg.setOnClickListener(this);
		mImgShowPwd.setOnClickListener(this);
		mTxtNotRegister.setOnClickListener(this);	
		mTxtForgetPwd.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imgShowPwd:
			__showPwd();
			break;
		case R.id.btnLoginReg:
			// The user name is trimmed inside login; the password is sent exactly as typed.
			String userName = mEdtLoginName.getText().toString();
			String password = mEdtPwd.getText().toString();
			login(mLoginNReg,this,userName,password);
			
			break;
		case R.id.txtForgetPwd:
			// 1 marks the forgot-password link and 0 the not-registered link; RegisterActivity
			// receives the value as the type extra.
			__showRegister(1);
			break;
        case R.id.txtNotRegister:
            __showRegister(0);
            break;
		}
	}
	
	private void __showRegister(int from){
		Intent intent = new Intent(this,RegisterActivity.class);
		intent.putExtra("type", from);
        startActivity(intent);
        // Finishing here removes the login screen from the back stack, so pressing back in
        // RegisterActivity does not return to it.
        finish();
	}
	
	/**
	 * Static so any BaseActivity can sign in with its own LoginNRegister; the loading dialog is
	 * dismissed in every branch of both callbacks, and the activity is finished only on full
	 * success.
	 */
	static void login(final LoginNRegister reg,final BaseActivity activity,String user,String pwd){
	    final Dialog MyDialog = DialogUtil.showLoadingDialog(activity, "登录中...");
		reg.login(activity.getNetcallTag(),activity.prepareCallBack(new BaseActivity.ICallback(){
    		
            @Override
            public void handle(int retCode,boolean error,JSONObject response) throws JSONException{
                if(retCode == 200){
                	// The account response is handed to Setting first; loginToHX below checks
                	// Setting.isLoggined and reads the user id from Setting.
                	Setting.login(response);
                	new MyPage().updateUserData(activity, new IHttpCallback(){

						@Override
						public void handle(int retCode, Object li) {
							if(retCode == 200){
								// The chat login gets no callback and hint 0, so its result shows
								// no toast and does not hold up closing this screen.
								loginToHX(null,0);
			                    Toast.makeText(activity, "成功登录", Toast.LENGTH_SHORT).show();
			                    activity.setResult(Activity.RESULT_OK);
			                    MyDialog.dismiss();
			                    activity.finish();
							}else{
								// When the profile refresh fails, the dialog closes but the
								// activity stays open, and nothing is shown beyond the log entry.
								Logger.error(LOGLEVEL,TAG, new Exception("failed to login"));
								MyDialog.dismiss();
							}
						}
                		
                	});
                }else if(retCode == 500){
                    // The wrong phone-or-password text is the fallback passed to ErrorUtil for
                    // when the response carries no usable error.
                    String err = ErrorUtil.getNetError(response, "手机号或者密码不正确,请重试");
                    DialogUtil.alert(activity, "登录出错",err);
                    MyDialog.dismiss();
                }else{
                    // Any other code closes the dialog without showing a message.
                    MyDialog.dismiss();
                }
            }
        }), user.trim(), pwd);
	    
	}
	
	/**
	 * callback receives 200 or 500 from the chat login, and a nonzero hint also shows a toast;
	 * when Setting.isLoggined is false nothing happens and callback is never called.
	 */
	public static void loginToHX(final IHttpCallback callback,final int hint){
        // 登录环信的聊天服务器
        if(Setting.isLoggined() ){
            Logger.info(LOGLEVEL, TAG, "loginHX:%s",Setting.getUserId());
            try{
                final String username = Setting.getUserId();
                // The chat password is kept in Setting under this key, separate from the account
                // password.
                final String password = Setting.getItem("huanxin_pwd"); 
                
                MyApplication.sHxLib.login(username,password, new EMCallBack(){
                    
                    
                    @Override
                    public void onError(int arg0, String arg1) {
                        Logger.error(LOGLEVEL,TAG, new Exception("failed to login hx:"),arg1);
                        try{
                            // Exceptions thrown by the caller's callback or the toast are caught
                            // and logged, so they do not escape the chat library's callback.
                            if(callback != null)callback.handle(500, null);
                            if(hint != 0)Logger.toast("抱歉,暂时无法登录聊天服务器");
                        }catch(Exception e){
                            Logger.error(LOGLEVEL,TAG, e);
                        }
                    }

                    @Override
                    public void onProgress(int arg0, String arg1) {
                    }

                    @Override
                    public void onSuccess() {
                        Logger.info(LOGLEVEL,TAG, "login hx ok");
                        try{
                            // Credentials are copied into DemoApplication only after the chat
                            // server accepts them.
                            DemoApplication.getInstance().setUserName(username);
                            DemoApplication.getInstance().setPassword(password);
                            if(callback != null)callback.handle(200, null);
                            if(hint != 0)Logger.toast("登录聊天服务器成功,可以聊天啦");
                        }catch(Exception e){
                            Logger.error(LOGLEVEL,TAG, e);
                        }
                    }
                    
                });
            }catch(Exception e){
                Logger.error(LOGLEVEL,TAG, e);
            }
        }
    }
    
    public static void logoutHX(){
        if(Setting.isHxLoggined()){
            try{
                MyApplication.sHxLib.logout();
            }catch(Exception e){
                Logger.error(LOGLEVEL,TAG, e);
            }
            // The flag is set after the try block, so it changes even when logout throws.
            Setting.setItem("huanxin_logined", "logout");
        }
    }
	
	private void __showPwd(){
		// Flip the stored flag: false becomes true, so the password is drawn as plain text and the
		// show icon is set; the next click reverses both.
		boolean showed = (Boolean) mImgShowPwd.getTag(R.id.key);
		showed = !showed;
		mImgShowPwd.setTag(R.id.key, new Boolean(showed));
		
		if(showed){
			mEdtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			mImgShowPwd.setImageResource(R.drawable.login_show_pwd);
		}else{
			mEdtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mImgShowPwd.setImageResource(R.drawable.login_hidden_pwd);
		}
		mEdtPwd.postInvalidate();
	}
	
	
	/**
	 * Opens the login screen only when nobody is signed in; otherwise it does nothing.
	 */
	public static void loginFirst(Activity activity){
		if(!Setting.isLoggined()){
			Intent intent = new Intent(activity,LoginActivity.class);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * When a user is already signed in, no activity starts and onActivityResult never fires for
	 * requestCode, so callers must handle that case themselves.
	 */
	public static void loginFirstForResult(Activity activity,int requestCode){
		if(!Setting.isLoggined()){
			Intent intent = new Intent(activity,LoginActivity.class);
			activity.startActivityForResult(intent, requestCode);
		}
	}
	
	
}
