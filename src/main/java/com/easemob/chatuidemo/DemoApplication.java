/*
 * Sets up the chat SDK once per process and keeps the signed-in user's state for the rest of the
 * app. init configures notifications and registers two receivers: one for incoming voice calls and
 * one that plays a notification sound for new messages. It also attaches a connection listener
 * that saves each status in Setting and rebroadcasts it locally. The singleton lazily caches the
 * user name, password and contact list from preferences and the local database. init must run
 * before getInstance or any instance method, because it sets applicationContext; close undoes the
 * receivers and the player.
 */
package com.easemob.chatuidemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.easemob.EMCallBack;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.db.DbOpenHelper;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.receiver.VoiceCallReceiver;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;

import java.util.Map;

public class DemoApplication {
    public static Context applicationContext;
    /**
     * Created by the first init call only; it stays null until then, so getInstance returns null
     * before init.
     */
    private static DemoApplication instance = null;
    private static final String TAG = "hxdemoApplication";
    private static final int LOGLEVEL = 4;
    private Map<String, User> contactList;
    private MediaPlayer mPlayer;
    private NewMessageBroadcastReceiver mReceiver;
    private VoiceCallReceiver mCallReceiver;

    private String userName = null;
    private String password = null;
    private static final String PREF_PWD = "pwd";
    public final String PREF_USERNAME = "username";

    public static String currentUserNick = "";
    protected static LocalBroadcastManager mBroadcast;
    /**
     * One shared listener for every connection event; each event writes the status to Setting
     * under "huanxin_logined" and sends it out through notifyConnection.
     */
    private static ConnectionListener sConnectListener = new MyConnectionListener();
    public static void init(Context context) {
        // Guards the whole setup, so repeated init calls do nothing. The instance is assigned
        // before the process-name check, so a process that returns early keeps a bare instance,
        // and later calls will not retry the setup.
        if (instance == null) {
            instance = new DemoApplication();
            applicationContext = context;
            int pid = android.os.Process.myPid();
            String processAppName = MyApplication.getAppName(pid, applicationContext);

            // 查不到进程名时不初始化SDK

            if (processAppName == null || processAppName.equals("")) {

                return;
            }

            Logger.info(LOGLEVEL, TAG, "init huanxin sdk");

            // SDK初始化
            EMChat.getInstance().init(applicationContext);
            // 设置debug模式
            EMChat.getInstance().setDebugMode(true);

            // These options are changed on the SDK's shared options object, so they only take
            // effect after EMChat has been initialised just above.
            EMChatOptions options = EMChatManager.getInstance().getChatOptions();

            options.setAcceptInvitationAlways(false);
            options.setNotifyBySoundAndVibrate(true);
            options.setNoticeBySound(true);
            options.setNoticedByVibrate(true);
            options.setUseSpeaker(true);

            // Builds the intent opened when a chat notification is tapped. For a one-to-one
            // message it carries the sender's id; for any other chat type it carries the recipient
            // id, which is the group id.
            options.setOnNotificationClickListener(new OnNotificationClickListener() {

                @Override
                public Intent onNotificationClick(EMMessage message) {
                    Intent intent = new Intent(applicationContext, ChatActivity.class);
                    EMMessage.ChatType chatType = message.getChatType();
                    if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
                        intent.putExtra("userId", message.getFrom());
                        intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
                    } else { // 群聊信息
                        // message.getTo()为群聊id
                        intent.putExtra("groupId", message.getTo());
                        intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
                    }
                    return intent;
                }
            });


            // Supplies fixed notification text and title. For the summary line, 3 senders and 7
            // messages give "3个赛友，发来了7条消息".
            options.setNotifyText(new OnMessageNotifyListener() {
                @Override
                public String onNewMessageNotify(EMMessage message) {
                    // 设置状态栏的消息提示
                    return "赛友给你发来了一条消息哦";
                }

                /**
                 * 设置多条新消息的提示文字
                 */
                @Override
                public String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum) {
                    return fromUsersNum + "个赛友，发来了" + messageNum + "条消息";
                }

                /**
                 * 设置通知标题
                 */
                @Override
                public String onSetNotificationTitle(EMMessage message) {
                    return "爱约赛";
                }

                @Override
                public int onSetSmallIcon(EMMessage message) {
                    return 0;
                }
            });

            // Incoming voice calls are handled by VoiceCallReceiver, which is registered on the
            // application context so it is not tied to any activity's lifetime.
            IntentFilter callFilter = new IntentFilter(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction());
            instance.mCallReceiver = new VoiceCallReceiver();
            applicationContext.registerReceiver(instance.mCallReceiver, callFilter);
            EMChatManager.getInstance().addConnectionListener(sConnectListener);

            instance.mReceiver = new NewMessageBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
            // Sets this receiver's place among the new-message receivers when the broadcast is
            // ordered. A higher number is called earlier.
            intentFilter.setPriority(3);
            context.registerReceiver(instance.mReceiver, intentFilter);

