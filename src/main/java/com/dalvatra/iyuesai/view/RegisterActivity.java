/*
 * Runs the multi-page sign-up and password-recovery flow on one screen, switching between four
 * stacked panels: phone number with image captcha, SMS code, password, and profile details. mType,
 * read from the launch intent, picks whether the flow ends in registration or a password reset.
 * Server calls chain through callbacks. A correct image captcha requests the SMS code, and a
 * validated code is kept in mCode for the final call. Registration then logs in, saves gender,
 * birthday and any uploaded avatar, refreshes user data, and opens the interest screen. mTimer
 * drives a countdown on the resend button, and __retryCode must cancel it whenever the page is
 * left or stopped.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DensityUtil;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.UploadUtil;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.logic.VerifyLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Length in seconds of the resend countdown that CodeHintTask runs after a code is requested.
	 */
	private static final int       MAX_GETCODE_TIME = 60;
	public static final String     TAG              = "RegisterActivity";
	public static final int        LOGLEVEL         = 4;
	/**
	 * REGISTER and FETCH_PWD are the two mType values and also index sTypeHint for the title, so
	 * mType must be 0 or 1.
	 */
	public static final int        REGISTER         = 0;
	public static final int        FETCH_PWD        = 1;
	/**
	 * These are indexes into mListViews: page 1 is the SMS code, page 2 is the password, and page
	 * 3 is the profile details.
	 */
	public static final int        REGISTER_GET_CODE= 1;
	public static final int        REGISTER_DONE    = 2;
	public static final int        REGISTER_INFO    = 3;
	static final String[]          sTypeHint        = new String[] { "注册", "找回密码" };
	/**
	 * Minimum phone and SMS-code lengths that __verifyCode requires before it sends anything to
	 * the server.
	 */
	private static final int 		FHONE_LENGTH 	= 11;
	private static final int 		CODE_LENGTH 	= 3;
	
	Dialog                         MyDialog         = null;
	Dialog				   MyAvatarDialog	= null;
	/**
	 * Index of the visible page in mListViews; __back steps it down, and going below 0 closes the
	 * activity.
	 */
	int                            mPosition;
	/**
	 * Non-null only while a resend countdown is running; __retryCode cancels it and clears it.
	 */
	Timer                          mTimer;

	//视图层
	EditText                       mEdtMobilePhone, mEdtVerificationCode,mEdtVerifyCode, mEdtPwd,mEdtNewPwd;
	ImageView                      mImgClean, mImgRule,mImgVerify;
	private View                   mView0, mView1, mView2, mView3;
	/**
	 * Holds the four page views in the same order as the page constants, so __showPageView can
	 * match a page by list position.
	 */
	private ArrayList<View>        mListViews       = new ArrayList<View>();
	TextView                       mTxtSendingHint, mTxtRule, mAction, mTxtHint1, mTxtHint2, mTxtHint3;
	View                           mLayRegister, mLayNewPwd, mLayRule;
	Button                         mBtnRegisterNext, mBtnRegFinish, mBtnDone;
	private Button					mBtnGetVerification,mBtnGetVerification1;

	//register data
	private String                 mCode;
	/**
	 * 0 registers a new account; 1 resets a forgotten password.
	 */
	private int                  	mType;
	/**
	 * URL of the current captcha image, sent back with the typed captcha so the server can check
	 * the pair.
	 */
	private String 					mVerifyImg;
	/**
	 * Captcha text the user typed; it is sent again along with the SMS-code request in register
	 * mode.
	 */
	private String 					mVerifycode;
	
	//register data
	EditText mEdtNickName;
	TextView mTxtBirthday;
	View mLayMan,mLayWoman;
	ImageView mImgMan,mImgWoman,mImgManSelect,mImgWomanSelect,mImgAvatar;
	ImageView mImgShowPwd;
	/**
	 * mPhone is fixed once the captcha passes; mPassword is taken from the password page and used
	 * later by __register.
	 */
	private String mPhone,mPassword;
	final LoginNRegister login = new LoginNRegister();
	final VerifyLogin vLogin = new VerifyLogin();
	/**
	 * Gender string sent with the profile; defaults to the male value until the other option is
	 * tapped.
	 */
	private String mGender = "男";
	/**
	 * True only while nickname and birthday both have at least two characters; the finish button
	 * ignores taps otherwise.
	 */
	private boolean bSubmitInfo=false;
	/**
	 * Profile fields gathered across the flow: gender, birthDay and, after a successful upload,
	 * profile. Sent after registration succeeds.
	 */
	private Map<String, String> uploadMsgMap = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_newregister);
		// Defaults to REGISTER when the intent carries no type.
		mType = getIntent().getIntExtra("type", REGISTER);

		__initView();
		__initEvent();
		// A captcha is fetched at start because the first page needs it before a code can be
		// requested.
		getVerifyImg();

		// These dialogs are made in every onCreate and belong to this instance.
		MyDialog = DialogUtil.createLoadingDialog(RegisterActivity.this, "注册中...");
		MyAvatarDialog = DialogUtil.createLoadingDialog(RegisterActivity.this, "头像上传中...");
	}

	private void __initView() {
		mView0 = findViewById(R.id.user_newregister_inputphone);
		mView1 = findViewById(R.id.user_newregister_inputverification);
		mView2 = findViewById(R.id.user_newregister_done);
		mView3 = findViewById(R.id.user_newregister_info);
		mListViews.add(mView0);
		mListViews.add(mView1);
		mListViews.add(mView2);
		mListViews.add(mView3);

		mTxtSendingHint = (TextView) findViewById(R.id.txtSendingHint);
		mTxtRule = (TextView) findViewById(R.id.txtRule);

		mImgClean = (ImageView) findViewById(R.id.imgClean);
		mImgRule = (ImageView) findViewById(R.id.imgRule);

		mEdtMobilePhone = (EditText) findViewById(R.id.edtMobilePhone);
		mEdtVerifyCode = (EditText) findViewById(R.id.edtVerifyCode);
		mImgVerify=(ImageView) findViewById(R.id.imgVerigyCode);
		mEdtVerificationCode = (EditText) findViewById(R.id.edtCode);
		mEdtPwd = (EditText) findViewById(R.id.edtPwd);
		mEdtNewPwd = (EditText) findViewById(R.id.edtNewPwd);
		mBtnGetVerification = (Button)findViewById(R.id.btnGetVerification);
		mBtnGetVerification1 = (Button)findViewById(R.id.btnGetVerification1);
		mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		mEdtNickName = (EditText) findViewById(R.id.edtNickName);
		mTxtBirthday = (TextView) findViewById(R.id.txtBirthday);
		mLayMan = findViewById(R.id.layMan);
		mLayWoman = findViewById(R.id.layWoman);
		mImgMan = (ImageView) findViewById(R.id.imgMan);
		mImgWoman = (ImageView) findViewById(R.id.imgWoman);
		mImgManSelect = (ImageView) findViewById(R.id.imgManSelect);
		mImgWomanSelect = (ImageView)findViewById(R.id.imgWomanSelect);
		mBtnRegFinish = (Button) findViewById(R.id.btnRegFinish);
		mBtnDone = (Button) findViewById(R.id.btnDone);
		mLayNewPwd = findViewById(R.id.layNewPwd);
		
		mLayRegister = findViewById(R.id.layRegister);
		mLayRule = findViewById(R.id.layRule);
		mBtnRegisterNext = (Button) findViewById(R.id.btnRegisterNext);
		mImgShowPwd = (ImageView) findViewById(R.id.imgShowPwd);

		// View tags under R.id.key hold toggle flags: password visibility starts hidden, and terms
		// agreement starts accepted.
		mImgShowPwd.setTag(R.id.key, new Boolean(false));
		mImgRule.setTag(R.id.key, new Boolean(true));

		// The top-bar back action steps back one page instead of leaving at once.
		setTopBarBack2(sTypeHint[mType], new IHttpCallback() {

			@Override
			public void handle(int retCode, Object response) {
				__back();
			}
		});

		mPosition = 0;
		__showPageView(mPosition);

		// Password recovery has no terms to accept, so the terms row is hidden.
		if (mType != REGISTER) {
			mLayRule.setVisibility(View.GONE);
		}
	}

	private void __initEvent() {
		mTxtRule.setOnClickListener(this);
		mEdtMobilePhone.setOnClickListener(this);
		// Each edit of the phone number re-checks whether the get-code button may be used,
		// combining the number format with the terms flag.
		mEdtMobilePhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				__enableGetCodeButton((Boolean) mImgRule.getTag(R.id.key));
			}
		});
		mBtnRegisterNext.setOnClickListener(this);
		mBtnGetVerification1.setOnClickListener(this);
		mImgAvatar.setOnClickListener(this);
		mBtnRegFinish.setOnClickListener(this);
		mTxtBirthday.setOnClickListener(this);
		mLayMan.setOnClickListener(this);
		mLayWoman.setOnClickListener(this);
		// Nickname edits re-evaluate whether the finish button is active.
		mEdtNickName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showSubmitBtn();
			}
		});

		mBtnDone.setOnClickListener(this);
		mImgShowPwd.setOnClickListener(this);
		mImgClean.setOnClickListener(this);
		mImgRule.setOnClickListener(this);
	}
	/**
	 * Clears the typed captcha and hides the old image until the new URL arrives, so a stale image
	 * is never paired with a new server captcha.
	 */
	private void getVerifyImg() {
		mImgVerify.setVisibility(View.INVISIBLE);
		mEdtVerifyCode.setText("");
		vLogin.verify(getNetcallTag(), prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				if (!error) {
					try {
						mVerifyImg = response.getString("verifyImage");
						MyApplication.getImageLoader().displayImage(mVerifyImg, mImgVerify);
						mImgVerify.setVisibility(View.VISIBLE);
					} catch (Exception err) {
						Logger.error(LOGLEVEL, TAG, err);
					}
				}
			}
		}));
	}
	/**
	 * Checks the typed captcha against the current image on the server; on success it stores the
	 * phone and requests the SMS code, otherwise it loads a new captcha.
	 */
	private void checkVerify() {
		mVerifycode=mEdtVerifyCode.getText().toString();
		// An empty captcha sends no request, so the tap does nothing.
		if(!"".equals(mVerifycode)) 
			vLogin.checkVerify(getNetcallTag(), prepareCallBack(new BaseActivity.ICallback() {

				@Override
				public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
					if (!error) {
						try {
							if(response.getBoolean("verify")){
								mPhone = mEdtMobilePhone.getText().toString();
								__fetchCode(mPhone, true);
							}else{
								getVerifyImg();
								Logger.toast("图片验证码错误！");
							}
						}catch (Exception err) {
							Logger.error(LOGLEVEL, TAG, err);
						}
					}
				}
			}), mVerifycode, mVerifyImg);
	
	}		

	/**
	 * Moves one page back, or finishes the activity when already on the first page.
	 */
	private void __back() {
		--mPosition;
		if (mPosition < 0)
			finish();
		else {
			// Returning to the first page loads a fresh captcha, because the earlier one was
			// already used.
			if(mPosition == 0){
				getVerifyImg();
			}
			__showPageView(mPosition);
		}
	}

	/**
	 * Shows only the page at pos and hides the rest, applying per-page setup for the code and
	 * password pages.
	 */
	private void __showPageView(int pos) {
		mPosition = pos;
		for (int i = 0; i < mListViews.size(); i++) {
			View view = mListViews.get(i);
			if (pos == i) {
				view.setVisibility(View.VISIBLE);
				if (pos == 1) {
					mEdtVerificationCode.setFocusable(true);
					mEdtVerificationCode.setFocusableInTouchMode(true);
					mEdtVerificationCode.requestFocus();
					// Entering the code page while a countdown runs resets the resend button.
					// __fetchCode shows this page before creating its new timer, so the fresh
					// countdown is not cancelled here.
					if (mTimer != null)
						__retryCode();
				}else if (pos ==REGISTER_DONE){
					if (mType == REGISTER){
						mLayRegister.setVisibility(View.VISIBLE);
						mLayNewPwd.setVisibility(View.GONE);
					}else {
						mLayRegister.setVisibility(View.GONE);
						mLayNewPwd.setVisibility(View.VISIBLE);
					}
				}
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		// A new chooser is built on each tap, and onActivityResult forwards picker results to it.
		case R.id.imgAvatar:
			mAvatarChanger = new RegAvatarChanger(this);
			mAvatarChanger.showChooser();
			break;
		case R.id.imgShowPwd:
			__showPwd();
			break;

		case R.id.txtBirthday:
			__datePicker("生日", R.id.txtBirthday, mTxtBirthday);
			break;
			
		case R.id.imgClean:
			mEdtNewPwd.setText("");
			break;
			
		// In register mode a valid password is stored and the profile page opens. In recovery mode
		// the new password is sent straight away.
		case R.id.btnDone:
			if (mType == REGISTER) {
				if(__validate()){
					mPassword = mEdtPwd.getText().toString();
					__showPageView(REGISTER_INFO);
				}
			} else
				__resetPwd(mEdtNewPwd.getText().toString());
			break;

		case R.id.layMan:
			mGender = "男";
			mImgMan.setImageResource(R.drawable.login_female_orange);
			mImgWoman.setImageResource(R.drawable.login_male_grey);
			mImgManSelect.setImageResource(R.drawable.login_selected);
			mImgWomanSelect.setImageResource(R.drawable.about_activities_uninvitation);
			break;
			
		case R.id.layWoman:
			mGender = "女";
			mImgWoman.setImageResource(R.drawable.login_male_orange);
			mImgMan.setImageResource(R.drawable.login_female_grey);
			mImgWomanSelect.setImageResource(R.drawable.login_selected1);
			mImgManSelect.setImageResource(R.drawable.about_activities_uninvitation);
			break;

		// Both the two-character gate from showSubmitBtn and the nickname format check must pass.
		case R.id.btnRegFinish:
			if(bSubmitInfo&&submitCheck()) __register();
			break;
			
		// This case is reached only while __enableGetCodeButton has set this activity as the
		// button's listener.
		case R.id.btnGetVerification:
			// 获取验证码，成功后，跳入到第二个页面
			checkVerify();
			break;

		// Flips the terms-agreement flag kept in the tag, updates the checkbox image, and re-gates
		// the get-code button on the new value.
		case R.id.imgRule: {
			boolean isCheck = !((Boolean) view.getTag(R.id.key));
			if (isCheck)
				mImgRule.setImageResource(R.drawable.checkbox_normal);
			else
				mImgRule.setImageResource(R.drawable.checkbox_pressed);
			mImgRule.setTag(R.id.key, Boolean.valueOf(isCheck));
			__enableGetCodeButton(isCheck);
			break;
		}

		case R.id.txtRule: {
			Intent intent = new Intent(this, MenuDetailActivity.class);
			intent.putExtra("type", MenuDetailActivity.REGISTER_INFO);
			startActivity(intent);
			break;
		}

		// Uses mPhone from the captcha step rather than re-reading the phone field, which may have
		// been edited since.
		case R.id.btnRegisterNext:
			// 验证，成功后，跳入到第三个页面
			__verifyCode(mPhone, mEdtVerificationCode.getText().toString());
			break;
			
		// This resend button steps back to the phone page, where a new captcha must be solved
		// before another code is sent.
		case R.id.btnGetVerification1:
			__back();
			break;	
		default:
			break;
		}
	}
	/*
	 * 进入填写注册信息界面，完成提交按钮
	 */
	private void showSubmitBtn(){
		// Both checks count characters only; for example, a birthday already in yyyy-MM-dd form
		// always passes, and a one-letter nickname fails.
		if (mEdtNickName.getText().toString().length() >= 2
				&& mTxtBirthday.getText().toString().length() >= 2) {
			bSubmitInfo=true;
			mBtnRegFinish.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_btn_orange));
		}else{
			bSubmitInfo=false;
			mBtnRegFinish.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_btn_grey));
		}
	}
	/*
	 * 注册完成，进行提交前的格式检查
	 */
	private boolean submitCheck(){
		String nikeName = mEdtNickName.getText().toString();
		boolean result=true;
		// An empty nickname fails without calling the regex, and any failure shows the format
		// hint.
		if(!nikeName.isEmpty()){
			result = RegexUtils.checkNickName(nikeName);
		}else{
			result=false;
		}
		if(!result){
			DialogUtil.alert(this, "昵称格式不正确",getString(R.string.register_nickname_hint2), null);
		}
		return result;
	}	
	/*
	 * 日期选择控件
	 */
	private void __datePicker(String title, int type, final TextView result) {
		// The selected date is kept in the result view's tag and copied into the birthday text
		// only on confirm, so cancelling leaves the earlier text.
		final DatePicker input = new DatePicker(this);
		// 初始化日期
		result.setTag("1980-01-01");
		input.init(1980, 0, 1, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Adding 100 and keeping characters 1-2 zero-pads to two digits; for example,
				// month index 2 gives 2+1+100=103, which becomes "03", and day 5 gives 105, which
				// becomes "05".
				result.setTag(new StringBuilder().append(year).append("-").append(String.valueOf(monthOfYear + 1 + 100).substring(1, 3)).append("-")
						.append(String.valueOf(dayOfMonth + 100).substring(1, 3)).toString());
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setView(input);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTxtBirthday.setText(result.getTag().toString());
				dialog.dismiss();
				// The birthday may complete the finish-button requirements, so they are checked
				// again here.
				showSubmitBtn();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}		
	
	/*
	 * 控制获取验证码按钮是否可用
	 */
	private void __enableGetCodeButton(boolean isEnable){
		// The button counts as enabled only when terms are accepted and the number passes the
		// mobile regex.
		boolean result = RegexUtils.checkMobile(mEdtMobilePhone.getText().toString());
		if (isEnable&&result) {
			mBtnGetVerification.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_btn_orange));
			// The button itself stays enabled; usability is controlled by attaching or removing
			// the click listener, with the background colour as the visual cue.
			mBtnGetVerification.setOnClickListener(this);
		}else{
			mBtnGetVerification.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_btn_grey));
			mBtnGetVerification.setOnClickListener(null);
		}
	}

