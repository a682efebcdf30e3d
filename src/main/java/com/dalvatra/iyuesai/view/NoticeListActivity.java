/*
 * Lists notices for the game whose id arrives in the "id" extra, ten per page, with pull-down to
 * reload from page 1 and pull-up to append the next page. __getDetail serves the first load and
 * both gestures. Its callback updates the page count, merges rows into mData and closes the
 * matching refresh indicator. mPageNum holds the last page requested and is stepped back if a
 * pull-up load fails, so the next pull-up asks for the same page again.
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
import com.dalvatra.iyuesai.helper.NoticeAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListActivity extends BaseActivity
		implements
			View.OnClickListener,
			PullToRefreshView.OnHeaderRefreshListener,
			PullToRefreshView.OnFooterRefreshListener {
	private GamePage mGamePage = new GamePage();

	/**
	 * mData stays the same instance handed to the adapter in onCreate. Rows are appended to it,
	 * and it is emptied in place when a pull-down reloads page 1.
	 */
	JSONArray mData = new JSONArray();
	private int mPageSize;
	private int mPageNum;
	private int mTotalPage;
	private int mGameId;
	private int mTopicId;
	private ListView mListView;
	NoticeAdapter mAdapter;
	private PullToRefreshView mPullToRefreshView;
	private int mPullMode;
	private static final String TAG = "NoticeListActivity";
	private static final int LOGLEVEL = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_list);
		mPageSize = 10;
		// Upper bound kept until a response carries "count", so pull-up works before the total is
		// known.
		mTotalPage = 10000;
		mPageNum = 1;
		mAdapter = new NoticeAdapter(mData, this);
		mGameId = this.getIntent().getIntExtra("id", 0);
		__initView();
		__initEvent();
		__getDetail(mGameId, mPageNum, mPageSize, 0);
	}

	private void __initView() {
		this.setTopBarBack("详情");
		mListView = (ListView) this.findViewById(R.id.listNotice);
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
	 * pullMode bits are 0 for the first load, 1 for pull-down and 2 for pull-up. Unlike the news
	 * list, the request itself always gets false.
	 */
	private void __getDetail(int gameId, int pageNum, int pageSize, int pullMode) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mGamePage.getGameNotice(this.getNetcallTag(),
				this.prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean error,
							JSONObject jsonObject) throws JSONException {
						boolean loaded = false;
						try {
							if (jsonObject.has("notices")) {
								JSONArray tmp = jsonObject
										.getJSONArray("notices");
								if (jsonObject.has("count")) {
									double total = jsonObject.getInt("count");
									// A count of 35 over a page size of 10 is 3.5, rounded up to 4
									// pages.
									double totalPage = total / mPageSize;
									mTotalPage = (int) Math.ceil(totalPage);
								}
								// Only a pure pull-down (bit 1 set, bit 2 clear) clears the rows.
								// The first load, mode 0, appends to the array, which starts
								// empty.
								if ((pullMode & 2) == 0 && (pullMode & 1) != 0) {
									while (mData.length() > 0)
										mData.remove(mData.length() - 1);
								}
								int len = tmp.length();
								for (int i = 0; i < len; i++)
									mData.put(tmp.getJSONObject(i));
								mAdapter.notifyDataSetChanged();
								if ((pullMode & 2) != 0) {
									// Scrolls to the first row of the new page; page 3 with size
									// 10 selects row 20.
									mListView.setSelection((pageNum - 1) * pageSize);
								}
								loaded = true;
							}
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						} finally {
							// Skipped when mPageNum has since changed, for example when a
							// pull-down reset it to 1.
							if (!loaded && (pullMode & 2) != 0 && mPageNum == pageNum) {
								mPageNum = pageNum - 1;
							}
							// The dialog closes before the refresh indicator, and both happen even
							// when parsing threw.
							MyDialog.dismiss();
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
						}
					}
				}), gameId, pageNum, pageSize, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The notice id is read from the tag stored under R.id.key on the clicked title view.
			case R.id.txtNoticeTitle :
				__showNoticeDetail(v.getTag(R.id.key).toString());
				break;
		}

	}

	/**
	 * NOTICE makes NoticeDetailActivity fetch the notice using "noticeId".
	 */
	private void __showNoticeDetail(String id) {
		Intent intent = new Intent(this, NoticeDetailActivity.class);
		intent.putExtra("type", NoticeDetailActivity.NOTICE);
		intent.putExtra("noticeId", id);
		startActivity(intent);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page counter is advanced before the bound check. Past the last page, no request is
		// sent, the indicator is closed and a no-more-data toast is shown.
		mPageNum += 1;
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