            // The default notification ringtone is prepared once here and replayed by
            // NewMessageBroadcastReceiver. If preparing fails, the error is only logged.
            instance.mPlayer = new MediaPlayer();
            try {
                instance.mPlayer.setDataSource(applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                instance.mPlayer.prepare();
            } catch (Exception e) {
                Logger.error(LOGLEVEL, TAG, e);
            }
        }
    }

    /**
     * Does nothing unless init has stored a context. Any exception from unregistering or releasing
     * is caught and ignored, including the case where init returned before registering the
     * receivers.
     */
    public static void close() {
        try {
            if (applicationContext != null) {
                applicationContext.unregisterReceiver(instance.mReceiver);
                instance.mPlayer.release();
                applicationContext.unregisterReceiver(instance.mCallReceiver);
            }
        }catch (Exception e) {

        }
    }

    public static class MyConnectionListener implements ConnectionListener {

        @Override
        public void onConnecting(String progress) {
            Setting.setItem("huanxin_logined", "connecting");
            Logger.info(LOGLEVEL, TAG, "hx-connecting");
            Logger.toast("连接聊天服务器中...");
            notifyConnection("connecting");
        }

        @Override
        public void onConnected() {
            if (Setting.isLoggined()) Logger.info(LOGLEVEL, TAG, "hx可以和赛友聊天啦");
            Setting.setItem("huanxin_logined", "login");
            notifyConnection("login");
        }

        @Override
        public void onDisConnected(String errorString) {
            // A disconnect whose error text contains "conflict" is reported as a separate
            // "conflict" status. Every other disconnect, including a null error string, becomes
            // "logout".
            if (errorString != null && errorString.contains("conflict")) {
                if (Setting.isLoggined()) Logger.error(LOGLEVEL, TAG, new Exception("hx您已经在其他设备登录聊天服务器"));
                Setting.setItem("huanxin_logined", "conflict");
                notifyConnection("conflict");
            } else {
                if (Setting.isLoggined()) Logger.info(LOGLEVEL, TAG, "hx连接不上聊天服务器");
                Setting.setItem("huanxin_logined", "logout");
                notifyConnection("logout");
            }
        }

        @Override
        public void onReConnected() {
            Setting.setItem("huanxin_logined", "login");
            Logger.info(LOGLEVEL, TAG, "hx-reconnected");
            notifyConnection("login");
        }

        @Override
        public void onReConnecting() {
            Setting.setItem("huanxin_logined", "connecting");
            Logger.info(LOGLEVEL, TAG, "hx-reconnecting");
            notifyConnection("connecting");
        }
    }

    /**
     * Sends a local "connect_status" broadcast whose "status" extra is one of "connecting",
     * "login", "conflict" or "logout". The LocalBroadcastManager is fetched from MyApplication on
     * first use and then reused.
     */
    private static void notifyConnection(String status) {
        if (mBroadcast == null) {
            mBroadcast = LocalBroadcastManager.getInstance(MyApplication.getInstance());
        }
        Intent intent = new Intent("connect_status");
        Bundle extras = new Bundle();
        extras.putString("status", status);
        intent.putExtras(extras);
        mBroadcast.sendBroadcast(intent);
        Logger.info(LOGLEVEL, TAG, "connection-status_notify:%s", status);
    }

    public static DemoApplication getInstance() {
        return instance;
    }

    /**
     * 获取内存中好友user list
     */
    public Map<String, User> getContactList() {
        // Loads the list from the database only when a user name is stored and nothing is cached
        // yet. Without a stored name it returns null. After setContactList(null) the next call
        // reloads from the database.
        if (getUserName() != null && contactList == null) {
            UserDao dao = new UserDao(applicationContext);
            // 获取本地好友user list到内存,方便以后获取好友list
            contactList = dao.getContactList();

        }
        return contactList;
    }

    /**
     * 设置好友user list到内存中
     */
    public void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }

    public void setStrangerList(Map<String, User> list) {
    }

    /**
     * 获取当前登陆用户名
     */
    public String getUserName() {
        // The stored value is read once and cached. While the preference is missing it stays null
        // and is read again on each call.
        if (userName == null) {
            userName = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PREF_USERNAME, null);
        }
        return userName;
    }

    public String getPassword() {
        if (password == null) {
            password = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PREF_PWD, null);
        }
        return password;
    }

    public void setUserName(String username) {
        // A null name is ignored. The cached name changes only after the preference commit
        // succeeds, so a failed write keeps the old value.
        if (username != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            if (pref.edit().putString(PREF_USERNAME, username).commit()) {
                userName = username;
            }
        }
    }

    public void setPassword(String pwd) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Unlike setUserName, null is accepted, and logout passes null. Once the commit succeeds
        // the cache is null, so the next getPassword reads preferences again.
        if (pref.edit().putString(PREF_PWD, pwd).commit()) {
            password = pwd;
        }
    }

    /**
     * 退出登录,清空数据
     */
    public void logout() {
        // 先调用sdk logout，在清理app中自己的数据
        EMChatManager.getInstance().logout();
        // Closes the local database after the SDK logout. The cached contacts are then dropped so
        // the next getContactList reads again. The stored user name is left in place.
        DbOpenHelper.getInstance(applicationContext).closeDB();
        setPassword(null);
        setContactList(null);
    }

    public static void login(String userName, String password, EMCallBack listener) {
        // Static pass-through to the SDK; the outcome arrives only through the given callback.
        EMChatManager.getInstance().login(userName, password, listener);
    }

    private static class NewMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Plays the sound prepared in init for each new-message broadcast this receiver gets.
            instance.mPlayer.start();
        }

    }
}