/*
 * 重置密码
 */
	private void __resetPwd(String newPwd) {
		// Nothing is sent if the new password fails the format check, which shows its own alert.
		if(__validate2()){
		// This local dialog hides the MyDialog field, so the registering dialog is left alone.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(RegisterActivity.this, "处理中...");
		mLoginNReg.resetPassword(getNetcallTag(), prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				MyDialog.dismiss();
				// Sends the phone and the code verified earlier with the new password. Any status
				// other than 200 or 500 just closes the loading dialog.
				if (retCode == 200) {
					Toast.makeText(RegisterActivity.this, "密码重置成功", Toast.LENGTH_SHORT).show();
					finish();
				} else if (retCode == 500) {
					String err = ErrorUtil.getNetError(response, "密码重置出错,请重试");
					DialogUtil.alert(RegisterActivity.this, "出错啦", err);
				}
			}
		}), mPhone, mCode, newPwd);
	  }
	}
	
	private void __showPwd() {
		// The tag holds whether the password is shown; it is flipped first, then the matching
		// transformation and icon are applied.
		boolean isShowed = !((Boolean) mImgShowPwd.getTag(R.id.key));
		mImgShowPwd.setTag(R.id.key, new Boolean(isShowed));
		if (isShowed) {
			mEdtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			mImgShowPwd.setImageResource(R.drawable.login_show_pwd);
		} else {
			mEdtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			mImgShowPwd.setImageResource(R.drawable.login_hidden_pwd);
		}
		mEdtPwd.postInvalidate();
	}

	/**
	 * Counts down once per second on the Timer thread and posts each button update to the UI
	 * thread. At zero it hands off to __retryCode, which cancels the timer.
	 */
	class CodeHintTask extends TimerTask {
		int time = MAX_GETCODE_TIME;

		public void run() {
			// The value is decremented before the first update, so the first tick shows 59 and the
			// 60th tick reaches 0.
			time--;
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (time > 0) {
							mBtnGetVerification1.setEnabled(false);
							mBtnGetVerification1.setText(time + "秒后可重新获取验证码");
							mBtnGetVerification1.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_btn_grey));
						}
						else{
							__retryCode();
						}
					} catch (Exception err) {
						Logger.error(LOGLEVEL, TAG, err);
					}
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping the screen ends any countdown and re-enables the resend button.
		if (mTimer != null) {
			__retryCode();
		}
	}

	private void __fetchCode(String phone, final boolean isFirstPage) {
		// Masks the middle four digits, keeping characters 0-2 and 7-10, which needs a phone of at
		// least 11 characters.
		final String sending = String.format("已经向你的手机%s发送验证码", phone.substring(0, 3) + "****" + phone.substring(7, 11));
		if (!isFirstPage) {
			// When not called from the first page, the countdown starts before the request instead
			// of after a successful reply.
			mTimer = new Timer();
			mTimer.schedule(new CodeHintTask(), 0, 1000);
		}
		mTxtSendingHint.setText("正在请求验证码...");
		BaseActivity.ICallback callback = new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				if (retCode == 200) {
					// From the first page, the code page is shown before the timer is created, so
					// __showPageView does not cancel the new countdown.
					if (isFirstPage) {
						__showPageView(REGISTER_GET_CODE);
						mTimer = new Timer();
						mTimer.schedule(new CodeHintTask(), 0, 1000);
					}
					// A 200 reply can still report the SMS as unsent; then the countdown is
					// dropped so the user can retry.
					if (response.getBoolean("isSent")) {
						mTxtSendingHint.setText(sending);
					} else {
						mTxtSendingHint.setText("网络超时,请重试");
						__retryCode();
					}
				} else {
					String err = ErrorUtil.getNetError(response, "网络出错,请重试");
					mTxtSendingHint.setText(err);
					Toast.makeText(RegisterActivity.this, err, Toast.LENGTH_SHORT).show();
					__retryCode();
				}
			}
		};

		// Register mode sends the captcha pair with the phone; recovery mode sends only the phone.
		if (mType == REGISTER)
			mLoginNReg.getVerificationCode(getNetcallTag(), prepareCallBack(callback), phone, mVerifycode, mVerifyImg);
		else
			mLoginNReg.forgotPassword(getNetcallTag(), prepareCallBack(callback), phone);
	}

	/**
	 * Returns the resend button to its active state and stops any running countdown; it is safe to
	 * call when no timer exists.
	 */
	void __retryCode() {
		mBtnGetVerification1.setEnabled(true);
		mBtnGetVerification1.setText("重新获取验证码");
		mBtnGetVerification1.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_btn_orange));
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void __verifyCode(String phone, final String code) {
		// Shorter input gets a local alert and no server call.
		if (phone.length() >= FHONE_LENGTH && code.length() >= CODE_LENGTH) {
			// Disabled while the request is pending to block repeat taps; every failure path
			// re-enables it, while success moves on to the next page.
			mBtnRegisterNext.setEnabled(false);
			ICallback callback = new ICallback() {

				@Override
				public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
					if (retCode == 200) {
						if (!response.getBoolean("validate")) {
							DialogUtil.alert(RegisterActivity.this, "验证码不对,请重试", "");
							mBtnRegisterNext.setEnabled(true);
						} else {
							// The verified code is kept for __register or __resetPwd, which send
							// it along with the phone.
							mCode = code;
							__showPageView(REGISTER_DONE);
						}
					} else {
						String err = ErrorUtil.getNetError(response, "验证码不对,请重试");
						DialogUtil.alert(RegisterActivity.this, "验证出错", err);
						mBtnRegisterNext.setEnabled(true);
					}
				}
			};
			// Register and recovery modes check the code through different server calls.
			if (mType == REGISTER)
				mLoginNReg.verifyCode(getNetcallTag(), prepareCallBack(callback), phone.trim(), code);
			else
				mLoginNReg.verifyCode2(getNetcallTag(), prepareCallBack(callback), phone.trim(), code);

		} else {
			DialogUtil.alert(this, "验证码不对", "请输入验证码");
		}
	}

