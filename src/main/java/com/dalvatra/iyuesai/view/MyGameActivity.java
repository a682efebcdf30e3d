/*
 * Shows the user's registered and followed games on two ViewPager pages, registered at index 0 and
 * followed at index 1, with two text tabs whose colours mark the current page. On create it builds
 * the pages, wires the tab and page-change listeners, and then loads data through
 * MyPage.updateGame. The results are read from the static MyPage.sRegisteredGames and
 * MyPage.sGames arrays into two MyGameAdapter instances. Row and action-button clicks are
 * dispatched from onClick using tags that MyGameAdapter stores on those views. Cancelling a follow
 * edits MyPage.sGames in place, and returning from payment reloads everything.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的赛事
 * 
 * 
 */
public class MyGameActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MyGameActivity";
	private static final int LOGLEVEL = 4;
	private ViewPager mViewPager;
	private TextView mTxtRegistered;
	private TextView mTxtFollowed;
	private GamePage mGamePage = new GamePage();
	private MyPage mMyPage = new MyPage();
	private MyViewPagerAdapter mAdapter;

	private ArrayList<View> mListViews = new ArrayList<View>();
	
	private ListView mListFollowed, mListRegistered;
	public static final int REGISTERED = 0;
	public static final int FOLLOWED = 1;
	
	private JSONArray mFollowedGames, mRegisteredGames;
	private MyGameAdapter mFollowedAdapter,mRegisteredAdapter;
	
	public static final int ACTION_CANCEL_FOLLOW = 1;
	public static final int ACTION_PAY = 2;
	public static final int ACTION_CHECK_SCORE = 3;
	/**
	 * Request code for the payment screen; onActivityResult reloads the data when that screen
	 * returns.
	 */
	public static final int TOPAY = 10;
	
	private int mRegisteredId = 0, mFollowedId = 0;

	private boolean mCurIsRegistered;
	private int fromType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_game);

		// A type of 1 forces the registered page to open even when it has no games.
		fromType = getIntent().getIntExtra("type", 0);
		
		__initView();
		__initEvent();
		__initData();
	}
	

	
	private void __initData(){
		__refreshData();
	}
	
	private void __refreshData(){
		// The dialog closes on every return code. Only a 200 rebuilds the lists, so a failed load
		// leaves the previous adapters in place.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.updateGame(this, new IHttpCallback() {
			@Override
			public void handle(int retCode, Object data) {
				if(retCode==200)
					__setData();
				MyDialog.dismiss();
			}
		});
	}
	
	private void __setData(){
		mFollowedGames = MyPage.sGames;
		mRegisteredGames = MyPage.sRegisteredGames;
		// New adapters are created on each load rather than the old ones being refreshed.
		mFollowedAdapter = new MyGameAdapter(MyPage.sGames, this, FOLLOWED);
		mListFollowed.setAdapter(mFollowedAdapter);
		
		mRegisteredAdapter = new MyGameAdapter(MyPage.sRegisteredGames,this, REGISTERED);
		mListRegistered.setAdapter(mRegisteredAdapter);

		// The registered page is chosen if it has games or the caller asked for it; otherwise the
		// followed page if it has games; otherwise the current page stays. __showRegistered is
		// called directly because moving to the page already shown does not fire onPageSelected.
		if(MyPage.sRegisteredGames.length()>0||fromType==1){ // 已报名的赛事
			__showRegistered();
			mViewPager.setCurrentItem(0);
		}
		else if(MyPage.sGames.length()>0){ // 关注的赛事
			mViewPager.setCurrentItem(1);
		}
	}
	
	private void __initView() {
		setTopBarBack("我的赛事");
		mTxtRegistered = (TextView) findViewById(R.id.txtRegisteredGame);
		mTxtFollowed = (TextView) findViewById(R.id.txtFollowedGame);
		
		LayoutInflater mLi = getLayoutInflater();
		View view1 = mLi.inflate(R.layout.search_game_list,	null);
		mListFollowed = (ListView) view1.findViewById(R.id.listSample);
		
		LayoutInflater mlistLi = getLayoutInflater();
		View view2 = mlistLi.inflate(R.layout.search_game_list,	null);
		mListRegistered = (ListView) view2.findViewById(R.id.listSample);
		
		// Insertion order makes page 0 the registered list and page 1 the followed list, matching
		// REGISTERED, FOLLOWED and the onPageSelected mapping.
		mListViews.add(mListRegistered);
		mListViews.add(mListFollowed);
		mAdapter = new MyViewPagerAdapter(mListViews);

		mViewPager = (ViewPager) this.findViewById(R.id.vpMyGame);

		mViewPager.setAdapter(mAdapter);// 绑定adapter
	}

	private void __initEvent() {
		mTxtRegistered.setOnClickListener(this);
		mTxtFollowed.setOnClickListener(this);
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					__showRegistered();
				} else {
					__showFollowed();
				}
			}
		});
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.txtRegisteredGame:
			__showRegistered();
			mViewPager.setCurrentItem(0);
			break;
		case R.id.txtFollowedGame:
			__showFollowed();
			mViewPager.setCurrentItem(1);
			break;
		case R.id.layGame:
			__showGame((Integer)v.getTag(R.id.key));
			break;
		case R.id.btnGameAction:
			__gameAction(v);
			break;
		}
	}

	private void __gameAction(View v) {
		// These tags are set by MyGameAdapter: the game id, the row index and the action code.
		final int gameId = (Integer)v.getTag(R.id.key);
		final int index = (Integer)v.getTag(R.id.position);
		switch((Integer) v.getTag(R.id.type)){
		case ACTION_CANCEL_FOLLOW:
			// The row object is captured before the request because the array may change before
			// the reply arrives.
			final JSONObject item = MyPage.sGames.optJSONObject(index);
			mGamePage.followGame(getNetcallTag(),prepareCallBack(new ICallback() {
				public void handle(int errcode, boolean error, JSONObject response)
						throws JSONException {
					if (errcode == 200) {
						// The item is found again by identity or by equal JSON text. If it is
						// gone, nothing is removed from the list, but the toast and
						// removeFollowedGame still run.
						int cur = __indexOfGame(item);
						if (cur >= 0) {
							MyPage.sGames = CommonJsonAdapter.RemoveJSONArray(MyPage.sGames, cur);
							mFollowedAdapter.initData(MyPage.sGames);
						}
						Toast.makeText(MyGameActivity.this, "取消成功", Toast.LENGTH_SHORT).show();
						MyPage.removeFollowedGame(gameId);
					} else {
						// Failures are only logged; the user sees no message.
						String err = ErrorUtil.getNetError(response, "抱歉,取消失败,请再试一次");
						Logger.info(LOGLEVEL, TAG, "error:%s", err);
					}
				}
			}),Setting.getLoginName(), Setting.getPassport(), gameId, 0, true);
			break;
		case ACTION_PAY:
			// All three values are passed as strings taken from the button's tags: game id, group
			// id and signup id.
			__payGame(v.getTag(R.id.key).toString(),v.getTag(R.id.groupId).toString(),v.getTag(R.id.data).toString());
			break;
		case ACTION_CHECK_SCORE:
			Intent i = new Intent(this, GameScoreActivity.class);
			i.putExtra("type", GameScoreActivity.MODE_LIST);
			i.putExtra("gameId",gameId);
			// The groupId tag is stored as a string and must be numeric for this parse.
			i.putExtra("groupId", Integer.parseInt(v.getTag(R.id.groupId).toString()));
			i.putExtra("name", v.getTag(R.id.name).toString());
			startActivity(i);
			break;
		}
	}

	private void __payGame(String gameid,String groupid,String data){
		Intent i = new Intent(this, GamePayActivity.class);
		i.putExtra("gameId", gameid);
		i.putExtra("groupId", groupid);
		i.putExtra("data", data);
		i.putExtra("type", "0");
		startActivityForResult(i, TOPAY);
	}
	
	/**
	 * Returns the index of the first entry in MyPage.sGames that is the same object or has
	 * identical JSON text, or -1 for null or no match.
	 */
	private int __indexOfGame(JSONObject item) {
		if (item == null) return -1;
		String s = item.toString();
		for (int k = 0; k < MyPage.sGames.length(); k++) {
			JSONObject o = MyPage.sGames.optJSONObject(k);
			if (o == item || (o != null && s.equals(o.toString()))) return k;
		}
		return -1;
	}

	private void __showGame(int id){
		Intent it = new Intent(this, GameDetailListActivity.class);
		it.putExtra("gameId", id);
		startActivity(it);
	}
	
	private void __showRegistered() {
		mTxtFollowed.setTextColor(getResources().getColor(R.color.black));
		mTxtRegistered.setTextColor(getResources().getColor(R.color.orange));
	}
	
	private void __showFollowed() {
		mTxtRegistered.setTextColor(getResources().getColor(R.color.black));
		mTxtFollowed.setTextColor(getResources().getColor(R.color.orange));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after the payment screen closes, whatever its result code.
		if(requestCode == TOPAY){
			__refreshData();
		}
	}
}
