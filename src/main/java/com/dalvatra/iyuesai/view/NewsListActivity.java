/*
 * Lists news for the game whose id arrives in the "id" extra, ten items per page, with pull-down
 * to reload from page 1 and pull-up to append the next page. The first load and both gestures go
 * through __getDetail, which requests one page. Its callback merges the rows into mData, updates
 * the known page count and ends the matching refresh animation. mPageNum tracks the last page
 * asked for; it is rolled back when a pull-up load fails, so the same page is retried.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.NewsAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends BaseActivity
		implements
			View.OnClickListener,
			PullToRefreshView.OnHeaderRefreshListener,
			PullToRefreshView.OnFooterRefreshListener {
	private GamePage mGamePage = new GamePage();

	private JSONArray mData = new JSONArray();
	private int mPageSize;
	private int mPageNum;
	private int mTotalPage;
	private int mGameId;
	private int mTopicId;
	private ListView mListView;
	private NewsAdapter mAdapter;
	private PullToRefreshView mPullToRefreshView;
	private int mPullMode;
	private static final String TAG = "NewsListActivity";
	private static final int LOGLEVEL = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		mPageSize = 10;
		// Placeholder upper bound, so pull-up works before the server has reported a count.
		mTotalPage = 10000;
		mPageNum = 1;
		mAdapter = new NewsAdapter(mData, this);
		mGameId = this.getIntent().getIntExtra("id", 0);
		__initView();
		__initEvent();
		__getDetail(mGameId, mPageNum, mPageSize, 0);
	}

	private void __initView() {
		this.setTopBarBack("资讯列表");
		mListView = (ListView) this.findViewById(R.id.listNews);
		mListView.setAdapter(mAdapter);
		// 顶部和底部均可刷新
		mPullMode = 3;
		mPullToRefreshView = (PullToRefreshView) this
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setMode(mPullMode);
	}

	private void __initEvent() {
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	/**
	 * pullMode is a bit set: 0 for the first load, 1 for pull-down, 2 for pull-up. It picks which
	 * refresh indicator to close and is sent to the request as a boolean.
	 */
	private void __getDetail(int gameId, int pageNum, int pageSize, int pullMode) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mGamePage.getGameNews(this.getNetcallTag(),
				this.prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean error, JSONObject jo)
							throws JSONException {
						boolean loaded = false;
						try {
							if (jo.has("newss")) {
								JSONArray tmp = jo.getJSONArray("newss");
								if (jo.has("count")) {
									double total = jo.getInt("count");
									// Divided as doubles so the last partial page counts: a count
									// of 23 with size 10 gives 2.3, and ceil makes that 3 pages.
									double totalPage = total / mPageSize;
									mTotalPage = (int) Math.ceil(totalPage);
								}
								// Page 1 replaces the rows with a new array, so the adapter must
								// be handed the new instance through initData before it is
								// notified.
								if (pageNum == 1) {
									mData = new JSONArray();
								}
								int len = tmp.length();
								for (int i = 0; i < len; i++)
									mData.put(tmp.getJSONObject(i));
								mAdapter.initData(mData);
								mAdapter.notifyDataSetChanged();
								loaded = true;
							}
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						} finally {
							// The rollback happens only if no later request has changed mPageNum,
							// such as a pull-down that reset it to 1.
							if (!loaded && (pullMode & 2) != 0 && mPageNum == pageNum) {
								mPageNum = pageNum - 1;
							}
							// 2: 底部刷新, 1: 顶部刷新
							if ((pullMode & 2) != 0) {
								mPullToRefreshView
										.onFooterRefreshComplete();
							} else {
								if ((pullMode & 1) != 0) {
									mPullToRefreshView
											.onHeaderRefreshComplete();
								}
							}
							MyDialog.dismiss();
						}
					}
				}), gameId, pageNum, pageSize, pullMode != 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layNewsItem :
				__showNewsDetail(v.getTag(R.id.key).toString());
				break;
		}

	}

	/**
	 * Sends type 1 and the id as "noticeId", the extra that NewsDetailActivity reads.
	 */
	private void __showNewsDetail(String id) {
		Intent intent = new Intent(this, NewsDetailActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("noticeId", id);
		startActivity(intent);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPageNum += 1;
		// With 3 pages and mPageNum at 3, it becomes 4: no request is made, and the footer spinner
		// closes with a no-more-data toast.
		if (mPageNum <= mTotalPage)
			__getDetail(mGameId, mPageNum, mPageSize, 2);
		else {
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(this.getString(R.string.no_more_data));
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPageNum = 1;
		__getDetail(mGameId, mPageNum, mPageSize, 1);
	}
}
