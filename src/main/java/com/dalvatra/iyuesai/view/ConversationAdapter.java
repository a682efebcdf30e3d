package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.easemob.util.DateUtils;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Setting;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Binds the conversation list from JSON rows. Every row needs "myUserName", "myIsGroup",
 * "myMsgCount" and "myUnreadMsgCount". Person rows also need "avatar" and "gender". If a key is
 * missing, binding stops at it.
 */
class ConversationAdapter extends BaseAdapter {
    private static final String TAG = "ConversationAdapter";
    private static final int LOGLEVEL = 4;
    BaseActivity mContext;
    List<JSONObject> mArray;

    View.OnClickListener mListener;

    public ConversationAdapter(BaseActivity context, View.OnClickListener listener) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list, as before initData runs, shows an empty list.
        return mArray != null ? mArray.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private LayoutInflater inflater;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // Rows are recycled, so the inflate and the holder setup below run only once per row
            // view. Everything after that must reset every field it uses.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.gamefriendscontacts_item, parent, false);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.name = (TextView) convertView
                        .findViewById(R.id.txtFriendName);
                holder.unreadLabel = (TextView) convertView
                        .findViewById(R.id.txtUnread);
                holder.message = (TextView) convertView
                        .findViewById(R.id.txtFriendMsg);
                holder.time = (TextView) convertView.findViewById(R.id.txtFriendMsgDate);
                holder.avatar = (ImageView) convertView.findViewById(R.id.imgFriendAvatar);
                holder.txtFriendsDelete = (TextView) convertView
                        .findViewById(R.id.txtFriendsDelete);
                holder.list_item_layout = (RelativeLayout) convertView
                        .findViewById(R.id.layAddFriend);
                // Listeners are attached once per recycled view. At click time the row is
                // identified by the tags set below, not by a position captured here.
                holder.list_item_layout
                        .setOnTouchListener(GameFriendContactsFragment.myOnTouchListener1);
                holder.txtFriendsDelete.setOnClickListener(mListener);
                convertView.setTag(holder);
            }

            JSONObject obj = mArray.get(position);
            String username = obj.getString("myUserName");
            boolean isGroup = obj.getBoolean("myIsGroup");
            // One listener serves the delete button of every row, so this username tag is how it
            // knows which conversation to act on.
            holder.txtFriendsDelete.setTag(R.id.key, username);
            if (isGroup) {
                // 群聊消息，显示群聊头像
                holder.avatar.setImageResource(R.drawable.group_icon);

                String myNick = obj.getString("myNick");
                // An empty group nick falls back to the username.
                String result = myNick.equals("") ? username : myNick;
                holder.name.setText(result);
                holder.list_item_layout.setTag(R.id.userId, username);
                // Group rows store this fixed marker under the name tag. Person rows put their
                // nickname there instead.
                holder.list_item_layout
                        .setTag(R.id.name, "thisisagroup777");
                // A recycled view may still hold the profile listener from a person row, so it is
                // cleared for groups.
                holder.avatar.setOnClickListener(null);
            } else {
                // Reset first so a recycled view does not show the previous row's avatar while the
                // new image loads.
                holder.avatar.setImageResource(R.drawable.default_avatar);
                String avatar = obj.getString("avatar");
                String nickName;

                // These fixed fallback values are used when the row has no nickname or no id.
                if (obj.has("nickName"))
                    nickName = obj.getString("nickName");
                else
                    nickName = "张三";

                String id;
                if (obj.has("id"))
                    id = obj.getString("id");
                else
                    id = "passport_70002";

                // An avatar path shorter than 10 characters counts as none, and the built-in
                // picture is chosen by gender; any value other than "男" gets the woman avatar. A
                // longer path is appended to the image server base.
                if (avatar.length() < 10) {
                    if (obj.getString("gender").equals("男"))
                        holder.avatar.setImageResource(R.drawable.avatar_man);
                    else
                        holder.avatar.setImageResource(R.drawable.avatar_woman);
                } else
                    MyImageLoader.getInstance().displayImage(
                            Setting.getServer(Setting.IMAGE_SERVER_KEY) + avatar,
                            holder.avatar);
                holder.list_item_layout.setTag(R.id.key, username);
                holder.list_item_layout.setTag(R.id.userId, id);
                holder.list_item_layout.setTag(R.id.avatar, avatar);
                holder.list_item_layout.setTag(R.id.name, nickName);
                holder.list_item_layout.setTag(R.id.position, position);
                holder.name.setText(nickName);

                holder.avatar.setTag(R.id.userId, id);
                holder.avatar.setTag(R.id.avatar, avatar);
                holder.avatar.setTag(R.id.name, nickName);
                holder.avatar.setOnClickListener(mListener);
            }

            if (obj.getInt("myMsgCount") != 0) {
                // 把最后一条消息的内容作为item的message内容
                EMMessage lastMessage = GameFriendContactsFragment.myEMMessageMap.get(String.valueOf(position));
                if (lastMessage != null) {
                    holder.message.setText(
                            SmileUtils.getSmiledText(mContext, getMessageDigest(lastMessage, mContext)),
                            TextView.BufferType.SPANNABLE);
                    holder.time.setText(DateUtils.getTimestampString(new Date(lastMessage
                            .getMsgTime())));
                }
            }
            if (obj.getInt("myUnreadMsgCount") > 0) {
                // 显示与此用户的消息未读数
                holder.unreadLabel.setText(String.valueOf(obj.getInt("myUnreadMsgCount")));
                holder.unreadLabel.setVisibility(View.VISIBLE);
            } else {
                // 如果未读条数为0
                holder.unreadLabel.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // A missing key or bad cast ends up here. The row is logged and returned partly bound,
            // and the rest of the list still draws.
            Logger.error(LOGLEVEL, TAG, e);
        }

        return convertView;
    }

    /**
     * 获得会话格式化后的会话内容
     */
    private String getMessageDigest(EMMessage message, Context context) {
        // Builds the one-line preview. Received locations name the sender, images append the file
        // name, and text flagged "is_voice_call" gets a voice-call prefix. Unknown types return a
        // fixed string straight away.
        String digest = "";
        switch (message.getType()) {
            case LOCATION: // 位置消息
                if (message.direct == EMMessage.Direct.RECEIVE) {
                    digest = getString(context, R.string.location_recv);
                    digest = String.format(digest, message.getFrom());
                    break;
                } else {
                    digest = getString(context, R.string.location_prefix);
                }
                break;
            case IMAGE: // 图片消息
                ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
                digest = getString(context, R.string.picture) + imageBody.getFileName();
                break;
            case VOICE:// 语音消息
                digest = getString(context, R.string.voice);
                break;
            case VIDEO: // 视频
                digest = getString(context, R.string.video);
                break;
            case TXT: // 文本消息
                if (!message.getBooleanAttribute("is_voice_call", false)) {
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = txtBody.getMessage();
                } else {
                    TextMessageBody txtBody = (TextMessageBody) message.getBody();
                    digest = getString(context, R.string.voice_call) + txtBody.getMessage();
                }
                break;
            case FILE: // 普通文件消息
                digest = getString(context, R.string.file);
                break;
            default:
                System.err.println("error, unknow type");
                return "宇宙密码";
        }

        return digest;
    }

    String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public void initData(List<JSONObject> data) {
        // The list is kept by reference, so later changes to it show on the next refresh.
        mArray = data;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        TextView name;
        TextView unreadLabel;
        TextView message;
        TextView time;
        ImageView avatar;
        RelativeLayout list_item_layout;
        TextView txtFriendsDelete;
    }
}
