/*
 * Keeps the app's settings in one private SharedPreferences file named "setting", opened again
 * through getSettings on each call. Server addresses fall back to built-in defaults until setURLs
 * stores the ones from the version lookup, and useDefaultUrls removes them again. login fills the
 * session keys from a reply, logout removes the SESSION_KEYS list, and isLoggined only checks that
 * a passport is stored. Each write commits at once, so a getter called right after it sees the new
 * value.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvatra.iyuesai.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Persistent settings: server addresses, the login session, the located site and plain items.
 * Every String getter returns "" rather than null.
 */
public class Setting {
	/**
	 * Keys under which the server addresses are stored; each has a built-in value in DEFAULT_URLS
	 * that getServer returns until something is stored.
	 */
	public static final String CONTENT_SERVER_KEY = "content_server";
	public static final String PASSPORT_SERVER_KEY = "passport_server";
	public static final String IMAGE_SERVER_KEY = "image_server";
	public static final String REGISTER_SERVER_KEY = "form_server";
	/** Full URL the upload form is posted to. */
	public static final String UPLOAD_SERVER_KEY = "upload_server";
	/** Where a new version of the app is fetched. */
	public static final String UPDATE_URL_KEY = "update_url";

	/** Version lookup; Version appends "&deviceToken=...". */
	public static final String VERSION_URL = "http://version.example/version.json?platform=android";
	public static final String PAY_URL = "http://pay.example/";

	public static final String GAME_NUM = "game_num";
	public static final String FRIEND_NUM = "friend_num";

	public static int sScreenWidthPix;
	public static int sScreenWidth;
	public static int sScreenHeight;
	/** Display name of each UMENG_CHANNEL value. */
	public static Map<String, String> sStoreInfo = new HashMap<String, String>();
	static {
		sStoreInfo.put("official", "官方网站");
		sStoreInfo.put("qq", "应用宝");
		sStoreInfo.put("baidu", "百度手机助手");
		sStoreInfo.put("360", "360手机助手");
		sStoreInfo.put("xiaomi", "小米应用商店");
		sStoreInfo.put("wandoujia", "豌豆荚");
	}

	/**
	 * Fallbacks read by getServer; useDefaultUrls removes exactly these keys, so every address
	 * goes back to them.
	 */
	private static final Map<String, String> DEFAULT_URLS = new HashMap<String, String>();
	static {
		DEFAULT_URLS.put(CONTENT_SERVER_KEY, "http://content.example/");
		DEFAULT_URLS.put(PASSPORT_SERVER_KEY, "http://passport.example/");
		DEFAULT_URLS.put(IMAGE_SERVER_KEY, "http://image.example/");
		DEFAULT_URLS.put(REGISTER_SERVER_KEY, "http://form.example/");
		DEFAULT_URLS.put(UPLOAD_SERVER_KEY, "http://upload.example/upload");
		DEFAULT_URLS.put(UPDATE_URL_KEY, "http://version.example/download/");
	}

	/** Session keys, removed on logout. */
	private static final String[] SESSION_KEYS = {"passport", "loginName", "userId", "nickName",
			"profile", "userType", "gender", "birthDay", "email", "mobile", "weight", "huanxin_pwd"};

