/*
 * Binds a JSONArray of topic objects into recycled tag_topic_item rows, keeping looked-up views in
 * a ViewHolder stored as the row's tag. Each clickable part of a row (avatar, photos, the row
 * itself, the like heart) carries view tags identifying the item and routes clicks to the base
 * class's mListener. The "#name#" forward label is only bound when showForward is true and handles
 * its own clicks through myListener, opening either a game detail or a tag's topic list.
 * updateLikeCount patches one JSON item and one visible row, while updateLikeCounts patches the
 * JSON and redraws the whole list.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.util.DateUtils;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class TagTopicAdapter  extends CommonJsonAdapter {
  
  private static final String TAG = "TagTopicAdapter";
  private static final int LOGLEVEL = 4;
  /**
   * Controls whether getView binds the forward label at all.
   */
  private boolean showForward;

  public TagTopicAdapter(JSONArray jsonArray, Context c) {
    super(jsonArray, c);
    showForward = false;
  }

  /**
   * This constructor does not set showForward, so it keeps its default of false until
   * setShowForward is called.
   */
  public TagTopicAdapter(JSONArray jsonArray, Context c, View.OnClickListener listener) {
    super(jsonArray, c, listener);
  }

  public void setShowForward(boolean value) {
    showForward = value;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // Inflates and looks up child views only for a new row; recycled rows reuse the holder from
    // their tag.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.tag_topic_item, null);
      holder = new ViewHolder();
      holder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
      holder.imgTopic = (LinearLayout) convertView.findViewById(R.id.imgTopic);
      holder.layTopicItem = (LinearLayout) convertView.findViewById(R.id.layTopicItem);
      holder.txtTopicForward = (TextView) convertView.findViewById(R.id.txtTopicForward);
      holder.title = (TextView) convertView.findViewById(R.id.txtTopicTitle);
      holder.name = (TextView) convertView.findViewById(R.id.txtUserName);
      holder.time = (TextView) convertView.findViewById(R.id.txtTopicTime);
      holder.likeCount = (TextView) convertView.findViewById(R.id.txtLikeCount);
      holder.commentCount = (TextView) convertView.findViewById(R.id.txtCommentCount);
      holder.layLikeheart = (LinearLayout) convertView.findViewById(R.id.layLikeheart);
      holder.likehd = (ImageView) convertView.findViewById(R.id.imgLikeHd);
      holder.praiseAdd = (TextView) convertView.findViewById(R.id.praise_one);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    JSONObject data = (JSONObject) getItem(position);

    JSONArray jsonArray;
    // Any missing key or bad value aborts binding at that point; the error is logged and the row
    // is returned with later fields still showing the recycled row's old values.
    try {
      int cellId = data.getInt("id");
      String url;
      if(data.has("createUser")){
        final JSONObject jsonObject = data.getJSONObject("createUser");
        // The avatar path from the JSON is appended to the image server address from Setting.
        url = Setting.getServer(Setting.IMAGE_SERVER_KEY) + jsonObject.getString("avatar");
        MyApplication.getImageLoader().displayImage(url, holder.avatar);
        holder.name.setText(jsonObject.getString("nickName"));

        holder.avatar.setTag(R.id.key, jsonObject.getString("id"));
        holder.avatar.setTag(R.id.name, jsonObject.getString("nickName"));
        holder.avatar.setTag(R.id.data, jsonObject.getString("avatar"));
        holder.avatar.setOnClickListener(mListener);        
      } else {
        Logger.info(LOGLEVEL, TAG, data.toString());
        // Clears image, name, tags and listener so a recycled row shows nothing of its previous
        // user.
        MyApplication.getImageLoader().displayImage(null, holder.avatar);
        holder.avatar.setImageDrawable(null);
        holder.name.setText("");
        holder.avatar.setTag(R.id.key, null);
        holder.avatar.setTag(R.id.name, null);
        holder.avatar.setTag(R.id.data, null);
        holder.avatar.setOnClickListener(null);
      }
      if (data.has("photos")) {
        jsonArray = data.getJSONArray("photos");
      } else {
        jsonArray = null;
      }

      // An empty photos array is treated like no photos and hides the picture area.
      if (jsonArray != null && jsonArray.length() > 0) {
        holder.imgTopic.setVisibility(LinearLayout.VISIBLE);

        int picCount = jsonArray.length();
        ImageUtil.NinePicResult result = ImageUtil.getInstance().handleNinePic(jsonArray, holder.imgTopic);
        // One list is shared by every photo view in the row and filled during the loop, so with 3
        // photos each view ends up tagged with the same 3-URL list and keys 0, 1 and 2.
        ArrayList<String> imageList = new ArrayList<String>();
        // The loop relies on handleNinePic returning at least as many URLs and views as there are
        // photos.
        for (int i = 0; i < picCount; i++) {
          String imgUrl = result.urlList.get(i);
          ImageView imgView = result.imgList.get(i);
          imgView.setOnClickListener(mListener);
          imgView.setTag(R.id.type, "image_list");
          imgView.setTag(R.id.data, imageList);
          imgView.setTag(R.id.key, i);
          imageList.add(imgUrl);
        }
      } else {
        holder.imgTopic.setVisibility(LinearLayout.GONE);
      }

      holder.title.setText(data.getString("title"));
      holder.likeCount.setText(data.getString("likeCount"));
      holder.commentCount.setText(data.getString("commentCount"));
      String timeText = data.getString("time"); //时间
      // The time string is read with a pattern that includes a zone offset, and the result is used
      // as epoch milliseconds.
      long back = RegexUtils.getTimeValue(timeText, "yyyy-MM-dd HH:mm:ssZ");
      Date date = new Date(back);
      holder.time.setText(DateUtils.getTimestampString(date));

      // Marks liked topics with a red heart and status tag 2, others with a grey heart and status
      // 1.
      if(MyPage.sLikesId.contains(data.getInt("id"))){
        holder.likehd.setImageResource(R.drawable.icon_heart);
        holder.layLikeheart.setTag(R.id.status, 2);
      } else{
        holder.likehd.setImageResource(R.drawable.icon_heart_grey);
        holder.layLikeheart.setTag(R.id.status,1);
      }

      // When false, the label's visibility and listener are left as inflated or as set for the
      // recycled row.
      if (showForward) { //显示源对象
        // A gameId takes precedence; a tag is used only when tagId is present and above zero.
        if (data.has("gameId")) {
          holder.txtTopicForward.setText("#" + data.getString("gameName") + "#");
          holder.txtTopicForward.setVisibility(LinearLayout.VISIBLE);
          holder.txtTopicForward.setTag(R.id.type, "game");
          holder.txtTopicForward.setTag(R.id.key, data.getInt("gameId"));
          holder.txtTopicForward.setOnClickListener(myListener);
        } else if (data.has("tagId") && data.getInt("tagId") > 0) {
          holder.txtTopicForward.setText("#" + data.getString("tagName") + "#");
          holder.txtTopicForward.setVisibility(LinearLayout.VISIBLE);
          holder.txtTopicForward.setTag(R.id.type, "tag");
          holder.txtTopicForward.setTag(R.id.name, data.getString("tagName"));
          holder.txtTopicForward.setTag(R.id.key, data.getInt("tagId"));
          holder.txtTopicForward.setOnClickListener(myListener);
        } else { //都没有设置则不显示
          holder.txtTopicForward.setVisibility(LinearLayout.GONE);
          holder.txtTopicForward.setOnClickListener(null);
        }
      }
      holder.id = data.getInt("id");
      // Position and id tags let the shared click listener know which item was tapped.
      holder.layTopicItem.setTag(R.id.key, cellId);
      holder.layTopicItem.setTag(R.id.position, position);
      holder.layTopicItem.setOnClickListener(mListener);

      holder.layLikeheart.setTag(R.id.key, cellId);
      holder.layLikeheart.setTag(R.id.position, position);
      // Type tag 0 distinguishes the heart from other views sent to mListener.
      holder.layLikeheart.setTag(R.id.type,0);
      holder.layLikeheart.setOnClickListener(mListener);
    } catch (Exception e) {
      Logger.error(LOGLEVEL, TAG, e);
    }
    return convertView;
  }

  static class ViewHolder {
    ImageView avatar;
    LinearLayout imgTopic;
    LinearLayout layTopicItem;
    TextView txtTopicForward;
    TextView title;
    TextView name;
    TextView time;
    TextView likeCount;
    TextView commentCount;
    LinearLayout layLikeheart;
    TextView praiseAdd;
    ImageView likehd;
    int id;
  }

  /**
   * Does not call notifyDataSetChanged; convertView must be the row currently showing this
   * position, or another row's text changes.
   */
  public void updateLikeCount(int position, View convertView, int newLikeCount){
    try {
      JSONObject data = (JSONObject) getItem(position);
      data.putOpt("likeCount", newLikeCount);
      ((TextView) convertView.findViewById(R.id.txtLikeCount)).setText(newLikeCount+"");
    } catch (Exception e){
      Logger.error(LOGLEVEL, TAG, e);
    }
  }

  /**
   * 更新点赞数和评论数
   */
  public void updateLikeCounts(int position, int newLikeCount, int newCommentCount){
    try {
      JSONObject data = (JSONObject) getItem(position);
      // A value of -1 leaves that count unchanged, so one call can update either count alone.
      if (newLikeCount != -1) {
        data.putOpt("likeCount", newLikeCount);
      }
      if (newCommentCount != -1) {
        data.putOpt("commentCount", newCommentCount);
      }
      // Redraws every visible row from the updated JSON.
      notifyDataSetChanged();
    } catch (Exception e) {
      Logger.error(LOGLEVEL, TAG, e);
    }
  }

  private void __showGameDetail(int gameId) {
    Intent intent = new Intent(mContext, GameDetailListActivity.class);
    intent.putExtra("gameId", gameId);
    mContext.startActivity(intent);
  }

  private void __showTopicList(int tagId, String tagName) {
    //记录跳转时间
    Calendar now = Calendar.getInstance();
    // Stores the current day of month as text, "7" on the 7th, under the gamedetail_friends_day
    // key.
    Setting.setItem("gamedetail_friends_day", now.get(Calendar.DAY_OF_MONTH)+"");

    Intent intent = new Intent(mContext, TagTopicListActivity.class);
    intent.putExtra("tagId", tagId);
    intent.putExtra("name", tagName);
    // Type 1 is passed to TagTopicListActivity along with the tag id and name.
    intent.putExtra("type", 1);
    mContext.startActivity(intent);
  }

  /**
   * Handles only the forward label; any type other than "game" is treated as a tag and also needs
   * the name tag.
   */
  private View.OnClickListener myListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()){
        case R.id.txtTopicForward:
        {
          if (v.getTag(R.id.type).toString().equals("game")) {
            // The key was stored from getInt, so it unboxes to the id as an Integer.
            __showGameDetail((Integer)v.getTag(R.id.key));
          } else {
            __showTopicList((Integer)v.getTag(R.id.key),v.getTag(R.id.name).toString());
          }
          break;
        }
      }
    }
  };

}
