// Stand-in for the chat SDK (com.easemob): the SDK entry point. init hands the application
// context to the in-process chat manager, which logs the last user back in.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat sInstance = new EMChat();
    boolean debugMode;

    public static EMChat getInstance() {
        return sInstance;
    }

    public void init(Context appContext) {
        EMChatManager.getInstance().init(appContext.getApplicationContext());
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
