/*
 * Shows a game's scores page by page and lets the user search them by keyword. onCreate reads the
 * mode, game and group from the launching intent and loads page 1 through GamePage.getGameScore.
 * Tapping the query icon switches the mode to search and fetches page 1 of results through
 * searchGameScore. Both callbacks append rows to the shared mData array, hand it to ScoreAdapter
 * and recompute mTotalPage. A footer pull in onFooterRefresh requests the next page for whichever
 * mode is current.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScoreActivity extends BaseActivity implements View.OnClickListener,PullToRefreshView.OnFooterRefreshListener{
	private static final int LOGLEVEL = 4;
	private static final String TAG = "GameScoreActivity";
	/**
	 * Values of the "type" intent extra; any other value, such as the default 0, takes the search
	 * branch in onFooterRefresh because that method only tests for MODE_LIST.
	 */
	public static final int MODE_SEARCH=1;
	public static final int MODE_LIST=2;
	private int mMode;
	private int mTopicId;
	private int mGameId;
	private int mGroupId;
	private String mGroupName;
	private String mGroupContent;
	private int mTotalPage;
	/**
	 * Separate 1-based page counters for list and search mode, while mTotalPage is shared by both
	 * and reflects whichever response arrived last.
	 */
	private int mPageNum;
	private int mPageNumSearch;
	private int mPageSize;
	/**
	 * Rows accumulated across pages; it is still null when the adapter is built in onCreate and is
	 * first created by a page-1 response.
	 */
	private JSONArray mData;
	
	private PullToRefreshView mPullToRefreshView;
	private ImageView mImgQuery;
	private TextView mAction;
	private EditText mEdtSearch;
	private GamePage mGamePage= new GamePage();
	private int mPullMode;
	private ListView mListView;
	private View mLayQuery;
	private View mLayList;
	ScoreAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_score);
		mPageSize=10;
		// A large starting total keeps footer paging open until a response reports "count" and
		// replaces it.
		mTotalPage=10000;
		mPageNum=1;
		mPageNumSearch=1;
		mAdapter = new ScoreAdapter(mData, this);	
		// groupId and name are read only in list mode; otherwise mGroupId stays 0 and mGroupName
		// stays null.
		mMode=getIntent().getIntExtra("type", 0);
		mGameId=getIntent().getIntExtra("gameId", 0);
		if(mMode==MODE_LIST){
			mGroupId=getIntent().getIntExtra("groupId", 0);
			mGroupName=getIntent().getStringExtra("name");
		}
		__initView();
		__initEvent();
		// Page 1 of the plain list is requested whatever the mode.
		__getDetail(mGameId, mGroupId,mPageNum,mPageSize);
	}
	private void __initView() {
		mLayQuery=findViewById(R.id.layScoreQueryBar);
		mLayList=findViewById(R.id.layScorelist);
		mEdtSearch=(EditText) findViewById(R.id.edtSearch);
		mImgQuery=(ImageView) findViewById(R.id.imgQuery);
		TextView mTxtGroup=(TextView) findViewById(R.id.txtGroupName);
		mTxtGroup.setText(mGroupName);
		mListView=(ListView) findViewById(R.id.listScore);		
		mListView.setAdapter(mAdapter);
		mPullMode=0;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setMode(2);
		setTopBarBack("成绩查询");
	}
	private void __initEvent() {
		mImgQuery.setOnClickListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}
	public static boolean isfocus=false;
	private void __searchScore(int gameId,int groupId,String keywords,final int pageNum,final int pageSize){
		// Blank or whitespace-only keywords return before the mode changes or any dialog or
		// request starts.
		if(keywords.trim().equals("")){
			return;
		}
		__changeMode(MODE_SEARCH);
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mGamePage.searchGameScore(getNetcallTag(), prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean canceled,
							JSONObject response) throws JSONException {
						try {
							if (response.has("scores")) {
								JSONArray ids = response.getJSONArray("scores");
								// An empty result keeps the rows already shown and ends any
								// footer refresh in progress.
								if (ids.length() == 0) {
									MyDialog.dismiss();
									mPullToRefreshView.onFooterRefreshComplete();
									Logger.toast("没有搜索到数据！");
									return;
								}
								if (response.has("count")) {
									// Pages are rounded up, e.g. a count of 23 with page size 10
									// gives 2.3, so mTotalPage becomes 3.
									double d1 =  response.getInt("count") * 1.0/ mPageSize;
									mTotalPage = (int) Math.ceil(d1);
								}
								// Page 1 starts a fresh array, dropping rows from the previous
								// query or mode; later pages append to it.
								if (pageNum == 1) {
									mData = new JSONArray();

								}								
								int cnt = ids.length();
									for (int i = 0; i < cnt; i++) {
										mData.put(ids.getJSONObject(i));
									}
								mAdapter.initData(mData);		
								mAdapter.notifyDataSetChanged();	
								mPullToRefreshView.onFooterRefreshComplete();
								// The footer stays available only while more than one page exists.
								if (mTotalPage > 1) {
									mPullToRefreshView.enableFooterView();
								} else {
									mPullToRefreshView.disableFooterView();
								}

							}
							// Also reached when the response has no "scores" key, so the loading
							// dialog closes in that case too.
							MyDialog.dismiss();
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						}
					}
				}), gameId,groupId, keywords, pageNum, pageSize, true);
		return;
	}

	/**
	 * Loads one page of the plain score list; the callback mirrors the one in __searchScore except
	 * that an empty "scores" array is not special-cased and no branch here disables the footer.
	 */
	private void __getDetail(int gameId,int groupId,final int pageNum,final int pageSize){
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mGamePage.getGameScore(getNetcallTag(), prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean canceled,
							JSONObject response) throws JSONException {
						try {
							if (response.has("scores")) {
								JSONArray ids = response.getJSONArray("scores");
								if (response.has("count")) {
									double d1 =  response.getInt("count") * 1.0
											/ mPageSize;
									mTotalPage = (int) Math.ceil(d1);
								}
								if (pageNum == 1) {
									mData = new JSONArray();

								}								
								int cnt = ids.length();
									for (int i = 0; i < cnt; i++) {
										mData.put(ids.getJSONObject(i));
									}
								mAdapter.initData(mData);
								mAdapter.notifyDataSetChanged();
								mPullToRefreshView.onFooterRefreshComplete();
								if (mTotalPage > 1) {
									mPullToRefreshView.enableFooterView();
								}
								

							}
							MyDialog.dismiss();
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						}
					}
				}), gameId,groupId, pageNum, pageSize, true);
		return;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgQuery:
			v.setFocusableInTouchMode(false);
			// Each new query restarts search paging at page 1, so the callback rebuilds mData from
			// scratch.
			mPageNumSearch=1;
			__searchScore(mGameId,mGroupId,mEdtSearch.getText().toString(),mPageNumSearch,mPageSize);
			break;
		default:
			break;
		}

	}
	/**
	 * Only records the mode; onFooterRefresh reads it to pick the request and the page counter.
	 */
	private void __changeMode(int modeSearch) {
		mMode=modeSearch;
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The bound is checked against the current mode's page counter, and the counter is
		// incremented before the request for the next page.
		if ((mMode==MODE_LIST ? mPageNum : mPageNumSearch) < mTotalPage) {
			if(mMode==MODE_LIST){
				// Example: with mTotalPage 3 and mPageNum 2 the counter becomes 3 and page 3 is
				// requested; the next pull finds 3 < 3 false and shows the no-more-data toast.
				mPageNum++;
				__getDetail(mGameId,mGroupId,mPageNum,mPageSize);
			}else{
				mPageNumSearch++;
				__searchScore(mGameId,mGroupId,mEdtSearch.getText().toString(),mPageNumSearch,mPageSize);
			}
		} else {
			// 全部加载完毕
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}
}
