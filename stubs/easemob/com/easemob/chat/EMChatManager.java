// Stand-in for the chat SDK (com.easemob): a small chat manager working inside the process.
// Login/logout, conversations and messages in memory, the new-message broadcast (an ordered
// broadcast, extras "msgid" and "from") with its notification, the incoming-voice-call broadcast
// (extra "from"), and connection listeners. Callbacks and listeners run on the main thread.
// There is no chat server: the other side acts through receiveMessage, receiveVoiceCall and
// disconnect (e.g. disconnect("conflict") when the account logs in on another device).
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A single shared instance holds the logged-in user, the conversations and the listeners. It saves
 * the user name under "user" in shared preferences, so init logs that user back in through a
 * posted connected call. connected empties conversations and groups whenever the name differs from
 * the current user, then tells each listener. logout clears the user, the data and the saved name,
 * while disconnect clears only the user and the saved name, keeps conversations, and passes the
 * reason to listeners. A received message is dropped unless a user is logged in and init has
 * supplied a context. Otherwise it is stored as unread, broadcast, and, if the sound-and-vibrate
 * option is on, notified with counts of unread senders and messages: two conversations with 3 and
 * 1 unread give 2 users and 4 messages.
 */
public class EMChatManager {
    private static final String TAG = "EMChatManager";
    private static final String NEW_MESSAGE_ACTION = "com.easemob.chat.NEW_MESSAGE";
    private static final String INCOMING_VOICE_CALL_ACTION = "com.easemob.chat.INCOMING_VOICE_CALL";
    private static final String PREFS = "easemob_session";
    private static final String CHANNEL_ID = "chat_messages";
    private static final int NOTIFICATION_ID = 341;
    private static final int ERROR_INVALID_USER_OR_PASSWORD = 202;
    private static final int ERROR_NOT_LOGGED_IN = 201;
    private static final EMChatManager sInstance = new EMChatManager();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final EMChatOptions mOptions = new EMChatOptions();
    private final List<ConnectionListener> mListeners = new ArrayList<ConnectionListener>();
    private final Hashtable<String, EMConversation> mConversations = new Hashtable<String, EMConversation>();
    private Context mContext;
    private volatile String mCurrentUser;

    public static EMChatManager getInstance() {
        return sInstance;
    }

