package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Umeng social's config: the SSO handlers registered, found by their request code. */
public class SocializeConfig {
    private static final SocializeConfig sInstance = new SocializeConfig();
    private final List<UMSsoHandler> mHandlers = new ArrayList<UMSsoHandler>();

    public static SocializeConfig getSocializeConfig() {
        return sInstance;
    }

    public void setSsoHandler(UMSsoHandler handler) {
        for (int i = 0; i < mHandlers.size(); i++) {
            if (mHandlers.get(i).getRequestCode() == handler.getRequestCode()) {
                mHandlers.set(i, handler);
                return;
            }
        }
        mHandlers.add(handler);
    }

    /** null for a request code no registered handler owns. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler handler : mHandlers) {
            if (handler.getRequestCode() == requestCode) {
                return handler;
            }
        }
        return null;
    }
}
