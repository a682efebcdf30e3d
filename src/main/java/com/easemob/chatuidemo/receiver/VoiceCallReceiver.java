/*
 * Turns an incoming voice-call broadcast into the incoming-call screen. It asks MyApplication for
 * the caller's profile and, when the reply arrives, starts VoiceCallActivity with the caller's
 * name, avatar and id. If the lookup fails, the screen is started with only the caller id the SDK
 * supplied.
 */
package com.easemob.chatuidemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.VoiceCallActivity;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.helper.IHttpCallback;

import org.json.JSONObject;

public class VoiceCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Acts only on the SDK's incoming-call action; any other action is ignored.
        if (intent.getAction().equals(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction())) {
            final String from = intent.getStringExtra("from");
            // A BaseActivity made with new is not attached and cannot take the reply, so the
            // profile comes from MyApplication.getUserInfo, which answers with the user object.
            MyApplication.getInstance().getUserInfo(from, new IHttpCallback() {
                @Override
                public void handle(int responseCode, Object retOjb) {
                    // A profile is used only when the code is 200 and an object came back; every
                    // other reply falls through to the raw caller id.
                    if (responseCode == 200 && retOjb != null) {
                        JSONObject jobj = (JSONObject) retOjb;
                        String avatar = jobj.optString("avatar");
                        // A missing nickName or id falls back to the caller id from the broadcast,
                        // while a missing avatar becomes an empty string.
                        String userName = jobj.optString("nickName", from);
                        String id = jobj.optString("id", from);
                        // The context here belongs to a receiver, not an activity, so
                        // FLAG_ACTIVITY_NEW_TASK is needed to start the screen.
                        context.startActivity(new Intent(context, VoiceCallActivity.class).
                                putExtra("username", userName).
                                putExtra("isComingCall", true).
                                putExtra("avatar", avatar).
                                putExtra("id", id).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {

                        // The fallback intent carries no avatar or id extras, so the call screen
                        // gets only the raw caller id as its name.
                        context.startActivity(new Intent(context, VoiceCallActivity.class).
                                putExtra("username", from).
                                putExtra("isComingCall", true).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }, false);
        }
    }
}
