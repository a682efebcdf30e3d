/*
 * Tests chat built on the Easemob SDK with friend fixtures: opening a chat from a friend's page, a
 * group chat started from the friends tab, conversation rows and their deletion, a login conflict,
 * and incoming voice calls. Messages from others are injected with say(), which settles so the UI
 * has handled them before the checks run. The friends tab (the GAME_FRIEND page) lists
 * conversations, and tests compare the texts of its rows with what was sent and received.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.FriendsCenterActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.VoiceCallActivity;
import com.easemob.util.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/** Chat: from a friend's page, the conversations list, group chat, delete, conflict; incoming voice call. */
public class ChatTest extends AppTesting {

    /**
     * MyPage.sMyFriendId is static and so persists from test to test; it is cleared first, then
     * friend fixtures are loaded and the user is logged in.
     */
    @Before
    public void data() throws Exception {
        MyPage.sMyFriendId.clear();
        replyFrom("friends");
        loggedIn();
    }

    /**
     * Builds an incoming text message from the given user to passport_10001 and hands it to the
     * chat manager as if it had been received.
     */
    private static void say(String from, String text) {
        EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        m.setFrom(from);
        m.setReceipt("passport_10001");
        m.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().receiveMessage(m);
        settle();
    }

    /**
     * Opens a friend's page for userId with the name 小周 and an empty avatar url.
     */
    private static FriendsCenterActivity friendsPage(String userId) {
        return start(FriendsCenterActivity.class, new Intent(RuntimeEnvironment.getApplication(), FriendsCenterActivity.class)
                .putExtra("userId", userId).putExtra("name", "小周").putExtra("url", ""));
    }

    @Test
    public void chatFromFriendsPageShowsInConversations() throws Exception {
        click(friendsPage("passport_10005"), R.id.imgSendInfo);
        ChatActivity chat = (ChatActivity) follow(nextStarted());
        assertEquals("小周", text(chat, R.id.hxChatTitle));
        type(chat, R.id.hxChatInput, "周六打球吗");
        click(chat, R.id.hxChatSend);
        type(chat, R.id.hxChatInput, "七点");
        click(chat, R.id.hxChatSend);
        say("passport_10005", "好啊");
        EMMessage last = EMChatManager.getInstance().getConversation("passport_10005").getLastMessage();
        String time = DateUtils.getTimestampString(new Date(last.getMsgTime()));
        // The chat list must show a time text before each of the three messages; the expected list
        // uses the last message's formatted time for all three.
        assertEquals(Arrays.asList(time, "周六打球吗", time, "七点", time, "好啊"), texts(chat.findViewById(R.id.hxChatList)));
        // Opening the conversations page must fetch the friend's info by userId, and row 1 must
        // show the name, the time and the last message.
        ListView rows = (ListView) page(FragmentWrapperActivity.GAME_FRIEND).findViewById(R.id.listGameFriends);
        assertEquals("passport_10005", server.last("GetUserInfo.json").param("userId"));
        assertEquals(Arrays.asList("小周", time, "好啊"), texts(rows.getChildAt(1)));
    }

    /** Swipes the row left and taps its delete button. */
    private static void delete(View row) {
        // A move of 50 px to the left (x 200 to 150) with no UP event; the delete button is then
        // clicked directly.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 10, 0));
        row.findViewById(R.id.txtFriendsDelete).performClick();
        settle();
    }

    @Test
    public void groupChatWithTwoFriendsThenDeleteIt() throws Exception {
        FragmentWrapperActivity list = page(FragmentWrapperActivity.GAME_FRIEND);
        click(list, R.id.txtAction);
        Intent inv = nextStarted();
        Activity invite = follow(inv);
        ListView friends = (ListView) invite.findViewById(R.id.listGameFriends);
        // The first two friends are selected, and the picker's result is handed back by hand with
        // RESULT_OK; the list must then start a chat for a new group owned by passport_10001.
        friends.getChildAt(0).findViewById(R.id.layImgSelected).performClick();
        friends.getChildAt(1).findViewById(R.id.layImgSelected).performClick();
        click(invite, R.id.txtCheckedTrue);
        shadowOf(list).receiveResult(inv, Activity.RESULT_OK, shadowOf(invite).getResultIntent());
        settle();
        Intent ci = nextStarted();
        ChatActivity chat = (ChatActivity) follow(ci);
        assertEquals("群聊", text(chat, R.id.hxChatTitle));
        EMGroup group = EMGroupManager.getInstance().getGroup(ci.getStringExtra("groupId"));
        assertEquals("passport_10001", group.getOwner());
        type(chat, R.id.hxChatInput, "大家好");
        click(chat, R.id.hxChatSend);
        // Returning from the chat with RESULT_CANCELED must refresh the list: row 1 is then the
        // group, titled 群聊 with 大家好 as its third text, and deleting it must leave one row and no
        // groups.
        shadowOf(list).receiveResult(ci, Activity.RESULT_CANCELED, null);
        settle();
        ListView rows = (ListView) list.findViewById(R.id.listGameFriends);
        assertEquals("群聊", texts(rows.getChildAt(1)).get(0));
        assertEquals("大家好", texts(rows.getChildAt(1)).get(2));
        delete(rows.getChildAt(1));
        assertEquals(1, rows.getChildCount());
        assertEquals(0, EMGroupManager.getInstance().getAllGroups().size());
    }

    @Test
    public void conflictIsToldAndChatLogsInAgain() {
        page(FragmentWrapperActivity.GAME_FRIEND);
        // A disconnect with reason "conflict" must show the alert and leave no current user;
        // pressing OK must log passport_10001 in again.
        EMChatManager.getInstance().disconnect("conflict");
        settle();
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("您的聊天账号已在其他设备登录", shadowOf(d).getMessage());
        assertEquals(null, EMChatManager.getInstance().getCurrentUser());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("passport_10001", EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void chatRefusedWithOneselfAndWithWhoHidesChat() throws Exception {
        // Chatting with one's own passport must give a toast; a timeline with hideChat 1 must give
        // the hideCharAlert dialog and start no activity.
        click(friendsPage("passport_10001"), R.id.imgSendInfo);
        assertEquals("不能和自己聊天！", ShadowToast.getTextOfLatestToast());
        server.reply("GetUserTimeline.json", file("friends/GetUserTimeline.json").replace("\"hideChat\":0", "\"hideChat\":1"));
        click(friendsPage("passport_10005"), R.id.imgSendInfo);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hideCharAlert),
                shadowOf((AlertDialog) dialog()).getMessage());
        assertEquals(null, nextStarted());
    }

    @Test
    public void incomingVoiceCallShowsCallersName() throws Exception {
        page(FragmentWrapperActivity.GAME_FRIEND);
        // An incoming call must request the caller's info and show the returned name; when that
        // request fails with a 500 body, the call screen must show the raw id passport_10008
        // instead.
        EMChatManager.getInstance().receiveVoiceCall("passport_10005");
        settle();
        assertEquals("passport_10005", server.last("GetUserInfo.json").param("userId"));
        Activity call = follow(nextStarted());
        assertTrue(call instanceof VoiceCallActivity);
        assertEquals("小周", text(call, R.id.hxCallName));
        server.reply("GetUserInfo.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        EMChatManager.getInstance().receiveVoiceCall("passport_10008");
        settle();
        assertEquals("passport_10008", text(follow(nextStarted()), R.id.hxCallName));
    }
}
