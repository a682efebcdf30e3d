/*
 * Shows the paged list of users with "passed" status for one activity, whose id arrives in the
 * "id" extra. onCreate binds the list and adapter, then loads page 1 through __getIsData, and each
 * footer pull loads the next page until mIsTotalPage is passed. Every response either replaces
 * isCheckArray (page 1) or appends to it, re-inits the adapter and puts the total count in the
 * title. Avatar taps read the user id, name and avatar from view tags and open
 * FriendsCenterActivity.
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
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentFriendListActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshView.OnFooterRefreshListener {

	private static final String TAG = AppointmentFriendListActivity.class
			.getSimpleName();
	private static final int LOGLEVEL = 4;

	private ListView mListIsChecked;
	private PullToRefreshView mPullToRefreshViewIs;
	/**
	 * Built with isCheckArray still null, before any data arrives, and given this activity as its
	 * click listener so onClick receives avatar taps.
	 */
	private ListAPMFriendAdapter1 isCheckAdapter;

	private JSONArray isCheckArray;
	private int mIsPageNum;
	private int mIsPageSize;
	/**
	 * Page count derived from the server's total count and mIsPageSize in the load callback.
	 */
	private int mIsTotalPage;
	private int mIsCheckCount;

	private MyPage myPage = new MyPage();

	private String activityId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointmentdetailfriend_list);

		activityId = getIntent().getStringExtra("id");
		mIsPageNum = 1;
		mIsPageSize = 20;

		__initView();
		__initEvent();
		__getIsData(activityId, mIsPageNum, 2);

	}

	private void __initView() {
		setTitle("已报名");
		mListIsChecked = (ListView) findViewById(R.id.listMyListView);
		mPullToRefreshViewIs = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshViewIs.setMode(2);

	}

	private void __initEvent() {

		isCheckAdapter = new ListAPMFriendAdapter1(isCheckArray,
				AppointmentFriendListActivity.this, this);
		mListIsChecked.setAdapter(isCheckAdapter);
		mPullToRefreshViewIs.setOnFooterRefreshListener(this);

	}

	private void setTitle(String s) {
		setTopBarBack(s);
	}

	/**
	 * refresh is a bit flag: bit 2 means a footer refresh is in progress and must be marked
	 * complete. onCreate also passes 2, so the footer is completed on the first load too.
	 */
	private void __getIsData(final String activityId, final int pageNum,
			final int refresh) {
		final Dialog loadingDialog = DialogUtil.showLoadingDialog(this,
				"数据载入中...");
		myPage.GetActivityUser(this.getNetcallTag(), prepareCallBack(

		new ICallback() {

			@Override
			public void handle(int retCode, boolean error, JSONObject data)
					throws JSONException {
				try {
					if (retCode == 200 && !error) {
						JSONArray array = data.getJSONArray("users");
						mIsCheckCount = data.getInt("count");

						// Floating division so partial pages round up, e.g. a count of 45 at 20
						// per page gives 2.25, which ceil turns into 3 pages; a count of 0 gives 0
						// pages.
						double count = mIsCheckCount * 1.0
								/ mIsPageSize;
						mIsTotalPage = (int) Math.ceil(count);

						int len = array.length();

						setTitle("已报名(" + mIsCheckCount + ")");

						// 判断Array是否存在,是否js重新获取数据
						if (pageNum == 1) {

							// Page 1 is where isCheckArray is first assigned; appending later
							// pages depends on this having happened.
							isCheckArray = array;
						} else {
							// 添加原Array数据
							for (int i = 0; i < len; ++i) {

								isCheckArray.put(array.getJSONObject(i));
							}
						}

						isCheckAdapter._init(isCheckArray);
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				} finally {
					// Runs on success, on a non-200 or error response, and after an exception, so
					// the dialog and the footer spinner are always cleared.
					loadingDialog.dismiss();
					if ((refresh & 2) != 0) {
						mPullToRefreshViewIs.onFooterRefreshComplete();
					}
				}
			}
		}), activityId, "passed", pageNum, mIsPageSize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.imgFriendAvatar:
			String userId = "";
			Intent intent1;

			// The adapter stores the user id, name and avatar on the avatar view's tags; an empty
			// id means no profile is opened.
			userId = v.getTag(R.id.key).toString();
			if(!userId.equals("")){
				intent1 = new Intent(this, FriendsCenterActivity.class);
				intent1.putExtra("userId", userId);
				intent1.putExtra("name", v.getTag(R.id.name).toString());
				intent1.putExtra("url", v.getTag(R.id.data).toString());
				this.startActivity(intent1);
			}
			break;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page number is advanced before the check, e.g. with 3 total pages a pull at page 3
		// moves it to 4, which fails the check and shows the no-more-data toast.
		++mIsPageNum;

		if (mIsPageNum <= mIsTotalPage) {
			__getIsData(activityId, mIsPageNum, 2);
		} else {
			this.mPullToRefreshViewIs.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}
}
