/*
 * Asks the version endpoint for the newest and minimum versions and for the server addresses,
 * applies those addresses and records whether an update is available or required. check parses the
 * response in its callback and stores the result in a static hint, which is read later through
 * versionHint. It then always starts UpdateManager's own check. Versions are compared segment by
 * segment as dot-separated integers.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;

import org.json.JSONObject;

public class Version{
	
	public static final int OK = 0;
	public static final int HAS_NEW = 1;
	public static final int FORCE_UPDATE = 2;
	public static final int LOGLEVEL = 4;
	public static String nowVersionTitle;
	public static String nowVersionMessage;
	public static final String TAG = "version";
	
	/**
	 * Holds OK, HAS_NEW or FORCE_UPDATE. It keeps its last value, initially OK, whenever the
	 * response cannot be parsed.
	 */
	private static int sVersionHint = 0;
	
	public static void check(final Context context, final IHttpCallback callback){
		String getUrl = Setting.VERSION_URL;
		String devToken = "&deviceToken=" + Setting.getDeviceToken();
		
		CacheManager.getJson(getUrl, devToken, true, new IHttpCallback() {
			@Override
			public void handle(int retCode, Object jsonStr) {
				// Code 500 means the version data could not be fetched. The built-in server URLs
				// are used instead and the hint is left unchanged.
				if(retCode == 500){
					Logger.info(LOGLEVEL, TAG, "fail to get the url server");
					Setting.useDefaultUrls();
				}else{
					JSONObject jsonObj = null;
					int code;
					try {
						jsonObj = new JSONObject(jsonStr.toString());
						code = jsonObj.getInt("code");
						if(jsonObj.has("error")){
							boolean isError = jsonObj.getBoolean("error");
						}
						
						JSONObject contObj=jsonObj.getJSONObject("messages").getJSONObject("data");
						String nowVersion = contObj.getString("nowVersion");
						String baseVersion = contObj.getString("baseVersion");
						String updateUrl = contObj.has("updateURL") ? contObj.getString("updateURL"):"";
						String passportServer = contObj.getString("passportServer");
						String imageServer = contObj.getString("imageServer");
						String contentServer = contObj.getString("contentServer");
						String formServer = contObj.has("formServer") ? contObj.getString("formServer") : "";
						String uploadServer = contObj.getString("uploadServer");
						nowVersionTitle = contObj.getString("nowVersionTitle");
						nowVersionMessage = contObj.getString("nowVersionMessage");
						
						// Server addresses are replaced only when the update URL is longer than
						// five characters. An absent updateURL gives "", so the current addresses
						// are kept.
						if(updateUrl.length() > 5){
							Setting.setURLs(updateUrl, passportServer, imageServer,
									contentServer,uploadServer, formServer);
						}
						// Any exception up to this point, including a non-numeric version segment,
						// is logged and skips this assignment.
						sVersionHint = __compareVersion(Setting.getVersion(), nowVersion, baseVersion);
					} catch (Exception e) {
						Logger.error(LOGLEVEL, TAG, e);
					} ;
				}
				
				// Runs on both the 500 path and the parse path, so UpdateManager is consulted even
				// when the version data failed.
				UpdateManager updateManager = new UpdateManager(context);
				updateManager.checkUpdate(callback);
			}
		},null);		
	}
	
	public static int versionHint(){
		return sVersionHint;
	}
	
	/**compare the current version with the new version 
	 * and return compared results
	 * 
	 * @param curVersion current version number
	 * @param nowVersion newest version number
	 * @param baseVersion lowest version number that does not need a forced update
	 * 
	 * @return 0-没有新版本, 1-有新版本, 2-有新的强制更新版本
	 */
	private static int __compareVersion(String curVersion, String nowVersion,
			String baseVersion){
		int result = Version.OK;
		// The forced check wins. For example, current 1.0 with base 1.1 and now 1.2 gives
		// FORCE_UPDATE (2), while current 1.1 with the same values gives HAS_NEW (1).
		if(__compare(baseVersion, curVersion) == 1){
			result |= Version.FORCE_UPDATE;			
		}else if(__compare(nowVersion, curVersion) == 1){
			result |= Version.HAS_NEW;	
		}
		return result;
	}
	
	/**compare two version number
	 * @param str1 version number str1
	 * @param str2 version number str2
	 * @return 1- str1 > str2; otherwise 0 or -1
	 */
	private static int __compare(String str1, String str2) {   
		if(str1 == null || str1.length() == 0 || 
				str2 == null || str2.length() == 0){
			throw new IllegalArgumentException("Invalid parameter!");
		}
			
		int value = -1;
        
		int[] value_index1;
		int[] value_index2;
		int index1 = 0;
		int index2 = 0;
		// Each pass parses one segment from each string. So "1.2.10" against "1.2.9" returns 1 on
		// the third segment, because 10 > 9 numerically.
		while(index1 < str1.length() && index2 < str2.length() ){
			value_index1 = __getValue(str1, index1);
			value_index2 = __getValue(str2, index2);
			
			if(value_index1[0] > value_index2[0]){
				return 1;
			}
			if(value_index1[0] < value_index2[0]){
				return -1;
			}
			index1 = value_index1[1] + 1;
			index2 = value_index2[1] + 1;
		}
		// When one string has segments left after the other ends, only a longer str1 yields 1, as
		// in "1.2.1" against "1.2". Each index stops one past the last digit, so two equal
		// versions such as "1.2" and "1.2" fall through to -1. Callers only test for 1.
		if(index1 == str1.length() && index2 == str2.length()){
			value = 0;	
		} else{
			value = (index1 < str1.length()) ? 1 : value;
		}
		return value;
	}
	
	/**
	 * Reads digits from start_index up to the next '.' or the end of the string, and returns the
	 * parsed number together with the stop index. An empty or non-digit segment makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static int[] __getValue(String str, int start_index){
		int[] value_index = new int[2];
		StringBuilder sb = new StringBuilder();
		int i = start_index;
		while(i < str.length()){
			if('.' != str.charAt(i)){
				sb.append(str.charAt(i));
				i++;
			}else{
				break;
			}
		}		
		value_index[0] = Integer.parseInt(sb.toString());
		value_index[1] = i;
		return value_index;
	}
}
