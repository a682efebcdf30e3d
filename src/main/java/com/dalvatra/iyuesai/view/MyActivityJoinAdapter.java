/*
 * Shows two JSON arrays of activities, ongoing and finished, as one list in which each nonempty
 * group is preceded by a status header row. getCount measures both arrays and caches their
 * lengths. getItemViewType, getView and remove then map list positions to array indexes using
 * those cached lengths, so they rely on getCount having run after each data change. Header rows
 * get a single text label, and content rows are filled from one activity object through a recycled
 * ViewHolder. remove deletes one entry from the matching array and redraws the list.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 活动adapter
 * 
 * */
class MyActivityJoinAdapter extends CommonJsonAdapter {
	private static final String TAG = "MyActivityJoinAdapter";
	private static final int LOGLEVEL = 4;
	private MyImageLoader mImageLoader;
	private static final int TYPE_STATUS = 0;
	private static final int TYPE_CONTENT = 1;
	private static final int TYPE_COUNT = 2;
	private int mType;
	/**
	 * Finished activities; the ongoing ones are held in the inherited mArray.
	 */
	JSONArray mArrayFinished;
	/**
	 * Lengths cached by getCount and read by every position-to-index mapping in this class.
	 */
	int mOnGoingCount;
	int mFinishedCount;

	public MyActivityJoinAdapter(JSONArray arrayOnGoing,JSONArray arrayFinished,
			Context context, int type) {
		super(arrayOnGoing, context);
		mArrayFinished = arrayFinished;
		this.mType = type;
		mImageLoader = MyApplication.getImageLoader();
	}

