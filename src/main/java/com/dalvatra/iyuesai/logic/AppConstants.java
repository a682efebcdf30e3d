/*
 * Holds string constants: WeChat and app identifiers, Intent extra keys for a message-display
 * screen, and key names for WeChat action and result fields.
 */
package com.dalvatra.iyuesai.logic;

public class AppConstants {

    // wechat
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Not final, so unlike the other constants it can be reassigned at runtime.
     */
    public static String APP_ID = "222222";

    public static class ShowMsgActivity {
        public static final String STitle = "showmsg_title";
        public static final String SMessage = "showmsg_message";
        public static final String BAThumbData = "showmsg_thumb_data";
    }

    public static final String WX_ACTION = "action";
    public static final String WX_ACTION_INVITE = "invite";    
    public static final String WX_RESULT = "result";
    public static final String WX_RESULT_CODE = "ret";
    public static final String WX_RESULT_MSG = "msg";
}
