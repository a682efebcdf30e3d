package com.umeng.message;

import android.content.Context;

/** Stand-in for Umeng push's PushAgent: there is no push service, so it does nothing. */
public class PushAgent {
    private static final PushAgent sInstance = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return sInstance;
    }

    public void enable() {
    }

    public void onAppStart() {
    }
}
