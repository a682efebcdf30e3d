// Stand-in for the chat SDK (com.easemob): texts (and icon) of the new-message notification.
package com.easemob.chat;

public interface OnMessageNotifyListener {
    String onNewMessageNotify(EMMessage message);

    String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum);

    String onSetNotificationTitle(EMMessage message);

    /** 0 means the default icon. */
    int onSetSmallIcon(EMMessage message);
}