	public static SharedPreferences getSettings() {
		return MyApplication.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	public static String getItem(String key) {
		return getSettings().getString(key, "");
	}

	public static void setItem(String key, String value) {
		getSettings().edit().putString(key, value).commit();
	}

	/**
	 * A stored value wins; a key with no default and nothing stored gives "", e.g.
	 * getServer("site") returns "" rather than null.
	 */
	public static String getServer(String key) {
		String def = DEFAULT_URLS.get(key);
		return getSettings().getString(key, def == null ? "" : def);
	}

	/** Stores the addresses from the version lookup; an empty form server keeps the old one. */
	public static void setURLs(String updateUrl, String passportServer, String imageServer,
			String contentServer, String uploadServer, String formServer) {
		SharedPreferences.Editor ed = getSettings().edit();
		ed.putString(UPDATE_URL_KEY, updateUrl);
		ed.putString(PASSPORT_SERVER_KEY, passportServer);
		ed.putString(IMAGE_SERVER_KEY, imageServer);
		ed.putString(CONTENT_SERVER_KEY, contentServer);
		ed.putString(UPLOAD_SERVER_KEY, uploadServer);
		// A null or empty form server skips the put, so the stored or default register server
		// stays.
		if (formServer != null && formServer.length() > 0) {
			ed.putString(REGISTER_SERVER_KEY, formServer);
		}
		ed.commit();
	}

	public static void useDefaultUrls() {
		SharedPreferences.Editor ed = getSettings().edit();
		for (String key : DEFAULT_URLS.keySet()) {
			ed.remove(key);
		}
		ed.commit();
	}

	/**
	 * Stores the session from a login or register reply (messages.data). Fields are read from the
	 * reply itself or from its "user" object.
	 */
	public static void login(JSONObject data) {
		// A reply without a "user" object is read through an empty one, so __pick falls back to
		// the top-level fields.
		JSONObject user = data.optJSONObject("user");
		if (user == null) {
			user = new JSONObject();
		}
		SharedPreferences.Editor ed = getSettings().edit();
		ed.putString("passport", __pick(data, user, "passport"));
		ed.putString("userId", __pick(data, user, "id", "userId"));
		ed.putString("loginName", __pick(data, user, "loginName", "mobile", "username"));
		ed.putString("nickName", __pick(data, user, "nickName"));
		ed.putString("profile", __pick(data, user, "profile", "avatar"));
		// With neither userType nor loginType in either object, "default" is stored.
		String type = __pick(data, user, "userType", "loginType");
		ed.putString("userType", type.length() > 0 ? type : "default");
		ed.commit();
	}

	/**
	 * Tries each key in order, and for each key the user object before the reply; the first
	 * non-null value wins. E.g. keys "id","userId" with user {} and data {"userId":7} find no id
	 * in either, then return "7" as text through optString.
	 */
	private static String __pick(JSONObject data, JSONObject user, String... keys) {
		for (String key : keys) {
			if (user.has(key) && !user.isNull(key)) {
				return user.optString(key);
			}
			if (data.has(key) && !data.isNull(key)) {
				return data.optString(key);
			}
		}
		return "";
	}

	/**
	 * Removes only the session keys; servers, site, device token and huanxin_logined are kept.
	 */
	public static void logout() {
		SharedPreferences.Editor ed = getSettings().edit();
		for (String key : SESSION_KEYS) {
			ed.remove(key);
		}
		ed.commit();
	}

	/**
	 * Only a non-empty passport counts; the user id is not checked.
	 */
	public static boolean isLoggined() {
		return getPassport().length() > 0;
	}

	public static boolean isHxLoggined() {
		return "login".equals(getItem("huanxin_logined"));
	}

	public static String getPassport() {
		return getItem("passport");
	}

	public static String getUserId() {
		return getItem("userId");
	}

	public static String getLoginName() {
		return getItem("loginName");
	}

	/** Fields changed through updateProfile (nickName, gender, weight, email, birthDay, mobile). */
	public static void updateUserInfo(Map<String, String> fields) {
		SharedPreferences.Editor ed = getSettings().edit();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			ed.putString(e.getKey(), e.getValue());
		}
		ed.commit();
	}

	/** Copies the profile fields of a GetUserData "user" object. */
	public static void updateUserInfo2(JSONObject user) {
		Map<String, String> fields = new HashMap<String, String>();
		String[] keys = {"nickName", "gender", "birthDay", "email", "mobile", "weight"};
		for (String key : keys) {
			if (user.has(key) && !user.isNull(key)) {
				fields.put(key, user.optString(key));
			}
		}
		// Passing the same object twice makes __pick try profile, then avatar, in that one object.
		String profile = __pick(user, user, "profile", "avatar");
		if (profile.length() > 0) {
			fields.put("profile", profile);
		}
		// Keys missing or null in the reply keep their stored value; they are not cleared.
		updateUserInfo(fields);
	}

	public static void setAvatar(String path) {
		setItem("profile", path);
	}

	/** Region id: -1 not resolved yet, 0 nationwide. */
	public static int getSiteId() {
		// -1 is what an unset site id reads as.
		return getSettings().getInt("site_id", -1);
	}

	public static void setSiteId(int id) {
		getSettings().edit().putInt("site_id", id).commit();
	}

	/** Located province and city text. */
	public static String getSite() {
		return getItem("site");
	}

	public static void setSite(String site) {
		setItem("site", site);
	}

	public static void setUpdateTime(String key, long millis) {
		getSettings().edit().putLong("update_time_" + key, millis).commit();
	}

	public static long getUpdateTime(String key) {
		// Gives 0 when the key was never set.
		return getSettings().getLong("update_time_" + key, 0);
	}

	public static String getDeviceToken() {
		return getItem("device_token");
	}

	public static void setDeviceToken(String token) {
		setItem("device_token", token == null ? "" : token);
	}

	/** The app's versionName, e.g. "1.0". */
	public static String getVersion() {
		// Any failure from the package manager gives "", the same as a missing name.
		try {
			Context ctx = MyApplication.getInstance();
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}
}
