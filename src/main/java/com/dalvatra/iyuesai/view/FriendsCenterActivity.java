/*
 * Shows another user's profile page: a header with nickname, avatar, interests and follow, chat
 * and match buttons, above a paged list of timeline entries. onCreate reads the "userId" extra,
 * binds views and an empty adapter, then calls _getData, which shows the loading dialog and
 * fetches one page through __getDataTimeLine. When the first page arrives, its callback fills the
 * header, stores the user's id, name and avatar as view tags, and only then attaches click
 * listeners to the buttons. Every page's callback appends the entries the adapter recognises, may
 * chain further page requests, and dismisses the dialog. Several fields are static, so all
 * instances share them, and the static drawAvatar reads them.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.LineFeedViewGroup;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.PersonalCenterAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心Activity
 */
public class FriendsCenterActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

	public static final String TAG = "FriendsCenterActivity";
	public static final int LOGLEVEL = 4;
	public static final int SETTING_UPDATE = 10;

	/**
	 * Its mTypes map decides which timeline entries are kept, and initData rebinds the list after
	 * each page.
	 */
	private PersonalCenterAdapter mAdapter;

	/**
	 * myPage serves only timeline fetches, while mMyPage serves only the add-friend and
	 * delete-friend calls.
	 */
	private MyPage myPage = new MyPage();
	private MyPage mMyPage = new MyPage();

	/**
	 * Collects the accepted entries across pages and is replaced by a new array whenever page 1
	 * arrives.
	 */
	private JSONArray mCenters;

	public static SharedPreferences setting;

	private static String userId;
	private static String nickName;
	private static String avatar;
	private static int relate;
	private static ImageView mImgAvatar;
	
	/**
	 * Shown once per _getData and dismissed in the finally block of every timeline callback,
	 * including chained ones.
	 */
	Dialog MyDialog;

	private ImageView mImgAddFriend;
	private ImageView mImgSendInfo;
	private ImageView mImgYuesai;
	private TextView mTxtNickName;

	private ImageView mImgBack;

	private ListView mListView;

	private static LineFeedViewGroup mLayShowInterests;

	private View mLayActionSpan;

	private PullToRefreshView mPullToRefreshView;

	/**
	 * mPageNum is 1-based; mTotalPage is recomputed from the server's "count" when page 1 arrives.
	 */
	private int mPageNum;
	private int mPageSize;
	private int mTotalPage;

	private static long sRandom;
	/**
	 * Becomes true only when the profile has hideChat == 1; after that the chat button shows an
	 * alert instead of opening chat.
	 */
	private boolean ishideChat = false;

	public static final int TYPE_CHAT = 100;
	public static final int FRIEND_CENTER = 999;
	/**
	 * Counts the entries accepted since the last _getData and drives the automatic follow-up
	 * fetch.
	 */
	private int timeLinesLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendhomepage_newlast);
		setting = Setting.getSettings();
		mPageNum = 1;
		mPageSize = 10;
		// A large starting bound so the first load and any chained fetches are not capped before
		// the real page count is known.
		mTotalPage = 10000;
		sRandom = System.currentTimeMillis();
		userId = getIntent().getStringExtra("userId");

		__initView();
		__initEvent();
		__initData();
		MyDialog = DialogUtil.createLoadingDialog(this, "数据载入中...");
		// pullMode 0 sets neither refresh flag, so the footer-complete step is skipped for the
		// first load.
		_getData(userId, mPageNum, 0);
		// The default result is no refresh; a successful add or delete replaces it with
		// REFRESH_IS.
		setResult(Constant.REFRESH_NO);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 初始化组件
	 */
	private void __initView() {
		mTxtNickName = (TextView) findViewById(R.id.txtNickName);
		mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		mImgAddFriend = (ImageView) findViewById(R.id.imgAddFriend);
		mImgSendInfo = (ImageView) findViewById(R.id.imgSendInfo);
		mImgYuesai = (ImageView) findViewById(R.id.imgYuesai);
		mListView = (ListView) findViewById(R.id.listPersonalCenter);
		mListView.setEmptyView(findViewById(R.id.layListIsEmpty));

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setMode(2);
		mImgBack = (ImageView) findViewById(R.id.imgBack);
		mLayShowInterests = (LineFeedViewGroup) findViewById(R.id.layShowInterests);
	}

	/**
	 * 初始化数据
	 */
	private void __initData() {
		 // onClick reads this tag back into userId before sending the friend request.
		 mImgAddFriend.setTag(R.id.key, userId);
		mCenters = new JSONArray();
		mAdapter = new PersonalCenterAdapter(mCenters, this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 事件绑定
	 */
	private void __initEvent() {
		// The add, chat and match buttons stay without listeners until the page-1 callback has
		// filled their tags.
		mImgAvatar.setOnClickListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mImgBack.setOnClickListener(this);
	}

	/**
	 * 组件的click回调
	 */
	@Override
	public void onClick(View v) {
		// Back is checked before the login test, so a user who is not logged in can still leave;
		// every other click goes to LoginActivity instead.
		if (v.getId() == R.id.imgBack) {
			finish();

		} else if (!Setting.isLoggined()) {
			Intent intent = new Intent(FriendsCenterActivity.this, LoginActivity.class);
			startActivity(intent);

		} else {
			switch (v.getId()) {
			case R.id.imgAvatar:
				ArrayList<String> list = new ArrayList<String>();
				String url = avatar;
				if (url != null && !url.isEmpty() && !url.equals("")) {
					// Passes a single-item list of the "_0_0" variant of the avatar, prefixed with
					// the image server, to the slider.
					list.add(Setting.getServer(Setting.IMAGE_SERVER_KEY)
							+ RegexUtils.getImageNewUri(url, "_0_0"));
					Intent intent = new Intent(FriendsCenterActivity.this, ImageSliderActivity.class);
					intent.putExtra("type", 0);
					intent.putExtra("image_list", list);
					startActivity(intent);
				}
				break;
			case R.id.imgAddFriend:
				if (!Setting.getUserId().equals(userId)) {
					// Overwrites the shared static userId with the value stored in the button's
					// tag.
					userId = v.getTag(R.id.key)
							.toString();
					if (!userId.equals("")) {
						__addFriends(userId);
					}
				} else {
					Logger.toast("不能关注自己！");
				}
				break;
			case R.id.imgSendInfo:
				if (!Setting.getUserId().equals(userId)) {
					if (!ishideChat) {
						__showChat(v);
					} else {
						DialogUtil.alert(FriendsCenterActivity.this,"提示", getString(R.string.hideCharAlert));
					}
				} else {
					Logger.toast("不能和自己聊天！");
				}
				break;
			case R.id.imgYuesai:
				if (!Setting.getUserId().equals(userId)) {
					__showYuesai(v);
				} else {
					Logger.toast("不能约赛自己！");
				}
			}
		}
	}

	/**
	 * 获取个人中心数据
	 * 
	 * @param userid
	 */
	private void _getData(String userid, int pageNum, int pullMode) {
		// Both callers pass userId and mPageNum, and the request reads those fields directly, so
		// the parameters only match them.
		MyDialog.show();
		// Resets the counter so the continuation check counts only entries from this chain of
		// requests.
		timeLinesLength = 0;
		__getDataTimeLine(userId, mPageNum, pullMode);
	}

	/**
	 * 展示约赛
	 * 
	 * @param v
	 */
	private void __showYuesai(View v) {
		Intent intent = new Intent(FriendsCenterActivity.this, ActivityEditorActivity.class);
		// Builds the editor's JSON by joining the id, name and avatar tags that the page-1
		// callback set on this button.
		intent.putExtra("data", "{\"id\":\""+ v.getTag(R.id.key).toString() + "\",\"nickName\":\""+ v.getTag(R.id.name).toString()+"\",\"avatar\":\""+ v.getTag(R.id.avatar).toString()+"\"}");
		intent.putExtra("type", ActivityEditorActivity.TYPE_ADDBYFRIEND);
		startActivity(intent);
	}
	
	/**
	 * 展示个人首页
	 * @param activity
	 * @param userId
	 */
	public  static void showFriendCenter(BaseActivity activity,String userId){
		try{
			Intent intent = new Intent(activity,FriendsCenterActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("name", "");
			intent.putExtra("url","");
			activity.startActivity(intent);
		}catch(Exception e){
			Logger.error(LOGLEVEL, TAG, e);
		}
	}
	

	/**
	 * 展示实时对话界面
	 * 
	 * @param v
	 */
	private void __showChat(View v) {
			Intent intent = new Intent(FriendsCenterActivity.this, ChatActivity.class);
			intent.putExtra("userId", (String)v.getTag(R.id.key));
			intent.putExtra("nickName", (String)v.getTag(R.id.name));
			intent.putExtra("avatar", (String)v.getTag(R.id.avatar));
			// The TYPE_CHAT request code makes onActivityResult close this page when the chat
			// returns.
			startActivityForResult(intent, TYPE_CHAT);
		}
	/**
	 * 添加赛友
	 * 
	 * @param userId
	 */
	private void __addFriends(final String userId) {
		// This local dialog is separate from the MyDialog field used for timeline loads.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "请稍候...");
		mMyPage.addFriend(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				// On code 200 the user is recorded in MyPage's friend list, the icon switches to
				// "done" and the listener is removed so the request cannot be sent twice; the
				// dialog closes in both branches.
				if (retCode == 200) {
					ishideChat = false;
					MyPage.addMyFriends(userId);
					Toast.makeText(FriendsCenterActivity.this, "添加成功！", 0).show();
					setResult(Constant.REFRESH_IS);
					mImgAddFriend.setImageResource(R.drawable.myhomepage_adding_done);
					mImgAddFriend.setOnClickListener(null);
					Setting.setItem("myfriendchange","ok");
				} else {
					Toast.makeText(FriendsCenterActivity.this, "添加赛友出错！", 1).show();
				}
				MyDialog.dismiss();
			}
		}), Setting.getPassport(), userId);
	}

	/**
	 * 删除赛友
	 * 
	 * @param userId
	 */
	@SuppressWarnings("unused")
	private void __deleteFriends(final String userId) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.deleteFriend(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				if (retCode == 200) {
					MyPage.removeMyFriends(userId);
					Toast.makeText(FriendsCenterActivity.this, "删除成功！", 0).show();
					mImgAddFriend.setVisibility(View.VISIBLE);
					setResult(Constant.REFRESH_IS);
				} else {
					Toast.makeText(FriendsCenterActivity.this, "删除赛友出错！", 1).show();
				}
				MyDialog.dismiss();
			}
		}), Setting.getPassport(), userId);
	}

	

	/**
	 * Acts only on avatar paths longer than 10 characters: it requests the "_3_100" variant,
	 * changes .jpg and .gif to .png, and adds the image server prefix when the path has no "http".
	 */
	public static void drawAvatar() {
		if (!avatar.isEmpty() ) {
			String url = avatar;
			if ( !url.isEmpty() && url.length() > 10) {
				
				String _url = RegexUtils.getImageNewUri(url, "_3_100").replace(".jpg", ".png").replace(".gif", ".png");
				if (_url.indexOf("http") == -1) {
					_url = Setting.getServer(Setting.IMAGE_SERVER_KEY) + _url;
				}
				
				MyApplication.getImageLoader().displayImageResize(_url, mImgAvatar, 0, 0,new MyImageLoader.IShowImage() {
					@Override
					public void show(ImageView image) {
					}
				});
			}
		}
	}

	public void __getDataTimeLine(String userid, final int pageNum, final int pullMode) {
		myPage.getUserTimeline(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				try {
					// A response without "user" throws here and is caught below, so the list stays
					// unchanged and the dialog still closes.
					JSONObject user = response.getJSONObject("user");
					JSONArray timelines;
					if (response.has("timelines")) {
						timelines = response.getJSONArray("timelines");

					} else {
						timelines = new JSONArray();
					}
					
					JSONObject _obj;

					int size = timelines.length();
					// The header is built only for page 1; if that page has no entries, the list
					// area is hidden and the empty layout is shown.
					if (pageNum == 1) {
						if (size == 0) {
							mPullToRefreshView.setVisibility(View.GONE);
							findViewById(R.id.viewLine).setVisibility(View.GONE);
							findViewById(R.id.layListIsEmpty).setVisibility(View.VISIBLE);
						}
						if (MyPage.sMyFriendId.contains(userId)){
							mImgAddFriend.setImageResource(R.drawable.myhomepage_adding_done);
							mImgAddFriend.setOnClickListener(null);
						}else {
							mImgAddFriend.setOnClickListener(FriendsCenterActivity.this);
							mImgAddFriend.setImageResource(R.drawable.myhomepage_adding);
							}
						mImgSendInfo.setVisibility(View.VISIBLE);
					// Age falls back to "0" when absent and is replaced by the hide-age text when
					// hideAge is 1.
					String _age = "0";
					if (user.has("age")) {
						_age = user.getString("age");
					}
					if(user.getInt("hideAge")==1){
						_age = getString(R.string.hideAge);
					}
					if(user.has("hideChat") && user.getInt("hideChat")==1){
						ishideChat = true;
					}
						PersonalCenterFragment.drawInterests(
					FriendsCenterActivity.this, mLayShowInterests,
								user.getString("interest"), user.getString("gender"), _age);
						avatar = user.getString("avatar");
						drawAvatar();
						nickName = user.getString("nickName");
						mTxtNickName.setText(nickName);
						mImgSendInfo.setTag(R.id.key, userId);
						mImgSendInfo.setTag(R.id.name, nickName);
						mImgSendInfo.setTag(R.id.avatar, avatar);
						mImgYuesai.setTag(R.id.key, userId);
						mImgYuesai.setTag(R.id.name, nickName);
						mImgYuesai.setTag(R.id.avatar, avatar);
						mImgSendInfo.setOnClickListener(FriendsCenterActivity.this);
						mImgYuesai.setOnClickListener(FriendsCenterActivity.this);
						// Example: a count of 23 with mPageSize 10 gives 2.3, and Math.ceil makes
						// mTotalPage 3.
						double _page = response.getInt("count") * 1.0 / mPageSize;

						mTotalPage = (int) Math.ceil(_page);
						// The new array drops the old entries, so a refresh from page 1 rebuilds
						// the list instead of appending to it.
						mCenters = new JSONArray();
					}

					for (int i = 0; i < size; i++) {
						_obj = timelines.getJSONObject(i);
						// Entries whose "type" is not a key in the adapter's mTypes are dropped
						// and not counted.
						if(mAdapter.mTypes.containsKey(_obj.get("type"))){
						mCenters.put(_obj);
						timeLinesLength++;
						}
					}

					mAdapter.initData(mCenters);

					// 设置上拉刷新可用
					if (size == mPageSize) {
						mPullToRefreshView.enableFooterView();
					}

					// 上拉刷新完成
					if ((pullMode & 2) != 0) {
						mPullToRefreshView.onFooterRefreshComplete();
					}

					//若无时间返回,继续请求数据
					if(timeLinesLength<mPageSize && mPageNum<mTotalPage && mCenters.length()<mPageSize){
						mPageNum++;
						__getDataTimeLine(userId,mPageNum,pullMode);
					}

				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				}finally{
					MyDialog.dismiss();
				}
			}
		}), userid, Setting.getPassport(), pageNum, mPageSize);
	}

	/**
	 * 活动返回数据回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SETTING_UPDATE:
			drawAvatar();
			break;
		case TYPE_CHAT:
			setResult(100);
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 上拉列表更新
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page number is increased before the check, so once it passes mTotalPage each further
		// pull only completes the footer and shows the no-more-data toast.
		mPageNum++;
		if (mPageNum <= mTotalPage) {
			_getData(userId, mPageNum, 2);
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}

	}

	/**
	 * 下拉列表更新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// pullMode 1 lacks bit 2, so this reload restarts at page 1 without completing the footer.
		mPageNum = 1;
		_getData(userId, mPageNum, 1);
	}
}
