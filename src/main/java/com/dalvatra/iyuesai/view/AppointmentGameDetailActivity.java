/*
 * Shows one appointment. onCreate sends a page-view count and loads the detail, and the detail
 * reply fills the views and then starts the participant lists. Ownership, taken from the creator
 * id or MyPage.sMyActivityId, chooses between the join/contact bar and the manage bar. The join
 * label comes from MyPage.mapMyRegActivity. Each change made here, or in an editor or sign-up
 * screen started from here, sets RESULT_OK and reloads. __refresh first reloads the user's own
 * data through MyPage.updateUserData so those shared maps are current before the detail is read
 * again.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;
import com.easemob.chatuidemo.activity.ChatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail of one appointment (约赛), started with the String extra "id". Shows the activity, its
 * organiser and the first participants, and links to the full participant list and the
 * discussion. Others can join or contact the organiser; the organiser can modify, invite, cancel,
 * and approve or reject pending applicants. RESULT_OK tells the caller something changed.
 */
public class AppointmentGameDetailActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "AppointmentGameDetailActivity";
	private static final int LOGLEVEL = 4;
	/** Participants shown here; the rest are in AppointmentFriendListActivity. */
	private static final int USER_COUNT = 5;
	private static final int REQUEST_CHANGE = 1;

	private MyPage mMyPage = new MyPage();
	/**
	 * Kept as text for all requests; it is parsed to an int only for the editor.
	 */
	private String mActivityId;
	/**
	 * Null until the first detail reply; while it is null, onClick ignores every button except
	 * avatar taps.
	 */
	private JSONObject mInfo;
	/**
	 * These stay "" when the reply has no createUser, and then chat and the creator's profile link
	 * do nothing.
	 */
	private String mCreatorId = "";
	private String mCreatorName = "";
	private String mCreatorAvatar = "";
	/**
	 * Set in __showInfo; it chooses which bar is shown and stops the organiser from joining.
	 */
	private boolean mIsOwner;

	private TextView mTxtName, mTxtState, mTxtSport, mTxtTime, mTxtRegTime, mTxtPlace, mTxtPrice,
			mTxtCount, mTxtCreator, mTxtDescription, mTxtUsers, mTxtChecking, mTxtJoin;
	private ImageView mImgAvatar;
	private LinearLayout mLayUsers, mLayChecking;
	private View mLayActions, mLayManage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointmentgame_detail);
		mActivityId = getIntent().getStringExtra("id");
		__initView();
		// Counts the view; the reply is not used.
		mMyPage.PVActivity(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) {
			}
		}), mActivityId);
		__getDetail();
	}

	private void __initView() {
		setTopBarBack("约赛详情");
		mTxtName = (TextView) findViewById(R.id.txtAPDName);
		mTxtState = (TextView) findViewById(R.id.txtAPDState);
		mTxtSport = (TextView) findViewById(R.id.txtAPDSport);
		mTxtTime = (TextView) findViewById(R.id.txtAPDTime);
		mTxtRegTime = (TextView) findViewById(R.id.txtAPDRegTime);
		mTxtPlace = (TextView) findViewById(R.id.txtAPDPlace);
		mTxtPrice = (TextView) findViewById(R.id.txtAPDPrice);
		mTxtCount = (TextView) findViewById(R.id.txtAPDCount);
		mTxtCreator = (TextView) findViewById(R.id.txtAPDCreator);
		mTxtDescription = (TextView) findViewById(R.id.txtAPDDescription);
		mTxtUsers = (TextView) findViewById(R.id.txtAPDUsers);
		mTxtChecking = (TextView) findViewById(R.id.txtAPDChecking);
		mTxtJoin = (TextView) findViewById(R.id.txtAPDJoin);
		mImgAvatar = (ImageView) findViewById(R.id.imgAPDAvatar);
		mLayUsers = (LinearLayout) findViewById(R.id.layAPDUsers);
		mLayChecking = (LinearLayout) findViewById(R.id.layAPDChecking);
		mLayActions = findViewById(R.id.layAPDActions);
		mLayManage = findViewById(R.id.layAPDManage);

		// Each of these views sends its clicks to onClick here.
		int[] clickIds = {R.id.layAPDCreator, R.id.txtAPDUsers, R.id.txtAPDTopic, R.id.txtAPDChat,
				R.id.txtAPDJoin, R.id.txtAPDModify, R.id.txtAPDInvite, R.id.txtAPDCancel};
		for (int id : clickIds)
			findViewById(id).setOnClickListener(this);
	}

	/** site_geo holds "lat,lng"; without it the distance is taken from 0,0. */
	private void __getDetail() {
		// E.g. site_geo "31.2,121.5" gives lat 31.2 and lng 121.5; the request takes lng before
		// lat.
		double lat = 0, lng = 0;
		String curGeo = Setting.getItem("site_geo");
		if (curGeo.indexOf(",") != -1) {
			String[] items = curGeo.split(",");
			lat = Double.valueOf(items[0]);
			lng = Double.valueOf(items[1]);
		}
		mMyPage.GetActivityInfo(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				// Users load only after the detail, because __getUsers reads mInfo and mIsOwner.
				if (retCode == 200 && !error) {
					mInfo = response;
					__showInfo();
					__getUsers();
				} else {
					Logger.toast(ErrorUtil.getNetError(response, "数据载入失败"));
				}
			}
		}), mActivityId, lng, lat);
	}

	private void __showInfo() {
		try {
			// getString throws on a missing field, which skips the rest of the try; ownership and
			// the join label below still run.
			mTxtName.setText(mInfo.getString("name"));
			mTxtState.setText(mInfo.optString("stateDesc"));
			mTxtSport.setText("项目：" + mInfo.getString("sportTypeName"));
			mTxtTime.setText("时间：" + RegexUtils.standardTime(mInfo.getString("startDate")) + " 至 "
					+ RegexUtils.standardTime(mInfo.getString("endDate")));
			mTxtRegTime.setText("报名：" + RegexUtils.standardTime(mInfo.getString("regBeginDate")) + " 至 "
					+ RegexUtils.standardTime(mInfo.getString("regEndDate")));
			mTxtPlace.setText("地点：" + mInfo.getString("place"));
			double price = mInfo.getDouble("price");
			// Fractions are cut off, so 25.5 shows 25; a price of 0 or less shows 免费.
			mTxtPrice.setText("费用：" + (price > 0 ? String.valueOf((int) price) : "免费"));
			// regCount defaults to 0, e.g. "人数：0/10".
			mTxtCount.setText("人数：" + mInfo.optInt("regCount") + "/" + mInfo.getInt("limitCount"));
			mTxtDescription.setText(mInfo.getString("description"));

			JSONObject user = mInfo.optJSONObject("createUser");
			if (user != null) {
				mCreatorId = user.getString("id");
				mCreatorName = user.getString("nickName");
				mCreatorAvatar = user.getString("avatar");
				mTxtCreator.setText("发起人：" + mCreatorName);
				if (!mCreatorAvatar.equals(""))
					MyApplication.getImageLoader().displayImage(
							Setting.getServer(Setting.IMAGE_SERVER_KEY) + mCreatorAvatar, mImgAvatar);
			}
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}

		// Owner means logged in and either the creator id matches the stored user id or this id is
		// among the user's own activities.
		mIsOwner = Setting.isLoggined()
				&& (mCreatorId.equals(Setting.getUserId()) || MyPage.sMyActivityId.contains(mActivityId));
		mLayActions.setVisibility(mIsOwner ? View.GONE : View.VISIBLE);
		mLayManage.setVisibility(mIsOwner ? View.VISIBLE : View.GONE);

		// Same mapping as the list rows: -1 rejected (may join again), 0 pending, 1 joined.
		String status = MyPage.mapMyRegActivity.get(mActivityId);
		// A null status, meaning no sign-up, falls through to 参加.
		if ("0".equals(status))
			mTxtJoin.setText("待审核");
		else if ("1".equals(status))
			mTxtJoin.setText("已参加");
		else
			mTxtJoin.setText("参加");
		// Only pending and joined disable the button; rejected or no status lets the user join.
		mTxtJoin.setEnabled(!"0".equals(status) && !"1".equals(status));
	}

	/** The first accepted participants, and for the organiser of a checked activity the applicants. */
	private void __getUsers() {
		// Page 1 with USER_COUNT rows of passed participants; the count shown is the full total.
		mMyPage.GetActivityUser(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject data) throws JSONException {
				if (retCode == 200 && !error) {
					mTxtUsers.setText("已报名(" + data.getInt("count") + ")");
					__fillUsers(mLayUsers, data.getJSONArray("users"), false);
				}
			}
		}), mActivityId, "passed", 1, USER_COUNT);

		boolean needCheck = mInfo != null && mInfo.optInt("needCheck") == 1;
		mTxtChecking.setVisibility(mIsOwner && needCheck ? View.VISIBLE : View.GONE);
		// Cleared first, so a reload that no longer qualifies drops the old applicant rows.
		mLayChecking.removeAllViews();
		if (!mIsOwner || !needCheck)
			return;
		// All applicants are fetched in one page of MyPage.MAX_COUNT rows.
		mMyPage.GetActivityUser(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject data) throws JSONException {
				if (retCode == 200 && !error) {
					mTxtChecking.setText("待审核(" + data.getInt("count") + ")");
					__fillUsers(mLayChecking, data.getJSONArray("users"), true);
				}
			}
		}), mActivityId, "checking", 1, MyPage.MAX_COUNT);
	}

	/** Rows come from the participant adapter; applicant rows get pass and reject buttons. */
	private void __fillUsers(LinearLayout lay, JSONArray users, boolean withCheck) {
		lay.removeAllViews();
		ListAPMFriendAdapter1 adapter = new ListAPMFriendAdapter1(users, this, this);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with no recycled view, because rows go straight into the
			// layout.
			View row = adapter.getView(i, null, lay);
			if (!withCheck) {
				lay.addView(row);
				continue;
			}
			LinearLayout line = new LinearLayout(this);
			// Zero width with weight 1 lets the row fill the space the two buttons leave.
			line.addView(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// Each entry holds the applicant under "user"; that id is what pass or reject sends.
			String userId = users.optJSONObject(i).optJSONObject("user").optString("id");
			line.addView(__checkButton("通过", "pass", userId));
			line.addView(__checkButton("拒绝", "reject", userId));
			lay.addView(line);
		}
	}

	private TextView __checkButton(String text, final String action, final String userId) {
		TextView btn = new TextView(this);
		btn.setText(text);
		btn.setPadding(24, 24, 24, 24);
		btn.setTextColor(getResources().getColor(R.color.orange));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				__updateSignStatus(userId, action);
			}
		});
		return btn;
	}

	private void __updateSignStatus(String userId, String action) {
		mMyPage.UpdateActivitySignStatus(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				// Success marks a change for the caller and reloads the detail, which fetches both
				// lists again.
				if (retCode == 200 && !error) {
					Logger.toast("操作成功");
					setResult(RESULT_OK);
					__getDetail();
				} else {
					Logger.toast(ErrorUtil.getNetError(response, "操作失败"));
				}
			}
		}), mActivityId, userId, action);
	}

	@Override
	public void onClick(View v) {
		// Before the detail arrives only avatar taps go through; the other actions need mInfo.
		if (mInfo == null && v.getId() != R.id.imgFriendAvatar)
			return;
		switch (v.getId()) {
		case R.id.imgFriendAvatar:
			// The id, name and avatar come from tags on the tapped avatar view.
			__showFriendCenter(v.getTag(R.id.key).toString(), v.getTag(R.id.name).toString(),
					v.getTag(R.id.data).toString());
			break;
		case R.id.layAPDCreator:
			__showFriendCenter(mCreatorId, mCreatorName, mCreatorAvatar);
			break;
		case R.id.txtAPDUsers:
			__start(AppointmentFriendListActivity.class);
			break;
		case R.id.txtAPDTopic:
			__start(AppointmentGameTopicActivity.class);
			break;
		case R.id.txtAPDChat:
			__showChat();
			break;
		case R.id.txtAPDJoin:
			__join();
			break;
		case R.id.txtAPDModify:
			Intent modify = new Intent(this, ActivityEditorActivity.class);
			modify.putExtra("type", ActivityEditorActivity.TYPE_MODIFY);
			// The editor takes the id as an int; a non-numeric id throws NumberFormatException
			// here.
			modify.putExtra("id", Integer.parseInt(mActivityId));
			startActivityForResult(modify, REQUEST_CHANGE);
			break;
		case R.id.txtAPDInvite:
			Intent invite = new Intent(this, InviteGameFriendActivity.class);
			invite.putExtra("id", mActivityId);
			invite.putExtra("sport_name", mInfo.optString("sportTypeName"));
			invite.putExtra("name", mInfo.optString("name"));
			invite.putExtra("type", InviteGameFriendActivity.ACTIVITY_INVITE);
			startActivity(invite);
			break;
		case R.id.txtAPDCancel:
			__cancel();
			break;
		}
	}

	private void __start(Class<?> cls) {
		Intent intent = new Intent(this, cls);
		intent.putExtra("id", mActivityId);
		startActivity(intent);
	}

	private void __showFriendCenter(String userId, String name, String url) {
		// An empty id, e.g. a creator that was never loaded, opens nothing.
		if (!userId.equals("")) {
			Intent i = new Intent(this, FriendsCenterActivity.class);
			i.putExtra("userId", userId);
			i.putExtra("name", name);
			i.putExtra("url", url);
			startActivity(i);
		}
	}

	private void __showChat() {
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(this);
		} else if (!mCreatorId.equals("") && !mCreatorId.equals(Setting.getUserId())) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("userId", mCreatorId);
			intent.putExtra("nickName", mCreatorName);
			intent.putExtra("avatar", mCreatorAvatar);
			startActivity(intent);
		}
	}

	/** The same guards as the list's join button. */
	private void __join() {
		// The checks run in this order; e.g. limitCount 10 and regCount 10 leave 0 places and show
		// the full alert.
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(this);
		} else if (mIsOwner) {
			DialogUtil.alert(this, "提示", "约赛发起人不需要报名！");
		} else if (mInfo.optString("stateDesc").equals("已结束")) {
			DialogUtil.alert(this, "提示", "约赛已经结束！");
		} else if (mInfo.optInt("limitCount") - mInfo.optInt("regCount") <= 0) {
			DialogUtil.alert(this, "提示", "约赛人数已满！");
		} else {
			Intent intent = new Intent(this, RegisterActivityActivity.class);
			intent.putExtra("id", mActivityId);
			startActivityForResult(intent, REQUEST_CHANGE);
		}
	}

	private void __cancel() {
		DialogUtil.confirm(this, "取消", "确定取消此约赛？", new IHttpCallback() {
			@Override
			public void handle(int retCode, Object response) {
				// Reached only through the confirm callback, so nothing is sent unless the user
				// agrees.
				mMyPage.CancelActivity(getNetcallTag(), prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
						if (retCode == 200 && !error) {
							Logger.toast("取消成功");
							setResult(RESULT_OK);
							// Refreshes instead of only reloading, because cancelling changes the
							// user's own activity data.
							__refresh();
						} else {
							Logger.toast(ErrorUtil.getNetError(response, "取消失败"));
						}
					}
				}), mActivityId);
			}
		}, null);
	}

	/** Re-reads the user's own activities and sign-ups, then this activity. */
	private void __refresh() {
		if (Setting.isLoggined()) {
			// The detail is read only after the user-data reply, whatever it was, so ownership and
			// join state use the new maps.
			mMyPage.updateUserData(this, new IHttpCallback() {
				@Override
				public void handle(int retCode, Object response) {
					__getDetail();
				}
			});
		} else {
			__getDetail();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is ignored, so a cancelled editor or sign-up also reloads.
		if (requestCode == REQUEST_CHANGE) {
			// Sign-up and editing report no result of their own, so every return reloads.
			setResult(RESULT_OK);
			__refresh();
		}
	}
}
