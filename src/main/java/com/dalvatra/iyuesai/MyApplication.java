package com.dalvatra.iyuesai;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.easemob.chatuidemo.DemoApplication;
import com.dalvatra.iyuesai.helper.CacheManager;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.BaseActivity;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.WelcomeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The application object: app-wide init, the activity list, the shared thread pool, the chat
 * library start and the logout.
 */
public class MyApplication extends Application {
	private static final String TAG = "MyApplication";
	private static final int LOGLEVEL = 4;

	private static MyApplication sInstance;
	private static ExecutorService sThreadPool;
	public static DemoApplication sHxLib;

	/** The first BaseActivity created reads this, clears it and calls init(). */
	public boolean isFirstApplication = true;
	private final List<WeakReference<Activity>> mActivities = new ArrayList<WeakReference<Activity>>();

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static MyApplication getInstance() {
		return sInstance;
	}

	public static synchronized ExecutorService getThreadPool() {
		if (sThreadPool == null) {
			sThreadPool = Executors.newFixedThreadPool(5);
		}
		return sThreadPool;
	}

	/** Runs r at once when on the main thread, else posts it to the main thread. */
	public static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	public static MyImageLoader getImageLoader() {
		return MyImageLoader.getInstance();
	}

	/** Name of the process with this pid, or null when it is not found. */
	public static String getAppName(int pid, Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	/** One-time init run by the first activity: screen size, pool, image loader, chat library. */
	public void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Setting.sScreenWidthPix = dm.widthPixels;
		Setting.sScreenWidth = dm.widthPixels;
		Setting.sScreenHeight = dm.heightPixels;
		getThreadPool();
		getImageLoader();
		initHX();
	}

	/** Starts the chat library once; a stored session logs in to the chat server again. */
	public void initHX() {
		if (sHxLib != null) {
			return;
		}
		DemoApplication.init(this);
		sHxLib = DemoApplication.getInstance();
		if (Setting.isLoggined()) {
			LoginActivity.loginToHX(null, 0);
		}
	}

	public synchronized void addActivity(Activity activity) {
		__prune();
		mActivities.add(new WeakReference<Activity>(activity));
	}

	/** Finishes every open activity. */
	public synchronized void closeAll() {
		for (WeakReference<Activity> ref : mActivities) {
			Activity a = ref.get();
			if (a != null && !a.isFinishing()) {
				a.finish();
			}
		}
		mActivities.clear();
	}

	/** Ends the session: server, chat, stored login and cached user data; back to the welcome screen. */
	public void _logOut(Activity activity) {
		if (Setting.isLoggined()) {
			new LoginNRegister().logout(TAG, 0, Setting.getPassport());
		}
		LoginActivity.logoutHX();
		Setting.logout();
		MyPage.sUser = null;
		MyPage.sUpdateCount = 0;
		MyPage.sGames = MyPage.sRegisteredGames = MyPage.sMessages = MyPage.sTopics = MyPage.sSignups = null;
		MyPage.sCreatedActivities = MyPage.sCreatedActivitiesFinished = null;
		MyPage.sJoinedActivities = MyPage.sJoinedActivitiesFinished = null;
		MyPage.sGamesId.clear();
		MyPage.sMessagesId.clear();
		MyPage.sTopicsId.clear();
		MyPage.sLikesId.clear();
		MyPage.sFollowsId.clear();
		MyPage.sMyFriendId.clear();
		MyPage.sMyActivityId.clear();
		MyPage.mapMyRegActivity.clear();
		MyPage.sGameCount = MyPage.sTopicCount = MyPage.sMessageCount = MyPage.sFollowCount = 0;
		MyPage.sSignupCount = MyPage.sUnReadedMsgCount = MyPage.sFollowerCount = MyPage.sFollowedCount = 0;

		Intent it = new Intent(activity, WelcomeActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(it);
		closeAll();
	}

	/** Loads the logged-in user's data when it is not loaded yet. */
	public void __updateUserInfo() {
		BaseActivity top = null;
		synchronized (this) {
			for (WeakReference<Activity> ref : mActivities) {
				Activity a = ref.get();
				if (a instanceof BaseActivity && !a.isFinishing()) {
					top = (BaseActivity) a;
				}
			}
		}
		if (top != null) {
			new MyPage().checkUserdata(top);
		}
	}

	/** Another user's profile: the callback gets (200, user) or (500, null) on the UI thread. */
	public void getUserInfo(String userId, final IHttpCallback callback, boolean forceUpdate) {
		String url = String.format("GetUserInfo.json?passport=%s&userId=%s", Setting.getPassport(), userId);
		CacheManager.getJson(Setting.getServer(Setting.CONTENT_SERVER_KEY), url, forceUpdate, new IHttpCallback() {
			@Override
			public void handle(int retCode, Object response) {
				JSONObject user = null;
				try {
					JSONObject obj = new JSONObject(response.toString());
					if (obj.getInt("code") == 200) {
						user = obj.getJSONObject("messages").getJSONObject("data").getJSONObject("user");
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				}
				callback.handle(user != null ? 200 : 500, user);
			}
		}, null);
	}

	private void __prune() {
		for (int i = mActivities.size() - 1; i >= 0; i--) {
			Activity a = mActivities.get(i).get();
			if (a == null || a.isFinishing()) {
				mActivities.remove(i);
			}
		}
	}
}
