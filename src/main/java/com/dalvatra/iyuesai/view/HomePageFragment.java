/*
 * Home tab of the main screen, with a recommended-friends list and three shortcuts. newInstance
 * passes the layout id in the fragment arguments; init builds the adapter, binds views found in
 * the host activity and then asks the adapter to fetch recommended friends. The scan shortcut
 * opens the capture screen for a result, and a returned id opens that user's friend center. The
 * other two shortcuts ask MainActivity to switch pages.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zbar.lib.CaptureActivity;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.RecommendFriendAdapter;

public class HomePageFragment extends BaseFragment implements View.OnClickListener {
	private static final int ADD_FRIEND=500;
	public static final int LOGLEVEL=4;
	public static final String TAG="HomePageFragment";
	private LinearLayout mLayStadium;
	private LinearLayout mLayFriends;
	private LinearLayout mLayScan;
	private ListView mFriendListView;
	private RecommendFriendAdapter mAdapter;
	public static HomePageFragment newInstance() {
    	HomePageFragment myFragment = new HomePageFragment();
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.home_viewpage);
        myFragment.setArguments(args);
        return myFragment;
    }
	@Override
	protected void init() {
		mAdapter = new RecommendFriendAdapter(mActivity,0);
		__initView();
		__initEvent();
		mAdapter.getRecommendFriend(1, 5, true, null);
	}
	private void __initView() {
		// Views are looked up on the host activity, so the home layout has to be part of that
		// activity's view tree when init runs.
		mLayStadium = (LinearLayout) mActivity.findViewById(R.id.layStadium);
		mLayFriends = (LinearLayout) mActivity.findViewById(R.id.layFriends);
		mLayScan = (LinearLayout) mActivity.findViewById(R.id.layScan);
		mFriendListView=(ListView) mActivity.findViewById(R.id.listRecommendFriends);
		mFriendListView.setAdapter(mAdapter);
	}

	private void __initEvent() {
		mLayScan.setOnClickListener(this);
		mLayStadium.setOnClickListener(this);
		mLayFriends.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layScan:
			Intent intent = new Intent(mActivity,
					CaptureActivity.class);
			startActivityForResult(intent,
					ADD_FRIEND);
			break;
		case R.id.layFriends:
			((MainActivity)mActivity).__showTopicPage();
			break;
		case R.id.layStadium:
			((MainActivity)mActivity).__showStadiumPage();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to the scan request is handled; any other result does nothing.
		if (ADD_FRIEND == requestCode && resultCode == Activity.RESULT_OK) {
			// The scanned id is prefixed with "passport_" to form the user id passed to
			// FriendsCenterActivity.
			String userId="passport_"+data.getStringExtra("id");
			FriendsCenterActivity.showFriendCenter(mActivity, userId);
		}
	}

}
