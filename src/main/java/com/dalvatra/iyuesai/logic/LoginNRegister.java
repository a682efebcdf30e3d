/*
 * Builds request paths for the passport server's account endpoints and hands each one to the
 * inherited getData or postData, together with the caller name and callback id. The constructor
 * stores the server prefix first, so each method only forms a relative path such as
 * "logout.do?passport=...". Every query value goes through enc, which URL-encodes it as UTF-8.
 * Values placed in a POST map are passed as given. Most calls are GET requests with the boolean
 * argument set to true; updateProfile and register post a field map instead.
 */
package com.dalvatra.iyuesai.logic;

import com.dalvatra.iyuesai.helper.Setting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LoginNRegister extends BaseLogic  {


	public LoginNRegister(){
		// Read from Setting once per instance; every later request method relies on this prefix
		// already being set.
		mPrefixUrl = Setting.getServer(Setting.PASSPORT_SERVER_KEY);
	}

	/**
	 * Turns a value into a query-safe string, e.g. "a b&c" becomes "a+b%26c". A null argument
	 * becomes the text "null" through String.valueOf. UTF-8 is always available on Java, so the
	 * unencoded fallback is not expected to run.
	 */
	private static String enc(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	public void login(final String caller,final int callBackId,String username,String passwords) {

		// remember is fixed at 365 for every login. Both credentials are encoded so that
		// characters like & or = cannot split the query.
		String params = String.format("login.do?username=%s&password=%s&remember=365", enc(username), enc(passwords));
		getData(caller,callBackId,params, true);
	}

	public void checkSSO(final String caller,final int callBackId,String passport) {

		String params = String.format("checkSSO.do?passport=%s",enc(passport));
		getData(caller, callBackId, params, true);
	}

	public void checkMessage(final String caller,final int callBackId,String login_name,String passports) {

		String params = String.format("checkMessage.do?loginName=%s&loginType=default&passport=%s",enc(login_name),enc(passports));
		getData(caller,callBackId,params, true);
	}

	public void logout(final String caller,final int callBackId,String passport) {

		String params = String.format("logout.do?passport=%s",enc(passport));
		getData(caller,callBackId,params, true);
	}

	public void forgotPassword(final String caller,final int callBackId,String login_name) {

		String params = String.format("forgotPassword.do?loginName=%s&loginType=mobile",enc(login_name));
		getData(caller, callBackId, params, true);
	}

	public void  updatePassword(final String caller,final int callBackId,String 	loginName,String 	passport,
	String Id,String 	newPassword,  String type){



		// Five values are placed in order, and type fills loginType, unlike the fixed loginType
		// used by the other methods.
		String params = String.format("updatePassword.do?loginName=%s&passport=%s&id=%s&newPassword=%s&loginType=%s",
				enc(loginName),enc(passport),enc(Id),enc(newPassword),enc(type));
		getData(caller,callBackId,params, true);

	}

	public void  resetPassword(final String caller,final int callBackId,String 	loginName,
							   String code,  String password){

		String params = String.format("resetPassword.do?loginName=%s&loginType=mobile&code=%s&password=%s",
				enc(loginName), enc(code), enc(password));
		getData(caller,callBackId,params, true);

	}

	public void getProfile(final String caller,final int callBackId,String login_name,String passport) {

		String params = String.format("getProfile.do?loginName=%s&loginType=default&passport=%s",enc(login_name),enc(passport));
		getData(caller, callBackId, params, true);
	}

	public void updateProfile(final String caller, final int callBackId, String user_id,
							  String passport, Map<String,String> param) {


		// Only id and passport travel in the query; the profile fields in param are sent as the
		// POST body unchanged.
		String params = String.format("updateProfile.do?id=%s&loginType=default&passport=%s", enc(user_id), enc(passport));

		postData(caller, callBackId, params, param);
	}

	public void deleteMessage(final String caller, final int callBackId, String messageId,
							  String passport) {
		String params = String.format("deleteMessage.do?messageId=%s&passport=%s", enc(messageId), enc(passport));
		getData(caller, callBackId, params, true);
	}

	/**
	 * 注册第一步
	 * @param caller
	 * @param callBackId
	 * @param login_name
	 */
	public void register(final String caller, final int callBackId, String login_name,
						 String nick_name,
						 String login_passwd,
						 String code) {


		// Password, login name and code go in the query, while the nickname is sent separately in
		// the POST map below, without enc.
		String params = String.format("registerMobile.do?loginName=%s&password=%s&loginType=mobile" +
				"&sendCode=%s&remember=365", enc(login_name), enc(login_passwd), enc(code));

		Map<String,String> param = new HashMap<>();
		param.put("nickName",nick_name);
		postData(caller, callBackId, params, param);
	}


	/**
	 * 短信验证码校验接口
	 * @param caller
	 * @param callBackId
	 * @param login_name
	 * @param code
	 */
	public void verifyCode(final String caller,final int callBackId,String login_name,String code) {

		// Uses the same registerMobile.do endpoint as register, told apart by
		// action=validateSendCode. The code comes before loginName in the format arguments.
		String params = String.format("registerMobile.do?action=validateSendCode&sendCode=%s&loginName=%s&loginType=mobile",
				enc(code),enc(login_name));
		getData(caller,callBackId,params, true);
	}

	/**
	 * get verification code
	 * @param caller
	 * @param callBackId
	 * @param login_name
	 * @param v_code
	 * @param v_image
	 */
	public void getVerificationCode(final String caller,final int callBackId,String login_name,
									String v_code,String v_image) {

		// login_name fills the mobile parameter here, not loginName.
		String params = String.format("registerMobile.do?loginType=mobile&action=sendMobileCode&mobile=%s&verifyCode=%s&verifyImage=%s",
				enc(login_name),enc(v_code),enc(v_image));
		getData(caller,callBackId,params, true);

	}
/**
 * 可用来验证手机验证码是否正确
 */
public void verifyCode2(final String caller,final int callBackId,String login_name,String code) {

	// Checks the code against resetPassword.do rather than registerMobile.do, sending it as
	// resetToken.
	String params = String.format("resetPassword.do?action=validateToken&resetToken=%s&loginName=%s&loginType=mobile",
			enc(code),enc(login_name));
	getData(caller,callBackId,params, true);

}

 /**
     * 微博登录
     * @param caller
     * @param callBackId
     */
    public void loginWeiBo(final String caller,final int callBackId,String access_token,String uid) {


		String clientId = "WEIBO_CLIENT_ID";


        // The fixed clientId string is encoded like the token and uid, and clientType is always
        // mobile.
        String params = String.format("loginWB.do?accessToken=%s&openId=%s&clientId=%s&clientType=mobile", enc(access_token),enc(uid),enc(clientId));

        getData(caller, callBackId, params, true);
    }

	/**
	 * QQ登录
	 * @param caller
	 * @param callBackId
	 */
	public void loginQQ(final String caller,final int callBackId,String access_token,String uid) {


		String clientId = "QQ_CLIENT_ID";
		// Same shape as loginWeiBo, differing only in endpoint and clientId.
		String params = String.format("loginQQ.do?accessToken=%s&openId=%s&clientId=%s&clientType=mobile",
				enc(access_token),enc(uid),enc(clientId));

		getData(caller, callBackId, params, true);
	}
}