/*
 * 注册信息
 */
	private void __register() {
		String phone = mPhone;
		String nickName = mEdtNickName.getText().toString();
		String pwd = mPassword;
		// The password field is validated again here because it may have been edited since the
		// password page was left.
		if (__validate()) {
			MyDialog.show();
			mLoginNReg.register(getNetcallTag(), prepareCallBack(new BaseActivity.ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
					// On success the login response is stored first, because updateAvatarProfile
					// reads the new user id and passport from Setting.
					if (retCode == 200) {
						Setting.login(response);
						updateAvatarProfile();
					} else if (retCode == 500) {
						String err = ErrorUtil.getNetError(response, "很抱歉注册出错,请重试");
						DialogUtil.alert(RegisterActivity.this, "注册出错", err);
						MyDialog.dismiss();
					} else {
						MyDialog.dismiss();
					}
				}
			}), phone, nickName, pwd, mCode);
		}
	}

	private void updateUserData() {
		new MyPage().updateUserData(this, new IHttpCallback() {
			@Override
			public void handle(int retCode, Object response) {
				try {
					if (retCode == 200) {
						// The new account logs in to the chat server with the password the user data gave.
						LoginActivity.loginToHX(null, 0);
						startActivity(new Intent(RegisterActivity.this, InterestActivity.class));
						finish();
					} else {
						Logger.error(LOGLEVEL, TAG, new Exception("failed to login"));
					}
				} finally {
					MyDialog.dismiss();
				}
			}
		});
	}

