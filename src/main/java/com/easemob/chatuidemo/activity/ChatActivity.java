/*
 * Shows one chat conversation and sends text into it through the chat library's manager. onCreate
 * reads the extras, builds the list and looks up the conversation by the peer or group id.
 * __refresh then loads the conversation's messages into the adapter and clears the unread count.
 * It runs again on resume, after a message is sent and on every new-message broadcast, which is
 * received only between onResume and onPause. A failed send runs the static hxLoginCheck, which
 * reads the stored connection status to log in again or to report a conflict.
 */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.DemoApplication;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.SmileUtils;
import com.easemob.util.DateUtils;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.view.BaseActivity;
import com.dalvatra.iyuesai.view.InviteGameFriendActivity;
import com.dalvatra.iyuesai.view.LoginActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The chat screen: the messages of one conversation and a text box to send. Extras: "userId"
 * (one-to-one) or "groupId" (group), the type under "CHAP_TYPE" or "chatType" (1 single, the
 * default; 2 group), and "nickName"/"avatar" of the peer. A long press on a message forwards it
 * through InviteGameFriendActivity, which calls back forwardMessage on activityInstance.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ChatActivity";
    private static final int LOGLEVEL = 4;
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    private static final int REQUEST_FORWARD = 5;

    /**
     * Set in onCreate. onDestroy clears it only while it still points to this instance, so the
     * forward picker calls forwardMessage on the screen that opened it. It is null when no chat
     * screen exists.
     */
    public static ChatActivity activityInstance = null;
    /**
     * Static, so it is shared by every screen and at most one conflict alert shows at a time. It
     * is cleared when that alert is closed.
     */
    private static boolean sConflictShown;

    private int mChatType;
    private String mToChatUsername;
    private EMConversation mConversation;
    private EditText mEdtContent;
    private ListView mListMessage;
    private MessageAdapter mAdapter;
    /**
     * One object per activity, so the receiver registered in onResume is the same one unregistered
     * in onPause.
     */
    private final BroadcastReceiver mMsgReceiver = new NewMessageBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hx_chat);
        Intent intent = getIntent();
        // "CHAP_TYPE" wins when present, then "chatType", then single. Any value other than 2 is
        // handled as a one-to-one chat by the else branch.
        mChatType = intent.getIntExtra("CHAP_TYPE", intent.getIntExtra("chatType", CHATTYPE_SINGLE));
        String title;
        if (mChatType == CHATTYPE_GROUP) {
            mToChatUsername = intent.getStringExtra("groupId");
            EMGroup group = EMGroupManager.getInstance().getGroup(mToChatUsername);
            // Falls back to the group id when the group is not known locally or its nickname is
            // null or empty.
            title = (group != null && group.getNick() != null && !group.getNick().equals("")) ? group.getNick() : mToChatUsername;
        } else {
            mToChatUsername = intent.getStringExtra("userId");
            String nickName = intent.getStringExtra("nickName");
            title = (nickName == null || nickName.equals("")) ? mToChatUsername : nickName;
            // Returns at once when no nickname was passed, so opening a chat without one stores
            // nothing.
            __saveContact(nickName, intent.getStringExtra("avatar"));
        }
        ((TextView) findViewById(R.id.hxChatTitle)).setText(title);
        findViewById(R.id.hxChatBack).setOnClickListener(this);
        findViewById(R.id.hxChatSend).setOnClickListener(this);
        mEdtContent = (EditText) findViewById(R.id.hxChatInput);
        mListMessage = (ListView) findViewById(R.id.hxChatList);
        mAdapter = new MessageAdapter();
        mListMessage.setAdapter(mAdapter);
        mListMessage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's list directly, since the list has no header
                // rows.
                __forward(mAdapter.mMessages.get(position));
                return true;
            }
        });

        // Must follow the id lookup above and come before __refresh, which reads both
        // mConversation and the adapter.
        mConversation = EMChatManager.getInstance().getConversation(mToChatUsername);
        activityInstance = this;
        __refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed. Messages that arrive while paused are picked up by the
        // __refresh that follows.
        registerReceiver(mMsgReceiver, new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction()));
        __refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mMsgReceiver);
    }

    @Override
    protected void onDestroy() {
        // A newer chat screen may already have taken the field, and it is left in place then.
        if (activityInstance == this) {
            activityInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hxChatBack:
                finish();
                break;
            case R.id.hxChatSend:
                // Trimmed, so text made only of spaces is empty and sends nothing.
                __sendText(mEdtContent.getText().toString().trim());
                break;
        }
    }

    /**
     * The peer of a one-to-one chat joins the local contact cache.
     */
    private void __saveContact(String nickName, String avatar) {
        // Nothing is stored without a user id and a non-empty nickname. The avatar may be null.
        if (mToChatUsername == null || nickName == null || nickName.equals("")) {
            return;
        }
        try {
            User user = new User(mToChatUsername);
            user.setNick(nickName);
            user.setAvatar(avatar);
            new UserDao(this).saveContact(user);
            // The in-memory contact map is updated too, when the application object exists, so
            // lookups see the contact without rereading the database.
            Map<String, User> contacts = DemoApplication.getInstance() != null ? DemoApplication.getInstance().getContactList() : null;
            if (contacts != null) {
                contacts.put(mToChatUsername, user);
            }
        } catch (Exception e) {
            // A failed save is only logged, and the chat still opens.
            Logger.error(LOGLEVEL, TAG, e);
        }
    }

    private void __sendText(String content) {
        if (content.length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        // Only group chats set the chat type. A one-to-one message keeps the type it was created
        // with.
        if (mChatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.addBody(new TextMessageBody(content));
        // The receipt is the peer's user id or the group id, whichever onCreate read.
        message.setReceipt(mToChatUsername);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The box is cleared only on success, so the text of a failed send stays for
                // another try.
                mEdtContent.setText("");
                __refresh();
            }

            @Override
            public void onError(int code, String error) {
                Logger.error(LOGLEVEL, TAG, new Exception("send failed: " + error));
                Toast.makeText(ChatActivity.this, "发送失败，正在重新连接聊天服务器", Toast.LENGTH_SHORT).show();
                // A failed send checks the connection, which may log in again or show the conflict
                // alert.
                hxLoginCheck(ChatActivity.this);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void __forward(EMMessage message) {
        Intent intent = new Intent(this, InviteGameFriendActivity.class);
        intent.putExtra("userId", Setting.getUserId());
        intent.putExtra("type", InviteGameFriendActivity.CHAT_FORWARD);
        intent.putExtra("forward_msg_id", message.getMsgId());
        startActivityForResult(intent, REQUEST_FORWARD);
    }

    /**
     * Sends the message with the given id again, to one user.
     */
    public void forwardMessage(String forwardMsgId, String toUserId) {
        // Looks up the original by id in the chat library. An unknown id throws instead of sending
        // nothing.
        EMMessage source = EMChatManager.getInstance().getMessage(forwardMsgId);
        if (source == null) {
            throw new IllegalArgumentException("no message " + forwardMsgId);
        }
        // The copy has the original's type and body but no chat type set. It goes to one user with
        // no callback, so its outcome is not reported.
        EMMessage message = EMMessage.createSendMessage(source.getType());
        message.addBody(source.getBody());
        message.setReceipt(toUserId);
        EMChatManager.getInstance().sendMessage(message, null);
    }

    /**
     * Everything read here is shown, so the conversation has no unread message left.
     */
    private void __refresh() {
        // Every message is about to be shown, so the unread count is reset before the list is
        // loaded.
        mConversation.resetUnreadMsgCount();
        // The adapter takes the conversation's list as returned, and notifyDataSetChanged redraws
        // every row.
        mAdapter.mMessages = mConversation.getAllMessages();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Called when the chat connection is anything but "login". A dropped connection logs in
     * again; a conflict (the account logged in on another device) is told to the user, and the
     * chat is taken back when he closes the alert. Nothing is done while connecting.
     */
    public static void hxLoginCheck(Activity a) {
        // A user who is not logged in to the app is not checked for chat at all.
        if (!Setting.isLoggined()) {
            return;
        }
        // "connecting" and "login" do nothing, "conflict" shows the alert, and any other value
        // logs in again.
        String status = Setting.getItem("huanxin_logined");
        Logger.info(LOGLEVEL, TAG, "hxLoginCheck:%s", status);
        if (status.equals("connecting") || status.equals("login")) {
            return;
        }
        if (status.equals("conflict")) {
            // While an alert is up, further checks return, so alerts from several screens do not
            // stack.
            if (sConflictShown) {
                return;
            }
            sConflictShown = true;
            DialogUtil.alertCallback(a, "提示", "您的聊天账号已在其他设备登录", new IHttpCallback() {
                @Override
                public void handle(int retCode, Object response) {
                    // Cleared before logging in again, so a later conflict can alert once more.
                    sConflictShown = false;
                    // Logs in with a different second argument than the plain reconnect below.
                    LoginActivity.loginToHX(null, 1);
                }
            });
        } else {
            LoginActivity.loginToHX(null, 0);
        }
    }

    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any new-message broadcast reloads this conversation, even when the message belongs
            // to another one.
            __refresh();
        }
    }

    private class MessageAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount works before the first __refresh replaces it.
         */
        List<EMMessage> mMessages = new ArrayList<EMMessage>();

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they do not follow a message across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, and every field is set below, so no text or gravity from the
            // previous message remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.hx_chat_row, parent, false);
            }
            EMMessage message = mMessages.get(position);
            TextView time = (TextView) convertView.findViewById(R.id.hxChatRowTime);
            TextView content = (TextView) convertView.findViewById(R.id.hxChatRowContent);
            boolean received = message.direct == EMMessage.Direct.RECEIVE;
            String when = DateUtils.getTimestampString(new Date(message.getMsgTime()));
            // In a group the sender of each received message is named.
            time.setText(received && mChatType == CHATTYPE_GROUP ? message.getFrom() + "  " + when : when);
            String text;
            if (message.getBody() instanceof TextMessageBody) {
                text = ((TextMessageBody) message.getBody()).getMessage();
                // Call records saved by the voice call screen carry this flag, and the voice-call
                // label is put before their text.
                if (message.getBooleanAttribute("is_voice_call", false)) {
                    text = getString(R.string.voice_call) + text;
                }
            } else if (message.getBody() instanceof ImageMessageBody) {
                text = getString(R.string.picture) + ((ImageMessageBody) message.getBody()).getFileName();
            } else {
                // Other body types show only the name of the message type.
                text = message.getType().name();
            }
            // Smiley codes are replaced after the labels are added, so a code inside a file name
            // is replaced too.
            content.setText(SmileUtils.getSmiledText(ChatActivity.this, text), TextView.BufferType.SPANNABLE);
            // Received messages align left and sent ones right, for both the time and the text.
            int gravity = received ? Gravity.LEFT : Gravity.RIGHT;
            time.setGravity(gravity);
            content.setGravity(gravity);
            return convertView;
        }
    }
}
