/*
 * Renders game rows for one tab of the games screen, in followed or registered mode as fixed by
 * the constructor's type. Each row stores the game id, its row index and an action code as tags on
 * the action button, and MyGameActivity.__gameAction reads them back. In registered mode the
 * button and the status text are chosen from the signup status and the game state.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 赛事adapter
 * 
 * */
class MyGameAdapter extends CommonJsonAdapter {
	private static final String TAG = "MyGameAdapter";
	private static final int LOGLEVEL = 4;
	/**
	 * Fixed per instance, so recycled rows never switch between modes.
	 */
	private int mType;
	
	public MyGameAdapter(JSONArray array, Context context,int type) {
		super(array, context);
		mType = type;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder hv;
		if (view == null) {
			view = mInflater.inflate(R.layout.my_game_item, null);
			hv = new ViewHolder();
			hv.name = (TextView) view.findViewById(R.id.txtGameName);
			hv.time = (TextView) view.findViewById(R.id.txtGameTime);
			hv.gameStatus = (TextView) view.findViewById(R.id.txtGameStatus);
			hv.group = (TextView) view.findViewById(R.id.txtGroupName);
			hv.registerStatus = (TextView) view.findViewById(R.id.txtRegisterStatus);
			hv.action = (Button) view.findViewById(R.id.btnGameAction);
			hv.lay = view.findViewById(R.id.layGame);
			
		
			hv.lay.setOnClickListener(mListener);
			view.setTag(hv);
		} else
			hv = (ViewHolder) view.getTag();
		JSONObject game = (JSONObject) getItem(position);
		try {
			int status = game.getInt("state");
			hv.name.setText(game.getString("name"));
			// state is used directly as an index into Constant.GAME_STATE.
			hv.gameStatus.setText(Constant.GAME_STATE[status]);
			hv.time.setText(RegexUtils.getDate3(game.getString("startDate")));
			hv.lay.setTag(R.id.key,game.getInt("id"));
			hv.action.setTag(R.id.key, game.getInt("id"));
			hv.action.setTag(R.id.position, position);
			if(mType == MyGameActivity.FOLLOWED){
				hv.registerStatus.setVisibility(View.GONE);
				hv.group.setVisibility(View.GONE);
				hv.action.setTag(R.id.type,MyGameActivity.ACTION_CANCEL_FOLLOW);
				hv.action.setBackgroundResource(R.drawable.layout_corners_blue);
				hv.action.setText("取消关注");
				hv.action.setOnClickListener(mListener);
			}
			else{
				int signupStatus = game.getInt("signupStatus");
				hv.action.setTag(R.id.groupId, game.getString("groupId"));
				hv.action.setTag(R.id.name, game.getString("groupName"));
				// -1 gets its own label because a negative index into Constant.REGISTER_STATE
				// would throw; other values index that table.
				if(signupStatus==-1)
					hv.registerStatus.setText("不通过");
				else
					hv.registerStatus.setText(Constant.REGISTER_STATE[signupStatus]);
				
				hv.group.setText(game.getString("groupName"));
				
				// Branches are tried in order: pay when signupStatus is 2 before state 2, fixed
				// labels for 3 or 4 before state 5, score lookup at state 5, and a hidden button
				// otherwise. Example: signupStatus 3 at state 5 fails the second test and gets the
				// score button; signupStatus 2 at state 3 hides the button.
				if(signupStatus==2&&status<2){// 去支付
					hv.action.setTag(R.id.type,MyGameActivity.ACTION_PAY);
					hv.action.setTag(R.id.data, game.getString("signupId"));
					hv.action.setBackgroundResource(R.drawable.layout_corners_btnorange);
					hv.action.setText("在线支付");
					// Each shown branch makes the button visible again because a recycled row may
					// have been hidden.
					hv.action.setVisibility(View.VISIBLE);
					hv.action.setOnClickListener(mListener);
				}
				else if(signupStatus==3&&status<5){
					hv.action.setText("已报名");
					hv.action.setVisibility(View.VISIBLE);
					hv.action.setBackgroundResource(R.drawable.layout_corners_blue);
					// The listener is cleared so tapping this label-only button does nothing.
					hv.action.setOnClickListener(null);
				}
				else if(signupStatus==4&&status<5){
					hv.action.setText("已检录");
					hv.action.setVisibility(View.VISIBLE);
					hv.action.setBackgroundResource(R.drawable.layout_corners_blue);
					hv.action.setOnClickListener(null);
				}
				else if(status==5){
					hv.action.setTag(R.id.type, MyGameActivity.ACTION_CHECK_SCORE);
					hv.action.setBackgroundResource(R.drawable.layout_corners_blue);
					hv.action.setText("查询成绩");
					hv.action.setVisibility(View.VISIBLE);
					hv.action.setOnClickListener(mListener);
				}
				else{
					hv.action.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			// A missing field stops the fill and leaves recycled values in place.
			Logger.error(LOGLEVEL, TAG, e);
		}

		return view;
	}

	/**
	 * Caches the row's views so recycled rows skip repeated lookups.
	 */
	static class ViewHolder {
		TextView name;
		TextView gameStatus;
		TextView time;
		TextView group;
		TextView registerStatus;
		Button action;
		View lay;
	}
}
