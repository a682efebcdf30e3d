/*
 * Adapts two JSON arrays, ongoing and finished activities, into one flat list with a status header
 * row before each non-empty section. getCount recomputes the two section sizes into fields that
 * getItemViewType, getView and remove then rely on. Those methods therefore use whatever sizes the
 * last getCount call saw. Ongoing rows (state 1) show action buttons tagged with the activity id
 * and row position, and the hosting activity's click handling reads those tags. remove deletes by
 * flat position and then triggers a refresh that recounts the sections.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class MyActivityCreateAdapter extends CommonJsonAdapter {

	private static final String TAG = "MyActivityCreateAdapter";
	private static final int LOGLEVEL = 4;
	
	private static final int TYPE_STATUS = 0;
	private static final int TYPE_CONTENT = 1;
	/**
	 * Two view types let the ListView recycle header rows and content rows separately, so a reused
	 * content view always carries a ViewHolder tag.
	 */
	private static final int TYPE_COUNT = 2;

	int mFinishedCount;
	int mOnGoingCount;
	JSONArray mArrayFinished;
	private int mType;

	public MyActivityCreateAdapter(JSONArray array, JSONArray arrayFinished,
			Context context, int type) {
		super(array, context);
		this.mArrayFinished = arrayFinished;
		this.mType =  type;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Headers sit at position 0, and at mOnGoingCount+1 only when there are ongoing rows.
		// Example: with 2 ongoing items, positions 0 and 3 are headers.
		if(position == 0 || (position == mOnGoingCount+1 && mOnGoingCount > 0)){
			return TYPE_STATUS;
		}else{
			return TYPE_CONTENT;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Each non-empty section adds one header row. Example: 2 ongoing and 3 finished gives 3 + 4 =
	 * 7. Empty arrays add nothing, so both empty gives 0.
	 */
	public int getCount() {
		int count = 0;
		mOnGoingCount = mArray.length();
		mFinishedCount = mArrayFinished.length();
		if(mOnGoingCount > 0){
			count = mOnGoingCount+1;
		}
		if(mFinishedCount > 0){
			count += mFinishedCount+1;
		}
		return count;
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		int viewType = getItemViewType(position);
		if(viewType == TYPE_STATUS){
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_activity_item1, null);
			}
			TextView mStatus = (TextView) convertView.findViewById(R.id.txtActivityStatus);
			// With no ongoing rows, the header at position 0 is the finished section's header.
			if(position == 0 && mOnGoingCount > 0){
				mStatus.setText("召集中");
			}else{
				mStatus.setText("已经结束");
			}
			return convertView;
		}else{
		
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_activity_item2, null);
				holder = new ViewHolder();
				holder.viewCount = (TextView) convertView
						.findViewById(R.id.txtViewCount);
				holder.activityName = (TextView) convertView
						.findViewById(R.id.txtActivityName);
				holder.activityFee = (TextView) convertView
						.findViewById(R.id.txtActivityFee);
				holder.activityTime = (TextView) convertView
						.findViewById(R.id.txtActivityTime);
				holder.sportTypeName = (TextView) convertView
						.findViewById(R.id.txtSportTypeName);
				holder.distance = (TextView) convertView.findViewById(R.id.txtDistance);
				holder.target = (TextView) convertView.findViewById(R.id.txtTarget);
				holder.signuped = (TextView) convertView.findViewById(R.id.txtSignuped);
				holder.left = (TextView) convertView.findViewById(R.id.txtLeft);
				holder.proBar = (ProgressBar) convertView
						.findViewById(R.id.proSignup);
				holder.done = (ImageView) convertView.findViewById(R.id.imgFinished);
				holder.cancel = convertView.findViewById(R.id.layCancel);
				holder.modify = convertView.findViewById(R.id.layModify);
				holder.share = convertView.findViewById(R.id.layShare);
				holder.invite = convertView.findViewById(R.id.layInvite);
				holder.detail = convertView.findViewById(R.id.layDetail);
				holder.cancel.setOnClickListener(mListener);
				holder.modify.setOnClickListener(mListener);
				holder.share.setOnClickListener(mListener);
				holder.invite.setOnClickListener(mListener);
				holder.detail.setOnClickListener(mListener);
				holder.viewLineAction = convertView
						.findViewById(R.id.viewLineAction);
				holder.action = convertView.findViewById(R.id.layAction);
				holder.info = convertView.findViewById(R.id.layInfo);
				holder.registered = convertView
						.findViewById(R.id.layRegistered);
				holder.txtAppGameAds = (TextView) convertView
						.findViewById(R.id.txtAppGameAds);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				JSONObject tmp = null;
				// The finished section starts after one header, or after two when an ongoing
				// section precedes it. Example: 2 ongoing, position 5 gives index 5-2-2 = 1. With
				// 0 ongoing, position 2 gives index 2-0-1 = 1.
				int offset = mOnGoingCount > 0?2:1;
				// This branch is never taken when mOnGoingCount is 0, because content positions
				// then start at 1.
				if(position < mOnGoingCount+1){
					tmp = mArray.getJSONObject(position-1);
				}else{
					tmp = mArrayFinished.getJSONObject(position-mOnGoingCount-offset);
				}
				int state = tmp.getInt("state");
				String mActivityName = tmp.getString("name");
				holder.activityName.setText(mActivityName);
				holder.viewCount.setText(tmp.getString("pv"));
				String price = tmp.getString("price");
				holder.activityFee.setText(price.equals("0") ? "免费"
						: price);
				holder.activityTime.setText(RegexUtils.getTime(tmp.getString("startDate")));
				String mSportTypeName = "[" + tmp.getString("sportTypeName") + "]";
				holder.sportTypeName.setText(mSportTypeName);
				int target = tmp.getInt("limitCount");
				int regCount = tmp.getInt("regCount");
				holder.target.setText(target + "");
				holder.signuped.setText(regCount + "");
				// Shows the remaining places as limitCount minus regCount, and the progress bar
				// uses the same two numbers as its max and progress.
				holder.left.setText(target - regCount + "");

				holder.proBar.setMax(target);
				holder.proBar.setProgress(regCount);

				holder.txtAppGameAds.setText(tmp.getString("place"));

				String distance = "未知";
				if (tmp.has("distance")) {
					double distanceD = tmp.getDouble("distance");
					// Values above 1 are rounded to whole km (12.6 shows as "13km"). Values above
					// 100 are capped as ">100km".
					if (distanceD > 1) {
						if (distanceD > 100) {
							distance = ">100km";
						} else {
							distance = String.format("%1.0fkm", distanceD);
						}
					} else {
						// distance is in km; show short distances in metres
						distance = String.format("%dm", (int) (distanceD * 1000));
					}
				}
				holder.distance.setText(distance);

				// Only ongoing activities (state 1) get the cancel, share, invite and modify tags.
				// Other rows hide the action area instead.
				if (state == 1) {
					holder.viewLineAction.setVisibility(View.VISIBLE);
					holder.action.setVisibility(View.VISIBLE);
					holder.cancel.setTag(R.id.key, tmp.getInt("id"));
					holder.cancel.setTag(R.id.position, position);
					holder.share.setTag(R.id.key, tmp.getInt("id"));
					holder.invite.setTag(R.id.key, tmp.getInt("id"));
					// The invite screen adds the brackets itself.
					holder.invite.setTag(R.id.type, tmp.getString("sportTypeName"));
					holder.invite.setTag(R.id.name, mActivityName);
					holder.modify.setTag(R.id.key, tmp.getInt("id"));
					holder.done.setImageResource(R.drawable.select_true);
					holder.proBar.setProgressDrawable(mContext.getResources()
							.getDrawable(R.drawable.progressbar));
				} else {
					holder.viewLineAction.setVisibility(View.GONE);
					holder.action.setVisibility(View.GONE);
					holder.done.setImageResource(R.drawable.select_false);
					holder.proBar.setProgressDrawable(mContext.getResources()
							.getDrawable(R.drawable.progressbar_grey));
				}
				holder.registered.setVisibility(View.VISIBLE);
				holder.detail.setTag(R.id.key, tmp.getInt("id"));
			} catch (Exception e) {
				// Any missing or badly typed field stops filling the row here. Fields not yet set
				// keep what the recycled view last showed.
				Logger.error(LOGLEVEL, TAG, e);
			}
		}

		return convertView;
	}

	/**
	 * pos uses the same flat numbering as getView, and the section counts from the last getCount
	 * call. Example: 2 ongoing, pos 5 removes finished index 1.
	 */
	public void remove(int pos) {
		if(pos < mOnGoingCount+1 && mOnGoingCount > 0){
			mArray = RemoveJSONArray(mArray,pos-1);
		}else{
			int offset = mOnGoingCount > 0?2:1;
			mArrayFinished = RemoveJSONArray(mArrayFinished,pos-offset-mOnGoingCount);
		}
		
		// The refresh calls getCount again, so the section counts and header positions are
		// recomputed after the removal.
		this.notifyDataSetChanged();
	}

}