	@Override
	public int getItemViewType(int position) {
		// A header sits at position 0 and, when ongoing items exist, directly after them. Example:
		// 3 ongoing and 2 finished put headers at 0 and 4.
		return position==0 || (position==mOnGoingCount+1&&mOnGoingCount>0)?TYPE_STATUS:TYPE_CONTENT;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getCount() {
		// Each nonempty group adds one extra row for its header. Example: 3 ongoing and 2 finished
		// give 4 + 3 = 7 rows; 0 ongoing and 2 finished give 3.
		mOnGoingCount = mArray.length();
		mFinishedCount = mArrayFinished.length();
		int count = 0;
		if(mOnGoingCount>0)
			count += mOnGoingCount+1;
		if(mFinishedCount>0)
			count += mFinishedCount+1;
		return count;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (getItemViewType(position)==TYPE_STATUS) {
			if (view == null)
				view = mInflater.inflate(R.layout.my_activity_item1, null);
			TextView mStatus = (TextView) view.findViewById(R.id.txtActivityStatus);
			// Position 0 reads 召集中 only when ongoing items exist; otherwise position 0 heads the
			// finished group and reads 已经结束, like the second header.
			if(position==0&&mOnGoingCount>0)
				mStatus.setText("召集中");
			else
				mStatus.setText("已经结束");
		} else {
			final ViewHolder viewHolder;
			if (view == null) {
				view = mInflater.inflate(R.layout.my_activity_item_join, null);
				viewHolder = new ViewHolder();
				viewHolder.imgFriendAvatar = (ImageView) view
						.findViewById(R.id.imgFriendAvatar);
				viewHolder.activityName = (TextView) view
						.findViewById(R.id.txtActivityName);
				viewHolder.activityFee = (TextView) view
						.findViewById(R.id.txtActivityFee);
				viewHolder.activityTime = (TextView) view
						.findViewById(R.id.txtActivityTime);
				viewHolder.sportTypeName = (TextView) view
						.findViewById(R.id.txtSportTypeName);
				viewHolder.distance = (TextView) view
						.findViewById(R.id.txtDistance);
				viewHolder.target = (TextView) view
						.findViewById(R.id.txtTarget);
				viewHolder.left = (TextView) view.findViewById(R.id.txtLeft);
				viewHolder.proBar = (ProgressBar) view
						.findViewById(R.id.proSignup);
				viewHolder.done = (ImageView) view
						.findViewById(R.id.imgFinished);
				viewHolder.detail = view.findViewById(R.id.layDetail);
				// The tags set further down on these views tell the shared listener which activity
				// or which creator was tapped.
				viewHolder.detail.setOnClickListener(mListener);
				viewHolder.status = (TextView) view
						.findViewById(R.id.txtStatus);
				viewHolder.info = view.findViewById(R.id.layInfo);
				viewHolder.registered = view
						.findViewById(R.id.layRegistered);
				viewHolder.txtStateDesc = (TextView) view
						.findViewById(R.id.txtStateDesc);
				viewHolder.txtAppGameAds = (TextView) view.findViewById(R.id.txtAppGameAds);
				viewHolder.imgFriendAvatar.setOnClickListener(mListener);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			try {
				JSONObject o = null;
				int flagCount = 0;
				// flagCount is the number of header rows before the first finished item: two when
				// the ongoing group is shown, one otherwise. Example: with 3 ongoing, position 5
				// maps to finished index 5 - 3 - 2 = 0; with 0 ongoing, position 1 maps to 1 - 0 -
				// 1 = 0.
				if(mOnGoingCount>0)
					flagCount = 2;
				else 
					flagCount = 1;
				// Positions 1 to mOnGoingCount are ongoing items at index position - 1. With no
				// ongoing items only position 0 passes this test, and that is a header, so content
				// rows fall to the finished branch.
				if(position<mOnGoingCount+1)
					o = mArray.getJSONObject(position - 1);
				else
					o = mArrayFinished.getJSONObject(position - mOnGoingCount - flagCount);
				int state = o.getInt("state");
				JSONObject createUser = o.getJSONObject("createUser");
				String mActivityName = o.getString("name");
				viewHolder.activityName.setText(mActivityName);

				String price = o.getString("price");
				viewHolder.activityFee.setText(price.equals("0") ? "免费"
						: price);
				viewHolder.activityTime.setText(RegexUtils.getTime(o
						.getString("startDate")));
				String mSportTypeName = "[" + o.getString("sportTypeName")
						+ "]";
				viewHolder.sportTypeName.setText(mSportTypeName);

				int target = o.getInt("limitCount");
				int regCount = o.getInt("regCount");

				viewHolder.target.setText("" + target);
				// Remaining places are the limit minus the registered count. Example: limit 20
				// with 15 registered shows 5 and a bar at 15 of 20.
				viewHolder.left.setText("" + (target - regCount));
				viewHolder.proBar.setMax(target);
				viewHolder.proBar.setProgress(regCount);

				String friendsAvatar = createUser.getString("avatar");
				// Avatar paths of 9 characters or fewer fall back to the bundled portrait; longer
				// ones are appended to the image server address and loaded.
				if (friendsAvatar == ""||friendsAvatar.length()<=9) {
					viewHolder.imgFriendAvatar
							.setImageResource(R.drawable.portrait);
				} else {
					mImageLoader.displayImage(
							Setting.getServer(Setting.IMAGE_SERVER_KEY)
									+ friendsAvatar,
							viewHolder.imgFriendAvatar);
				}
				// The creator's id, nickname and avatar path are stored on the avatar view for the
				// click handler to read.
				viewHolder.imgFriendAvatar.setTag(R.id.key,
						createUser.getString("id"));
				viewHolder.imgFriendAvatar.setTag(R.id.name,
						createUser.getString("nickName"));
				viewHolder.imgFriendAvatar.setTag(R.id.data, friendsAvatar);

				// 活动状态
				String stateDesc = o.getString("stateDesc");
				// Texts other than the two known states clear the label and its background, so a
				// recycled row shows nothing stale.
				if (stateDesc.equals("已结束")) {
					viewHolder.txtStateDesc.setText("已结束");
					viewHolder.txtStateDesc.setBackgroundColor(Color
							.parseColor(mContext.getResources().getString(
							R.color.gainsboro)));
				} else if (stateDesc.equals("召集中")) {
					viewHolder.txtStateDesc.setText("召集中");
					viewHolder.txtStateDesc.setBackgroundColor(Color
							.parseColor(mContext.getResources().getString(
									R.color.orange)));
				} else {
					viewHolder.txtStateDesc.setText("");
					viewHolder.txtStateDesc.setBackgroundColor(Color.TRANSPARENT);
				}
				
				viewHolder.txtAppGameAds.setText(o.getString("place"));
				
				String dis = "未知";
				// Distance is treated as kilometres. Above 100 shows >100km, above 1 is rounded to
				// whole km (12.6 gives 13km), and 1 or less becomes metres (0.25 gives 250m). A
				// missing key keeps 未知.
				if(o.has("distance")){
					double v1 = o.getDouble("distance");
					if(v1>1){
						if(v1>100)
							dis = ">100km";
						else
							dis = String.format("%1.0fkm", v1);
					}
					else
						dis = String.format("%dm", (int)(v1*1000.0));
				}
				viewHolder.distance.setText(dis);
				
				// State 1 gets the orange style; every other state gets the grey style and the
				// text 已结束.
				if (state == 1) {
					viewHolder.done.setImageResource(R.drawable.select_true);
					viewHolder.proBar.setProgressDrawable(mContext
							.getResources().getDrawable(
									R.drawable.progressbar));
					viewHolder.status
							.setBackgroundResource(R.drawable.layout_corner_orange);
					viewHolder.status.setText("已报名");
				} else {
					viewHolder.done.setImageResource(R.drawable.select_false);
					viewHolder.proBar.setProgressDrawable(mContext
							.getResources().getDrawable(
									R.drawable.progressbar_grey));
					// 已结束
					viewHolder.status
							.setBackgroundResource(R.drawable.layout_corner_gainsboro);
					viewHolder.status.setText("已结束");
				}
				viewHolder.status.setVisibility(View.VISIBLE);
				// For state 1 the review status replaces the text set above: -1, 0 and 1 each have
				// their own label, and any other value keeps 已报名.
				int signupStatus = o.getInt("signupStatus");
				// 状态
				if (state == 1) { // 进行中---没结束
					if (signupStatus == -1) {// -1 表示不通过
						viewHolder.status.setText("未通过");
					} else if (signupStatus == 0) { // 0 表示待处理
						viewHolder.status.setText("待审核");
					} else if (signupStatus == 1) { // 1 表示已处理 不能取消
						viewHolder.status.setText("已报名");
					}
				}
				// The activity id on the detail layout identifies the tapped row to the click
				// handler.
				viewHolder.detail.setTag(R.id.key, o.getInt("id"));
			} catch (Exception e) {
				// A missing or mistyped field ends the fill here, leaving the remaining views with
				// whatever a recycled row held.
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		return view;
	}

	/**
	 * Uses the same position mapping as getView, so pos must be a content row. Example: with 3
	 * ongoing, pos 2 removes ongoing index 1 and pos 5 removes finished index 0.
	 */
	public void remove(int pos) {
		if(pos<mOnGoingCount+1&&mOnGoingCount>0)
			mArray = RemoveJSONArray(mArray, pos-1);
		else{
			int flagCount = 0;
			if(mOnGoingCount>0)
				flagCount = 2;
			else 
				flagCount = 1;
			mArrayFinished = RemoveJSONArray(mArrayFinished, pos-flagCount-mOnGoingCount);
		}
		// Redrawing calls getCount again, which refreshes the cached lengths from the changed
		// arrays.
		notifyDataSetChanged();
	}
}
