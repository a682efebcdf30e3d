/*
 * Fetches the home-page JSON from the content server. homePage issues one request, and the reply
 * arrives as a broadcast to the caller action.
 */
package com.dalvatra.iyuesai.logic;

import com.dalvatra.iyuesai.helper.Setting;

public class HomePage extends BaseLogic {
    public static final String TAG = "HomePage";
    public static final int LOGLEVEL = 4;
    public static final int INIT_DATA = 0;

    public HomePage() {
        mPrefixUrl = Setting.getServer(Setting.CONTENT_SERVER_KEY);
    }
    
    public void homePage(String caller, int callBackId, boolean forceUpdate) {
        String updateUrl = "HomePage.json";
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
}
