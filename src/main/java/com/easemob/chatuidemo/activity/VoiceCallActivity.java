package com.easemob.chatuidemo.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.view.BaseActivity;

/**
 * The incoming voice call screen, started by VoiceCallReceiver. Extras: "username" (the caller's
 * nickname, or his chat id when his profile could not be read), "isComingCall", and when known
 * "avatar" and "id" (the caller's chat id). There is no audio: answering starts the call timer,
 * hanging up ends the call, which is recorded in the conversation as a voice-call text.
 */
public class VoiceCallActivity extends BaseActivity implements View.OnClickListener {
    private String mCaller;
    private boolean mAnswered;
    private boolean mEnded;
    private TextView mTxtStatus;
    private Chronometer mCallTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hx_voice_call);
        String username = getIntent().getStringExtra("username");
        String id = getIntent().getStringExtra("id");
        mCaller = id != null ? id : username;
        ((TextView) findViewById(R.id.hxCallName)).setText(username);
        ImageView avatar = (ImageView) findViewById(R.id.hxCallAvatar);
        avatar.setImageResource(R.drawable.default_avatar);
        String avatarPath = getIntent().getStringExtra("avatar");
        // Avatar paths shorter than 10 characters stand for none, as in the conversation list.
        if (avatarPath != null && avatarPath.length() >= 10) {
            MyImageLoader.getInstance().displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + avatarPath, avatar);
        }
        mTxtStatus = (TextView) findViewById(R.id.hxCallStatus);
        mTxtStatus.setText(getIntent().getBooleanExtra("isComingCall", true) ? "邀请你进行语音通话..." : "正在呼叫...");
        mCallTime = (Chronometer) findViewById(R.id.hxCallTime);
        findViewById(R.id.hxCallAnswer).setOnClickListener(this);
        findViewById(R.id.hxCallHangup).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hxCallAnswer:
                mAnswered = true;
                v.setVisibility(View.GONE);
                mTxtStatus.setText("通话中");
                mCallTime.setBase(SystemClock.elapsedRealtime());
                mCallTime.setVisibility(View.VISIBLE);
                mCallTime.start();
                break;
            case R.id.hxCallHangup:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        __endCall();
        super.finish();
    }

    /**
     * The call is kept in the conversation with the caller as a text flagged "is_voice_call".
     */
    private void __endCall() {
        if (mEnded || mCaller == null) {
            return;
        }
        mEnded = true;
        mCallTime.stop();
        EMMessage record = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        record.setFrom(mCaller);
        record.setReceipt(Setting.getUserId());
        record.setAttribute("is_voice_call", true);
        record.addBody(new TextMessageBody(mAnswered ? "通话时长 " + mCallTime.getText() : "已拒接"));
        EMChatManager.getInstance().saveMessage(record);
    }
}
