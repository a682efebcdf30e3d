/*
 * Shows the signed-in user's own topics and comments as two swipeable pages, and handles deleting,
 * liking and opening them. A first load fills both pages. After that, refreshes and paging go only
 * to the page chosen by indextype, which the tab labels and the ViewPager keep in step. The topic
 * list comes from the static MyPage.sTopics. Comments are fetched page by page and appended to
 * mComments. Paging callers pass an int flag: bit 1 marks a header refresh, which records the
 * topic update time, and bit 2 marks a footer load, which must be ended on the comment view. A
 * type of 0 marks the first load and sets neither bit.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyCommentAdapter;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.TopicAdapter;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的话题列表
 */
public class MyTopicListActivity extends BaseActivity implements
		android.view.View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	public static final int LOGLEVEL = 4;
	public static final String TAG = "MyTopicListActivity";
	public static final int TOPIC = 0;
	public static final int COMMENT = 1;
	public static final int TOPIC_ME = 2;

	TextView mTxtMyTopic;
	TextView mTxtMyComment;
	private ListView mListTopic;
	private ListView mListComment;
	TopicAdapter mTopicAdapter;
	MyCommentAdapter mMyCommentAdapter;
	private View mLayFriendCenterMenu;
	TextView mTxtFriendMenuDel;
	TextView mTxtFriendMenuCancel;
	TextView mAction;
	TextView mTxtFriendMenuDis;
	int mMode;
	/**
	 * Current comment page, starting at 1, and reset to 1 by __initData and onHeaderRefresh.
	 */
	int mPageNum;
	int mPageSize;
	/**
	 * Starts at 10000 so footer paging is not blocked before the first reply supplies the real
	 * count.
	 */
	int mTotalPage;
	int mGameId;
	/**
	 * 分页
	 */
	private PullToRefreshView mPullToRefreshViewTopic;
	private PullToRefreshView mPullToRefreshViewComment;
	/**
	 * 滑动页卡
	 */
	private ViewPager mViewPager;
	private MyViewPagerAdapter mVpAdapter;
	private FriendPage mFriendPage = new FriendPage();
	private MyPage mMyPage = new MyPage();
	private View mLayTopic;
	private View mLayComment;
	private ArrayList<View> mListViews = new ArrayList<View>();
	private JSONArray mTopics = new JSONArray();
	private JSONArray mComments = new JSONArray();
	/**
	 * 0 话题 1 评论
	 */
	private int indextype = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_topic);
		Intent intent = getIntent(); // 获取已有的intent对象
		mGameId = intent.getIntExtra("gameId", 0); // 获取Bundle里面的数据
		mPageSize = 10;
		// Placeholder upper bound, replaced by ceil(count / mPageSize) once the first comment
		// reply arrives.
		mTotalPage = 10000;
		// 初始化界面、获取数据
		__initView();
		__initEvent();
		// 获取数据
		__initData(0);
	}

	private void __initData(int type) {
		mPageNum = 1;
		mPullToRefreshViewTopic.setUpdateTime(type, "my_topic_list");
		// 我的话题
		__getUserTopic(type);
		// The comment request is made at the same time as the topic request, so each shows its own
		// loading dialog.
		__getUserComment(mPageNum, type);
	}

	/**
	 * 根据翻页 标签页取不同的接口数据
	 */
	private void __getData(int type) {
		if (0 == indextype) {
			mPullToRefreshViewTopic.setUpdateTime(type,
					"my_topic_list");
			// The topic path has no page number, so each call reloads the whole list, whether from
			// a header or a footer pull.
			__getUserTopic(type);
		} else {
			__getUserComment(mPageNum, type);
		}
	}

	/**
	 * 获取我的话题
	 */
	private void __getUserTopic(final int type) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.updateTopic(MyTopicListActivity.this,
				new IHttpCallback() {

					@Override
					public void handle(int retCode, Object object) {
						// The callback ignores retCode and always rebinds from MyPage.sTopics,
						// which updateTopic is expected to have filled.
						mTopicAdapter.initData(MyPage.sTopics);
						// 成功获取列表，进行保存
						if ((type & 1) != 0) {
							// Only a header refresh (type 1) stores the time. A first load (0) or
							// footer load (2) leaves the saved time unchanged.
							Setting.setUpdateTime("my_topic_list", System.currentTimeMillis());
						}
						MyDialog.dismiss();
					}
				});
	}

	/**
	 * 获取用户的评论
	 */
	private void __getUserComment(final int pageNum, final int pullMode) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.getUserComment(getNetcallTag(),
						prepareCallBack(new ICallback() {
							@Override
							public void handle(int retCode, boolean error,
									JSONObject object) throws JSONException {
								JSONArray comments = object
										.getJSONArray("comments");
								// 计算加载分页
								double numPage = 1.0 * object.getInt("count")
										/ mPageSize;
								// For example, a count of 23 with a page size of 10 gives 2.3,
								// which rounds up to 3 pages.
								mTotalPage = (int) Math.ceil(numPage);
								int length = comments.length();
								// Page 1 replaces the list and rebinds the adapter. Later pages
								// are appended to the existing mComments object instead.
								if (pageNum == 1) {
									mComments = comments;
									mMyCommentAdapter.initData(mComments);
								} else {
									for (int i = 0; i < length; i++) {
										mComments.put(comments.getJSONObject(i));
									}
								}
								// 判断是否可以显示等多数据
								if (length == mPageSize) {
									// A full page (for example 10 of 10) suggests more may follow.
									// A short page leaves the footer as it was.
									mPullToRefreshViewComment
											.enableFooterView();
								}
								mMyCommentAdapter.notifyDataSetChanged();
								// 终止加载状态
								if ((pullMode & 2) != 0) {
									// Only footer loads end the footer spinner, because a header
									// or first load never started it.
									mPullToRefreshViewComment.onFooterRefreshComplete();
								}
								MyDialog.dismiss();
							}
						}), Setting.getPassport(), pageNum, mPageSize);
	}

	/**
	 * 初始化列表视图
	 */
	private void __initView() {
		setTopBarBack("我的话题");
		mLayTopic = getLayoutInflater().inflate(R.layout.my_topic_list, null);
		// Both pages inflate the same layout, so they share view ids. The lookups below must use
		// each inflated view rather than the activity.
		mLayComment = getLayoutInflater().inflate(R.layout.my_topic_list, null);
		mListTopic = (ListView) mLayTopic.findViewById(R.id.listMyTopic);
		mListComment = (ListView) mLayComment.findViewById(R.id.listMyTopic);
		// The order of this list sets the page positions: topic at 0, comment at 1.
		mListViews.add(mLayTopic);
		mListViews.add(mLayComment);

		mPullToRefreshViewTopic = (PullToRefreshView) mLayTopic
				.findViewById(R.id.main_pull_refresh_view);
		// 不允许下拉刷新
		mPullToRefreshViewTopic.setMode(0);

		mPullToRefreshViewComment = (PullToRefreshView) mLayComment
				.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshViewComment
				.setMode(2);

		mTxtMyTopic = (TextView) findViewById(R.id.txtMyTopic);
		mTxtMyComment = (TextView) findViewById(R.id.txtMyComment);

		mLayFriendCenterMenu = findViewById(R.id.layFriendCenterMenu);
		mTxtFriendMenuDel = (TextView) findViewById(R.id.txtFriendMenuDel);
		mTxtFriendMenuCancel = (TextView) findViewById(R.id.txtFriendMenuCancel);
		mTxtFriendMenuDis = ((TextView) findViewById(R.id.txtFriendMenuDis));
	}

	private void __initEvent() {
		// 初始化列表
		mTopicAdapter = new TopicAdapter(mTopics, this,
				2);
		// The topic adapter is built on the empty mTopics array. __getUserTopic later fills it
		// from MyPage.sTopics through initData.
		mListTopic.setAdapter(mTopicAdapter);
		mMyCommentAdapter = new MyCommentAdapter(mTopics, this);
		mListComment.setAdapter(mMyCommentAdapter);

		// 为ViewPager绑定适配器
		mVpAdapter = new MyViewPagerAdapter(mListViews);
		mViewPager = (ViewPager) this.findViewById(R.id.vpMyTopicList);
		mViewPager.setAdapter(mVpAdapter);
		
		// Only the comment page's pull view gets refresh listeners.
		mPullToRefreshViewComment.setOnHeaderRefreshListener(this);
		mPullToRefreshViewComment.setOnFooterRefreshListener(this);

		mTxtMyTopic.setOnClickListener(this);
		mTxtMyComment.setOnClickListener(this);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					public void onPageSelected(int position) {
						if (position == 0) {
							__showTopic();
							indextype = 0;
						} else {
							__showComment();
							indextype = 1;
						}
					}
				});

		mLayFriendCenterMenu.setOnClickListener(this);
		mTxtFriendMenuDel.setOnClickListener(this);
		mTxtFriendMenuCancel.setOnClickListener(this);
	}

	// 分页获取
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPageNum++;

		// mPageNum is raised before the check. With mTotalPage 3, the pull that makes it 4 shows
		// "no more data", and each later pull raises it again.
		if (mPageNum <= mTotalPage) {
			__getData(2);
		} else {
			if (0 != indextype) {
				// Only the comment page's footer is ended here, matching the only pull view that
				// has listeners.
				mPullToRefreshViewComment.onFooterRefreshComplete();
			}
			Logger.toast(getString(R.string.no_more_data));
		}
	}

	// 获取最新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPageNum = 1;
		// Type 1 makes the topic path save the update time. On the comment tab, page 1 replaces
		// the list.
		__getData(1);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtAction:
			__showPublish();
			break;

		case R.id.layTopicItem:
			// Topic rows carry the topic id and list position as view tags. Both must be Integer,
			// or the casts throw.
			__showTopicDetail((Integer) v.getTag(R.id.key),
					(Integer) v.getTag(R.id.position));
			break;

		// Tapping the dim menu background or Cancel closes the confirm menu without deleting.
		case R.id.layFriendCenterMenu:
		case R.id.txtFriendMenuCancel:
			mLayFriendCenterMenu.setVisibility(View.GONE);
			break;
		case R.id.txtFriendMenuDel:
			// 话题删除
			__deleteCheck(mTxtFriendMenuDel.getTag(R.id.key).toString(),
					Integer.parseInt(mTxtFriendMenuDel.getTag(R.id.publisherId)
							.toString()),
					Integer.parseInt(mTxtFriendMenuDel.getTag(R.id.position)
							.toString()),
					Integer.parseInt(mTxtFriendMenuDel.getTag(R.id.type)
							.toString()));
			mLayFriendCenterMenu.setVisibility(View.GONE);
			break;

		case R.id.txtMyTopic:
			__showTopic();
			break;
		case R.id.txtMyComment:
			__showComment();
			break;
		case R.id.imgCommentDelete:
			// For a comment, the key tag holds the comment id. The type tag is 1, and the topic id
			// and position tags are filled with 0 only so parsing succeeds.
			mTxtFriendMenuDel.setTag(R.id.key, v.getTag(R.id.key).toString());
			mTxtFriendMenuDel.setTag(R.id.type, 1);
			mTxtFriendMenuDel.setTag(R.id.publisherId, 0);
			mTxtFriendMenuDel.setTag(R.id.position, 0);
			mTxtFriendMenuDis.setText("是否确定删除该评论?");
			mLayFriendCenterMenu.setVisibility(View.VISIBLE);
			break;

		case R.id.layLikeheart:
			__like(v, (Integer) v.getTag(R.id.key),
					(Integer) v.getTag(R.id.status));
			break;

		case R.id.imgDelete:
			// For a topic, the key tag is left empty. The topic id goes into the publisherId tag,
			// together with the row position used for local removal.
			mTxtFriendMenuDel.setTag(R.id.key, "");
			mTxtFriendMenuDel.setTag(R.id.type, 0);
			mTxtFriendMenuDel.setTag(R.id.publisherId, (Integer) v.getTag(R.id.key));
			mTxtFriendMenuDel.setTag(R.id.position,
					(Integer) v.getTag(R.id.position));
			mTxtFriendMenuDis.setText("是否确定删除该话题?");
			mLayFriendCenterMenu.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// Runs after every click, whichever branch matched.
		ImageUtil.slider(this, v);

	}

	public void __deleteCheck(String commentId, int topicId, int position,
			int type) {
		// 话题和评论共用一个菜单，通过type来区分，0是话题、1是评论
		if (type == 0) {
			// 删除话题
			__deleteTopic(topicId, position);
		} else {
			// 删除评论
			deleteReply(commentId);
		}
	}

	private void __deleteTopic(int topicId, final int position) {
		// 递交数据
		mFriendPage.deleteUserTopic(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject object) throws JSONException {
						// On success, the topic is removed from the static list at the stored
						// position instead of refetching. The stored topic count is lowered by
						// one.
						if (retCode == 200) {
							Toast.makeText(MyTopicListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
							// 数据成功后处理
							MyPage.sTopics = CommonJsonAdapter
									.RemoveJSONArray(MyPage.sTopics, position);
							mTopicAdapter.initData(MyPage.sTopics);
							// 话题数量-1
							MyPage.changeTopicCount(-1);
						} else {
							Toast.makeText(MyTopicListActivity.this,
									ErrorUtil.getNetError(object, "删除失败"), Toast.LENGTH_SHORT).show();
						}
					}
				}), Setting.getLoginName(), Setting.getPassport(),
				topicId);
	}

	/** 删除评论 **/
	public void deleteReply(String commentId) {
		mFriendPage.deleteUserReply(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject object) throws JSONException {
						if (retCode == 200) {
							Logger.toast("删除成功");
							// Reloads page 1 of whichever tab indextype selects. A null view is
							// passed because onHeaderRefresh does not read it.
							onHeaderRefresh(null);
						} else {
							Logger.toast("删除失败");
						}
					}
				}), commentId, Setting.getPassport());
	}

	private void __showTopicDetail(int topicId, int position) {
		Intent intent = new Intent(this, TopicDetailActivity.class);
		intent.putExtra("topicId", topicId);
		intent.putExtra("position", position);
		// Request code 1002 tells onActivityResult to apply the like and comment counts sent back.
		startActivityForResult(intent, 1002);
	}

	private void __showPublish() {
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(this);
		} else {
			Intent intent = new Intent(this, PublishTopicActivity.class);
			intent.putExtra("gameId", mGameId);
			// Request code 1000 makes onActivityResult reload both lists after a successful
			// publish.
			startActivityForResult(intent, 1000);
		}
	}

	private void __showTopic() {
		mTxtMyTopic.setTextColor(getResources().getColor(R.color.orange));
		mTxtMyComment.setTextColor(getResources().getColor(R.color.black));
		mViewPager.setCurrentItem(0);
		indextype = 0;
	}

	private void __showComment() {
		mTxtMyComment.setTextColor(getResources().getColor(R.color.orange));
		mTxtMyTopic.setTextColor(getResources().getColor(R.color.black));
		mViewPager.setCurrentItem(1);
		indextype = 1;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {

		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				__initData(1);
			} else if (requestCode == 1002) {
				int likeCounts = data.getIntExtra("data", -1);
				int commentCount = data.getIntExtra("comment_count", -1);
				// -1 is the default when an extra is missing, so the row is updated if at least
				// one count came back. The position also falls back to -1 if missing.
				if (likeCounts != -1 || commentCount != -1) {
					mTopicAdapter.updateLikeCounts(
							data.getIntExtra("position", -1), likeCounts,
							commentCount);
					mTopicAdapter.notifyDataSetChanged();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void __like(final View view, final int topicId, final int status) {
		// 响应点击事件
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(this);
		} else {
			mFriendPage.likeTopic(getNetcallTag(),
					prepareCallBack(new ICallback() {
						@Override
						public void handle(int retCode, boolean error,
								JSONObject object) throws JSONException {
							if (retCode == 200) {

								int likeCount = object.getInt("likeCount");
								mTopicAdapter.updateLikeCount(
										(Integer) view.getTag(R.id.position),
										view, likeCount);
								// Status 1 sends a like and status 2 an unlike. On success the
								// status tag is flipped, so the next tap sends the opposite
								// request.
								if (status == 1) {
									// MyPage.sLikesId is shared static state that tracks which
									// topics are liked, so it is updated together with the heart
									// icon.
									MyPage.sLikesId.add(topicId);
									// 点赞成功
									ImageView imgLikeHeart = (ImageView) view
											.findViewById(R.id.imgLikeHeards);
									imgLikeHeart
											.setImageResource(R.drawable.icon_heart);

									Logger.toast(String.format("已经有%d人点赞咯!",
											likeCount));
									view.setTag(R.id.status, 2);
								} else if (status == 2) {
									MyPage.sLikesId
											.remove(topicId);
									// 已经赞过,取消成功
									ImageView imgLikeHeart = (ImageView) view
											.findViewById(R.id.imgLikeHeards);
									imgLikeHeart
											.setImageResource(R.drawable.icon_heart_grey);
									view.setTag(R.id.status, 1);
								}

							}

						}
					}), Setting.getLoginName(), Setting.getPassport(), topicId,
					status);
		}

	}
}