    /** From EMChat.init: the user still logged in from before is logged in again. */
    void init(Context appContext) {
        mContext = appContext;
        final String user = session().getString("user", null);
        if (user != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    connected(user);
                }
            });
        }
    }

    public EMChatOptions getChatOptions() {
        return mOptions;
    }

    public String getNewMessageBroadcastAction() {
        return NEW_MESSAGE_ACTION;
    }

    public String getIncomingVoiceCallBroadcastAction() {
        return INCOMING_VOICE_CALL_ACTION;
    }

    public void addConnectionListener(ConnectionListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /** The logged-in user name, or null. */
    public String getCurrentUser() {
        return mCurrentUser;
    }

    /** Fails only for an empty user name or password. */
    public void login(final String username, final String password, final EMCallBack callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
                    log("login failed: " + username);
                    callback.onError(ERROR_INVALID_USER_OR_PASSWORD, "invalid user or password");
                    return;
                }
                saveSession(username);
                connected(username);
                callback.onSuccess();
            }
        });
    }

    private void connected(String username) {
        if (!username.equals(mCurrentUser)) {
            clearData();
        }
        mCurrentUser = username;
        log("connected: " + username);
        for (ConnectionListener l : listeners()) {
            l.onConnected();
        }
    }

    public void logout() {
        mCurrentUser = null;
        clearData();
        saveSession(null);
    }

    /** The server drops the connection; errorString "conflict" means logged in elsewhere. */
    public void disconnect(final String errorString) {
        mCurrentUser = null;
        saveSession(null);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : listeners()) {
                    l.onDisConnected(errorString);
                }
            }
        });
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(mConversations);
    }

    /** The conversation with a user or group, made empty when there is none yet. */
    public EMConversation getConversation(String username) {
        synchronized (mConversations) {
            EMConversation conversation = mConversations.get(username);
            if (conversation == null) {
                conversation = new EMConversation(username);
                mConversations.put(username, conversation);
            }
            return conversation;
        }
    }

    public boolean deleteConversation(String username, boolean isGroup) {
        return mConversations.remove(username) != null;
    }

    public EMMessage getMessage(String msgId) {
        for (EMConversation conversation : getAllConversations().values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** The message joins its conversation at once; the callback follows on the main thread. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        final String user = mCurrentUser;
        if (user != null) {
            message.setFrom(user);
            getConversation(message.conversationKey()).addMessage(message);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (user == null) {
                    callback.onError(ERROR_NOT_LOGGED_IN, "not logged in to the chat server");
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /** Keeps a message locally (read), with no sending and no broadcast. */
    public void saveMessage(EMMessage message) {
        getConversation(message.conversationKey()).addMessage(message);
    }

    /** A message from the other side: it is stored unread, broadcast and notified. */
    public void receiveMessage(final EMMessage message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentUser == null || mContext == null) {
                    log("message dropped, not logged in");
                    return;
                }
                message.direct = EMMessage.Direct.RECEIVE;
                message.unread = true;
                getConversation(message.conversationKey()).addMessage(message);
                Intent intent = new Intent(NEW_MESSAGE_ACTION).setPackage(mContext.getPackageName());
                intent.putExtra("msgid", message.getMsgId());
                intent.putExtra("from", message.getFrom());
                mContext.sendOrderedBroadcast(intent, null);
                notifyMessage(message);
            }
        });
    }

    /** The other side calls. */
    public void receiveVoiceCall(final String from) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentUser == null || mContext == null) {
                    return;
                }
                mContext.sendBroadcast(new Intent(INCOMING_VOICE_CALL_ACTION)
                        .setPackage(mContext.getPackageName()).putExtra("from", from));
            }
        });
    }

    private void notifyMessage(EMMessage message) {
        if (!mOptions.notifyBySoundAndVibrate) {
            return;
        }
        int users = 0;
        int messages = 0;
        for (EMConversation c : getAllConversations().values()) {
            if (c.getUnreadMsgCount() > 0) {
                users++;
                messages += c.getUnreadMsgCount();
            }
        }
        OnMessageNotifyListener texts = mOptions.notifyListener;
        String title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        String ticker = message.getFrom();
        String text = ticker;
        int icon = 0;
        if (texts != null) {
            String custom = texts.onSetNotificationTitle(message);
            if (custom != null) title = custom;
            ticker = texts.onNewMessageNotify(message);
            text = texts.onLatestMessageNotify(message, users, messages);
            icon = texts.onSetSmallIcon(message);
        }
        if (icon == 0) icon = mContext.getApplicationInfo().icon;
        if (icon == 0) icon = android.R.drawable.stat_notify_chat;
        Intent open = null;
        if (mOptions.notificationClickListener != null) {
            open = mOptions.notificationClickListener.onNotificationClick(message);
        }
        if (open == null) {
            open = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(icon).setTicker(ticker).setContentTitle(title).setContentText(text)
                .setWhen(message.getMsgTime()).setAutoCancel(true);
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void clearData() {
        mConversations.clear();
        EMGroupManager.getInstance().clear();
    }

    private List<ConnectionListener> listeners() {
        synchronized (mListeners) {
            return new ArrayList<ConnectionListener>(mListeners);
        }
    }

    private SharedPreferences session() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void saveSession(String user) {
        if (mContext != null) {
            session().edit().putString("user", user).commit();
        }
    }

    private void log(String msg) {
        if (EMChat.getInstance().debugMode) {
            Log.d(TAG, msg);
        }
    }
}
