package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.FriendsCenterActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.DemoApplication;
import com.easemob.chatuidemo.activity.ChatActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Chat: from a friend's page, the conversations list, group chat, delete, conflict; incoming voice call. */
public class ChatTest extends AppTesting {

    @Before
    public void data() throws Exception {
        // The chat library starts once per process; each test is a new process for the app.
        Field f = DemoApplication.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        EMChatManager.getInstance().logout();
        MyPage.sMyFriendId.clear();
        replyFrom("friends");
        loggedIn();
    }

    private static FragmentWrapperActivity page(int cls) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
        it.putExtra(FragmentWrapperActivity.FRAGMENT_CLASS, cls);
        return start(FragmentWrapperActivity.class, it);
    }

    private static void say(String from, String text) {
        EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        m.setFrom(from);
        m.setReceipt("passport_10001");
        m.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().receiveMessage(m);
        settle();
    }

    @Test
    public void chatFromFriendsPage() throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FriendsCenterActivity.class)
                .putExtra("userId", "passport_10002").putExtra("name", "阿明").putExtra("url", "");
        FriendsCenterActivity center = start(FriendsCenterActivity.class, it);
        click(center, R.id.imgSendInfo);
        ChatActivity chat = (ChatActivity) follow(nextStarted());
        assertEquals("阿明", text(chat, R.id.hxChatTitle));
        type(chat, R.id.hxChatInput, "周六跑步吗");
        click(chat, R.id.hxChatSend);
        type(chat, R.id.hxChatInput, "七点");
        click(chat, R.id.hxChatSend);
        say("passport_10002", "好啊");
        ListView msgs = (ListView) chat.findViewById(R.id.hxChatList);
        System.out.println("TEXTS " + texts(msgs));
        FragmentWrapperActivity list = page(2);
        System.out.println("TEXTS2 " + texts(list.findViewById(R.id.listGameFriends)));
    }

    /** Swipes the row left and taps its delete button. */
    private static void delete(View row) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 10, 0));
        row.findViewById(R.id.txtFriendsDelete).performClick();
        settle();
    }

    @Test
    public void groupChatWithTwoFriendsThenDeleteIt() throws Exception {
        FragmentWrapperActivity list = page(2);
        click(list, R.id.txtAction);
        Intent inv = nextStarted();
        Activity invite = follow(inv);
        ListView friends = (ListView) invite.findViewById(R.id.listGameFriends);
        System.out.println("TEXTS0 " + texts(friends));
        friends.getChildAt(0).findViewById(R.id.layImgSelected).performClick();
        friends.getChildAt(1).findViewById(R.id.layImgSelected).performClick();
        click(invite, R.id.txtCheckedTrue);
        shadowOf(list).receiveResult(inv, Activity.RESULT_OK, shadowOf(invite).getResultIntent());
        settle();
        Intent ci = nextStarted();
        ChatActivity chat = (ChatActivity) follow(ci);
        System.out.println("TITLE " + text(chat, R.id.hxChatTitle) + " " + ci.getExtras());
        type(chat, R.id.hxChatInput, "大家好");
        click(chat, R.id.hxChatSend);
        shadowOf(list).receiveResult(ci, Activity.RESULT_CANCELED, null);
        settle();
        ListView rows = (ListView) list.findViewById(R.id.listGameFriends);
        System.out.println("TEXTS " + texts(rows));
        delete(rows.getChildAt(1));
        System.out.println("TEXTS2 " + texts(rows));
    }

    @Test
    public void conflictIsToldAndChatLogsInAgain() {
        FragmentWrapperActivity list = page(2);
        EMChatManager.getInstance().disconnect("conflict");
        settle();
        System.out.println("DLG " + dialog() + " " + com.dalvatra.iyuesai.helper.Setting.getItem("huanxin_logined"));
        System.out.println("MSG " + shadowOf((android.app.AlertDialog) dialog()).getMessage());
        ((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        System.out.println("AFTER " + com.dalvatra.iyuesai.helper.Setting.getItem("huanxin_logined") + " " + EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void incomingVoiceCallShowsCallersName() throws Exception {
        page(2);
        EMChatManager.getInstance().receiveVoiceCall("passport_10002");
        settle();
        assertEquals("passport_10002", server.last("GetUserInfo.json").param("userId"));
        Intent call = nextStarted();
        System.out.println("CALL " + call);
        Activity a = follow(call);
        System.out.println("TEXTS " + texts(a.getWindow().getDecorView()));
    }
}
