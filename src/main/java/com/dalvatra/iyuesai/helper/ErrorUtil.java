/*
 * Turns a server error response into a Chinese message for the user by looking up the response's
 * "code" field in a static table. The table is filled once, when the class loads. getNetError
 * falls back to the caller's default if the code is missing or is not in the table. netInfo is
 * public and mutable, so other code can add or replace entries at runtime.
 */
package com.dalvatra.iyuesai.helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorUtil {
	private static final String TAG = "ErrorUtil";
	private static final int LOGLEVEL = 4; // 日志级别
	/**
	 * Keyed by the server's error code. A later put for the same key replaces the earlier message.
	 */
	public static Map<String, String> netInfo = new HashMap<String, String>();
	static{
        netInfo.put("internal_error", "服务器发生错误了，请重试");
        netInfo.put("not_implment_yet", "对不起，该功能暂时不开放");
        netInfo.put("invalid_parameter", "您提交的数据有问题");
        netInfo.put("login_required", "您需要先登录才能进行操作");
        netInfo.put("unknow", "服务器发生错误了，请重试");
        
        netInfo.put("username_required", "需要输入用户名");
        netInfo.put("username_banned", "该用户已被禁用");
        netInfo.put("username_invalid", "用户名无效");
        netInfo.put("password_required", "需要输入密码");
        netInfo.put("password_invalid", "密码无效");
        netInfo.put("username_existed", "用户名已经存在");
        netInfo.put("username_notexisted", "用户不存在");
        netInfo.put("password_notmatch", "密码不匹配");
        netInfo.put("email_required", "需要输入邮件地址");
        netInfo.put("email_notmatch", "邮件地址不匹配");
        netInfo.put("email_existed", "邮件地址已存在");
        netInfo.put("mobile_required", "需要输入手机号码");
        netInfo.put("mobile_existed", "手机已经注册过啦！");
        netInfo.put("mobile_notexisted", "手机号码不存在");
        netInfo.put("nickname_invalid", "无效的昵称");
        netInfo.put("nickname_existed", "昵称已存在");
        netInfo.put("login_username_required", "需要输入用户名");
        netInfo.put("login_password_required", "需要输入密码");
        netInfo.put("login_wrong_usernameorpassword", "用户名或密码错");
        netInfo.put("login_wrong_username", "无效的用户名");
        netInfo.put("login_wrong_password", "无效的密码");
        netInfo.put("login_account_expired", "帐号已过期");
        netInfo.put("login_account_locked", "帐号已被锁");
        netInfo.put("login_account_denied", "帐号已被封");
        netInfo.put("login_account_inactive", "帐号未激活");
        netInfo.put("login_account_notexist", "帐号不存在");
        netInfo.put("mobile_notexist", "该手机用户不存在");
        netInfo.put("verified_failed", "验证码不正确");
        // This second put for "login_required" replaces the message set earlier, so lookups for
        // that code return 请先登录.
        netInfo.put("login_required", "请先登录");
    }
	
    
	/**
	 * 获得网络请求返回错误的消息
	 * @param jo
	 * @param defaultStr
	 * @return 网络错误
	 */
    public static String getNetError(JSONObject jo, String defaultStr){
    	// Starts as the default, so both an unknown code and a read failure return defaultStr; for
    	// example, code "foo" returns defaultStr unchanged.
    	String r = defaultStr;
            try {
				String errCode = jo.getString("code");
            	if(netInfo.containsKey(errCode)){
            		r = netInfo.get(errCode);
            	}
            
        } catch (JSONException e) {
        	// A response without a "code" field ends up here. The failure is only logged, and the
        	// default is returned.
        	Logger.error(LOGLEVEL, TAG, e);
        }
        return r;    	
    }
}
