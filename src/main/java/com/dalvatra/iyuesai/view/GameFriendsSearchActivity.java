/*
 * Searches other users by nickname, one page at a time, and lets the user open a found user's page
 * or add them as a friend. A search request fills a single JSONArray that the list adapter shares,
 * and pulling the footer asks for the next page until the computed page count runs out. Adding a
 * friend records the id in MyPage's friend set, so the rebuilt row hides its add button. The
 * activity result tells the caller whether anything changed.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Network;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFriendsSearchActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnFooterRefreshListener {

	private static final int LOGLEVEL = 4;
	private static final String TAG = "AddGameFriendsActivity";
	
	/**
	 * Request code for FriendsCenterActivity, checked again in onActivityResult.
	 */
	private static final int FRIEND_CENTER = 10;
	ImageView mImgGameSearch;
	private TextView mTxtFriendsCount;// 共找到多少位赛友
	private ListView mListSearchFriends;
	private PullToRefreshView mPullToRefreshView;
	private EditText mEdtGameQuery;

	/**
	 * mPageNum is the page last asked for. mTotalPage starts large so footer pulls are allowed
	 * until a response supplies the real count. mQuery keeps the last search text for the
	 * next-page requests.
	 */
	private MyPage mMyPage = new MyPage();
	int mPageNum;
	int mPageSize;
	int mTotalPage;
	JSONArray mFriends = new JSONArray();
	private ListFriendAdapter mAdapter;
	String mQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamefriends_add);

		mPageNum = 1;
		mPageSize = 10;
		mTotalPage = 10000;
		mQuery = "";
		// Starts as "no refresh" and is raised to REFRESH_IS only after a friend is added or the
		// friend page returns.
		setResult(Constant.REFRESH_NO.intValue());

		__initView();
		__initEvent();
	}

	private void __initView() {
		setTopBarBack("搜索赛友");
		mImgGameSearch = (ImageView) findViewById(R.id.imgGameQuery);
		mListSearchFriends = (ListView) findViewById(R.id.listSearchFriends);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// 只使用底部加载
		mPullToRefreshView.setMode(2);
		mEdtGameQuery = (EditText) findViewById(R.id.edtGameQuery);
		mTxtFriendsCount = (TextView) findViewById(R.id.txtFriendsCount);
		mEdtGameQuery.setHint("输入赛友昵称");
	}

	private void __initEvent() {
		mImgGameSearch.setOnClickListener(this);
		mAdapter = new ListFriendAdapter(mFriends, this, this);
		mListSearchFriends.setAdapter(mAdapter);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	/**
	 * pullMode is a bit set, and bit 2 marks a footer load whose spinner must be stopped. With no
	 * network the method returns before the loading dialog is shown, so nothing is left to
	 * dismiss.
	 */
	private void __searchFriends(String name, final int pageNum, final int pullMode) {
		if (Network.check() == 0) {
			Logger.toast("请打开网络连接");
			return;
		}
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.searchFriend(getNetcallTag(), prepareCallBack(new ICallback() {

			@Override
			public void handle(int retCode, boolean error, JSONObject jobj) throws JSONException {
				try {
					int count = jobj.getInt("count");
					mTxtFriendsCount.setText("共搜索到 " + count + " 位赛友");
					
					if (count == 0) {
						Toast.makeText(GameFriendsSearchActivity.this, "没有搜索结果", Toast.LENGTH_SHORT).show();
						mTotalPage = 0;
					} else {
					// Example: count 23 with mPageSize 10 gives 2.3, which rounds up to 3 pages.
					double numPage = jobj.getInt("count") * 1.0 / mPageSize;
					mTotalPage = (int) Math.ceil(numPage);
					}
					
					// A first page starts a new array so a new query does not add to the old
					// results. initData re-points the adapter, because it still holds the previous
					// array.
					if (pageNum == 1) {
						mFriends = new JSONArray();
						mAdapter.initData(mFriends);
					}
					JSONArray friends = jobj.getJSONArray("friends");
					int size = friends.length();
					for (int i = 0; i < size; i++)
						mFriends.put(friends.getJSONObject(i));
					// 如果返回数据等于要请求的数据则说明可能还有，则使用底部拉动
					if (size == mPageSize) {
						// With exactly 10 hits the footer stays on after page 1. The next pull
						// then finds page 2 beyond mTotalPage 1 and only shows the no-more-data
						// toast.
						mPullToRefreshView
								.enableFooterView();
					} else {
						mPullToRefreshView
								.disableFooterView();
					}
					mAdapter.notifyDataSetChanged();
				} finally {
					// This is in a finally block, so it runs even when a JSON key is missing. That
					// way the footer spinner and the dialog are still cleared.
					if ((pullMode & 2) != 0) {
						mPullToRefreshView
								.onFooterRefreshComplete();
					}
					MyDialog.dismiss();
				}
				}
			}
		), name, pageNum, mPageSize);
	}
	
	/**
	 * There is no network check here. On retCode 200 the passport joins MyPage's friend set, and
	 * notifyDataSetChanged then hides that row's add button. The setting flag marks the friend
	 * list as changed.
	 */
	private void __addFriends(final String passport) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.addFriend(getNetcallTag(), prepareCallBack(new ICallback() {

			@Override
			public void handle(int retCode, boolean error, JSONObject jobj) throws JSONException {
				if (retCode == 200) {
					MyPage.addMyFriends(passport);
					mAdapter.notifyDataSetChanged();
					setResult(Constant.REFRESH_IS.intValue());
					// 标记好友列表已改变
					Setting.setItem("myfriendchange", "ok");
					Toast.makeText(GameFriendsSearchActivity.this, "添加成功！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(GameFriendsSearchActivity.this, "添加赛友出错！", Toast.LENGTH_LONG).show();
				}
				MyDialog.dismiss();
			}
			}
		), Setting.getPassport(), passport);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layFriendName:
			// The tags were set in getView: key holds the user id, name holds the nickname and
			// data holds the avatar path. An empty id does nothing.
			String friendPassport = v.getTag(R.id.key).toString();
			if (!friendPassport.equals("")) {
				Intent intent = new Intent(this, FriendsCenterActivity.class);
				intent.putExtra("userId", friendPassport);
				intent.putExtra("name", v.getTag(R.id.name).toString());
				intent.putExtra("url", v.getTag(R.id.data).toString());
				startActivityForResult(intent, FRIEND_CENTER);
			}
			break;
		case R.id.txtFriendToAdd:
			String passport = v.getTag(R.id.key).toString();
			if (!passport.equals("")) {
				__addFriends(passport);
			}
			break;
		case R.id.imgGameQuery:
			// The text is trimmed, so blank input starts no search. Resetting to page 1 makes the
			// results replace the list. Mode 2 stops the footer spinner even though no pull
			// started this call.
			mQuery = mEdtGameQuery.getText().toString().trim();
			if (!mQuery.equals("")) {
				mPageNum = 1;
				__searchFriends(mQuery, mPageNum, 2);
			}
			break;
		}
	}
	
	/** 从赛友主页返回后，将结果传回上一页面并关闭本页面
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case FRIEND_CENTER:
			// A result of 100 from the friend page is passed on unchanged. Any other result is
			// reported as REFRESH_IS.
			if (resultCode == 100) {
				setResult(100);
				finish();
			} else {
				setResult(Constant.REFRESH_IS.intValue());
				finish();
			}
			break;
		}
	}

	/**
	 * Binds rows from the shared mFriends array and sends every row click to the activity's
	 * onClick.
	 */
	class ListFriendAdapter extends CommonJsonAdapter {
		public ListFriendAdapter(JSONArray data, Context context, View.OnClickListener listener) {
			super(data, context, listener);
		}

		private int selectedPosition = 0;// 选中的位置
		private MyImageLoader mImageLoader = MyApplication.getImageLoader();

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			try {
				JSONObject obj = (JSONObject) mArray.get(i);
				NameViewHolder nameViewHolder;
				// Recycled rows keep their NameViewHolder as the view tag, which avoids repeated
				// findViewById calls.
				if (view == null) {
					view = LayoutInflater.from(mContext).inflate(R.layout.gamefriends_add_item, null);
					nameViewHolder = new NameViewHolder();
					nameViewHolder.txtFriendName = (TextView) view.findViewById(R.id.txtFriendName);
					nameViewHolder.imgFriendAvatar = (ImageView) view.findViewById(R.id.imgFriendAvatar);
					nameViewHolder.txtFriendToAdd = (TextView) view.findViewById(R.id.txtFriendToAdd);
					nameViewHolder.layFriendName = (LinearLayout) view.findViewById(R.id.layFriendName);
					view.setTag(nameViewHolder);
				} else {
					nameViewHolder = (NameViewHolder) view.getTag();
				}

				nameViewHolder.txtFriendName.setText(obj.getString("nickName"));

				String friendsAvatar = obj.getString("avatar");
				// An avatar path longer than nine characters is loaded from the image server base
				// plus the path. Otherwise the default portrait is shown.
				if (friendsAvatar != "" && friendsAvatar.length() > 9) {
                    mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + friendsAvatar, nameViewHolder.imgFriendAvatar);
				} else {
					nameViewHolder.imgFriendAvatar.setImageResource(R.drawable.portrait);
				}
				String passport = obj.getString("id");
				// These tags carry the id, nickname and avatar that onClick reads back for the
				// friend page.
				nameViewHolder.layFriendName.setTag(R.id.key, passport);
				nameViewHolder.layFriendName.setTag(R.id.name, obj.getString("nickName"));
				nameViewHolder.layFriendName.setTag(R.id.data, friendsAvatar);
				nameViewHolder.layFriendName.setOnClickListener(mListener);
				// Someone already followed shows no follow button.
				nameViewHolder.txtFriendToAdd.setTag(R.id.key, passport);
				nameViewHolder.txtFriendToAdd.setOnClickListener(mListener);
				// Visibility is set on every bind because a recycled row may have had the button
				// hidden for another user.
				nameViewHolder.txtFriendToAdd.setVisibility(MyPage.sMyFriendId.contains(passport) ? View.GONE : View.VISIBLE);
			} catch (Exception e) {
				// Errors are logged instead of thrown, so one bad record does not stop the list
				// from drawing.
				Logger.error(LOGLEVEL, TAG, e);
			}
			return view;
		}
		
		class NameViewHolder {
			TextView txtFriendName;
			ImageView imgFriendAvatar;
			TextView txtFriendToAdd;
			LinearLayout layFriendName;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page number goes up before the check. Example: with mTotalPage 3, a pull on page 3
		// moves to 4, which is over the limit, so no request is made.
		mPageNum += 1;
		if (mPageNum <= mTotalPage) {
			__searchFriends(mQuery, mPageNum, 2);
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}
}
