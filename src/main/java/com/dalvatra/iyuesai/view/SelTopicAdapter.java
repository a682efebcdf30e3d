/*
 * Binds topic JSON objects to friend_page_topic_item rows and wires the clickable parts to one
 * shared listener. The data a click needs is stored in view tags under R.id.key, R.id.name,
 * R.id.data and R.id.type. The avatar carries the creator's id, nickname and avatar path. The
 * photo carries the type "image_list", a list of full URLs and start index 0. The title and the
 * whole row carry the topic id. The "from" label carries a game or tag type, id and name.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class SelTopicAdapter extends CommonJsonAdapter 
{
  
  public SelTopicAdapter(JSONArray datas, Context context,
      View.OnClickListener listener)
  {
    super(datas, context, listener);
  }

  private static final String TAG = "SelTopicAdapter";
  
  private static final int LOGLEVEL = 4;
  
  static class ViewHolder
  {
    ImageView avatar;
    ImageView photo;
    ViewGroup layTopicItem;
    TextView name;
    TextView title;
    TextView commentCount;
    TextView from;
    int id;
  }
      
  @Override
  public View getView(int position , View convertView , ViewGroup parent)
  {
    ViewHolder viewHolder;
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.friend_page_topic_item, null);
      viewHolder = new ViewHolder();      
      
      viewHolder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
      viewHolder.photo = (ImageView) convertView.findViewById(R.id.imgPhoto);
      viewHolder.layTopicItem = (ViewGroup) convertView.findViewById(R.id.layTopicItem);
      viewHolder.title = (TextView) convertView.findViewById(R.id.txtTopicTitle);
      viewHolder.from = (TextView) convertView.findViewById(R.id.txtFrom);
      viewHolder.name = (TextView) convertView.findViewById(R.id.txtUserName);
      viewHolder.commentCount = (TextView) convertView.findViewById(R.id.txtCommentCount);           
      
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    
    JSONObject data = (JSONObject) getItem(position);
    try
    {
      // user logo
      JSONObject user = data.getJSONObject("createUser");      
      String imageUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY) + user.getString("avatar");
      
      MyApplication.getImageLoader().displayImage(imageUrl, viewHolder.avatar);
      
      // Storing the creator's id, nickname and avatar on the view lets the listener act on a user
      // without reading the JSON again.
      viewHolder.avatar.setTag(R.id.key, user.getString("id"));
      viewHolder.avatar.setTag(R.id.name, user.getString("nickName"));
      viewHolder.avatar.setTag(R.id.data, user.getString("avatar"));
      viewHolder.avatar.setOnClickListener(mListener);
      
      // image      
      JSONArray imgs = null;
            
      // "photos" is optional; checking with has() avoids a JSONException that would abort binding
      // the rest of the row.
      if (data.has("photos") == true)
        imgs = data.getJSONArray("photos");
      
      // 有图片时显示第一个图片,否则隐藏
      if (imgs != null && imgs.length() > 0)
      {
        viewHolder.photo.setVisibility(View.VISIBLE);
        String photoUrl = imgs.getJSONObject(0).getString("photo");          
        // The thumbnail URL is rewritten through RegexUtils.getImageNewUri with the "_2_200x120"
        // argument, while the list below keeps the unmodified photo paths.
        photoUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY) + RegexUtils.getImageNewUri(photoUrl, "_2_200x120");

        MyApplication.getImageLoader().displayImageSmall(photoUrl, viewHolder.photo);
        
        int imgSize = imgs.length();                          
        ArrayList<String> listUrl = new ArrayList<String>();
        // Every photo's full URL is collected so a tap can show all of them; key 0 marks the first
        // one as the starting image.
        for (int index = 0; index < imgSize; ++index)
        {
          listUrl.add(Setting.getServer(Setting.IMAGE_SERVER_KEY)
              + imgs.getJSONObject(index).getString("photo"));          
        }
        viewHolder.photo.setTag(R.id.type, "image_list");
        viewHolder.photo.setTag(R.id.data, listUrl);
        viewHolder.photo.setTag(R.id.key, 0);
        viewHolder.photo.setOnClickListener(mListener);
      }
      else
      {
        // Hiding the photo matters on recycled rows, which would otherwise still show the previous
        // topic's image.
        viewHolder.photo.setVisibility(View.GONE);        
      }
      
      viewHolder.name.setText(user.getString("nickName"));            
      viewHolder.title.setText(data.getString("title"));
      viewHolder.commentCount.setText(data.getString("commentCount") + "回复");                          
      
      // The topic id is kept on the holder and is also tagged on the title and on the row, so both
      // open the same topic.
      viewHolder.id = data.getInt("id");            
      viewHolder.title.setTag(R.id.key, data.getInt("id"));
      viewHolder.title.setOnClickListener(mListener);
      // 是赛事下的话题还是标签下的话题
      if (data.has("gameId"))
      {
        // When an entry has both gameId and tagId, the game wins, because the tag branch is
        // reached only without gameId.
        String txtContent = data.getString("gameName");
        viewHolder.from.setText(txtContent);
        viewHolder.from.setTag(R.id.type, FriendPageFragment.GAME_TOPIC);
        viewHolder.from.setTag(R.id.key, data.getInt("gameId"));
        viewHolder.from.setTag(R.id.name, txtContent);
      }
      else if (data.has("tagId"))
      {
        String txtContent = data.getString("tagName");
        viewHolder.from.setText(txtContent);
        viewHolder.from.setTag(R.id.type, FriendPageFragment.TAG_TOPIC);
        viewHolder.from.setTag(R.id.key, data.getInt("tagId"));
        viewHolder.from.setTag(R.id.name, txtContent);
      }
      else
      {
        // The tags are cleared so a recycled row carries no stale source; the listener line below
        // then leaves this label not clickable.
        viewHolder.from.setText("");
        viewHolder.from.setTag(R.id.type, null);
        viewHolder.from.setTag(R.id.key, null);
        viewHolder.from.setTag(R.id.name, null);
      }
      // The label is clickable only when one of the two branches above set a type tag.
      viewHolder.from.setOnClickListener(viewHolder.from.getTag(R.id.type) != null ? mListener : null);
      
      viewHolder.layTopicItem.setTag(R.id.key, data.getInt("id"));
      viewHolder.layTopicItem.setOnClickListener(mListener);      
    }
    catch (Exception ex)
    {
      // If a key is missing partway, the views after it keep the recycled row's content.
      Logger.error(LOGLEVEL, TAG, ex);
    }
    return convertView;    
  }
}
