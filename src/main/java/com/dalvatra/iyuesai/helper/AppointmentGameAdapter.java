/*
 * Binds each JSON activity object to a recycled appointment row: creator avatar, name and age
 * badge, sport type, title, place, distance, start time, price, state badge and two action
 * buttons. getView inflates the row once, keeps its widgets in a ViewHolder stored as the view's
 * tag, and wires the shared click listener on the avatar, main layer and chat area; every call
 * then rebinds the data. The join button's label, icon and listener come from a computed type.
 * That type combines the activity's state text, the user's registration status in
 * MyPage.mapMyRegActivity and whether the current user created the activity. Everything the
 * listener needs is attached to the clicked views as tags keyed by R.id values.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter over a JSONArray via CommonJsonAdapter; the type constants below are stored on the
 * join and chat views under R.id.type so the shared listener can tell which action a click means.
 */
public class AppointmentGameAdapter extends CommonJsonAdapter
{
    private static final String TAG = "AppointmentGameAdapter";
    private static final int LOGLEVEL = 4;

    /**
     * Shared loader taken from MyApplication once in the constructor and used for every row's
     * avatar.
     */
    private MyImageLoader mImageLoader;

    /**
     * Lets recycled rows skip findViewById; one instance lives in each inflated view's tag.
     */
    static class ViewHolder // 自定义控件集合
    {
        TextView txtType;//运动类型
        TextView txtTitle;// 活动标题
        TextView txtAddress;// 地址
        TextView txtDistance; //距离
        TextView txtAppGameTime;// 时间
        TextView txtPrice;// 费用
        TextView txtAppGameRegisterCount;// 参与人数
        TextView txtAppGameChat;//联系发起人
        TextView txtAppGameToRegister;//点击参加
        TextView txtProgress;// 进度
        View layAppGameChat;// 联系发起人
        View layAppGameToRegister;// 点击参加
        ImageView imgAppGameChat;
        ImageView imgAppGameToRegister;

        LinearLayout layAppointmentMain;//主层

        ImageView imgFriendAvatar; //赛友头像
        TextView  txtFriendAge; //赛友年龄
        TextView txtFriendName; //赛友昵称
        TextView txtStateDesc;
    }

    public AppointmentGameAdapter(JSONArray array, Context context, View.OnClickListener mListener)
    {
        super(array, context, mListener);
        mImageLoader = MyApplication.getImageLoader();
    }

    /**
     * Action types for the join button, chosen per row in getView and stored on it under
     * R.id.type.
     */
    public final static int TOREGISTER = 0; // 赛事参加点击'参加'
    public final static int REGISTERING = 1; // 赛事报名待审核
    public final static int ISREGISTER = 2; // 赛事报名审完成
    public final static int CANCELREGISTER = 3; // 赛事取消
    public final static int TOFRIENDAREA = 4; // 赛友圈
    public final static int MYACTIVITY = 5; // 赛事角色 我创建的

