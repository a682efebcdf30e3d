/*
 * Base screen that fixes portrait orientation, reports lifecycle to Umeng analytics and push,
 * registers with MyApplication, and routes network replies back to the screen. A caller stores an
 * ICallback through prepareCallBack and sends the returned id with getNetcallTag() along with a
 * request. The reply arrives as a local broadcast whose action is that tag, and
 * DataReadyBroadcastReceiver parses the JSON and calls the callback stored under that id. The
 * receiver is registered in onStart and unregistered in onStop, so replies broadcast while stopped
 * are not received.
 */
package com.dalvatra.iyuesai.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.logic.LoginNRegister;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "BaseActivity";
	protected BroadcastReceiver mReceiver = new DataReadyBroadcastReceiver();
	protected boolean mIsRegistered;
	protected int mCallBackID;
	/**
	 * Maps callback ids to callbacks; ids start at 1 because the counter is incremented before
	 * use.
	 */
	protected Map<Integer, ICallback> mCallBacks = new HashMap<Integer, ICallback>();
	/**
	 * Creation time in milliseconds, appended to the class name so each instance gets its own
	 * broadcast action.
	 */
	private long mRandomId;
	LoginNRegister mLoginNReg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate so application init happens before any screen setup when the
		// flag is still set.
		if (MyApplication.getInstance().isFirstApplication) {
			Logger.info(LOGLEVEL, TAG, "BaseActivity...oncreate...bug");
			MyApplication.getInstance().isFirstApplication = false;
			MyApplication.getInstance().init();
		}

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Set here, before onStart, because getNetcallTag uses it to build the action registered
		// there.
		mRandomId = System.currentTimeMillis();
		PushAgent.getInstance(this).onAppStart();
		mLoginNReg = new LoginNRegister();
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		String callTag = getNetcallTag();
		register(callTag);
		Logger.info(LOGLEVEL, TAG, "onStart %s", callTag);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregister();
		Logger.info(LOGLEVEL, TAG, "onStop");
	}

	protected synchronized void register(String action) {
		// The flag stops a second registration when prepareCallBack calls this while already
		// registered.
		if (!mIsRegistered) {
			Logger.info(LOGLEVEL, TAG, "register %s", action);
			LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
					new IntentFilter(action));
			mIsRegistered = true;
		}
	}

	/**
	 * Clears the flag so the next onStart or prepareCallBack registers again.
	 */
	protected synchronized void unregister() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		mIsRegistered = false;
	}

	protected void setTopBarBack(String title) {
		View bar = findViewById(R.id.titleBarBack);
		if (bar != null) {
			((TextView) bar.findViewById(R.id.txtTitle)).setText(title);
			findViewById(R.id.imgBack).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					});
		}
	}

	/**
	 * Unlike setTopBarBack, back does not finish the screen; the callback is called with code 0
	 * and a null response.
	 */
	protected void setTopBarBack2(String title, final IHttpCallback callback) {
		View bar = findViewById(R.id.titleBarBack);
		if (bar != null) {
			((TextView) bar.findViewById(R.id.txtTitle)).setText(title);
			findViewById(R.id.imgBack).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							callback.handle(0, null);
						}
					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Registers first so a request made before onStart, as from onCreate, still has a receiver for
	 * its reply. Returns the new id, e.g. 1 for the first call.
	 */
	public synchronized int prepareCallBack(ICallback callback) {
		register(getNetcallTag());
		mCallBackID++;
		mCallBacks.put(mCallBackID, callback);
		Logger.info(LOGLEVEL, TAG, "prepareCallBack--%s_%d", getNetcallTag(),
				mCallBackID);
		return mCallBackID;
	}

	class DataReadyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final Context mContext = context;
			boolean error = false;
			// Falls back to 0 when the extra is missing, and no callback is stored under 0.
			int callBackId = intent.getIntExtra("callbackId", 0);
			Logger.info(BaseActivity.LOGLEVEL, BaseActivity.TAG,
					"onReceiveCallBack--" + getNetcallTag() + "_" + callBackId);
			try {
				String result = intent.getStringExtra("result");
				// Expected reply: an object with "code", an optional "error" flag and "messages"
				// holding either "data" or "error"; the callback receives that inner object.
				JSONObject data = new JSONObject(result);
				int code = data.getInt("code");
				// error stays false when the reply has no "error" field.
				if (data.has("error")) {
					error = data.getBoolean("error");
				}
				JSONObject messages = data.getJSONObject("messages");
				// If messages has neither "data" nor "error", the callback receives the whole
				// outer object.
				if (messages.has("data")) {
					data = messages.getJSONObject("data");
				} else if (messages.has("error")) {
					Logger.info(LOGLEVEL, TAG, result);
					data = messages.getJSONObject("error");
					// A login_required error shows an expiry dialog on the UI thread and logs out
					// on confirm. It then returns without calling the stored callback, so that
					// callback's own cleanup does not run.
					if (data.has("code")
							&& data.getString("code").equals("login_required")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								DialogUtil.alertCallback(BaseActivity.this, "提示",
										"登陆过期请重新登陆！", new IHttpCallback() {
											@Override
											public void handle(int retCode,
													Object response) {
												MyApplication.getInstance()
														._logOut(BaseActivity.this);
											}
										});
							}
						});
						return;
					}
				}
				mCallBacks.get(callBackId).handle(code, error, data);
			} catch (JSONException e) {
				Logger.error(BaseActivity.LOGLEVEL, intent.getAction(), e);
			}
		}
	}

	/**
	 * Same string serves as the broadcast filter action and the network call tag, e.g.
	 * "CommentActivity" followed by the creation millis.
	 */
	public final String getNetcallTag() {
		return new StringBuilder(this.getClass().getSimpleName()).append(
				mRandomId).toString();
	}

	/**
	 * Receives the reply's "code", its error flag and the unwrapped data or error object.
	 */
	public interface ICallback {
		public void handle(int retCode, boolean error, JSONObject response)
				throws JSONException;
	}
}
