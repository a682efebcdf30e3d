/*
 * Shows the user's created and joined activities as two list pages in a ViewPager, with two tab
 * labels that are recoloured to mark the current page. onCreate builds the views, then wires the
 * listeners, then starts the load, so the lists and pager already exist when the data arrives. The
 * load goes through MyPage.updateActivity behind a loading dialog; on success the static MyPage
 * arrays feed one adapter per list. Row buttons carry the activity id and other values as view
 * tags, and onClick reads those tags to open detail, edit or invite screens or to cancel an
 * activity. mCurPos records the visible page so a cancelled row is removed from the matching
 * adapter.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivityActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Page indices in the ViewPager; they match the order in which the two lists are added to
	 * mListViews in __initView.
	 */
	public static final int CREATED = 0;
	public static final int JOINED = 1;

	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_INVITE = 2;
	public static final int ACTION_SHARE = 3;
	public static final int ACTION_MODIFY = 4;
	/**
	 * Used here as the request code when the detail screen is opened.
	 */
	public static final int ACTION_DETIAL = 5;

	private static final String TAG = "MyActivityActivity";
	private static final int LOGLEVEL = 4;

	private ListView mListCreated;
	private ListView mListJoined;

	private MyActivityCreateAdapter mCreatedAdapter;
	private MyActivityJoinAdapter mJoinedAdapter;

	private TextView mTxtCreated;
	private TextView mTxtJoined;

	private ViewPager mViewPager;
	private MyViewPagerAdapter mAdapter;
	/**
	 * Only updated in onPageSelected, so it stays at CREATED until the user or __setData moves the
	 * pager.
	 */
	private int mCurPos;

	private MyPage mMyPage = new MyPage();

	private ArrayList<View> mListViews = new ArrayList<View>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_activity);
		__initView();
		__initEvent();
		__initData();
	}

	private void __initData() {
		__refreshData();
	}

	/**
	 * The dialog is dismissed whatever the return code, but adapters are only built on a 200, so a
	 * failed load leaves both lists without adapters.
	 */
	private void __refreshData() {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.updateActivity(this, new IHttpCallback() {

			@Override
			public void handle(int retCode, Object response) {
				if (retCode == 200) {
					__setData();
				}
				MyDialog.dismiss();
			}
		});
	}

	private void __setData() {
		mCreatedAdapter = new MyActivityCreateAdapter(MyPage.sCreatedActivities,
				MyPage.sCreatedActivitiesFinished, this, CREATED);
		mListCreated.setAdapter(mCreatedAdapter);
		
		mJoinedAdapter = new MyActivityJoinAdapter(MyPage.sJoinedActivities,
				MyPage.sJoinedActivitiesFinished, this, JOINED);

		mListJoined.setAdapter(mJoinedAdapter);

		// Opens on the created page when it has any ongoing or finished entry. Otherwise it opens
		// on the joined page when that page has entries. If both are empty, the pager stays where
		// it is.
		if (MyPage.sCreatedActivities.length()
				+ MyPage.sCreatedActivitiesFinished.length() > 0) {
			mViewPager.setCurrentItem(CREATED);
		} else if (MyPage.sJoinedActivities.length()
				+ MyPage.sJoinedActivitiesFinished.length() > 0) {
			mViewPager.setCurrentItem(JOINED);
			// Called directly as well, so the tab colours follow even if no page-change event is
			// delivered.
			__showJoined();
		}
		
	}

	private void __initView() {
		setTopBarBack("我的约赛");

		mTxtCreated = (TextView) findViewById(R.id.txtCreatedActivity);
		mTxtJoined = (TextView) findViewById(R.id.txtJoinedActivity);
		// Each list is inflated from its own copy of the same layout, so the two ListViews are
		// separate instances.
		mListJoined = (ListView) getLayoutInflater().inflate(R.layout.search_game_list, null)
				.findViewById(R.id.listSample);
		mListCreated = (ListView) getLayoutInflater().inflate(R.layout.search_game_list, null)
				.findViewById(R.id.listSample);
		mListViews.add(mListCreated);
		mListViews.add(mListJoined);
		
		mAdapter = new MyViewPagerAdapter(mListViews);
		mViewPager = (ViewPager) findViewById(R.id.vpMyGame);
		mViewPager.setAdapter(mAdapter);
	}

	private void __initEvent() {
		mTxtCreated.setOnClickListener(this);
		mTxtJoined.setOnClickListener(this);

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurPos = position;
				if (position == JOINED)
					__showJoined();
				else
					__showCreated();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgFriendAvatar:
			// The avatar view carries the user id, name and URL as tags under the key, name and
			// data ids.
			__showFriendCenter(view.getTag(R.id.key).toString(),
					view.getTag(R.id.name).toString(), view.getTag(R.id.data)
							.toString());
			break;
		case R.id.txtCreatedActivity:
			__showCreated();
			mViewPager.setCurrentItem(0);
			break;
		case R.id.txtJoinedActivity:
			__showJoined();
			mViewPager.setCurrentItem(1);
			break;
		case R.id.layDetail:
			int gid = (Integer) view.getTag(R.id.key);
			__showDetail(gid);
			break;
		case R.id.layCancel:
			// The position tag is the row's adapter position, header rows included, which is the
			// numbering the adapters' remove expects.
			gid = (Integer) view.getTag(R.id.key);
			int pos = (Integer) view.getTag(R.id.position);
			__cancel(gid, pos);
			break;
		case R.id.layModify:
			gid = (Integer) view.getTag(R.id.key);
			__modify(gid);
			break;
		case R.id.layInvite:
			gid = (Integer) view.getTag(R.id.key);
			__invite(gid, view.getTag(R.id.type).toString(), view
					.getTag(R.id.name).toString());
			break;
		}
	}

	private void __showFriendCenter(String userid, String name, String url) {
		// An empty user id skips opening the friend screen.
		if (!userid.equals("")) {
			Intent i = new Intent(this, FriendsCenterActivity.class);
			i.putExtra("userId", userid);
			i.putExtra("name", name);
			i.putExtra("url", url);
			startActivity(i);
		}
	}

	private void __invite(int gid, String mSportTypeName, String mGameName) {
		Intent i = new Intent(this, InviteGameFriendActivity.class);
		// The id is sent as a String here, while __modify sends it as an int.
		i.putExtra("id", gid + "");
		i.putExtra("sport_name", mSportTypeName);
		i.putExtra("name", mGameName);
		i.putExtra("type", InviteGameFriendActivity.ACTIVITY_INVITE);
		startActivity(i);
	}

	private void __modify(int gid) {
		Intent i = new Intent(this, ActivityEditorActivity.class);
		i.putExtra("type", ActivityEditorActivity.TYPE_MODIFY);
		i.putExtra("id", gid);
		startActivity(i);
	}

	private void __cancel(final int gid, final int pos) {
		// The first callback given to DialogUtil.confirm sends the cancel request; the second does
		// nothing.
		DialogUtil.confirm(this, "取消", "确定取消此约赛？",new IHttpCallback() {

			@Override
			public void handle(int retCode, Object response) {
				mMyPage.CancelActivity(getNetcallTag(), prepareCallBack(new ICallback() {
					
					@Override
					public void handle(int retCode, boolean error, JSONObject response)
							throws JSONException {
						if (retCode == 200 && !error) {
							Logger.toast("取消成功");
							// The page visible when the request completes picks the adapter, not
							// the page on which the button was pressed.
							if(mCurPos == CREATED){
								mCreatedAdapter.remove(pos);
							}else{
								mJoinedAdapter.remove(pos);
							}
						} else {
							// The message from the response is shown, and "取消失败" is the fallback
							// text.
							String err = ErrorUtil.getNetError(response, "取消失败");
							Logger.info(LOGLEVEL, TAG, "error:%s", err);
							Logger.toast(err);
						}
						
					}
				}), String.valueOf(gid));
			}
		}, new IHttpCallback() {

			@Override
			public void handle(int retCode, Object response) {
				
			}
		});
	}

	private void __showDetail(int id) {
		Intent invite = new Intent(this, AppointmentGameDetailActivity.class);
		invite.putExtra("id", id + "");
		startActivityForResult(invite, ACTION_DETIAL);
	}

	private void __showJoined() {
		mTxtCreated.setTextColor(getResources().getColor(R.color.black));
		mTxtJoined.setTextColor(getResources().getColor(R.color.orange));
	}

	private void __showCreated() {
		mTxtJoined.setTextColor(getResources().getColor(R.color.black));
		mTxtCreated.setTextColor(getResources().getColor(R.color.orange));
	}

}
