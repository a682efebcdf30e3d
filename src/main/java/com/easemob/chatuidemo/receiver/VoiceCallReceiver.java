package com.easemob.chatuidemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.VoiceCallActivity;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction())) {
            final String from = intent.getStringExtra("from");
            BaseActivity btemp = new BaseActivity();
            new FriendPage().getUserInfo(btemp.getNetcallTag(), btemp.prepareCallBack(new BaseActivity.ICallback() {
                @Override
                public void handle(int responseCode, boolean parseSuccess, JSONObject retOjb) throws JSONException {
                    if (responseCode == 200) {
                        JSONObject jobj = retOjb.getJSONObject("user");
                        String avatar = jobj.getString("avatar");
                        String userName = jobj.getString("nickName");
                        String id = jobj.getString("id");
                        context.startActivity(new Intent(context, VoiceCallActivity.class).
                                putExtra("username", userName).
                                putExtra("isComingCall", true).
                                putExtra("avatar", avatar).
                                putExtra("id", id).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {

                        context.startActivity(new Intent(context, VoiceCallActivity.class).
                                putExtra("username", from).
                                putExtra("isComingCall", true).
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }), Setting.getPassport(), from, false);
        }
    }
}
