/*
 * Shows a paged discussion list for the activity whose id arrives in the intent, and lets the user
 * post a comment or reply to one. __getData asks MyPage for one page, and its callback either
 * replaces the list (page 1) or appends to it. __finishLoad then closes the loading dialog and
 * whichever pull gesture started the load. Pulling down reloads page 1, pulling up moves through
 * pages until mTotalPage, and a successful post reloads page 1. The edit field's tags hold the
 * post target, and isSendTo blocks a second post until the first reply returns.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.AppointmentTopicAdapter;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentGameTopicActivity extends BaseActivity
		implements
			View.OnClickListener,
			PullToRefreshView.OnHeaderRefreshListener,
			PullToRefreshView.OnFooterRefreshListener {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "AppointmentGameTopicActivity";
	private ListView mListView;
	private TextView mTxtAmGameTopicAction;
	private EditText mEdtAmGameTopic;
	String activityId;
	private MyPage myPage = new MyPage();
	private PullToRefreshView mPullToRefreshView;
	private AppointmentTopicAdapter mAdapter;
	/**
	 * Shared with the adapter: later pages are put into this same array, so notifyDataSetChanged
	 * alone shows them.
	 */
	private JSONArray mTopics;
	/**
	 * mTotalPage is derived from the server's "count" in each load callback and is 0 until the
	 * first load returns.
	 */
	int mPageNum, mPageSize, mTotalPage;
	/**
	 * False while a publish request is outstanding; the publish callback sets it back to true
	 * whatever the result.
	 */
	private boolean isSendTo = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appointmentgametopic_list);
		mPageNum = 1;
		mPageSize = 10;
		// Must be read before __initView, which stores it as the edit field's key tag.
		activityId = getIntent().getStringExtra("id");
		__initView();
		__initEvent();
		__getData(activityId, mPageNum, 0);
	}

	private void __initView() {
		setTopBarBack("讨论");
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setMode(3);
		mListView = (ListView) findViewById(R.id.listAmGameTopic);
		mTxtAmGameTopicAction = (TextView) findViewById(R.id.txtAmGameTopicAction);
		mEdtAmGameTopic = (EditText) findViewById(R.id.edtAmGameTopic);
		// Start in top-level comment mode: no reply target, and key carries the activity id;
		// __amGameTopic reads both tags.
		mEdtAmGameTopic.setTag(R.id.publisherId, "");
		mEdtAmGameTopic.setTag(R.id.key, activityId);
		mEdtAmGameTopic.setFocusable(true);
		mEdtAmGameTopic.setFocusableInTouchMode(true);
	}

	private void __initEvent() {
		mTxtAmGameTopicAction.setOnClickListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	// pullMode: bit 1 = header refresh, bit 2 = footer refresh
	private void __getData(String activityId, final int pageNum,
			final int pullMode) {
		final Dialog MyDialog = DialogUtil
				.showLoadingDialog(this, "数据载入中...");
		ICallback listener = new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				if (retCode == 200 && !error) {
					try {
						JSONArray objectList = response.getJSONArray("replys");
						// Cast to double before dividing, or integer division would drop the
						// remainder: count 23 with page size 10 gives 2.3, ceil gives 3 pages.
						double numPage = ((double) response.getInt("count"))
								/ mPageSize;
						mTotalPage = (int) Math.ceil(numPage);
						// Appending needs mTopics and mAdapter from an earlier page-1 load;
						// without them the exception is caught and logged below.
						if (pageNum != 1) {
							int size = objectList.length();
							for (int i = 0; i < size; i++)
								mTopics.put(objectList.getJSONObject(i));
							mAdapter.notifyDataSetChanged();
						} else {
							mTopics = objectList;
							mAdapter = new AppointmentTopicAdapter(mTopics,
									AppointmentGameTopicActivity.this,
									AppointmentGameTopicActivity.this, "topic");
							mListView.setAdapter(mAdapter);
						}
						// Every branch calls __finishLoad, so the dialog is dismissed and the pull
						// view reset even on failure.
						__finishLoad(MyDialog, pullMode);
					} catch (Exception e) {
						Logger.error(LOGLEVEL, TAG, e);
						__finishLoad(MyDialog, pullMode);
					}
				} else {
					__finishLoad(MyDialog, pullMode);
				}
			}
		};
		myPage.GetActivityReply(getNetcallTag(), prepareCallBack(listener),
				activityId, pageNum, mPageSize);
	}

	private void __finishLoad(Dialog dialog, int pullMode) {
		dialog.dismiss();
		// pullMode 0 (first load or reload after posting) only dismisses the dialog; 1 ends a
		// header refresh, 2 a footer refresh.
		if ((pullMode & 1) != 0)
			mPullToRefreshView.onHeaderRefreshComplete();
		else if ((pullMode & 2) != 0)
			mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// A reply row was tapped: its name tag goes into the hint, and its key tag becomes the
			// reply target while the activity key is cleared. A reply therefore sends an empty
			// activity id plus the row's key as reply id.
			case R.id.layToReply : {
				mEdtAmGameTopic.setHint("回复:"
						+ v.getTag(R.id.name).toString());
				mEdtAmGameTopic.setTag(R.id.publisherId, v.getTag(R.id.key));
				mEdtAmGameTopic.setTag(R.id.key, "");
				mEdtAmGameTopic.requestFocus();
				// requestFocus alone does not open the keyboard, so the input method is asked to
				// show it for the field.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEdtAmGameTopic, 0);
			}
				break;
			case R.id.txtAmGameTopicAction :
				// Logged-out users go to the login screen and nothing is sent.
				if (!Setting.isLoggined()) {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
				} else {
					String content = mEdtAmGameTopic.getText().toString();
					// Ignore taps while a previous post is still waiting for its reply.
					if (!isSendTo) {
						return;
					}
					// Empty text sends nothing and leaves isSendTo true.
					if (!content.equals("")) {
						isSendTo = false;
						__amGameTopic(content, mEdtAmGameTopic.getTag(R.id.key)
								.toString(), mEdtAmGameTopic.getTag(
								R.id.publisherId).toString());
					}
				}
				break;
		}
	}

	private void __amGameTopic(String content, String activityid,
			String replyid) {
		final Dialog MyDialog = DialogUtil
				.showLoadingDialog(this, "数据载入中...");
		ICallback listener = new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				// Dismissed before the result check, so the dialog closes on failure too.
				MyDialog.dismiss();
				if (retCode == 200 && !error) {
					// On success, undo the reply-tap state: clear text, drop the reply target,
					// restore the activity id as key and reset the hint.
					mEdtAmGameTopic.setText("");
					mEdtAmGameTopic.setTag(R.id.publisherId, "");
					mEdtAmGameTopic.setTag(R.id.key, activityId);
					mEdtAmGameTopic.setHint("说点什么");
					Logger.toast("评论成功！");
					mPageNum = 1;
					__getData(activityId, mPageNum, 0);
				}
				// Reset on failure too, so the user can tap send again.
				isSendTo = true;
			}
		};
		myPage.PublishActivityReply(getNetcallTag(), prepareCallBack(listener),
				activityid, replyid, content);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Pulling down always restarts from page 1, replacing the list.
		mPageNum = 1;
		__getData(activityId, mPageNum, 1);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page is advanced before the check. With mTotalPage 3, a pull on page 3 makes it 4
		// and no request is sent. Only a header refresh or a successful post sets it back to 1.
		mPageNum += 1;
		if (mPageNum <= mTotalPage)
			__getData(activityId, mPageNum, 2);
		else {
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}
}
