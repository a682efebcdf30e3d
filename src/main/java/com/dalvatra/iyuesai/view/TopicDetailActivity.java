/*
 * Shows one topic as a list header above a paged list of its comments, and lets the user like it,
 * reply to it or its comments, delete their own comments and report the topic or a comment.
 * onCreate reads the topic id and list position from the intent, builds the views and listeners,
 * then loads the detail and the first comment page. Pull-down resets to page 1 and reloads both,
 * while pull-up fetches the next comment page into the shared mData array behind CommentAdapter.
 * Tags on mEditContent choose whether a send posts to the topic or to a comment. The result intent
 * carries the position plus the new like or comment count back to the caller.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements
		View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "TopicDetailActivity";
	/**
	 * Values stored under R.id.type on mEditContent; __publish posts a reply to a comment only
	 * when the tag equals TYPE_COMMENT, and any other value posts to the topic.
	 */
	public static final int TYPE_TOPIC = 2;
	public static final int TYPE_COMMENT = 1;

	private PullToRefreshView mPullToRefreshView;
	/**
	 * Set false when a send starts and back to true only inside the publish callbacks, so a second
	 * tap before the server answers does nothing.
	 */
	public boolean sendTo = true;//用来控制发送按钮不可以接着发送
	TextView mTxtTopicReply, mTxtTopicDelete, mTxtCommentReport,
			mTxtTopicCancel, mTxtContentSend, mTxtPraisesOne, mTxtCancelsOne;
	private RelativeLayout mLayTopicAction;
	private View mLayShowTopicEdit;
	TextView mTxtTopicReport;
	/**
	 * mPoisition is the caller's list index, -1 when absent, and is echoed back in the result so
	 * the caller knows which row to update.
	 */
	private int mPageNum, mPageSize, mTopicId, mPullMode, mTotalPage,
			mPoisition;
	TextView mLikeCount, mCommentCount, mAction;
	private View mLike, mShare, mComment;
	private ListView mListView;
	EditText mEditContent;
	private FriendPage mFriendPage = new FriendPage();
	CommentAdapter mAdapter;
	/**
	 * Backing array for mAdapter; on a page-1 load it is replaced and handed to the adapter again
	 * through initData.
	 */
	JSONArray mData = new JSONArray();
	View mTopicDetailView;
	Intent it = new Intent();
	Dialog MyDialog;
	private Animation animation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_detailall);

		mPageSize = 10;
		// Large starting value so pull-up paging is allowed until a comment response with "count"
		// sets the real page count.
		mTotalPage = 10000;

		animation = AnimationUtils.loadAnimation(this, R.anim.effect_setting);

		mTopicId = this.getIntent().getIntExtra("topicId", 0);
		mPoisition = getIntent().getIntExtra("position", -1);

		__initView();
		__initEvent();
		__initData();
		// Starts as cancelled; __like and __changeCommentCount switch it to RESULT_OK with the
		// updated values only after a successful server call.
		this.setResult(Activity.RESULT_CANCELED, it);

	}

	private void __initData() {
		mPageNum = 1;
		__getDetail(mPageNum, mTopicId, 0);
		__getComment(mPageNum, mTopicId, 0);
	}

	private void __initView() {
		MyDialog = DialogUtil.createLoadingDialog(TopicDetailActivity.this,
				"数据载入中...");
		mLike = findViewById(R.id.layLike);

		setTopBarBack("话题详情");
		mAction = (TextView) findViewById(R.id.txtAction);

		mAction.setText("发表");

		mListView = (ListView) findViewById(R.id.listComment);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// 下拉与上拉都开启
		mPullMode = 3;
		mPullToRefreshView.setMode(mPullMode);

		mLayTopicAction = (RelativeLayout) findViewById(R.id.layActionTopic);
		mTxtTopicReply = (TextView) findViewById(R.id.txtTopicReply);
		mTxtTopicDelete = (TextView) findViewById(R.id.txtTopicDelete);
		mTxtCommentReport = (TextView) findViewById(R.id.txtCommentReport);
		mTxtTopicCancel = (TextView) findViewById(R.id.txtTopicCancel);

		mEditContent = (EditText) findViewById(R.id.editContent);
		// New input defaults to a topic reply until a comment's reply action changes the type.
		mEditContent.setTag(R.id.type, TYPE_TOPIC);
		mLayShowTopicEdit = findViewById(R.id.layShowTopicEdit);
		mTxtContentSend = (TextView) findViewById(R.id.txtContentSend);
		mTxtPraisesOne = (TextView) findViewById(R.id.praises_one);
		mTxtCancelsOne = (TextView) findViewById(R.id.cancels_one);

	}

	private void __initEvent() {
		mLike.setOnClickListener(this);
		mAction.setOnClickListener(this);
		// The adapter is only attached to the list in the detail callback, after the header view
		// has been added, since older Android versions require headers to be added before
		// setAdapter.
		mAdapter = new CommentAdapter(mData, this);
		mTxtTopicReply.setOnClickListener(this);
		mTxtTopicDelete.setOnClickListener(this);
		mTxtCommentReport.setOnClickListener(this);
		mTxtTopicCancel.setOnClickListener(this);
		mTxtContentSend.setOnClickListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	private void __getComment(final int pageNum, final int topicId,
			final int pullMode) {
		// The dialog is dismissed at the end of the callback even when parsing throws, because the
		// catch block falls through to dismiss.
		MyDialog.show();
		mFriendPage.getTopicComment(getNetcallTag(), prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean error,
							JSONObject data) throws JSONException {
						try {
							if (data.has("comments")) {
								// Page 1 starts a fresh array so a refresh does not append the
								// same comments again.
								if (pageNum == 1) {
									mData = new JSONArray();
									mAdapter.initData(mData);
								}
								JSONArray list = data.getJSONArray("comments");
								if (data.has("count")) {
									// Example: count 23 with page size 10 gives 2.3, and ceil
									// makes mTotalPage 3.
									double numPage = (double) data
											.getInt("count") / mPageSize;
									mTotalPage = (int) Math.ceil(numPage);
								}

								int len = list.length();

								// Only a full page suggests more data, so the footer is enabled
								// then; a short page does not disable it here, and onFooterRefresh
								// relies on mTotalPage instead.
								if (len == mPageSize) {
									mPullToRefreshView.enableFooterView();

								}
								for (int i = 0; i < len; i++) {
									mData.put(list.getJSONObject(i));
								}
								mAdapter.notifyDataSetChanged();// 刷新
								if ((pullMode & 2) != 0) {
									// 上拉列加载
									mPullToRefreshView.onFooterRefreshComplete();
									// 加载新列表时，listView显示在原有列表的第一条
									mListView.setSelection(mListView.getHeaderViewsCount()
											+ (pageNum - 1) * mPageSize);
									// 下拉刷新回复
								} else if ((pullMode & 1) != 0) {
									// On the initial load, with pullMode 0, neither completion
									// call runs.
									mPullToRefreshView
											.onHeaderRefreshComplete();
								}
							}
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						}
						MyDialog.dismiss();
					}
				}), topicId, pageNum, mPageSize, true);
	}

	private void __getDetail(final int pageNum, final int topicId,
			final int pullMode) {
		// The header is inflated and added once; later refreshes reuse it and only rebind its
		// fields.
		if (mTopicDetailView == null) {

			mTopicDetailView = getLayoutInflater().inflate(R.layout.topic_detail,
					null);
			mTxtTopicReport = (TextView) mTopicDetailView
					.findViewById(R.id.txtTopicReport);
			mTxtTopicReport.setOnClickListener(this);
			mListView.addHeaderView(mTopicDetailView); // 添加详细信息部分的头部
		}
		MyDialog.show();
		mFriendPage.getTopicInfo(getNetcallTag(), prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject data) throws JSONException {
						LinearLayout imgTopic = (LinearLayout) mTopicDetailView.findViewById(R.id.imgTopic);
						try {
							JSONObject createUser = data
									.getJSONObject("createUser");
							// Avatar paths in the response are relative and are prefixed with the
							// image server base.
							String url = Setting
									.getServer(Setting.IMAGE_SERVER_KEY)
									+ createUser.getString("avatar");
							ImageView imgAvatar = (ImageView) mTopicDetailView.findViewById(R.id.imgAvatar);
							MyApplication.getImageLoader().displayImage(url,
									imgAvatar);
							// These tags are read by the imgAvatar branch of onClick to open the
							// user's page.
							imgAvatar.setTag(R.id.key,
									createUser.getString("id"));
							imgAvatar.setTag(R.id.name,
									createUser.getString("nickName"));
							imgAvatar.setTag(R.id.data,
									createUser.getString("avatar"));
							
							imgAvatar.setOnClickListener(TopicDetailActivity.this);

							JSONArray albumList = null;
							if (data.has("photos")) {
								albumList = data.getJSONArray("photos");
							}

							if (albumList != null && albumList.length() > 0) {

								int len = albumList.length();

								ImageUtil.NinePicResult result = ImageUtil
										.getInstance().handleNinePic(albumList,
												imgTopic);
								// One list is shared by every image in the grid and is filled as
								// the loop runs, so by the end each image's data tag sees all URLs
								// while its key tag holds its own index.
								ArrayList<String> innerImageList = new ArrayList<String>();
								for (int i = 0; i < len; i++) {
									// handleNinePic's url and image lists are indexed up to the
									// photo count, so they must hold at least len entries each.
									String img_url = result.urlList.get(i);
									ImageView imgView = result.imgList.get(i);
									imgView.setOnClickListener(TopicDetailActivity.this);
									imgView.setTag(R.id.type, "image_list");
									imgView.setTag(R.id.data, innerImageList);
									imgView.setTag(R.id.key, i);
									innerImageList.add(img_url);
								}
							}

							((TextView) mTopicDetailView
									.findViewById(R.id.txtUserName))
									.setText(createUser
											.getString("nickName"));
							((TextView) mTopicDetailView
									.findViewById(R.id.txtTopicTitle))
									.setText(data.getString("content"));
							mLikeCount = (TextView) mTopicDetailView
									.findViewById(R.id.txtLikeCount2);
							mLikeCount.setText(data.getString("likeCount"));
							mCommentCount = (TextView) mTopicDetailView
									.findViewById(R.id.txtCommentCount2);
							mCommentCount.setText(data
									.getString("commentCount"));
							// The status tag drives the next like click: 2 means the topic is
							// already in MyPage.sLikesId and a click will unlike, 1 means a click
							// will like.
							mLike.setTag(R.id.key, data.getInt("id"));
							if (MyPage.sLikesId
									.contains(data.getInt("id"))) {
								((ImageView) mLike
										.findViewById(R.id.imgLikes))
										.setImageResource(R.drawable.icon_heart);
								mLike.setTag(R.id.status, 2);// 取消赞
							} else {
								((ImageView) mLike
										.findViewById(R.id.imgLikes))
										.setImageResource(R.drawable.icon_heart_grey);
								mLike.setTag(R.id.status, 1); // 点赞

							}
							((TextView) mTopicDetailView
									.findViewById(R.id.txtTopicTime))
									.setText(RegexUtils.getTime2(data
											.getString("time")));
							// Set on every detail load, after the header has already been added.
							mListView.setAdapter(mAdapter);

						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						}
						MyDialog.dismiss();
					}
				}), topicId, pageNum, mPageSize,
				pullMode == 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layLike://点赞
			// The status tag is absent until the detail response arrives, so like taps made
			// earlier are ignored.
			if (v.getTag(R.id.status) != null) {
				__like(v, (Integer) v.getTag(R.id.status));
			}
			break;
		case R.id.txtTopicReply://回复
			// 回复点击后内容显示在输入框中
			mLayTopicAction.setVisibility(View.GONE);
			mLayShowTopicEdit.setVisibility(View.VISIBLE);
			mEditContent.setFocusable(true);
			mEditContent.setFocusableInTouchMode(true);
			mEditContent.requestFocus();
			// Switches the send target to a comment; the comment id was already placed under
			// R.id.key by the layTopicItemEvent branch.
			mEditContent.setTag(R.id.type, TYPE_COMMENT);
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEditContent, 0);
			break;
		case R.id.txtTopicReport://举报话题
			__reportIssue("topic", mTopicId + "");
			break;
		case R.id.layTopicItemEvent:
			// Comment rows carry the comment id as key, plus publisherName and publisherId tags,
			// which are read here.
			int i = (Integer) v.getTag(R.id.key);
			mLayTopicAction.setVisibility(View.VISIBLE);
			mLayShowTopicEdit.setVisibility(View.GONE);
			mEditContent.setHint("回复 :"
					+ v.getTag(R.id.publisherName).toString());

			mEditContent.setTag(R.id.key, i);
			mTxtCommentReport.setTag(R.id.key, i);
			// Delete is offered only when the comment's publisher id matches the logged-in user's
			// id; otherwise it is hidden.
			if (v.getTag(R.id.publisherId) != null
					&& v.getTag(R.id.publisherId).toString()
							.equals(Setting.getUserId())) {
				mTxtTopicDelete.setTag(R.id.key, i);
				mTxtTopicDelete.setVisibility(View.VISIBLE);
			} else {
				mTxtTopicDelete.setVisibility(View.GONE);
			}
			break;
		case R.id.txtTopicDelete://删除
			mLayTopicAction.setVisibility(View.GONE);
			deleteReply(v.getTag(R.id.key).toString());
			mEditContent.setHint("回复");
			mLayShowTopicEdit.setVisibility(View.VISIBLE);

			break;
		case R.id.txtCommentReport://举报评论
			__reportIssue("reply", v.getTag(R.id.key).toString());
			break;
		case R.id.txtTopicCancel://取消
			mEditContent.setHint("回复");
			mLayTopicAction.setVisibility(View.GONE);
			mLayShowTopicEdit.setVisibility(View.VISIBLE);
			break;
		case R.id.txtContentSend://发送按钮
			//判断是否登录
			if (!Setting.isLoggined()) {
				LoginActivity.loginFirst(TopicDetailActivity.this);
				break;
			}
			
			// Sending needs non-blank text and no pending send. Resetting the type to 2
			// (TYPE_TOPIC) right after __publish is safe because __publish reads the tag
			// synchronously, so the next send defaults to the topic.
			if(sendTo == true && !mEditContent.getText().toString().trim().equals("") ){
				sendTo = false;//点击一次发送之后，不可以发送
				__publish();
				mEditContent.setTag(R.id.type, 2);
			}

			break;
		case R.id.imgAvatar://头像
			String userid=v.getTag(R.id.key).toString();
			// An empty user id returns early, which also skips the slider call below.
			if(!userid.equals("")){
			Intent intent = new Intent(TopicDetailActivity.this, FriendsCenterActivity.class);
			intent.putExtra("userId", userid);
			intent.putExtra("name",v.getTag(R.id.name).toString());
			intent.putExtra("url", v.getTag(R.id.data).toString() );
			startActivity(intent);
			} else {
				return;
			}
			break;
		}
		// Runs after every other handled or unhandled click.
		ImageUtil.slider(this, v);
	}

	/**
	 * Logged-in users are sent to CommentActivity with the object kind ("topic" or "reply") and
	 * its id; others are sent to login.
	 */
	private void __reportIssue(String objType, String objId) {

		if (Setting.isLoggined()) {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("type", objType);
			intent.putExtra("id", objId);
			this.startActivity(intent);
		} else {
			LoginActivity.loginFirst(this);
		}

	}

	/**
	 * action 1 likes and 2 unlikes. On a 200 response the displayed count, the shared liked-id
	 * set, the heart icon and the view's status tag are all flipped to the new state, and the
	 * result intent is updated.
	 */
	private void __like(final View view, final int action) {
		if (Setting.isLoggined()) {
			mFriendPage.likeTopic(getNetcallTag(), prepareCallBack(new ICallback() {
						@Override
						public void handle(int retCode, boolean error,
								JSONObject data) throws JSONException {
							if (retCode == 200) {
								int likeCount = data.getInt("likeCount");
								mLikeCount.setText(likeCount + "");

								if (action == 1) {//赞
									// 添加到单例中赞过的话题ID列表
									MyPage.sLikesId.add(mTopicId);
									((ImageView) mLike
											.findViewById(R.id.imgLikes))
											.setImageResource(R.drawable.icon_heart);
									Logger
											.toast(String
													.format("已经有%d人点赞咯!", likeCount));
									mTxtPraisesOne.setVisibility(View.VISIBLE);
									mTxtPraisesOne.startAnimation(animation);// 在点赞后有＋1的效果
									// The +1 label is hidden again after 1000 ms; the -1 branch
									// below uses the same timing.
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											mTxtPraisesOne
													.setVisibility(View.GONE);

										}
									}, 1000);
									view.setTag(R.id.status, 2);
								} else if (action == 2) {
									MyPage.sLikesId.remove(mTopicId);
									((ImageView) mLike
											.findViewById(R.id.imgLikes))
											.setImageResource(R.drawable.icon_heart_grey);
									mTxtCancelsOne
											.setVisibility(View.VISIBLE);
									mTxtCancelsOne.startAnimation(animation);// 点赞按钮在点赞后有-1的效果
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											mTxtCancelsOne
													.setVisibility(View.GONE);
										}
									}, 1000);
									view.setTag(R.id.status, 1);
								}

								// The caller receives its row position and the server's like
								// count, so it can update that row.
								it.putExtra("position", mPoisition);
								it.putExtra("data", likeCount);
								setResult(Activity.RESULT_OK, it);
							}
						}
					}), Setting.getLoginName(), Setting.getPassport(),
					mTopicId, action);
		} else {
			LoginActivity.loginFirst(TopicDetailActivity.this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// When request 1001 returns OK, the whole screen is reloaded from page 1.
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				onHeaderRefresh(null);
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page number advances even when the request is skipped. Example: with mTotalPage 3
		// and page 3 shown, a pull makes it 4, nothing is fetched and a toast appears; it stays
		// past the end until a header refresh resets it to 1.
		mPageNum += 1;
		if (mPageNum <= mTotalPage) {
			__getComment(mPageNum, mTopicId, 2);
		} else {
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The detail is reloaded too, so the like and comment counts in the header are refreshed
		// along with the comments.
		mPageNum = 1;
		__getDetail(mPageNum, mTopicId, 1);
		__getComment(mPageNum, mTopicId, 1);
	}

	private void __publish() {
		MyDialog.show();
		// The comment branch sends the comment id stored under R.id.key; the topic branch sends
		// mTopicId.
		if ((Integer) mEditContent.getTag(R.id.type) == TYPE_COMMENT) {//对评论
			mFriendPage.commentComment(getNetcallTag(), prepareCallBack(new ICallback() {
						@Override
						public void handle(int retCode, boolean error,
								JSONObject data) throws JSONException {
							if (retCode == 200) {
								__changeCommentCount(1);
								Logger.toast("发成功");
								onHeaderRefresh(null);
								mEditContent.setText("");
								mEditContent.setHint("回复");
							} else {
								Logger.toast("发失败");
							}
							MyDialog.dismiss();
							// Re-enables sending whether the post succeeded or failed.
							sendTo = true;
						}
					}), Setting.getLoginName(), Setting.getPassport(),
					(Integer) mEditContent.getTag(R.id.key), mEditContent
							.getText().toString());
		} else {//对话题
			mFriendPage.commentTopic(getNetcallTag(), prepareCallBack(new ICallback() {
						@Override
						public void handle(int retCode, boolean error,
								JSONObject data) throws JSONException {
							if (retCode == 200) {
								__changeCommentCount(1);
								Logger.toast("发成功");
								onHeaderRefresh(null);
								mEditContent.setText("");
							} else {
								Logger.toast("发失败");
							}
							MyDialog.dismiss();
							sendTo = true;
						}
					}), Setting.getLoginName(), Setting.getPassport(), mTopicId,
					mEditContent.getText().toString());
		}
	}

	private void __changeCommentCount(int i) {
		// Works from the count currently shown in the header and clamps it at zero. Example: "0"
		// with -1 gives -1, which is stored as 0.
		int n = Integer.parseInt(mCommentCount.getText().toString()) + i;
		if (n < 0) {
			n = 0;
		}

		mCommentCount.setText(n + "");
		// Issues a topic-info request whose response is ignored.
		__prefetchTopic();
		it.putExtra("position", mPoisition);
		it.putExtra("comment_count", n);
		// The caller receives its row position and the new comment count.
		setResult(Activity.RESULT_OK, it);
	}

	private void __prefetchTopic() {
		mFriendPage.getTopicInfo(getNetcallTag(), prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject data) throws JSONException {

					}

				}), mTopicId, 1, mPageSize, true);
	}

	/**
	 * Deletes the comment with the given id. On success it reloads from page 1 and lowers the
	 * shown comment count by one; on failure it only shows a toast.
	 */
	public void deleteReply(String co_id) {
		mFriendPage.deleteUserReply(getNetcallTag(), prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject data) throws JSONException {
						if (retCode == 200) {
							Logger.toast("删除成功");
							onHeaderRefresh(null);
							__changeCommentCount(-1);
						} else {
							Logger.toast("删除失败");
						}
					}
				}), co_id, Setting.getPassport());
	}
}
