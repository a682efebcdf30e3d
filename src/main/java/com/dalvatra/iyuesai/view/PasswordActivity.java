/*
 * Shows one screen that either resets a forgotten password or changes the current one, chosen by
 * the integer "type" extra read in onCreate. __initView hides the layout group that does not apply
 * and sets the title and button text for the mode. The single button click sends reset mode to
 * __resetPwd and every other mode to __changePwd. Reset sends the typed user name through
 * LoginNRegister.forgotPassword. Change first validates the two password fields, then sends the
 * new password with the stored login data to updatePassword. Both callbacks close the screen on
 * code 200 and otherwise toast the server error or a default message.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.LoginNRegister;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改/重置密码
 * 
 */
public class PasswordActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PasswordActivity";
	private static final int LOGLEVEL = 4;
	
	private Button mBtnPwdAction;
	private EditText mEdtUserName;
	private TextView mTxtHint;
	private TextView mTxtFirstline;
	private EditText mEdtPwd;
	private EditText mEdtPwd2;
	
	public static final int RESET_PWD = 1;
	public static final int CHANGE_PWD = 2;
	
	private LoginNRegister mLoginReg = new LoginNRegister();
	
	// 1=重置密码; 2=修改密码
	private int mType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_resetpwd);
		
		// Any value other than RESET_PWD, including the default 0 when the extra is missing, takes
		// the change-password branches here and in onClick.
		mType = getIntent().getIntExtra("type", 0);
		
		__initView();
		__initEvent();
	}
	
	private void __initView() {
		mBtnPwdAction = (Button) findViewById(R.id.btnPwdAction);
		mEdtUserName = (EditText) findViewById(R.id.edtUserName);
		mTxtHint = ((TextView) findViewById(R.id.txtHint));
		mTxtFirstline = (TextView) findViewById(R.id.txtFirstline);
		mEdtPwd = (EditText) findViewById(R.id.edtPwd);
		mEdtPwd2 = (EditText) findViewById(R.id.edtPwd2);
		
		String title;
		if (mType == RESET_PWD) {
			title = "重置密码";
			mTxtFirstline.setText("用户名");
			findViewById(R.id.layChangePwd).setVisibility(View.GONE);
			findViewById(R.id.layChangePwd2).setVisibility(View.GONE);
			mTxtHint.setVisibility(View.VISIBLE);
		}else {
			title = "修改密码";
			findViewById(R.id.layResetPwd).setVisibility(View.GONE);
			mTxtHint.setVisibility(View.GONE);
		}
		setTopBarBack(title);
		mBtnPwdAction.setText(title);
	}
	
	private void __initEvent() {
		mBtnPwdAction.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPwdAction:
			if (mType == RESET_PWD) {
				__resetPwd();
			}else {
				__changePwd();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 忘记密码
	 */
	private void __resetPwd(){
		// No local check runs before this call, so whatever is in the user name field, an empty
		// string included, goes straight to the server.
		mLoginReg.forgotPassword(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				if (retCode == 200) {
					Logger.toast("重置成功,请查看您的邮箱完成密码重置");
					finish();
				}else {
					Logger.toast(ErrorUtil.getNetError(response, "重置失败"));
				}
			}}), mEdtUserName.getText().toString());
	}
	
	/**
	 * 修改密码
	 */
	private void __changePwd(){
		if (__validate()) {
			// Only the new password comes from the screen; login name, passport, user id and the
			// "userType" item are read from Setting, so this call relies on a stored login.
			mLoginReg.updatePassword(getNetcallTag(), prepareCallBack(new ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject response)
						throws JSONException {
					if (retCode == 200) {
						Logger.toast("修改成功");
						finish();
					}else {
						Logger.toast(ErrorUtil.getNetError(response, "修改失败,请重试"));
					}
				}}),
				Setting.getLoginName(),
				Setting.getPassport(),
				Setting.getUserId(),
				mEdtPwd.getText().toString(),
				Setting.getItem("userType"));
		}
	}
	
	/**
	 * The format check comes first: if it fails, an alert is shown and false is returned without
	 * comparing the confirmation field.
	 */
	private boolean __validate(){
		boolean result = false;
		String pwd = mEdtPwd.getText().toString();
		result = RegexUtils.checkPwd(pwd);
		if (!result) {
			DialogUtil.alert(this, "密码格式不正确", 
					"密码规则:"+
					"英文字母、数字或常用符号（即数字键及其上档字符），"+
					"\n区分大小写，6-20个字符", mEdtPwd);
		}else {
			pwd = mEdtPwd2.getText().toString();
			// The comparison is exact and case-sensitive, so "abc123" against "ABC123" gives false
			// and the mismatch alert.
			result = pwd.equals(mEdtPwd.getText().toString());
			if (!result) {
				DialogUtil.alert(this, "密码有错", "两次密码不一致", mEdtPwd);
			}
		}
		return result;
	}
}
