/*
 * Lists the groups of one game, which come from a single request made when the activity is
 * created. The intent's type decides what a tapped group does: it opens the score screen for
 * TYPE_QUERY_SCORE and the registration screen otherwise. The action view opens a score search for
 * the whole game. Response rows are appended to mData, which the GroupAdapter shares.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameGroupActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener{
	private static final int LOGLEVEL = 4;
	private static final String TAG = "GameGroupActivity";
	public static final String GROUP_NAME = "name";
	public static final String GROUP_CONTENT = "content";

	/**
	 * Values of the "type" extra. Only TYPE_QUERY_SCORE changes what a row tap does.
	 */
	public static final int TYPE_REGISTER_GAME = 1;
	public static final int TYPE_QUERY_SCORE = 2;
	
	private int mGameId;
	private int mType;
	private int mNeedCheck;
	private int mTopicId;
	private GamePage mGamePage = new GamePage();
	JSONArray mData = new JSONArray();
	private ListView mListView;
	GroupAdapter mAdapter;
	private TextView mAction;
	private int mPageSize;
	private int mTotalPage;
	private int mPageNum;
	private int mPullMode;
	
	private PullToRefreshView mPullToRefreshView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_group);
		mPageSize = 10;
		// Large starting page limit, replaced once a response includes a count.
		mTotalPage = 10000;
		mPageNum = 1;
		mAdapter = new GroupAdapter(mData, this);
		
		Intent intent = getIntent();
		// Missing extras default to 0.
		mGameId = intent.getIntExtra("gameId", 0);
		mType = intent.getIntExtra("type", 0);
		mNeedCheck = intent.getIntExtra("needCheck", 0);
		
		__initView();
		__initEvent();
		// This is the only request made. pageNum and pageSize are used only to place the selection
		// after a footer load.
		__getDetail(mGameId, mPageNum, mPageSize);

	}

	private void __initView() {
		setTopBarBack("赛事组别");
		mListView = (ListView) findViewById(R.id.listGroup);
		
		mListView.setAdapter(mAdapter);
		// Mode 0 sets neither bit, so the callback runs neither the footer branch nor the header
		// branch.
		mPullMode = 0;

	}
	
	private void __initEvent() {
	}
	
	private void __getDetail(final int gameId, final int pageNum, final int pageSize) {
		
		mGamePage.getGameGroup(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject jobj)	throws JSONException {
				try {
					// A response without "groups" leaves the list as it was.
					if(jobj.has("groups")){
						JSONArray data = jobj.getJSONArray("groups");
						if (jobj.has("count")) {
							// Example: a count of 25 with page size 10 gives 2.5, which rounds up
							// to 3 pages.
							double numPage = jobj.getInt("count") * 1.0 / mPageSize;
							mTotalPage = (int) Math.ceil(numPage);
						}
						int size = data.length();
						for (int i = 0; i < size; i++) {
							mData.put(data.getJSONObject(i));
						}
						mAdapter.notifyDataSetChanged();
						// 2: 底部加载, 1: 顶部刷新
						if ((mPullMode & 2) != 0) {
							mPullToRefreshView.onFooterRefreshComplete();
							// This scrolls to the first row of the page just loaded. For example,
							// page 2 with size 10 selects position 10.
							mListView.setSelection((pageNum - 1) * pageSize);
						} else if ((mPullMode & 1) != 0) {
							mPullToRefreshView.onHeaderRefreshComplete();
						}
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				}
			}
		}), gameId, false);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.txtAction:
			__searchScore();
			break;
		case R.id.layGroupItem:
			if (mType == TYPE_QUERY_SCORE) {
				// The key tag holds the adapter position, used to fetch that group's JSON. The
				// groupId and type tags feed the registration screen.
				__showScore((Integer) v.getTag(R.id.key));
			} else {
				__registerGame((Integer) v.getTag(R.id.groupId), (Integer) v.getTag(R.id.type), mNeedCheck);
			}
			break;
		}
	}

	/**
	 * 跳转到报名页面
	 * @param groupId 组别id
	 */
	private void __registerGame(int groupId, int fee, int needCheck) {
		Intent intent = new Intent(this, RegisterGameActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("gameId", mGameId);
		intent.putExtra("data", needCheck);
		intent.putExtra("type", fee);
		startActivity(intent);
	}

	private void __searchScore() {
		Intent intent = new Intent(this, GameScoreActivity.class);
		intent.putExtra("type", TYPE_REGISTER_GAME);
		intent.putExtra("gameId", mGameId);
		startActivity(intent);
	}
	
	private void __showScore(int p) {
		Intent intent = new Intent(this, GameScoreActivity.class);
		// If a field cannot be read, the error is logged. The score screen still starts with
		// whatever extras were already added.
		JSONObject object = (JSONObject) mAdapter.getItem(p);
		try {
			intent.putExtra("type", TYPE_QUERY_SCORE);
			intent.putExtra("groupId", object.getInt("id"));
			intent.putExtra("gameId", mGameId);
			intent.putExtra("name", object.getString("name"));
			intent.putExtra("content", object.getString("content"));
		} catch (JSONException e) {
			Logger.error(LOGLEVEL, TAG,  e);
		}
		startActivity(intent);
	}
	
	private void __showScoreQuery() {
		Intent intent = new Intent(this, NoticeDetailActivity.class);
		intent.putExtra("gameId", mGameId);
		startActivity(intent);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		
	}
	
}
