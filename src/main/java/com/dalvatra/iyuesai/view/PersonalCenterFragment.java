/*
 * Builds the personal center: a pull-to-refresh list of the user's topics under a header with
 * avatar, nickname, age badge, two counts and interest tags. Data comes from static caches on
 * MyPage. init fills the header from MyPage.sUser, polls on a timer while that user is still null,
 * and fetches topics only when MyPage.sTopics is empty. Clicks open the publish, topic detail,
 * profile or settings screens, or toggle a like through FriendPage. onActivityResult then reloads
 * the list, patches one topic's counts or re-reads the header, depending on the request code.
 * setting and mImgAvatar are static, so the static drawAvatar reads the values stored there by the
 * most recent init.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.LineFeedViewGroup;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心页面
 * 
 */
public class PersonalCenterFragment extends BaseFragment implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	public static final int LOGLEVEL = 4;
	public static final String TAG = "PersonalCenterFragment";

	private View mMyHomeHeader;
	private ListView mListTopic;
	private TagTopicAdapter mTagTopicAdapter;
	private PullToRefreshView mPullToRefreshViewTopic;
	private JSONArray mTopics = new JSONArray();
	private JSONObject userObj;

	private TextView mTxtNickName;
	private TextView mTxtAge;
	private static ImageView mImgAvatar;
	private TextView mTxtFunsNum;
	private TextView mTxtAttentionNum;
	private static LineFeedViewGroup mLayShowInterests;
	private ImageView mImgActivityCreate;
	private ProgressBar mProgressBuffer;
	private static ImageView mImgSetting;
	/**
	 * Repeats initUserInfo until MyPage.sUser is available; it is cancelled from inside its own
	 * task once userObj is set, or in onStop.
	 */
	private Timer mTimer;
	private int mPageNum;

	private Animation animation;

	/**
	 * Assigned in init; drawAvatar and initUserInfo read it, so both need init to have run first.
	 */
	public static SharedPreferences setting;

	private MyPage mMyPage = new MyPage();
	private FriendPage mFriendPage = new FriendPage();
	


	public static PersonalCenterFragment newInstance() {
		PersonalCenterFragment myFragment = new PersonalCenterFragment();
		Bundle args = new Bundle();
		// The layout id travels under the "layout" key of the arguments bundle; fragment arguments
		// are kept when the system recreates the fragment.
		args.putInt("layout", R.layout.personal_center_newlast);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	protected void init() {
		setting = Setting.getSettings();
		animation = AnimationUtils.loadAnimation(mActivity,
				R.anim.effect_setting);
		__initView();
		__initData();
		__initEvent();
	}

	private void __initView() {
		mListTopic = (ListView) mActivity.findViewById(R.id.listMyHome);
		mPullToRefreshViewTopic = (PullToRefreshView) mLayout
				.findViewById(R.id.main_pull_refresh_view);
		// 只允许下拉刷新
		mPullToRefreshViewTopic.setMode(1);
		mImgActivityCreate = (ImageView) mLayout
				.findViewById(R.id.imgActivityCreate);
		mImgActivityCreate.setImageResource(R.drawable.lauch_topic);

		mMyHomeHeader = LayoutInflater.from(mActivity).inflate(
				R.layout.personal_center_newlast_header, null);
		mTxtNickName = (TextView) mMyHomeHeader.findViewById(R.id.txtNickName);
		mTxtAge = (TextView) mMyHomeHeader.findViewById(R.id.txtAge);
		mImgAvatar = (ImageView) mMyHomeHeader.findViewById(R.id.imgAvatar);
		mImgSetting = (ImageView) mMyHomeHeader
				.findViewById(R.id.imgMyHomeSetting);
		mTxtFunsNum = (TextView) mMyHomeHeader.findViewById(R.id.txtFunsNum);
		mTxtAttentionNum = (TextView) mMyHomeHeader
				.findViewById(R.id.txtAttentionNum);
		mLayShowInterests = (LineFeedViewGroup) mMyHomeHeader
				.findViewById(R.id.layShowInterests);

		// ListView needs header views added before setAdapter on older platform versions; init
		// keeps that order by calling __initView before __initData.
		mListTopic.addHeaderView(mMyHomeHeader);
	}

	private void __initEvent() {
		mImgSetting.setOnClickListener(this);
		mPullToRefreshViewTopic.setOnHeaderRefreshListener(this);
		mImgActivityCreate.setOnClickListener(this);
	}

	/**
	 * 个人标签绘制
	 * 
	 * @param activity
	 * @param _mLayStadiumFeature
	 * @param interest
	 * @param _gender
	 * @param _age
	 */
	public static void drawInterests(Context activity,
			LineFeedViewGroup _mLayStadiumFeature, String interest,
			String _gender, String _age) {
		// split drops trailing empty pieces, so "a,b," gives ["a","b"], but spaces are kept, as in
		// " b", and are trimmed only when the text is set.
		List<String> interests = Arrays.asList(interest.split(","));
		// Sorts shorter tags first, so ["running","go"] becomes ["go","running"].
		class ComparatorUser implements Comparator {
			public int compare(Object arg0, Object arg1) {
				String user0 = (String) arg0;
				String user1 = (String) arg1;
				int flag = 0;
				if (user0.length() > user1.length()) {
					flag = 1;
				} else {
					flag = -1;
				}
				return flag;
			}
		}
		ComparatorUser comparator = new ComparatorUser();
		Collections.sort(interests, comparator);
		_mLayStadiumFeature.removeAllViews();

		// The literal string "false" suppresses the age badge; initUserInfo passes it, and the
		// header shows age in mTxtAge instead.
		if (!_age.equals("false")) {
			showAge(activity, _mLayStadiumFeature, _gender, _age);
		}
		
		// An empty input splits to [""] and returns here. An inner empty piece, as in "a,,b", has
		// length 0, sorts first and also returns, so no tags are drawn.
		if (interests.size() < 1 || interests.get(0).isEmpty()) {
			return;
		}

		View _view;
		TextView textView;
		// Draws at most 7 tags, which after sorting are the shortest ones.
		for (int i = 0; i < interests.size() && i < 7; i++) {
			_view = LayoutInflater.from(activity).inflate(
					R.layout.personal_center_newlast_interestitem, null);
			textView = (TextView) _view
					.findViewById(R.id.txtPersonalInterestItem);
			textView.setText(interests.get(i).trim());
			_mLayStadiumFeature.addView(_view);
		}
	}

	private static void showAge(Context activity,LineFeedViewGroup parentView,
			String _gender, String _age) {
		View _view = LayoutInflater.from(activity).inflate(
				R.layout.personal_center_newlast_ageitem, null);
		TextView _value = (TextView) _view
				.findViewById(R.id.txtPersonalAgeItem);
		_value.setText(_age);
		// Any gender other than the two exact strings, an empty one included, gets the default
		// background.
		if (_gender.equals("男")) {
			_value.setBackgroundResource(R.drawable.chat_request_male);
		} else if (_gender.equals("女")) {
			_value.setBackgroundResource(R.drawable.chat_request_female);
		} else {
			_value.setBackgroundResource(R.drawable.chat_request_default);
		}
		parentView.addView(_view);
	}

	private void __initData() {
		mTagTopicAdapter = new TagTopicAdapter(mTopics, mActivity, this);
		mListTopic.setAdapter(mTagTopicAdapter);
		mPageNum = 1;

		int sUnReadedMsgCount = MyPage.sUnReadedMsgCount;
		drawAvatar();
		initUserInfo();
		// MyPage.sUser may still be null here; the timer then retries initUserInfo until it is
		// set.
		if (userObj == null) {
			createTimer();

		}
		if (MyPage.sTopics != null) {
			mTagTopicAdapter.initData(MyPage.sTopics);
		} else {
			__getUserTopic(0);
		}
	}

	/**
	 * A missing "gender" or "interest" key throws JSONException, which is only logged. Views
	 * already set before the failing line keep their new values, and the rest stay as they were. A
	 * missing "age" shows "0".
	 */
	private void initUserInfo() {
		try {
			userObj = MyPage.sUser;
			if (userObj != null) {
				mTxtNickName.setText(setting.getString("nickName", "未登录"));
				mTxtFunsNum.setText(String.valueOf(MyPage.sFollowedCount));
				mTxtAttentionNum.setText(String.valueOf(MyPage.sFollowerCount));
				String _age = "0";
				if (userObj.has("age")) {
					_age = userObj.getString("age");
				}
				String gender = userObj.getString("gender");
				if (gender.equals("男")) {
					mTxtAge.setBackgroundResource(R.drawable.chat_request_male);
				} else if (gender.equals("女")) {
					mTxtAge.setBackgroundResource(R.drawable.chat_request_female);
				} else {
					mTxtAge.setBackgroundResource(R.drawable.chat_request_default);
				}
				mTxtAge.setText(_age);
				drawInterests(mActivity, mLayShowInterests,
						userObj.getString("interest"), "", "false");
			}
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}

	}

	/**
	 * The first run is after 1000 ms, then every 500 ms on the timer's thread. initUserInfo is
	 * posted to the UI thread. The null check below runs without waiting for that posted call, so
	 * it usually sees userObj set one tick later.
	 */
	public void createTimer() {

		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initUserInfo();
					}
				});

				if (userObj != null) {
					mTimer.cancel();
				}
			}
		}, 1000, 500);
	}

	/**
	 * mode is a bit flag: bit 1 marks a pull-down refresh, and only then are the refresh time
	 * stored and the header spinner closed. 0 is used for the first load and after publishing. A
	 * loading dialog is shown on every call.
	 */
	private void __getUserTopic(final int mode) {
		mPullToRefreshViewTopic.setUpdateTime(0, "my_topic_list");
		Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "数据载入中...");
		mMyPage.updateTopic(mActivity, new IHttpCallback() {

			@Override
			public void handle(int retCode, Object response) {
				// The list is rebuilt from MyPage.sTopics, not from the response argument. This
				// runs whatever retCode is, so the dialog is also dismissed when the request
				// fails.
				mTagTopicAdapter.initData(MyPage.sTopics);

				// 下拉刷新触发时更新刷新时间
				if ((mode & 1) != 0) {
					Setting.setUpdateTime("my_topic_list",
							System.currentTimeMillis());
					mPullToRefreshViewTopic.onHeaderRefreshComplete();
				}

				MyDialog.dismiss();
			}

		});
	}

	// 提供按钮的点击事件响应函数，按钮的点击事件使用OnClickListener接口
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// 发表话题
		case R.id.imgActivityCreate:
			__showPublish();
			break;
		// 点击话题详情
		case R.id.layTopicItem:
			// Topic id and list position are read from tags on the clicked view; the position goes
			// to the detail screen and comes back in request 1002 so that one row can be updated.
			__showTopicDetail((Integer) v.getTag(R.id.key),
					(Integer) v.getTag(R.id.position));
			break;
		// 我的个人信息
		case R.id.layAvatar:
		case R.id.layCenterSetting:
			Intent intent = new Intent(mActivity, MyInfoActivity.class);
			startActivityForResult(intent, SETTING_UPDATE);
			break;
		// 设置部分
		case R.id.imgMyHomeSetting:
			Intent intent1 = new Intent(mActivity, SettingNewestActivity.class);
			startActivityForResult(intent1, SETTING_ALL);
			break;
		// 喜欢的操作
		case R.id.layLikeheart:
			// R.id.type marks a request in flight: 0 is idle and 1 is pending. Taps are ignored
			// while it is 1, and __like or its callback resets it to 0.
			if ((Integer) v.getTag(R.id.type) == 0) {
				v.setTag(R.id.type, 1);
				mProgressBuffer = (ProgressBar) v
						.findViewById(R.id.progressClearCache);
				mProgressBuffer.setVisibility(View.VISIBLE);
				__like(v, (Integer) v.getTag(R.id.key),
						(Integer) v.getTag(R.id.status));
			}
		}

		// This runs after the switch for every click, including clicks that start another screen.
		ImageUtil.slider(mActivity, v);

	}

	/*
	 * 发布一个话题
	 */
	private void __showPublish() {
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(mActivity);
		} else {
			Intent intent = new Intent(mActivity, PublishTopicActivity.class);
			intent.putExtra("name", "");
			intent.putExtra("tagId", 0);
			// Request codes 1000 here and 1002 in __showTopicDetail are the ones onActivityResult
			// handles.
			startActivityForResult(intent, 1000);
		}
	}

	/*
	 * 绘制头像
	 */
	public static void drawAvatar() {
		// With no stored "profile", the avatar view is left as it is.
		String url = setting.getString("profile", "");
		if (!url.isEmpty()) {
			// Builds a variant URL with RegexUtils.getImageNewUri and "_3_100", then changes
			// ".jpg" to ".png". A result that contains no "http" is treated as relative and gets
			// the image server prefix.
			String url2 = RegexUtils.getImageNewUri(url, "_3_100").replace(".jpg", ".png");
			if (url2.indexOf("http") == -1) {
				url2 = Setting.getServer(Setting.IMAGE_SERVER_KEY) + url2;
			}
			MyApplication.getImageLoader().displayImage(url2, mImgAvatar);
		}
	}

	/**
	 * 话题详情
	 * 
	 * @param id
	 *            话题id
	 * @param position
	 *            位置
	 */
	private void __showTopicDetail(int id, int position) {
		Intent intent = new Intent(mActivity, TopicDetailActivity.class);
		intent.putExtra("topicId", id);
		intent.putExtra("position", position);
		startActivityForResult(intent, 1002);
	}

	/**
	 * 点赞操作
	 * 
	 * @param action
	 */
	private void __like(final View view, final int mTopicId, final int action) {
		// action 1 likes and 2 unlikes. On success the callback swaps the status tag between these
		// values, so the next tap on the same row sends the opposite action.
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(mActivity);
			view.findViewById(R.id.progressClearCache).setVisibility(View.GONE);
			view.setTag(R.id.type, 0);
		} else {
			mFriendPage.likeTopic(mActivity.getNetcallTag(),
					mActivity.prepareCallBack(new BaseActivity.ICallback() {
						@Override
						public void handle(int retCode, boolean error,
								JSONObject response) throws JSONException {
							if (retCode == 200) {
								// The server's likeCount is shown as returned and is not changed
								// locally.
								int _likeCount = response.getInt("likeCount");
								mTagTopicAdapter.updateLikeCount(
										(Integer) view.getTag(R.id.position),
										view, _likeCount);
								// 点赞
								if (action == 1) {
									MyPage.sLikesId.add(mTopicId);
									((ImageView) view
											.findViewById(R.id.imgLikeHd))
											.setImageResource(R.drawable.icon_heart);
									Logger.toast(String.format(
											"已经有%d人点赞咯!", _likeCount));
									view.setTag(R.id.status, 2);
									((TextView) view.findViewById(R.id.praise_one)).setVisibility(View.VISIBLE);
									((TextView) view.findViewById(R.id.praise_one)).startAnimation(animation);
									final View views=view;
									// Hides the praise_one label 1000 ms after its animation
									// starts.
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											((TextView) views.findViewById(R.id.praise_one)).setVisibility(View.GONE);
										}
									}, 1000);
								}
								// 取消点赞
								else if (action == 2) {
									MyPage.sLikesId.remove(mTopicId);
									((ImageView) view
											.findViewById(R.id.imgLikeHd))
											.setImageResource(R.drawable.icon_heart_grey);
									view.setTag(R.id.status, 1);
									((TextView) view.findViewById(R.id.cancel_one)).setVisibility(View.VISIBLE);
									((TextView) view.findViewById(R.id.cancel_one)).startAnimation(animation);
									final View views=view;
									// Hides the cancel_one label 1000 ms after its animation
									// starts.
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											((TextView) views.findViewById(R.id.cancel_one)).setVisibility(View.GONE);
										}
									}, 1000);
								}
							}
							// This runs for every retCode. A failed request still clears the
							// spinner and the in-flight flag, but leaves the status tag unchanged,
							// so the next tap retries the same action.
							view.findViewById(R.id.progressClearCache).setVisibility(View.GONE);
							view.setTag(R.id.type, 0);
						}
					}), Setting.getLoginName(), Setting.getPassport(), mTopicId,
					action);
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPageNum = 1;
		// Mode 1 tells __getUserTopic that this load came from the pull-down gesture.
		__getUserTopic(1);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
	}

	@Override
	public void onStop() {
		// The timer is created only in __initData, so once it is cancelled here the header is no
		// longer polled.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == PublishTopicActivity.RESULT_OK) {
			switch (requestCode) {

			case 1000:
				__getUserTopic(0);

				break;

			case 1002:
				// -1 marks an absent extra. The row is updated if either count came back: likes 5
				// with comments -1 still calls updateLikeCounts.
				int likeCounts = data.getIntExtra("data", -1);
				int commentConut = data.getIntExtra("comment_count", -1);
				if (likeCounts != -1 || commentConut != -1) {
					mTagTopicAdapter.updateLikeCounts(
							data.getIntExtra("position", -1), 
							likeCounts, 
							commentConut);
					mTagTopicAdapter.notifyDataSetChanged();
				}
				break;

			}
		}
		// This check sits outside the RESULT_OK test, so the header is re-read from MyPage.sUser
		// however the settings screen ended.
		if (requestCode == SETTING_ALL) {
			initUserInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes for the settings and profile screens; publish and topic detail use the literal
	 * codes 1000 and 1002.
	 */
	public static final int SETTING_ALL = 12;
	public static final int SETTING_UPDATE = 10;
}