    /**
     * Reuses v when the list hands back a recycled row, so each widget whose look depends on the
     * data is set on both sides of every choice; otherwise text or visibility from an earlier row
     * would show through.
     */
    @Override
    public View getView(int i, View v, ViewGroup vg)
    {
        if (v == null) // 还未加载该行
        {
            v = mInflater.inflate(R.layout.appointmentgame_game_item, null); // 加载item布局文件
            ViewHolder holder = new ViewHolder();
            //ID泛型自定义控件
            holder.txtStateDesc = (TextView) v.findViewById(R.id.txtStateDesc) ; // 活动状态
            holder.txtTitle = (TextView) v.findViewById(R.id.txtAppGameTitle); // 活动标题
            holder.txtAddress = (TextView) v.findViewById(R.id.txtAppGameAds);// 地址
            holder.txtDistance = (TextView)v.findViewById(R.id.txtDistance);//距离
            holder.txtType = (TextView) v.findViewById(R.id.txtType);//运动类型
            holder.txtAppGameTime = (TextView) v.findViewById(R.id.txtAppGameTime);// 时间
            holder.txtPrice = (TextView) v.findViewById(R.id.txtAppGamePrice);// 费用
            holder.txtAppGameRegisterCount = (TextView) v.findViewById(R.id.txtAppGameRegisterCount);//参加人数
            holder.layAppGameChat=v.findViewById(R.id.layAppGameChat);//联系发起人
            holder.txtAppGameChat=(TextView)v.findViewById(R.id.txtAppGameChat);//联系发起人
            holder.imgAppGameChat=(ImageView)v.findViewById(R.id.imgAppGameChat);//联系发起人
            holder.layAppGameToRegister=v.findViewById(R.id.layAppGameToRegister);//点击参加
            holder.imgAppGameToRegister=(ImageView)v.findViewById(R.id.imgAppGameToRegister);//点击参加
            holder.txtAppGameToRegister=(TextView)v.findViewById(R.id.txtAppGameToRegister);//点击参加
            holder.layAppointmentMain=(LinearLayout)v.findViewById(R.id.layAppointmentMain);//主层
            holder.imgFriendAvatar = (ImageView) v.findViewById(R.id.imgFriendAvatar);//赛友头像
            holder.txtFriendName = (TextView) v.findViewById(R.id.txtFriendName); //赛友昵称
            holder.txtFriendAge = (TextView) v.findViewById(R.id.txtFriendAge);//赛友年龄

            // Listeners are attached only at inflation because they are the same for every row;
            // the row-specific data reaches the listener through the view tags set below.
            holder.imgFriendAvatar.setOnClickListener(mListener); // 点击赛友头像
            holder.layAppointmentMain.setOnClickListener(mListener);//点击主层
            holder.layAppGameChat.setOnClickListener(mListener);// 联系发起人

            v.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) v.getTag(); // 获得每项的自定义控件
        JSONObject obj = (JSONObject) getItem(i); // 获得数据中每次加载的对象
        // A missing or mistyped JSON field throws, is logged, and skips the rest of this row's
        // binding.
        try {
            JSONObject obj_user = obj.getJSONObject("createUser"); // 获得每个对象里的创建者信息{nickName,avatar,age,gender}
            String gameId=obj.getString("id");// 活动id
            String userId = obj_user.getString("id");   //赛友ID
            /*活动数据*/
            holder.txtType.setText("[" + obj.getString("sportTypeName")+"]");// 运动类型
            holder.txtTitle.setText(obj.getString("name"));// 活动标题
            holder.txtAddress.setText(obj.getString("place"));// 活动地址
            // Distance is read as kilometres: 0.35 gives "350m", 12.4 gives "12km", 150 gives
            // ">100km"; exactly 1 falls to the metre branch and gives "1000m". Without a distance
            // field the text is cleared so a recycled row shows none.
            if (obj.has("distance")){
                double dDistance = obj.getDouble("distance");
                if(dDistance > 1) {
                    if (dDistance < 100) {
                        holder.txtDistance.setText(String.format("%1.0fkm", dDistance));
                    } else {
                        holder.txtDistance.setText(">100km");
                    }
                }
                else{
                    int iDistance = (int) (1000 * dDistance);
                    holder.txtDistance.setText(String.format("%dm", iDistance));
                }
            } else {
                holder.txtDistance.setText("");
            }
            holder.txtAppGameTime.setText(RegexUtils.getTime(obj.getString("startDate"))); // 活动开始时间
            /*活动费用*/
            double dPrice = obj.getDouble("price");
            if(dPrice > 0) {
                holder.txtPrice.setText( (new StringBuilder()).append((int)dPrice).toString() ); // 需要费用
            }
            else{ // 免费
                holder.txtPrice.setText("免费");
            }

            /*数据绑定*/
            holder.txtFriendName.setText(obj_user.getString("nickName")); //昵称
            mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + obj_user.getString("avatar"), holder.imgFriendAvatar);

            // A click on the avatar needs the creator's id, nickname and avatar path, which travel
            // as tags.
            holder.imgFriendAvatar.setTag(R.id.key, userId);
            holder.imgFriendAvatar.setTag(R.id.name, obj_user.getString("nickName"));
            holder.imgFriendAvatar.setTag(R.id.data, obj_user.getString("avatar"));

            // 联系发起人
            holder.layAppGameChat.setTag(R.id.key, userId); // 用户Id
            holder.layAppGameChat.setTag(R.id.name, obj_user.getString("nickName")); // 用户昵称
            holder.layAppGameChat.setTag(R.id.data, obj_user.getString("avatar")); //用户头像
            // The chat area carries the same creator data plus the activity id, so a contact click
            // knows which activity it is about.
            holder.layAppGameChat.setTag(R.id.gameId, gameId); //活动id

            // Any gender other than the exact male string gets the female badge; a missing age
            // shows "0".
            if (obj_user.getString("gender").equals("男")) {
                holder.txtFriendAge.setBackgroundResource(R.drawable.chat_request_male);
            } else {
                holder.txtFriendAge.setBackgroundResource(R.drawable.chat_request_female);
            }
            if (obj_user.has("age")){
                holder.txtFriendAge.setText(obj_user.getString("age"));
            }
            else{
                holder.txtFriendAge.setText("0");
            }

            // 点击参加
            int nType = TOREGISTER;
            int nRegCount = obj.getInt("regCount");// 参加人数
            String strStateDesc = obj.getString("stateDesc"); //活动状态
            // Ended activities hide the state badge and the count and turn the button into a
            // friend-circle link.
            if(strStateDesc.equals("已结束")){
                holder.txtStateDesc.setVisibility(View.GONE);
                holder.txtAppGameRegisterCount.setVisibility(View.GONE);
                nType = TOFRIENDAREA;
            }else if(strStateDesc.equals("召集中")){
                holder.txtStateDesc.setText("召集中");
                holder.txtStateDesc.setBackgroundColor(Color.parseColor(this.mContext.getResources().getString(R.color.orange)));
                holder.txtStateDesc.setVisibility(View.VISIBLE);
                // mapMyRegActivity maps an activity id to the user's registration status as a
                // string: -1 cancelled, 0 pending review, 1 approved. Any other number keeps
                // TOREGISTER, and a non-numeric value throws into the catch below.
                if(MyPage.mapMyRegActivity.containsKey(gameId)) {
                    int mstatus = Integer.parseInt(MyPage.mapMyRegActivity.get(gameId));
                    if (mstatus == -1) {
                        nType = CANCELREGISTER;
                    } else if (mstatus == 0) {
                        nType = REGISTERING;
                    } else if (mstatus == 1) {
                        nType = ISREGISTER;
                    }
                }else{
                    nType =  TOREGISTER;
                }
                holder.txtAppGameRegisterCount.setText("[已参加" + nRegCount + "]");
                holder.txtAppGameRegisterCount.setVisibility(View.VISIBLE);
            }else if(strStateDesc.equals("策划中")){
                holder.txtStateDesc.setText("策划中");
                holder.txtStateDesc.setBackgroundColor(Color.parseColor(this.mContext.getResources().getString(R.color.orange)));
                holder.txtStateDesc.setVisibility(View.VISIBLE);
                holder.txtAppGameRegisterCount.setText("[已参加" + nRegCount + "]");
                holder.txtAppGameRegisterCount.setVisibility(View.VISIBLE);
            }else{
                holder.txtStateDesc.setVisibility(View.GONE);
                holder.txtAppGameRegisterCount.setText("[已参加" + nRegCount + "]");
                holder.txtAppGameRegisterCount.setVisibility(View.VISIBLE);
            }

            // Checked after the state branches, so a row the current user created becomes
            // MYACTIVITY whatever its state, and its count is hidden.
            if (userId.equals(Setting.getUserId())) { // 我创建的赛事
                nType = MYACTIVITY;
                holder.txtAppGameRegisterCount.setVisibility(View.GONE);
            }

            // Pending and approved rows clear the listener so the button does nothing; a cancelled
            // registration shows and behaves like a fresh join.
            if (nType == TOREGISTER) {
                holder.txtAppGameToRegister.setText("参加");
                holder.layAppGameToRegister.setOnClickListener(mListener);
                holder.imgAppGameToRegister.setImageResource(R.drawable.appointgames_attend);
            } else if (nType == REGISTERING) {
                holder.txtAppGameToRegister.setText("待审核");
                holder.layAppGameToRegister.setOnClickListener(null);
                holder.imgAppGameToRegister.setImageResource(R.drawable.icon_registering);
            } else if (nType == ISREGISTER) {
                holder.txtAppGameToRegister.setText("已参加");
                holder.layAppGameToRegister.setOnClickListener(null);
                holder.imgAppGameToRegister.setImageResource(R.drawable.icon_isregister);
            } else if (nType == CANCELREGISTER) {
                holder.txtAppGameToRegister.setText("参加");
                holder.layAppGameToRegister.setOnClickListener(mListener);
                holder.imgAppGameToRegister.setImageResource(R.drawable.appointgames_attend);
            } else if ( nType == TOFRIENDAREA){
                holder.txtAppGameToRegister.setText("赛友圈");
                holder.layAppGameToRegister.setOnClickListener(mListener);
                holder.imgAppGameToRegister.setImageResource(R.drawable.icon_friendarea);
            }

            // 我创建的活动显示'管理'和'赛友圈'
            if (nType == MYACTIVITY) {
                holder.txtAppGameChat.setText("管理");
                holder.imgAppGameChat.setImageResource(R.drawable.icon_coll); // 图标替换
                holder.txtAppGameToRegister.setText("赛友圈");
                holder.layAppGameToRegister.setOnClickListener(mListener);
                holder.imgAppGameToRegister.setImageResource(R.drawable.icon_friendarea);
            } else
            {
                holder.txtAppGameChat.setText("联系发起人");
                holder.imgAppGameChat.setImageResource(R.drawable.appointgames_contact);
            }

            // These tags carry what the listener needs to act on the join button: the type, ids,
            // names, the raw state and the state description.
            holder.layAppGameToRegister.setTag(R.id.type, nType); // Type: 参加
            holder.layAppGameToRegister.setTag(R.id.key, gameId); // 活动ID
            holder.layAppGameToRegister.setTag(R.id.name, obj.getString("name")); // 活动名称
            holder.layAppGameToRegister.setTag(R.id.status, obj.getString("state")); // 活动状态
            holder.layAppGameToRegister.setTag(R.id.userId, userId); // 创建用户ID
            holder.layAppGameToRegister.setTag(R.id.data, strStateDesc);// 活动状态描述
            holder.layAppGameToRegister.setTag(R.id.sportTypeId, obj.getString("sportTypeId"));// 运动类型ID
            holder.layAppGameToRegister.setTag(R.id.sportTypeName, obj.getString("sportTypeName"));// 运动类型名称

            holder.layAppointmentMain.setTag(R.id.key, gameId); // 活动id
            // The chat area's type lets the listener tell the manage action from contacting the
            // creator.
            holder.layAppGameChat.setTag(R.id.type, nType); // 我创建的会显示‘管理’

        } catch (Exception ex) {
            Logger.error(LOGLEVEL, TAG, ex);
        }
        return v;
    }
}
