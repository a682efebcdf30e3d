/*
 * Renders topic JSON objects as list rows showing the author's avatar, the title, like and comment
 * counts, the time, a photo grid and a like heart. getView reuses rows through a ViewHolder tag,
 * then tags each clickable view with the topic id, the row position and extra data so the single
 * inherited listener can tell what was tapped. The like state comes from the static id set
 * MyPage.sLikesId, and in mode 2 each row also shows a delete button. updateLikeCount writes a new
 * count into the JSON and into one given row view. updateLikeCounts writes into the JSON and
 * redraws the whole list.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicAdapter extends CommonJsonAdapter {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "TopicAdapter";
	private MyPage mMyPage = new MyPage();
	
	/**
	 * Display mode, fixed at construction. Only the value 2 changes how rows are rendered.
	 */
	private int mMode = 0; // 2: show the delete button
	public TopicAdapter(JSONArray arr, Context ctx, int mode) {
		super(arr, ctx);
		this.mMode = mode;
	}

	public View getView(int i, View view, ViewGroup viewgroup) {
		ViewHolder viewHolder = null;
		if (null == view) {
			view = mInflater.inflate(R.layout.topic_item, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) view.findViewById(R.id.imgAvatar);
			viewHolder.delete = (ImageView) view.findViewById(R.id.imgDelete);
			viewHolder.imgTopic = (LinearLayout) view.findViewById(R.id.imgTopic);
			viewHolder.layTopicItem =(LinearLayout) view.findViewById(R.id.layTopicItem);
			
			viewHolder.title = (TextView) view.findViewById(R.id.txtTopicTitle);
			viewHolder.name = (TextView) view.findViewById(R.id.txtUserName);
			viewHolder.time = (TextView) view.findViewById(R.id.txtTopicTime);
			viewHolder.likeCount = (TextView) view.findViewById(R.id.txtLikeCount);
			viewHolder.commentCount = (TextView) view.findViewById(R.id.txtCommentCount);
			viewHolder.likeheard = (ImageView) view.findViewById(R.id.imgLikeHeards);
			viewHolder.layLikeheart = (LinearLayout) view.findViewById(R.id.layLikeheart);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		JSONObject topic = (JSONObject)getItem(i);
		try {
		
			JSONObject createUser = topic.getJSONObject("createUser");
			JSONArray photos = null;
			String avatarUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY)
				+ createUser.getString("avatar");
			   avatarUrl = RegexUtils.getImageNewUri(avatarUrl, "_3_60").replace(".jpg", ".png");
			MyApplication.getImageLoader().displayImage(avatarUrl, viewHolder.avatar);
			

			if(topic.has("photos")){
				photos = topic.getJSONArray("photos");
			}
			// A missing or empty photos array hides the photo area, so a recycled row does not
			// keep showing another topic's pictures.
			if(photos!= null && photos.length() > 0){
				viewHolder.imgTopic.setVisibility(View.VISIBLE);
				int size = photos.length();
				// handleNinePic lays the photos out inside imgTopic and returns their URLs and
				// image views. Both lists are then read by index, up to the photo count.
				ImageUtil.NinePicResult result = 
						ImageUtil.getInstance().handleNinePic(photos, viewHolder.imgTopic);
				// One list object is shared by every image in the row and filled as the loop runs.
				// After the loop, each image's R.id.data tag sees all the URLs while its R.id.key
				// tag holds its own index. For example, tapping the second of three photos yields
				// key 1 with three URLs.
				ArrayList<String> list=new ArrayList<String>();
				for (int j = 0; j < size; j++) {
					String url = result.urlList.get(j);
					ImageView imgV = result.imgList.get(j);
					imgV.setOnClickListener(mListener);
					imgV.setTag(R.id.type, "image_list");
					imgV.setTag(R.id.data, list);
					imgV.setTag(R.id.key, j);
					list.add(url);
				}		
			}else{
				viewHolder.imgTopic.setVisibility(View.GONE);
			}	
			
			int id = topic.getInt("id");
			viewHolder.name.setText(createUser.getString("nickName"));
			viewHolder.title.setText(topic.getString("title"));
			viewHolder.likeCount.setText(topic.getString("likeCount"));
			viewHolder.commentCount.setText(topic.getString("commentCount"));
			viewHolder.time.setText(RegexUtils.getTime(topic.getString("time")));
			
			viewHolder.id = topic.getInt("id");
			// The row, the delete button and the heart all carry the topic id under R.id.key and
			// the adapter position under R.id.position, for the shared listener.
			viewHolder.layTopicItem.setTag(R.id.key, topic.getInt("id"));
            viewHolder.layTopicItem.setTag(R.id.position, i);
            viewHolder.layTopicItem.setOnClickListener(mListener);
            
            // The delete button is wired and made visible only in mode 2.
            if(mMode == 2) {
            	viewHolder.delete.setTag(R.id.key, topic.getInt("id"));
	            viewHolder.delete.setTag(R.id.position, i);
	            viewHolder.delete.setOnClickListener(mListener);
            	viewHolder.delete.setVisibility(View.VISIBLE);
           	} 
			
            
            // Avatar clicks carry the author's id, nickname and raw avatar path, not the rewritten
            // URL that was loaded above.
            viewHolder.avatar.setTag(R.id.key, createUser.getString("id"));
            viewHolder.avatar.setTag(R.id.name, createUser.getString("nickName"));
            viewHolder.avatar.setTag(R.id.data, createUser.getString("avatar"));
            viewHolder.avatar.setOnClickListener(mListener);
			
            viewHolder.layLikeheart.setTag(R.id.key, id);
            viewHolder.layLikeheart.setTag(R.id.position, i);
            viewHolder.layLikeheart.setOnClickListener(mListener);
            
            // A topic whose id is in the liked set gets the red heart and status 2; any other
            // topic gets the grey heart and status 1. The status tag records which icon is shown.
            if(MyPage.sLikesId.contains(topic.getInt("id"))){
          	  viewHolder.likeheard.setImageResource(R.drawable.icon_heart);
          	  viewHolder.layLikeheart.setTag(R.id.status, 2);
            }else{
          	  viewHolder.likeheard.setImageResource(R.drawable.icon_heart_grey);
          	  viewHolder.layLikeheart.setTag(R.id.status, 1);
            }
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		} 
		return view;
	}
	
	/**
	 * Updates one row without a full redraw. The count is stored in the topic JSON so later
	 * rebinding shows it, and the given view, which must contain txtLikeCount, is changed
	 * directly.
	 */
	public void updateLikeCount(int i, View view, int likeCount){
		try {
			JSONObject topic = (JSONObject)getItem(i);
			topic.putOpt("likeCount", likeCount);
			
			TextView txtLikeCount = ((TextView) view.findViewById(R.id.txtLikeCount));
            txtLikeCount.setText(likeCount+"");     
            
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
	}
	
	/**
	 * Pass -1 for a count to leave it unchanged: for example, updateLikeCounts(3, -1, 7) sets only
	 * item 3's commentCount to 7. notifyDataSetChanged then rebinds the visible rows from the
	 * JSON.
	 */
	public void updateLikeCounts(int i, int likeCount, int commentCount){
		try {
			JSONObject topic = (JSONObject)getItem(i);
			if(likeCount != -1)
				topic.putOpt("likeCount", likeCount);
			if(commentCount != -1)
				topic.putOpt("commentCount", commentCount);
			notifyDataSetChanged();
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
	}
	
	
	// ViewHolder 的设计是为了提高ListView的加载效率
	static class ViewHolder {
		ImageView avatar;
		ImageView delete;
		TextView title;
		TextView club;
		TextView name;
		TextView time;
		TextView likeCount;
		TextView commentCount;
		ImageView likeheard;
		/**
		 * Topic id of the bound item, set during getView.
		 */
		int id;
		LinearLayout imgTopic;
		LinearLayout layLikeheart;
		LinearLayout layTopicItem;
	}

}
