/*
 * Callbacks are posted to the main looper, and onError and onCancel are never called, unlike
 * Umeng's service, whose platform sign-in can fail or be cancelled.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng social's UMSocialService. It reaches no platform: every sign-in is granted
 * at once to a stand-in account of that platform (uid "standin_sina" or "standin_qq" with a
 * matching access_token), answered on the UI thread.
 */
public class UMSocialService {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    UMSocialService(String descriptor) {
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMAuthListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                Bundle value = new Bundle();
                for (Map.Entry<String, Object> e : __account(platform).entrySet()) {
                    value.putString(e.getKey(), e.getValue().toString());
                }
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.UMDataListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                // The info map holds only uid and access_token, unlike Umeng's, which also carries
                // the platform user's profile fields such as the screen name.
                listener.onComplete(200, __account(platform));
            }
        });
    }

    private static Map<String, Object> __account(SHARE_MEDIA platform) {
        String uid = "standin_" + platform.name().toLowerCase();
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("uid", uid);
        info.put("access_token", "token_" + uid);
        return info;
    }
}
