package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * Stand-in for Umeng social's SSO handler: one per platform, owning one activity request code.
 * The stand-in opens no platform screen, so no result ever comes back for it.
 */
public abstract class UMSsoHandler {
    private final int mRequestCode;

    UMSsoHandler(int requestCode) {
        mRequestCode = requestCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