/*
 * 保存用户信息（注册所需的信息）
 */
	private void updateAvatarProfile() {
		// Gender and birthday are written just before sending, so later edits to them are
		// included; profile stays only if an upload succeeded.
		uploadMsgMap.put("gender", mGender);
		uploadMsgMap.put("birthDay", mTxtBirthday.getText().toString());
		// A failed profile save only closes the dialog; the account is already registered and
		// logged in at this point.
		login.updateProfile(getNetcallTag(), prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				if (retCode == 200) {
					updateUserData();
				} else {
					MyDialog.dismiss();
				}
			}
		}), Setting.getUserId(), Setting.getPassport(), uploadMsgMap);
	}

	/**
	 * Checks the registration password field; on failure the alert is passed the field as the last
	 * argument.
	 */
	private boolean __validate() {
		boolean valid = true;
		boolean result = RegexUtils.checkPwd(mEdtPwd.getText().toString());
		if (!result) {
			DialogUtil.alert(this, "密码格式不正确", getString(R.string.register_password_hint), mEdtPwd);
			valid = false;
		}
		return valid;
	}

	/**
	 * Same format check as __validate, but for the recovery page's new-password field.
	 */
	private boolean __validate2() {
		boolean valid = true;
		boolean result = RegexUtils.checkPwd(mEdtNewPwd.getText().toString());
		if (!result) {
			DialogUtil.alert(this, "密码格式不正确", getString(R.string.register_password_hint), mEdtNewPwd);
			valid = false;
		}
		return valid;
	}
	
	// 设置头像
	public void drawAvatar(String url) {
		// An empty URL leaves the current avatar unchanged.
		if (!url.isEmpty()) {
			String imageUrl = RegexUtils.getImageNewUri(url, "_3_80");
			imageUrl = imageUrl.replace(".jpg", ".png");
			// Relative paths are prefixed with the image server address taken from Setting.
			if (imageUrl.indexOf("http") == -1) {
				imageUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY) + imageUrl;
			}
			MyApplication.getImageLoader().displayImage(imageUrl, mImgAvatar);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these three request codes are handled here; all results still reach the superclass
		// afterwards.
		switch (requestCode) {
		// These results come only from pickers started through mAvatarChanger, which is made
		// again here if the activity was recreated meanwhile.
		case 10231:
		case 10232:
		case 10233:
			if (mAvatarChanger == null)
				mAvatarChanger = new RegAvatarChanger(this);
			mAvatarChanger.handleResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private RegAvatarChanger mAvatarChanger;

	/**
	 * Builds the avatar chooser dialog, starts the camera or album picker, crops the chosen image,
	 * and uploads the cropped file. The upload callbacks report the result back to the activity.
	 */
	public class RegAvatarChanger implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
		/**
		 * Popup variant of the chooser with its own camera, album and cancel listeners; it is
		 * shown centred with a 60-pixel horizontal offset.
		 */
		class PicturePicker {
			private PopupWindow mPopupWindow;
			private View        mParent;

			public PicturePicker(View parent, View.OnClickListener listener, int width, int height) {
				View layout = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.pick_picture, null);
				layout.findViewById(R.id.txtCamera).setOnClickListener(listener);
				layout.findViewById(R.id.txtCancel).setOnClickListener(listener);
				layout.findViewById(R.id.txtAlbum).setOnClickListener(listener);
				mPopupWindow = new PopupWindow(layout, width, height);
				mParent = parent;
			}

			public void showModel() {
				mPopupWindow.showAtLocation(mParent, Gravity.CENTER, -60, 0);
			}

			public void hide() {
				// 隐藏弹出窗口
				mPopupWindow.dismiss();
			}
		}				
		private ImageUtil mImgUtil;
		private String mUrl;
		public static final int AVATA_SIZE = 160;
		final Dialog mdialog;
		private Activity mActivity;
		private PicturePicker mPicker;
		private View dialogLayout;
		public RegAvatarChanger(Activity activity) {
			mActivity = activity;
			mImgUtil = new ImageUtil();
			// The dialog is created now but gets its layout only in showChooser.
			mdialog = new AlertDialog.Builder(activity).create();
			dialogLayout = View.inflate(activity, R.layout.pick_picture, null);
			__initEvent();
		}
		
		public void __initEvent() {
			dialogLayout.findViewById(R.id.layAlbum).setOnClickListener(this);
			dialogLayout.findViewById(R.id.txtCamera).setOnClickListener(this);
			dialogLayout.findViewById(R.id.txtCancel).setOnClickListener(this);
			dialogLayout.findViewById(R.id.txtAlbum).setOnClickListener(this);		
		}
		
		public void showChooser() {
			// The dialog is shown before setContentView so the custom layout replaces the content
			// AlertDialog installs on first show.
			mdialog.show();
			dialogLayout.setMinimumWidth(DensityUtil.dip2px(Setting.sScreenWidth));
			dialogLayout.setMinimumHeight(DensityUtil.dip2px(Setting.sScreenHeight));
			mdialog.setContentView(dialogLayout);		}
		
		public void handleResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			case 10231:
			case 10232:
				// For the first two codes, the photo path is resolved from the result, then the
				// image is sent to cropping at AVATA_SIZE; a null path stops the flow.
				if (resultCode == Activity.RESULT_OK) {
					mUrl = mImgUtil.getPhotoPath(mActivity, requestCode, data);
					if (mUrl != null) ImageUtil.cropPhoto(mActivity, Uri.parse("file://" + mUrl), AVATA_SIZE);
				}
				break;
				//剪切返回结果
			case 10233:
				// The crop result carries the bitmap in the "data" extra; it is saved as JPEG at
				// quality 90, then the avatar file is uploaded.
				if (resultCode == Activity.RESULT_OK && data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						ImageUtil.bitmapSave2Jpeg(FileUtil.getRoot() + "files/avatar.jpg", photo, 90);
						String url = FileUtil.getAvatar();
						UploadUtil uploader = UploadUtil.getInstance();
						// The shared uploader's listener is replaced with this chooser, so its
						// onUploadDone receives the result.
						uploader.setOnUploadProcessListener(this);//得到实例后，设置监听
						MyAvatarDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						uploader.uploadFile(url, "avatar", params);	
					}
				}
				break;
			default:
				break;
			}
		}
