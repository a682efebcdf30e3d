/*
 * Shows the topics of one tag, sport or game in three swipeable pages, sorted by date, by comment
 * count and by favor count. Each page has its own Item, which holds its page number, total page
 * count, the topics loaded so far, its adapter and its pull-to-refresh view. mCurPos picks the
 * Item that a load, refresh, like or returned result applies to. __getAll asks FriendPage for one
 * page, and its callback adds the reply to that Item. A header pull starts again from page 1, a
 * footer pull moves to the next page, and results from the publish and detail screens reload the
 * list or patch counts.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagTopicListActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private FriendPage mFriendPage = new FriendPage();

	private ImageView mImgAction;
	TextView mAction;
	private Animation animation;
	private ProgressBar mProgressBuffer;

	public static final String TAG = "TagTopicListActivity";
	public static final int LOGLEVEL = 4;
	private ViewPager mViewPager;
	private TextView mTxtLatest;
	private TextView mTxtMostComment;
	private TextView mTxtFavor;

	/**
	 * These constants are indexes into both mList and the pager's pages, so their order must match
	 * the order values set in __initView.
	 */
	public static final int LATEST = 0;
	public static final int MOSTCOMMENT = 1;
	public static final int FAVOR = 2;

	/**
	 * __getAll, both refresh handlers and __like all act on mList.get(mCurPos), so this must be
	 * the visible page before any of them runs.
	 */
	private int mCurPos = 0;

	private MyViewPagerAdapter mVPAdapter;
	private ArrayList<View> mListViews = new ArrayList<View>();

	private Boolean isFirstClick = true;

	private ArrayList<Item> mList = new ArrayList<Item>();
	private int mTagId;
	private int mSportId;
	private int mGameId;

	/**
	 * Holds the paging and display state of one pager page; one instance is created for each of
	 * the three tabs.
	 */
	class Item {
		String updateKey;
		int pageNum;
		int pageSize;
		int totalPage;
		ListView listView;
		JSONArray result;
		TagTopicAdapter adapter;
		PullToRefreshView pullToRefreshView;
		View container;
		String order;
		TextView txtView;

		public Item(View container, int pg, ListView list, JSONArray arr, String updateKey, PullToRefreshView p) {
			this.container = container;
			pageNum = 1;
			pageSize = pg;
			// totalPage starts high so footer pulls are not refused before a reply carrying
			// "count" sets the real number.
			totalPage = 10000;
			listView = list;
			result = arr;
			this.updateKey = updateKey;
			this.pullToRefreshView = p;
			adapter = new TagTopicAdapter(arr, TagTopicListActivity.this);
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_topic_list);

		Intent intent = getIntent();
		// Missing ids become -1, and later code only uses an id that is above 0, so zero counts as
		// absent too.
		mTagId = intent.getIntExtra("tagId", -1);
		mSportId = intent.getIntExtra("sportId", -1);
		mGameId = intent.getIntExtra("gameId", -1);
		animation = AnimationUtils.loadAnimation(this, R.anim.effect_setting);
		mCurPos = 0; /* 默认为第一个显示内容 */
		__initView();
		__initEvent();

		// Loads page 1 of the Latest tab; pullMode 0 means no refresh indicator needs to be
		// completed.
		__getAll(0);
	}

	private void __initView() {
		String name = getIntent().getStringExtra("name");

		// A title that is empty or one character long is replaced by the default heading.
		if (name.length() <= 1) {
			name = "话题列表";
		}
		setTopBarBack(name);

		mImgAction = (ImageView) findViewById(R.id.imgAction);
		mImgAction.setOnClickListener(this);

		mImgAction.setImageResource(R.drawable.icon_addnew);
		mImgAction.setVisibility(View.VISIBLE);

		// Builds three pages from separate game_list layouts, each with page size 10 and an empty
		// result array; all three share the update key "tag_topic_list".
		for (int i = 0; i < 3; i++) {
			View mGameLayout = getLayoutInflater().inflate(R.layout.game_list, null);

			Item item = new Item(mGameLayout, 10, (ListView) mGameLayout.findViewById(R.id.listGame), new JSONArray(),
					"tag_topic_list", (PullToRefreshView) mGameLayout.findViewById(R.id.main_pull_refresh_view));

			mList.add(item);

			mListViews.add(mGameLayout);
		}

		mVPAdapter = new MyViewPagerAdapter(mListViews);
		mViewPager = (ViewPager) findViewById(R.id.vpHome);
		mViewPager.setAdapter(mVPAdapter);

		mTxtLatest = (TextView) findViewById(R.id.txtLatest);
		mTxtMostComment = (TextView) findViewById(R.id.txtMostComment);
		mTxtFavor = (TextView) findViewById(R.id.txtFavor);

		// Tab labels and sort orders are given by index after the loop, so index 0 is date
		// (LATEST), 1 is comment and 2 is favor.
		mList.get(0).txtView = mTxtLatest;
		mList.get(1).txtView = mTxtMostComment;
		mList.get(2).txtView = mTxtFavor;
		mList.get(0).order = "date";
		mList.get(1).order = "comment";
		mList.get(2).order = "favor";
	}

	private void __initEvent() {
		for (int i = 0; i < 3; i++) {
			Item item = mList.get(i);

			item.pullToRefreshView.setOnHeaderRefreshListener(this);
			item.pullToRefreshView.setOnFooterRefreshListener(this);
			item.pullToRefreshView.setMode(3);

			// Tab label clicks reach onClick, which moves the pager to the matching page.
			item.txtView.setOnClickListener(this);
		}

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurPos = position;
				for (int i = 0; i < 3; i++) {
					if (i != position) {
						mList.get(i).txtView.setTextColor(TagTopicListActivity.this.getResources().getColor(
								R.color.black));
					} else {
						mList.get(i).txtView.setTextColor(TagTopicListActivity.this.getResources().getColor(
								R.color.orange));
					}
				}

				// A page is fetched the first time it is shown; a page whose earlier fetch
				// returned no topics is fetched again each time it is selected.
				if (mList.get(mCurPos).result.length() == 0) {
					__getAll(0);
				}
			}
		});
	}

	private void __getAll(final int pullMode) {
		// The loading dialog is dismissed at the end of the reply callback.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");

		// The Item and page number are captured now, so the reply fills the page that asked for it
		// even if the user swipes away first.
		final Item item = mList.get(mCurPos);
		final int pageNum = item.pageNum;
		String tagId = null, sportId = null;
		// Ids are sent as strings only when they are above 0; otherwise null is passed.
		if (mTagId > 0) {
			tagId = new StringBuilder(String.valueOf(mTagId)).toString();
		}
		if (mSportId > 0) {
			sportId = new StringBuilder(String.valueOf(mSportId)).toString();
		}

		ICallback callback = new ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject result) throws JSONException {
				JSONArray arr = result.getJSONArray("topics");
				if (result.has("count")) {
					// Example: count 23 with pageSize 10 gives 2.3, which rounds up to totalPage
					// 3.
					double numPage = result.getInt("count") * 1.0 / item.pageSize;
					item.totalPage = (int) Math.ceil(numPage);
				}

				// Page 1 replaces the stored topics instead of adding to them, so a refresh does
				// not repeat rows; initData points the adapter at the new array.
				if (pageNum == 1) {
					item.result = new JSONArray();
					item.adapter.initData(item.result);
				}
				int num = arr.length();
				for (int i = 0; i < num; i++) {
					item.result.put(arr.getJSONObject(i));
				}
				// The footer is turned on only when the server reports more than one page.
				if (item.totalPage > 1) {
					item.pullToRefreshView.enableFooterView();
				}
				item.adapter.notifyDataSetChanged();
				// 2 = footer pull, 1 = header pull
				if ((pullMode & 2) != 0) {
					item.pullToRefreshView.onFooterRefreshComplete();
					// Scrolls to the first row of the page just added; for example page 3 with
					// size 10 goes to row 20.
					item.listView.setSelection((pageNum - 1) * item.pageSize);
				} else if ((pullMode & 1) != 0) {
					// A header pull stores the time of this refresh under the page's update key.
					Setting.setUpdateTime(item.updateKey, System.currentTimeMillis());
					item.pullToRefreshView.onHeaderRefreshComplete();
				}

				Logger.info(LOGLEVEL, TAG, "tag_topicpage %d,num=%d,order=%s", pageNum, num, item.order);
				MyDialog.dismiss();
			}
		};
		// A game id takes priority; failing that, a sport id uses getTopicList with both ids, and
		// otherwise getTagTopic is called with only the tag id, which may be null.
		if (mGameId > 0) {
			mFriendPage.getGameTopic(getNetcallTag(), prepareCallBack(callback), mGameId, item.order, pageNum,
					item.pageSize, pullMode != 0);
		} else {
			if (sportId != null) {
				mFriendPage.getTopicList(getNetcallTag(), prepareCallBack(callback), pullMode != 0, tagId, sportId,
						item.order, pageNum, item.pageSize);
			} else {
				mFriendPage.getTagTopic(getNetcallTag(), prepareCallBack(callback), pullMode != 0, tagId, item.order,
						pageNum, item.pageSize);
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		Item item = mList.get(mCurPos);
		// pageNum is raised before the check and is not lowered when there is no more data; for
		// example, with totalPage 3 a pull at page 3 moves to 4, shows the toast and loads nothing
		// until a header pull resets it.
		item.pageNum++;

		if (item.pageNum <= item.totalPage) {
			__getAll(2);
		} else {
			item.pullToRefreshView.onFooterRefreshComplete();
			// 无数据
			Logger.toast(getString(R.string.no_more_data));
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		Item item = mList.get(mCurPos);
		// Resetting to page 1 makes the callback replace the list rather than append to it.
		item.pageNum = 1;
		item.pullToRefreshView.setUpdateTime(1, item.updateKey);
		__getAll(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgAvatar: {
			// An empty user id returns at once, which also skips the slider effect at the end of
			// onClick.
			String userid = v.getTag(R.id.key).toString();
			if (!userid.equals("")) {
				__showFriendsCenter(userid, v.getTag(R.id.name).toString(), v.getTag(R.id.data).toString());
				break;
			}
			return;
		}
		case R.id.txtAction:
		case R.id.imgAction: {
			__showPublish();
			break;
		}
		case R.id.layLikeheart: {
			// The type tag is a busy flag: 0 means idle and 1 means a like request is in flight.
			// It is set back to 0 after each reply.
			Integer type = (Integer) v.getTag(R.id.type);
			if (type == 0) {
				v.setTag(R.id.type, 1);// 表示此时是显示状态
				// The spinner inside the heart view stays visible until __like's reply or its
				// not-logged-in branch hides it.
				mProgressBuffer = (ProgressBar) v.findViewById(R.id.progressClearCache);
				mProgressBuffer.setVisibility(View.VISIBLE);
				// The status tag gives the like action: 1 likes the topic and 2 removes the like,
				// as handled in __like.
				__like(v, (Integer) v.getTag(R.id.key), (Integer) v.getTag(R.id.status));
			}
			break;
		}
		case R.id.txtLatest:
			mViewPager.setCurrentItem(LATEST);
			break;
		case R.id.txtMostComment:
			mViewPager.setCurrentItem(MOSTCOMMENT);
			break;
		case R.id.txtFavor:
			mViewPager.setCurrentItem(FAVOR);
			break;
		case R.id.layTopicItem:// 点击见详情
			__showTopicDetail((Integer) v.getTag(R.id.key), (Integer) v.getTag(R.id.position));
			break;
		}
		// Runs for every click that gets past the switch, including ids that no case matches.
		ImageUtil.slider(TagTopicListActivity.this, v);
	}

	/**
	 * Sends a like or unlike request for one topic and updates the heart view v in place when the
	 * server accepts it.
	 */
	private void __like(final View v, final int mTopicId, final int action) {
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(this);
			((ProgressBar) v.findViewById(R.id.progressClearCache)).setVisibility(View.GONE);
			// When the user is not logged in, the spinner and busy flag are reset so a later click
			// can try again.
			v.setTag(R.id.type, 0);
		} else {
			// The adapter is taken at click time, so the reply updates that page even if the user
			// has swiped away.
			final TagTopicAdapter likeAdapter = mList.get(mCurPos).adapter;
			mFriendPage.likeTopic(getNetcallTag(), prepareCallBack(new ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject result) throws JSONException {
					// Only a 200 reply changes the count and icon; every reply hides the spinner
					// and clears the busy flag below.
					if (retCode == 200) {
						int likeCount = result.getInt("likeCount");
						/* 修改该字段信息 */
						likeAdapter.updateLikeCount((Integer) v.getTag(R.id.position), v, likeCount);
						// Action 1 records the like, shows the filled heart and sets status 2 so
						// the next click removes it; action 2 does the reverse and sets status 1.
						// Each shows its label for 1000 ms.
						if (action == 1) {
							MyPage.sLikesId.add(mTopicId);
							((ImageView) v.findViewById(R.id.imgLikeHd)).setImageResource(R.drawable.icon_heart);
							v.setTag(R.id.status, 2);
							((TextView) v.findViewById(R.id.praise_one)).setVisibility(View.VISIBLE);
							((TextView) v.findViewById(R.id.praise_one)).startAnimation(animation);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									((TextView) v.findViewById(R.id.praise_one)).setVisibility(View.GONE);
								}
							}, 1000);
						} else if (action == 2) {
							MyPage.sLikesId.remove(mTopicId);
							((ImageView) v.findViewById(R.id.imgLikeHd)).setImageResource(R.drawable.icon_heart_grey);
							v.setTag(R.id.status, 1);
							((TextView) v.findViewById(R.id.cancel_one)).setVisibility(View.VISIBLE);
							((TextView) v.findViewById(R.id.cancel_one)).startAnimation(animation);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									((TextView) v.findViewById(R.id.cancel_one)).setVisibility(View.GONE);
								}
							}, 1000);
						}

					}
					((ProgressBar) v.findViewById(R.id.progressClearCache)).setVisibility(View.GONE);
					v.setTag(R.id.type, 0);// 表示此时是隐藏

				}
			}), Setting.getLoginName(), Setting.getPassport(), mTopicId, action);
		}

	}

	private void __showFriendsCenter(String userid, String name, String url) {
		Intent intent;
		intent = new Intent(this, FriendsCenterActivity.class);
		intent.putExtra("userId", userid);
		intent.putExtra("name", name);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	private void __showTopicDetail(int id, int position) {
		Intent intent;
		intent = new Intent(this, TopicDetailActivity.class);
		intent.putExtra("topicId", id);
		intent.putExtra("position", position);
		// Request code 1002 is matched in onActivityResult to copy the detail screen's counts
		// back.
		startActivityForResult(intent, 1002);
	}

	/**
	 * 跳转到发布页面
	 */
	private void __showPublish() {
		if (!Setting.isLoggined()) {
			LoginActivity.loginFirst(this);
		} else {
			Intent intent = new Intent(this, PublishTopicActivity.class);
			// Only the first id above 0 is passed, checked in the order game, tag, sport.
			intent.putExtra("name", getIntent().getStringExtra("name"));
			if (mGameId > 0) {
				intent.putExtra("gameId", mGameId);
			} else if (mTagId > 0) {
				intent.putExtra("tagId", mTagId);
			} else if (mSportId > 0) {
				intent.putExtra("sportId", mSportId);
			}
			// Request code 1000 makes onActivityResult reload the Latest page after a post.
			startActivityForResult(intent, 1000);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				// Switching to page 0 sets mCurPos through the page listener, so __getAll then
				// reloads page 1 of Latest.
				mViewPager.setCurrentItem(0);
				mList.get(LATEST).pageNum = 1;
				__getAll(1);
			} else if (requestCode == 1002) {
				// A missing extra gives -1; the row is patched when at least one of the like and
				// comment counts came back, e.g. like 5 with no comment count still updates.
				int mLikeCount = data.getIntExtra("data", -1);
				int mPosition = data.getIntExtra("position", -1);

				int comment_count = data.getIntExtra("comment_count", -1);

				if (!(mLikeCount == -1 && comment_count == -1)) {
					// The position comes from the detail screen and is applied to the current
					// page's adapter.
					mList.get(mCurPos).adapter.updateLikeCounts(mPosition, mLikeCount, comment_count);
					mList.get(mCurPos).adapter.notifyDataSetChanged();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
