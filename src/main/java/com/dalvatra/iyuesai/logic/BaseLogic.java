/*
 * Acts as the base for the page-logic classes: it asks CacheManager for JSON at mPrefixUrl plus a
 * relative path. When the callback fires, it sends a local broadcast whose action is the caller
 * string, carrying the callback id and the response text. Subclasses set mPrefixUrl in their
 * constructors, and both getData and postData route through fetchData. Results come back only
 * through that broadcast, so the requesting component must register a receiver for its caller
 * action.
 */
package com.dalvatra.iyuesai.logic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.helper.CacheManager;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;

import java.util.Map;

public class BaseLogic {
    public static final String TAG = "BaseLogic";
    public static final int LOGLEVEL = 4;
    /**
     * LocalBroadcastManager.getInstance yields one shared manager for the process, so every logic
     * instance broadcasts through the same channel.
     */
    protected LocalBroadcastManager mBroadcast = LocalBroadcastManager.getInstance(MyApplication.getInstance());

    /**
     * Requests json from the server and broadcasts the result to the caller.
     *
     * @param updateUrl the request url for request json from server
     */
    protected void getData(final String caller, final int callBackId, String updateUrl, boolean forceUpdate) {
        // Plain requests pass no post body and leave caching to the caller's forceUpdate.
        fetchData(mPrefixUrl, caller, callBackId, updateUrl, forceUpdate, null);
    }

    protected void fetchData(String prefixUrl, final String caller, final int callBackId, String updateUrl, boolean forceUpdate, Map<String, String> postData) {
        CacheManager.getJson(prefixUrl, updateUrl, forceUpdate, new IHttpCallback() {
            @Override
            public void handle(int retCode, Object response) {
                try {
                    // The caller string becomes the Intent action, so receivers filter on it; the
                    // callbackId then tells apart several requests from the same caller.
                    final Intent intent = new Intent(caller);
                    Bundle bundle = new Bundle();
                    bundle.putInt("callbackId", callBackId);
                    // A null response makes toString throw; the catch below only logs it, so no
                    // broadcast is sent and the receiver never hears back.
                    bundle.putString("result", response.toString());
                    intent.putExtras(bundle);
                    mBroadcast.sendBroadcast(intent);
                    Logger.info(BaseLogic.LOGLEVEL, BaseLogic.TAG,
                            String.format("notifyObserver_%s_%d", caller, callBackId));
                } catch (Exception ex) {
                    Logger.error(BaseLogic.LOGLEVEL, BaseLogic.TAG, ex);
                }
            }
        }, postData);
    }

    protected void postData(final String caller, final int callBackId, String updateUrl, Map<String, String> postData) {
        // Requests with a body always pass true for forceUpdate, whatever the caller wants.
        fetchData(mPrefixUrl, caller, callBackId, updateUrl, true, postData);
    }

    /**
     * Stays null until a subclass constructor assigns it.
     */
    protected String mPrefixUrl;
}
