/*
 * Sends image-verification requests to a fixed verify address set in the constructor, instead of
 * one read from Setting.
 */
package com.dalvatra.iyuesai.logic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VerifyLogin extends BaseLogic {
	public VerifyLogin(){
		mPrefixUrl = "http://passport.example/verify/";
	}

	private static String enc(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	public void verify(final String caller, final int callBackId) {

		// No query parameters; the plain verify.do path is requested.
		String params = String.format("verify.do");
		getData(caller,callBackId,params, true);
	}
	
	public void checkVerify(final String caller, final int callBackId, String verifyCode, String VerifyImage) {
		
		// Both values are URL-encoded as UTF-8 by enc, the same helper LoginNRegister defines.
		String params = String.format("verify.do?action=verify&verifyCode=%s&verifyImage=%s", enc(verifyCode), enc(VerifyImage));
		getData(caller,callBackId,params, true);
	}

	
}
