/*
 * Drives the my-topics screen against the topics reply set. A row's delete icon opens a
 * confirmation, and confirming sends the topic id and drops the row. The comments tab does the
 * same for replies and then reloads the comment list. The home screen reached from the settings
 * menu also lists the remaining topic. When the delete reply is an error, the row must stay and
 * the server-error toast must appear. deleteTopic serves both tests and expects the current pager
 * page to be filled already.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvatra.iyuesai.view.MyHomeActivity;
import com.dalvatra.iyuesai.view.MyTopicListActivity;
import com.dalvatra.iyuesai.view.SettingNewestActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** My topics and my comments, and deleting them. */
public class MyTopicsTest extends AppTesting {

    /**
     * Runs before each test, so every screen started afterwards reads the topics replies as a
     * logged-in user.
     */
    @Before
    public void data() throws Exception {
        replyFrom("topics");
        loggedIn();
    }

    /** Asks to delete the topic in the row at pos, and confirms. */
    private static void deleteTopic(MyTopicListActivity a, int pos) {
        View page = TopicBrowseTest.shown((ViewGroup) a.findViewById(R.id.vpMyTopicList));
        ((ListView) page.findViewById(R.id.listMyTopic)).getChildAt(pos).findViewById(R.id.imgDelete).performClick();
        // Runs pending work after the click, so the confirmation views exist before their text is
        // read.
        settle();
        assertEquals("是否确定删除该话题?", text(a, R.id.txtFriendMenuDis));
        click(a, R.id.txtFriendMenuDel);
    }

    @Test
    public void myTopicsAndCommentsAndDeleting() throws Exception {
        MyTopicListActivity a = start(MyTopicListActivity.class);
        ViewGroup vp = (ViewGroup) a.findViewById(R.id.vpMyTopicList);
        assertEquals("3650", server.last("GetUserTopic.json").param("pageSize"));
        assertTrue(texts(TopicBrowseTest.shown(vp)).containsAll(Arrays.asList("第一次跑半马", "护膝哪款好")));
        deleteTopic(a, 1);
        // Row 1 holds the second topic, and its id 712 comes from the stub's topics data.
        assertEquals("712", server.last("DeleteUserTopic.json").param("topicId"));
        assertTrue(!texts(TopicBrowseTest.shown(vp)).contains("护膝哪款好"));

        click(a, R.id.txtMyComment);
        View page = TopicBrowseTest.shown(vp);
        // The comments tab replaces the shown page, so the list is fetched again from the pager.
        assertTrue(texts(page).get(0).startsWith("周六一起"));
        page.findViewById(R.id.imgCommentDelete).performClick();
        settle();
        assertEquals("是否确定删除该评论?", text(a, R.id.txtFriendMenuDis));
        click(a, R.id.txtFriendMenuDel);
        assertEquals("801", server.last("DeleteUserReply.do").param("replyId"));
        // A second GetUserComment request shows that deleting a comment reloads the list.
        assertEquals(2, server.requests("GetUserComment.json").size());

        click(start(SettingNewestActivity.class), R.id.menu_myHome);
        // follow turns the intent started by the menu into the home activity.
        MyHomeActivity home = (MyHomeActivity) follow(nextStarted());
        assertTrue(texts(home.getWindow().getDecorView()).contains("第一次跑半马"));
    }

    @Test
    public void failedDeleteKeepsTopic() throws Exception {
        // The delete reply is an error body, so the topic at row 0 must survive.
        server.reply("DeleteUserTopic.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        MyTopicListActivity a = start(MyTopicListActivity.class);
        deleteTopic(a, 0);
        assertTrue(texts(TopicBrowseTest.shown((ViewGroup) a.findViewById(R.id.vpMyTopicList))).contains("第一次跑半马"));
        assertEquals("服务器发生错误了，请重试", ShadowToast.getTextOfLatestToast());
    }
}
