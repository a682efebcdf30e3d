/*
 * Shows the paged comments for the venue whose id arrives in the "stadiumId" extra. It also lets
 * the user post a rated review or reply to a comment. Every load goes through __getComment, which
 * shares mData, mPageNum and mTotalPage with the refresh handlers: page 1 replaces the array and
 * later pages append to it. A header pull reloads page 1 and a footer pull asks for the next page
 * until mTotalPage is passed. A review is written in EditTextActivity, comes back under request
 * code 1001, is published and then triggers a header refresh. Tapping a comment opens the inline
 * reply box, and sending a reply also reloads page 1.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.StadiumPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StadiumCommentActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "StadiumCommentActivity";
	Dialog MyDialog;
	private StadiumPage mStadiumPage = new StadiumPage();
	private ListView mListView;
	JSONArray mData = new JSONArray();
	private int mPageNum;
	private int mPageSize;
	private int mStadiumId;
	private int mTotalPage;
	private PullToRefreshView mPullToRefreshView;
	private int mPullMode;
	StadiumCommentAdapter mAdapter;
	private ImageView mAction;
	TextView mCommentCount;
	RatingBar mRatingAvg;
	private boolean isSendTo = false;
	TextView mTxtAmGameTopicAction;
	EditText mEdtAmGameTopic;
	View mLayToTopic;
	private ImageView mImgShowMore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stadium_comment_list);
		mPageSize = 10;
		// The limit starts very high so footer paging is not blocked before a response with
		// "count" sets the real page total.
		mTotalPage = 10000;
		mStadiumId = this.getIntent().getIntExtra("stadiumId", 0);
		__initView();
		__initEvent();
		__initData();
	}

	private void __initData() {
		mPageNum = 1;
		__getComment(mPageNum, mStadiumId, 0);
	}

	private void __initView() {
		// One loading dialog is created here and then shown and dismissed around each comment
		// load.
		MyDialog=DialogUtil.createLoadingDialog(this, "数据载入中...");
		this.setTopBarBack(getIntent().getStringExtra("title"));
		mAction = (ImageView) findViewById(R.id.imgAction);
		mAction.setImageResource(R.drawable.venues_evaluation);
		mAction.setVisibility(View.VISIBLE);
		mCommentCount = (TextView) findViewById(R.id.txtCommentCount);
		mListView = (ListView) findViewById(R.id.listComment);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// header and footer refresh
		mPullMode = 3;
		mPullToRefreshView.setMode(mPullMode);
		mAdapter = new StadiumCommentAdapter(mData, this);
		mListView.setAdapter(mAdapter);
		mRatingAvg = (RatingBar) findViewById(R.id.ratingStadium);
		mTxtAmGameTopicAction = (TextView) findViewById(R.id.txtAmGameTopicAction);
		mEdtAmGameTopic = (EditText) findViewById(R.id.edtAmGameTopic);
		mLayToTopic = findViewById(R.id.layToTopic);
	}

	private void __initEvent() {
		mAction.setOnClickListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mTxtAmGameTopicAction.setOnClickListener(this);
	}

	/**
	 * pullMode is 0 for the first load, 1 for a header pull and 2 for a footer pull. Its bits
	 * decide which refresh indicator to close, and any nonzero value is passed to getCommentList
	 * as true.
	 */
	private void __getComment(final int pageNum, int stadiumId,
			final int pullMode) {
		MyDialog.show();
		mStadiumPage.getCommentList(getNetcallTag(),
				prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean remind,
							JSONObject response) throws JSONException {
						try {
							if (response.has("replys")) {
								// mData is replaced rather than cleared, so the new array has to
								// be handed to the adapter through initData. Otherwise the list
								// would keep showing the old array.
								if (pageNum == 1) {
									mData = new JSONArray();
									mAdapter.initData(mData);
								}
								JSONArray data = response.getJSONArray("replys");
								if (response.has("count")) {
									// For example, a count of 23 with a page size of 10 gives 2.3,
									// and ceil makes that 3 pages, so footer pulls stop after page
									// 3.
									double numPage = response
											.getInt("count") * 1.0 / mPageSize;
									mTotalPage = (int) Math.ceil(numPage);
									mCommentCount.setText(response
											.getString("count"));
								}
								mRatingAvg
										.setRating((float) (response.optDouble("scoreAvg", mRatingAvg.getRating()) ));
								int size = data.length();

								// Only a full page suggests that more comments may exist, so only
								// then is the footer enabled. A short page leaves it as it was.
								if (size == mPageSize) {
									mPullToRefreshView.enableFooterView();
								}
								for (int i = 0; i < size; i++) {
									mData.put(data.getJSONObject(i));
								}
								mAdapter.notifyDataSetChanged();

								// 2: pulled from footer, 1: pulled from header
								if ((pullMode & 2) != 0) {
									mPullToRefreshView.onFooterRefreshComplete();
									// The list jumps to the first item of the newly appended page:
									// for page 3 with a size of 10, that is position 20.
									mListView
											.setSelection((pageNum - 1)
													* mPageSize);
								} else if ((pullMode & 1) != 0) {
									mPullToRefreshView.onHeaderRefreshComplete();
								}
							}
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
							// The refresh indicator is closed on failure as well, so a pull that
							// failed does not stay spinning.
							if ((pullMode & 2) != 0) {
								mPullToRefreshView.onFooterRefreshComplete();
							} else if ((pullMode & 1) != 0) {
								mPullToRefreshView.onHeaderRefreshComplete();
							}
						}
						// This runs after success, after a caught failure, and when the response
						// has no "replys".
						MyDialog.dismiss();
					}
				}), stadiumId, pageNum, mPageSize, pullMode != 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtAmGameTopicAction:
			String content = mEdtAmGameTopic.getText().toString().trim();
			// Empty or whitespace-only text is ignored. isSendTo blocks a second send until the
			// reply callback clears it.
			if (!content.equals("") && !isSendTo) {
				isSendTo = true;
				mLayToTopic.setVisibility(View.GONE);
				// The tag was set by __showTopicView and holds the id of the comment being replied
				// to.
				__toReplyTopic(mEdtAmGameTopic.getTag(R.id.key).toString(),
						content);
			}
			break;
		case R.id.imgAvatar:
			// The avatar tags are set by StadiumCommentAdapter from the comment's createUser. An
			// empty id returns early, which also skips ImageUtil.slider.
			String userid = v.getTag(R.id.key).toString();
			if (!userid.equals("")) {
				Intent intent = new Intent(this, FriendsCenterActivity.class);
				intent.putExtra("userId", userid);
				intent.putExtra("name", v.getTag(R.id.name).toString());
				intent.putExtra("url", v.getTag(R.id.data).toString());
				startActivity(intent);
			} else {
				return;
			}
			break;
		case R.id.layTopicMain:
			__showTopicView(v.getTag(R.id.name).toString(), v.getTag(R.id.key)
					.toString());
			break;
		case R.id.imgAction:
			__showCommentEditor();
			break;

		default:
			break;
		}
		ImageUtil.slider(this, v);
	}

	/**
	 * name and id come from the row's layTopicMain tags, that is, the author's nickname and the
	 * comment id.
	 */
	private void __showTopicView(String name, String id) {
		mLayToTopic.setVisibility(View.VISIBLE);
		mEdtAmGameTopic.setText("");
		mEdtAmGameTopic.setHint("回复" + name);
		mEdtAmGameTopic.setTag(R.id.key, id);
		mEdtAmGameTopic.setFocusable(true);
		mEdtAmGameTopic.setFocusableInTouchMode(true);
		mEdtAmGameTopic.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); // 显示输入法
		imm.showSoftInput(mEdtAmGameTopic, 0);
	}

	private void __toReplyTopic(String replyId, String content) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "发布中...");
		mStadiumPage.publishVenueReplyToTopic(getNetcallTag(),
				prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean remind,
							JSONObject response) throws JSONException {
						// Only retCode 200 counts as success. The list then reloads page 1 in
						// header mode, so the new reply appears.
						if (retCode == 200) {
							mPageNum = 1;
							__getComment(mPageNum, mStadiumId, 1);
							Toast.makeText(StadiumCommentActivity.this, "回复成功！",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(StadiumCommentActivity.this, "回复失败！",
									Toast.LENGTH_SHORT).show();
						}
						MyDialog.dismiss();
						// Clearing the flag allows another send whether or not the post succeeded.
						isSendTo = false;
					}
				}), replyId, content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 1001 matches the request code in __showCommentEditor. The result's "name" extra carries
		// the review text and "data" carries the star rating.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String content = bundle.getString("name");
			int star = bundle.getInt("data");
			final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "发布中...");
			mStadiumPage.publishVenueReply(getNetcallTag(),
					prepareCallBack(new ICallback() {

						@Override
						public void handle(int retCode, boolean remind,
								JSONObject response) throws JSONException {
							MyDialog.dismiss();
							// Page 1 is reloaded whatever the retCode. Passing null is harmless
							// because onHeaderRefresh does not use its argument.
							onHeaderRefresh(null);
						}
					}), star, Setting.getPassport(), mStadiumId, content);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// For example, with 3 total pages, a pull while on page 3 raises mPageNum to 4, which
		// fails the check, so no request is made and only the "no more data" toast appears.
		mPageNum++;
		if (mPageNum <= mTotalPage) {
			__getComment(mPageNum, mStadiumId, 2);
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPageNum = 1;
		__getComment(mPageNum, mStadiumId, 1);
	}

	private void __showCommentEditor() {
		// Users who are not logged in are sent to the login flow instead of the editor.
		if (Setting.isLoggined()) {
			Intent intent = new Intent(this, EditTextActivity.class);
			intent.putExtra("type", EditTextActivity.TYPE_STADIUM);
			intent.putExtra("hint", "写几句评价吧...");
			intent.putExtra("name", getIntent().getStringExtra("title"));
			startActivityForResult(intent, 1001);
		} else {
			LoginActivity.loginFirst(this);
		}
	}
	private void __changeCommentCount(int i){
		int count = Integer.parseInt(mCommentCount.getText().toString()) + i;
		count = count < 0 ? 0 : count;
		mCommentCount.setText(count+"");
	}
}
