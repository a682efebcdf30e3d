/*
 * Searches sports games by keyword and lists them page by page. A query comes from the "query"
 * extra when "type" is HASQUERYSTR, or from the edit box through the search key or search icon;
 * each new query resets to page 1 and calls searchGames. searchGames sends the query and the
 * stored latitude and longitude to MyPage.SearchSport, and its callback replaces or extends
 * mAppointmentGames, refreshes the adapter and enables the footer only after a full page. Row
 * buttons are routed by view id and by type tags to game detail, registration, the topic list or
 * chat.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.AllGameAdapter;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentGameSearchActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshView.OnFooterRefreshListener {
	private static final String TAG = AppointmentGameSearchActivity.class
			.getSimpleName();
	private static final int LOGLEVEL = 4;

	/**
	 * Request code used when opening the game detail screen.
	 */
	private static final int ISDETIAL = 1;

	// AppointmentGames列表
	private ListView mGameListView;
	private AllGameAdapter mAdapter;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Each instance of this screen owns its own dialog, created in onCreate and bound to this
	 * activity.
	 */
	Dialog loadingDialog = null;

	// 搜索信息
	int mPageNum;
	int mPageSize;
	int mTotalPage;
	/**
	 * Stay null when the stored "site_geo" value has no comma; they are passed to the search as
	 * they are.
	 */
	private Double mLatitude;
	private Double mLongitude;
	String mQuery;

	private MyPage myPage = new MyPage();
	
	/**
	 * Handed to the adapter at setup; page 1 replaces it with a new array, so the adapter gets the
	 * current array through initData after each load.
	 */
	JSONArray mAppointmentGames = new JSONArray();

	private EditText mEditGameQuery;
	ImageView mImgGameQuery;
	private TextView mTxtSearchCancel;
	/**
	 * Starts true; after each non-empty result it records whether a full page came back, and
	 * onFooterRefresh reads it.
	 */
	private boolean hasNextPage_game=true;

	/**
	 * Values of the "type" extra: only HASQUERYSTR runs a search on open, otherwise the screen
	 * waits for input.
	 */
	public static final int NOQUERYSTR = 0;
	public static final int HASQUERYSTR = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointmentgame_search);

		mPageNum = 1;
		mPageSize = 10;
		mTotalPage = 10000;
		mQuery = "";

		__initView();
		__initEvent();

		// Created before the search in onCreate can run, because searchGames shows this dialog and
		// its callback dismisses it.
		loadingDialog = DialogUtil.createLoadingDialog(this, "数据载入中...");
		// 查询参数，搜索的位置经纬度
		getLB();
		Intent intent = getIntent();
		int type = intent.getIntExtra("type", NOQUERYSTR);

		if (type == HASQUERYSTR) {
			mQuery = intent.getStringExtra("query");
			mEditGameQuery.setText(mQuery);
			// refresh 0 means no pull gesture is pending, so the callback completes neither the
			// header nor the footer.
			searchGames(mPageNum, 0, true);

		}

	}

	private void __initView() {
		mEditGameQuery = (EditText) this.findViewById(R.id.editGameQuery);
		mImgGameQuery = (ImageView) this.findViewById(R.id.imgGameQuery);
		mTxtSearchCancel = (TextView) this.findViewById(R.id.txtSearchCancel);
		mGameListView = (ListView) this.findViewById(R.id.listSearchGame);
		mPullToRefreshView = (PullToRefreshView) this
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setMode(2);
	}

	private void __initEvent() {
		mImgGameQuery.setOnClickListener(this);
		mTxtSearchCancel.setOnClickListener(this);

		mAdapter = new AllGameAdapter(mAppointmentGames,
				AppointmentGameSearchActivity.this, this);
		mGameListView.setAdapter(mAdapter);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mEditGameQuery.setOnEditorActionListener(onEditorActionListener);
	}

	/**
	 * A field initializer, so it exists before onCreate calls __initEvent. It returns true for
	 * every editor action, consuming them, and searches only on the search action with a non-empty
	 * trimmed query.
	 */
	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH:
				mQuery = v.getText().toString().trim();
				if (!mQuery.equals("")) {
					mPageNum = 1;
					searchGames(mPageNum, 0, true);
				}

			}

			return true;
		}
	};

	// 按关键字搜索赛事
	private void searchGames(int pageNum, int refresh, boolean forceUpdate) {

		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// Every page fetches 10 items, so page numbers map to consistent offsets. The full-page
		// checks in the callback compare against this size.
		mPageSize =10;

		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so the results are not covered.
		imm.hideSoftInputFromWindow(mEditGameQuery.getWindowToken(), 0);

		myPage.SearchSport(getNetcallTag(), prepareCallBack(new ICallback() {

			@Override
			public void handle(int retCode, boolean error, JSONObject data)
					throws JSONException {

				if (retCode != 200) {
					Toast.makeText(AppointmentGameSearchActivity.this, "网络不稳定",
							Toast.LENGTH_SHORT).show();
					if ((refresh & 2) != 0) {
						// A failed footer load rolls the page number back, e.g. page 3 fails and
						// mPageNum returns to 2, so the next pull asks for page 3 again.
						--mPageNum;
						mPullToRefreshView.onFooterRefreshComplete();
					}
					loadingDialog.dismiss();
					return;
				}
				try {
					JSONArray games = data.getJSONArray("sports");
					int len = games.length();

					if (len == 0) {
						Toast.makeText(AppointmentGameSearchActivity.this,
								"没有结果", Toast.LENGTH_SHORT).show();
					}else{
						// e.g. 7 results on a 10-item page means no next page. An empty result
						// leaves the flag as it was and only shows a toast.
						if(len< mPageSize){
							hasNextPage_game=false;
						}else{
							hasNextPage_game=true;
						}
					}
					

					// 判断Arraym是否存在,是否需要重新获取数据
					if (pageNum == 1) {
						// Page 1 starts a new array, so a new query never mixes with earlier
						// results.
						mAppointmentGames = new JSONArray();

					}

					for (int i = 0; i < len; ++i) {
						mAppointmentGames.put(games.getJSONObject(i));
					}

					// The footer is enabled only when exactly a full page came back.
					if (len == mPageSize) {
						mPullToRefreshView.enableFooterView();
					} else {
						mPullToRefreshView.disableFooterView();
					}
					mAdapter.initData(mAppointmentGames);

					if ((refresh & 2) != 0) {
						mPullToRefreshView.onFooterRefreshComplete();
					} else {
						if ((refresh & 1) != 0) {
							mPullToRefreshView.onHeaderRefreshComplete();
						}
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
					Toast.makeText(AppointmentGameSearchActivity.this, "网络不稳定",
							Toast.LENGTH_SHORT).show();
					if ((refresh & 2) != 0) {
						mPullToRefreshView.onFooterRefreshComplete();
					} else if ((refresh & 1) != 0) {
						mPullToRefreshView.onHeaderRefreshComplete();
					}
				} finally {
					// Runs after the exception branch as well, so the dialog is always dismissed
					// once a 200 response has been handled.
					loadingDialog.dismiss();
				}
			}

		}), 0, "", 0, "", mQuery, mLongitude, mLatitude, pageNum, mPageSize, forceUpdate);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layAppointmentMain:

			// 约战详情
			String activityId = view.getTag(R.id.key).toString();
			_getGameDetail(activityId);
			break;
		case R.id.layAppGameToRegister:
			// 报名
			rightAction(view);
			break;
		case R.id.layAppGameChat:

			// The type tag is stored as text by AllGameAdapter and compared with its constants.
			int _type = Integer.parseInt(view.getTag(R.id.type).toString());
			// On the chat button, MYACTIVITY opens the game detail instead of a chat.
			if (_type == AllGameAdapter.MYACTIVITY) {
				// 约战详情
				activityId = view.getTag(R.id.gameId).toString();
				_getGameDetail(activityId);
			} else {
				__showChat(view);
			}
			break;
		case R.id.txtSearchCancel:
			// 关闭页面
			finish();
			break;

		case R.id.imgGameQuery:

			mQuery = mEditGameQuery.getText().toString().trim();
			if (!mQuery.equals("")) {
				mPageNum = 1;
				searchGames(mPageNum, 0, true);
			}
			break;

		}
	}

	private void rightAction(View v) {

		// A row whose key tag equals the stored passport gets no action.
		if (Setting.getPassport().equals((String) v.getTag(R.id.key))) {
			return;
		}
		int _type = Integer.parseInt(v.getTag(R.id.type).toString());
		// Other types do nothing.
		if (_type == AllGameAdapter.TOREGISTER || _type == AllGameAdapter.CANCELREGISTER) {

			_gameToRegister(v);

		} else if (_type == AllGameAdapter.TOFRIENDAREA) {

			// TOFRIENDAREA and MYACTIVITY both open the topic list for the row's sport id and
			// name.
			__showTopicList(
					Integer.parseInt(v.getTag(R.id.sportTypeId).toString()), v
							.getTag(R.id.sportTypeName).toString());

		} else if (_type == AllGameAdapter.MYACTIVITY) {

			__showTopicList(
					Integer.parseInt(v.getTag(R.id.sportTypeId).toString()), v
							.getTag(R.id.sportTypeName).toString());
		}
	}

	// 传递运动类型ID、名称，打开话题列表
	private void __showTopicList(int id, String title) {
		Intent intent = new Intent(this, TagTopicListActivity.class);
		intent.putExtra("sportId", id);
		intent.putExtra("name", title);
		startActivity(intent);
	}

	private void __showChat(View v) {
		// No chat opens when the row's key tag is the current user's own id.
		if (!Setting.getUserId().equals((String) v.getTag(R.id.key))) {
			Intent intent = new Intent(this, ChatActivity.class);
			// 传值，userId nickName avatar
			intent.putExtra("userId", (String) v.getTag(R.id.key));
			intent.putExtra("nickName", (String) v.getTag(R.id.name));
			intent.putExtra("avatar", (String) v.getTag(R.id.data));
			startActivity(intent);
		}

	}

	private void _getGameDetail(String activityId) {
		Intent intent = new Intent(this, AppointmentGameDetailActivity.class);
		// 传值，id
		intent.putExtra("id", activityId);
		startActivityForResult(intent, ISDETIAL);
	}

	private void _gameToRegister(View v) {
		if (Setting.isLoggined()) {
			String id = v.getTag(R.id.key).toString();
			String result = v.getTag(R.id.data).toString();
			String id1= v.getTag(R.id.userId).toString();
			// The organiser, matched through the userId tag, is told not to register; otherwise
			// the data tag's status text decides between the ended alert and the registration
			// screen.
			if(Setting.getUserId().equals(id1)){
				DialogUtil.alert(this, "提示", "约赛发起人不需要报名！");
				return;
			}else{
				if (result.equals("已结束")) {
					DialogUtil.alert(this, "提示", "约赛已经结束！");
				} else {
					Intent intent = new Intent(this, RegisterActivityActivity.class);
					// 传值信息，id
					intent.putExtra("id", id);
					startActivity(intent);
					
				}
			}
			
		} else {
			// 跳转到登录界面
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}

	}

	public void getLB() {
		String curGeo = Setting.getItem("site_geo");
		String[] items;
		// Expects "latitude,longitude", e.g. "31.2,121.5" gives a latitude of 31.2 and a longitude
		// of 121.5.
		if (curGeo.indexOf(",") != -1) {
			items = curGeo.split(",");
			mLatitude = Double.valueOf(items[0]);
			mLongitude = Double.valueOf(items[1]);
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Only a full previous page allows the next fetch, e.g. 10 results on page 2 leads to a
		// request for page 3 with the footer flag 2.
		if(hasNextPage_game){
			++mPageNum;
			
			searchGames(mPageNum, 2, true);
		}else{
			this.mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}

}
