/*
 * Robolectric tests that reach the message list from the personal centre's settings menu. They
 * check the list's rows, its unread tags, the detail screen and deletion against stub server
 * replies. messages() performs that navigation for each test. find locates a row by its exact
 * text, so that row's click target or parent can be used. Deletion is exercised twice in one test,
 * first against a failing reply and then against a succeeding one.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.GameDetailListActivity;
import com.dalvatra.iyuesai.view.MyMessageActivity;
import com.dalvatra.iyuesai.view.NoticeDetailActivity;
import com.dalvatra.iyuesai.view.SettingNewestActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** My messages from the personal centre's menu: the list, a message's detail and link, deleting one. */
public class MessagesTest extends AppTesting {
    private static final String INVITE = "晨跑老李邀请你参加城市夜跑挑战赛";

    private MyMessageActivity messages() throws Exception {
        FragmentWrapperActivity me = PersonalCenterTest.centre();
        click(me, R.id.imgMyHomeSetting);
        SettingNewestActivity menu = (SettingNewestActivity) follow(nextStarted());
        click(menu, R.id.menu_myMessage);
        // Choosing the menu's message entry is expected to have reset the static unread count to 0
        // before the list opens.
        assertEquals(0, MyPage.sUnReadedMsgCount);
        return (MyMessageActivity) follow(nextStarted());
    }

    /** The TextView under root showing text. */
    private static TextView find(View root, String text) {
        // Depth-first: the root is tested before its children, and the first exact match in child
        // order wins. null means no view under root shows the text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void listOpensDetailAndItsLink() throws Exception {
        MyMessageActivity a = messages();
        View pager = a.findViewById(R.id.vpMyMessage);
        assertTrue(texts(pager).containsAll(Arrays.asList(INVITE, "五一期间系统维护通知")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNewMessageTag).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txtNewNoticeTag).getVisibility());

        // Opening the invite starts the detail with type 2 and msgId m1, and the new-message tag
        // must be hidden afterwards.
        find(pager, INVITE).performClick();
        Intent it = nextStarted();
        assertEquals(2, it.getIntExtra("type", 0));
        assertEquals("m1", it.getStringExtra("msgId"));
        assertEquals(View.GONE, a.findViewById(R.id.txtNewMessageTag).getVisibility());

        NoticeDetailActivity d = (NoticeDetailActivity) follow(it);
        assertEquals("m1", server.last("GetMessage.json").query.get("messageId"));
        assertEquals("赛事邀请", text(d, R.id.txtNoticeTitle));
        assertEquals("晨跑老李邀请你一起参加城市夜跑挑战赛。", text(d, R.id.txtNoticeContent));
        assertEquals("2030-05-02 10:00:00", text(d, R.id.txtNoticeTime));
        click(d, R.id.txtLinkToDetial);
        Intent game = nextStarted();
        assertEquals(GameDetailListActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(101, game.getIntExtra("gameId", 0));
    }

    @Test
    public void deleteAsksAndRemovesOnlyWhenTheServerAgrees() throws Exception {
        MyMessageActivity a = messages();
        View pager = a.findViewById(R.id.vpMyMessage);
        server.reply("deleteMessage.do", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        // Round 0 gets an error reply, so a toast appears and the row stays; the reply is then
        // switched to success. Round 1 must then remove only that row. Both rounds must send
        // messageId m1.
        for (int round = 0; round < 2; round++) {
            ((View) find(pager, INVITE).getParent()).findViewById(R.id.imgDeleteMessage).performClick();
            settle();
            ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals("m1", server.last("deleteMessage.do").query.get("messageId"));
            if (round == 0) {
                assertEquals("删除不成功,请重试", ShadowToast.getTextOfLatestToast());
                assertTrue(texts(pager).contains(INVITE));
                server.reply("deleteMessage.do", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{}}}");
            }
        }
        settle();
        // Pairs both checks in one assert: the invite is gone while the maintenance notice
        // remains.
        assertEquals(Arrays.asList(false, true), Arrays.asList(texts(pager).contains(INVITE), texts(pager).contains("五一期间系统维护通知")));
        assertEquals(View.GONE, a.findViewById(R.id.txtNewMessageTag).getVisibility());
    }
}
