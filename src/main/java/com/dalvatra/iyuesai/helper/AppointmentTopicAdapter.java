/*
 * Binds each comment JSON object to a row showing the author's nickname, avatar, creation time and
 * content. The row is inflated once, its widgets are kept in a ViewHolder tag, and they are
 * rebound on every getView call. When the adapter was built with type "topic", the row also shows
 * a reply area; if the comment quotes another one, the quoted author and text appear as well. The
 * reply area carries the comment id and author name for the shared click listener. init swaps in a
 * new array and refreshes the list.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentTopicAdapter extends CommonJsonAdapter
{
    private static final String TAG = "AppointmentTopicAdapter";

    private static final int LOGLEVEL = 4;

    /**
     * Row mode compared with "topic" on every bind; any other value leaves the reply area
     * untouched.
     */
    private String mType;

    static class ViewHolder //自定义控件集合
    {
        LinearLayout layMainTopic; // 动态布局
        TextView  txtUserName; //用户昵称

        TextView  txtTopicTime; //时间
        TextView  txtTopicContent; //内容

        TextView  txtMainTopicUserName; // 主Topic用户昵称
        TextView  txtMainTopicContent; // 主Topic内容

        LinearLayout layToReply; // 避免嵌套回复的层
        ImageView imgAvatar; //头像
    }

    public AppointmentTopicAdapter(JSONArray array, Context context, View.OnClickListener mListener, String type)
    {
        super(array, context, mListener);
        mType = type;
    }

    @Override
    public View getView(int i, View v, ViewGroup vg)
    {
        if(v == null) //还未加载该行
        {
            // topic 下点评， comment 下再次点评
            v = mInflater.inflate(R.layout.appointmentgametopic_item, null); // 加载item布局文件
            ViewHolder holder = new ViewHolder();
            //ID泛型自定义控件
            holder.layMainTopic = (LinearLayout)v.findViewById(R.id.layMainTopic); // 主Topic层
            holder.txtUserName = (TextView) v.findViewById(R.id.txtUserName); // 用户昵称
            holder.txtTopicTime = (TextView) v.findViewById(R.id.txtTopicTime); // 时间
            holder.txtTopicContent = (TextView) v.findViewById(R.id.txtTopicContent); // 内容

            holder.txtMainTopicUserName = (TextView) v.findViewById(R.id.txtMainTopicUserName); // 主Topic用户昵称
            holder.txtMainTopicContent = (TextView) v.findViewById(R.id.txtMainTopicContent); // 主内容

            holder.layToReply = (LinearLayout)v.findViewById(R.id.layToReply); // 回复层
            holder.imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar); // 头像

            holder.imgAvatar.setOnClickListener(mListener);

            v.setTag(holder);
        }
        ViewHolder holder = (ViewHolder)v.getTag();
        JSONObject obj = (JSONObject)getItem(i); //获得每个对象
        try {
            JSONObject obj_user = obj.getJSONObject("createUser"); // 获得每个对象里的user对象
            obj.getString("activityId"); // ActivityId
            /*数据绑定*/
            holder.txtUserName.setText(obj_user.getString("nickName")); //昵称
            holder.txtTopicTime.setText(RegexUtils.getTime6(obj.getString("createDate"))); // 时间
            holder.txtTopicContent.setText(obj.getString("content")); // 内容

            String strImageUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY) + obj_user.getString("avatar");
            MyApplication.getImageLoader().displayImage(strImageUrl, holder.imgAvatar);
            /*原点评不为空*/
            if(mType.equals("topic")){ // topic 为主评论，否则点评内回复评论
                // A present but empty replyTo still shows the reply area, only without the quoted
                // block; an absent replyTo also hides the quote.
                if(obj.has("replyTo")) {
                    JSONObject objReplyTo = obj.getJSONObject("replyTo");
                    holder.layToReply.setVisibility(View.VISIBLE);
                    if (objReplyTo.length() > 0) {
                        JSONObject objReplyToUser = objReplyTo.getJSONObject("user");
                        holder.txtMainTopicUserName.setText(objReplyToUser.getString("nickName"));
                        holder.txtMainTopicContent.setText(objReplyTo.getString("content"));
                        holder.layMainTopic.setVisibility(View.VISIBLE);
                    }
                    else{
                        holder.layMainTopic.setVisibility(View.GONE);
                    }
                }
                else{
                    holder.layMainTopic.setVisibility(View.GONE);
                    holder.layToReply.setVisibility(View.VISIBLE);
                }
                // The listener reads the comment id to reply to and the nickname to address from
                // these tags.
                holder.layToReply.setTag(R.id.key, obj.getString("id"));// 主ID
                holder.layToReply.setTag(R.id.name, obj_user.getString("nickName"));
                holder.layToReply.setOnClickListener(mListener);
            }

            // An avatar click carries the author's id, nickname and avatar path.
            holder.imgAvatar.setTag(R.id.key, obj_user.getString("id"));
            holder.imgAvatar.setTag(R.id.name, obj_user.getString("nickName"));
            holder.imgAvatar.setTag(R.id.data, obj_user.getString("avatar"));
            holder.imgAvatar.setOnClickListener(mListener);
        } catch(Exception ex) {
            Logger.error(LOGLEVEL, TAG, ex);
        }

        return v;
    }
    /**
     * Assigns the caller's array as the data itself, without copying it, then redraws the list.
     */
    public void init(JSONArray arrData){
        this.mArray = arrData;
        notifyDataSetChanged();
    }
}