/*
 * 头像选择onclick
 */
		@Override
		public void onClick(View view) {
			// The camera and album entries start their pickers before closing the dialog; the
			// other two entries only close it.
			switch (view.getId()) {
			case R.id.txtCamera:
				mImgUtil.takePhoto(mActivity);
				mdialog.hide();
				break;
			case R.id.txtAlbum:
				mImgUtil.pickPhoto(mActivity);
				mdialog.hide();
				break;
			case R.id.layAlbum:
				mdialog.hide();
				break; 
			case R.id.txtCancel:
				mdialog.hide();
				break;
			default:break;
			}
		}
		@Override
		public void onUploadDone(int responseCode, final String message) {
			// The returned value is stored under "profile" and sent with gender and birthday when
			// registration finishes. A failed upload keeps the earlier one.
			if (responseCode == UploadUtil.UPLOAD_SUCCESS)
				uploadMsgMap.put("profile", message);
			MyAvatarDialog.dismiss();
			Logger.info(LOGLEVEL, TAG, "upload avatar done %s", message);
			// drawAvatar runs on the UI thread because it updates the image view. It is called
			// even when the upload failed, with whatever message came back.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					drawAvatar(message);
				}
			});

		}
		@Override
		public void onUploadProcess(int uploadSize) {
			Logger.info(LOGLEVEL, TAG,"uploadSize="+uploadSize);
		}
		
		@Override
		public void initUpload(int fileSize) {
			Logger.info(LOGLEVEL, TAG,"totalSize="+fileSize);
		}
	}

}
