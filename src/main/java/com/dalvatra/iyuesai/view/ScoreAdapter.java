/*
 * Binds each JSON score entry to a game_score_item row and reuses inflated rows through a
 * ViewHolder kept as the view's tag. Each row shows the player's avatar from user.avatar on the
 * image server, plus the name, game number, rank and score. Ranks "1" to "3" are drawn red and all
 * others black. A JSON error is logged and the row is returned with whatever was bound before the
 * error.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;

import org.json.JSONArray;
import org.json.JSONObject;

class ScoreAdapter extends CommonJsonAdapter 
{

  public ScoreAdapter(JSONArray datas, Context context)
  {
    super(datas, context);
  }

  private static final String TAG = "ScoreAdapter";
  
  private static final int LOGLEVEL = 4;
  
  static class ViewHolder
  {
    ImageView avatar;
    TextView name;
    TextView playerId;
    TextView rank;
    TextView payerScore;
    
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder viewHolder;
    // A new row is inflated and its child lookups are cached once; a recycled row gets its cached
    // holder back from the tag.
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.game_score_item, null);
      viewHolder = new ViewHolder();
      
      viewHolder.name = (TextView) convertView.findViewById(R.id.txtPlayerName);
      viewHolder.rank = (TextView) convertView.findViewById(R.id.txtRank);
      viewHolder.playerId = (TextView) convertView.findViewById(R.id.txtPlayerId);
      viewHolder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
     
      viewHolder.payerScore = (TextView) convertView.findViewById(R.id.txtPlayerScore);
      
      convertView.setTag(viewHolder);
    }
    else
    {
      viewHolder = (ViewHolder) convertView.getTag();     
    }
    
    JSONObject data = (JSONObject) getItem(position);
    try
    {
            
      JSONObject user = data.getJSONObject("user");      
      // The avatar field holds a path relative to the image server, so the configured server base
      // is prefixed.
      String imageUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY) + user.getString("avatar");
      MyApplication.getImageLoader().displayImage(imageUrl, viewHolder.avatar);
      
      viewHolder.name.setText(data.getString("playerName"));           		  
      viewHolder.playerId.setText(data.getString("gameNumber"));     
      String rankStr = data.getString("rank");
      // The rank is compared as text, so only the exact strings "1", "2" and "3" are highlighted;
      // the else branch matters because a recycled row would keep red otherwise.
      if (rankStr.equals("1") || rankStr.equals("2") || rankStr.equals("3"))
      {
        // The color resource is read as a string such as "#RRGGBB" so that Color.parseColor can
        // turn it into an int.
        viewHolder.rank.setTextColor(Color
            .parseColor(mContext.getResources().getString(R.color.red)));
      }
      else
      {
        viewHolder.rank.setTextColor(Color.parseColor(mContext.getResources()
          .getString(R.color.black)));
      }
      viewHolder.rank.setText(rankStr);      
      viewHolder.payerScore.setText(data.getString("score"));
    }
    catch (Exception ex)
    {
      // Fields after the failing key keep the values of the recycled row.
      Logger.error(LOGLEVEL, TAG, ex);
    }
    return convertView;
  }
}
