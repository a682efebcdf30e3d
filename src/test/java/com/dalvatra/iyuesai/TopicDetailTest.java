/*
 * Checks the topic screen against stub replies, sharing the topic data and the view helpers of
 * TopicBrowseTest. Before each test, the like reply is made to depend on the request's action, and
 * the static set of liked ids is cleared. The main test opens a topic from a tag list row. It
 * likes and unlikes, comments, replies to and deletes a comment, returns the counts to the row and
 * reports the topic. The other tests check that a blank comment is refused and that only one's own
 * comment can be deleted. They also check that a failed topic load blocks liking and that
 * logged-out actions lead to login.
 */
package com.dalvatra.iyuesai;

import static com.dalvatra.iyuesai.TopicBrowseTest.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.CommentActivity;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.TagTopicListActivity;
import com.dalvatra.iyuesai.view.TopicDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Reading a topic: its comments, like and unlike, comment, reply, delete an own comment, report. */
public class TopicDetailTest extends AppTesting {

    @Before
    public void data() throws Exception {
        TopicBrowseTest.topicData();
        // The like reply is computed per request: action "1" (like) answers a count of 9, any
        // other action answers 8.
        server.answer("LikeTopic.json", r -> "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"likeCount\":"
                + ("1".equals(r.param("action")) ? 9 : 8) + "}}}");
        // MyPage.sLikesId is static and outlives a test, so it is cleared to keep an earlier like
        // from making this topic start as liked.
        MyPage.sLikesId.clear();
    }

    /** The topic screen as a list row opens it. */
    private TopicDetailActivity open() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        it.putExtra("topicId", 701);
        // The topic id and list position are the extras a list row puts on the intent it starts.
        it.putExtra("position", 0);
        return start(TopicDetailActivity.class, it);
    }

    @Test
    public void readLikeCommentReplyDeleteAndReport() throws Exception {
        loggedIn();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), TagTopicListActivity.class);
        it.putExtra("tagId", 603);
        it.putExtra("name", "减脂");
        TagTopicListActivity list = start(TagTopicListActivity.class, it);
        // The row is the first child of the list on the pager's shown page; it is kept so the
        // counts it takes on return can be checked.
        View row = ((ListView) TopicBrowseTest.shown((ViewGroup) list.findViewById(R.id.vpHome)).findViewById(R.id.listGame)).getChildAt(0);
        clickText(row, "奥森夜跑路线分享");
        Intent req = nextStarted();
        TopicDetailActivity a = (TopicDetailActivity) follow(req);
        View root = a.getWindow().getDecorView();
        assertEquals("701", server.last("GetTopicComment.json").param("topicId"));
        assertTrue(texts(root).containsAll(Arrays.asList("晨跑老李", "奥森南门出发，十公里一圈，晚上人少路灯亮。", "8", "2")));
        assertTrue(TopicBrowseTest.find(root, "跑步的小王:  周六一起") != null);

        // Three clicks alternate: like (action 1, count 9), unlike (action 2, count 8), like again
        // (action 1).
        click(a, R.id.layLike);
        assertEquals("9", text(a, R.id.txtLikeCount2));
        click(a, R.id.layLike);
        assertEquals("2", server.last("LikeTopic.json").param("action"));
        assertEquals("8", text(a, R.id.txtLikeCount2));
        click(a, R.id.layLike);
        assertEquals("1", server.last("LikeTopic.json").param("action"));

        type(a, R.id.editContent, "算我一个");
        click(a, R.id.txtContentSend);
        StubServer.Request r = server.last("PublishComment.json");
        assertEquals("701", r.param("topicId"));
        assertEquals("算我一个", r.form.get("content"));
        // Selecting the comment and then the reply command makes the next send a reply to comment
        // 801 instead of a new comment.
        clickText(root, "周六一起");
        click(a, R.id.txtTopicReply);
        type(a, R.id.editContent, "收到");
        click(a, R.id.txtContentSend);
        r = server.last("PublishComment.json");
        assertEquals("801", r.param("commentId"));
        assertEquals("收到", r.form.get("content"));
        clickText(root, "周六一起");
        // Deleting the selected own comment sends its id 801 to DeleteUserReply.do.
        click(a, R.id.txtTopicDelete);
        assertEquals("801", server.last("DeleteUserReply.do").param("replyId"));

        PublishTopicTest.back(list, req, a); // the list row takes the new counts
        // The topic ended liked after three clicks, so the row shows the count 9.
        assertEquals("9", ((android.widget.TextView) row.findViewById(R.id.txtLikeCount)).getText().toString());

        // The report screen sends the text with type topic and the topic's id as objId, then
        // finishes.
        click(a, R.id.txtTopicReport);
        CommentActivity report = (CommentActivity) follow(nextStarted());
        type(report, R.id.edtContent, "广告");
        click(report, R.id.txtAction);
        r = server.last("ReportIssue.json");
        assertEquals("topic", r.form.get("type"));
        assertEquals("701", r.form.get("objId"));
        assertEquals("广告", r.form.get("content"));
        assertTrue(report.isFinishing());
    }

    @Test
    public void emptyCommentRefusedAndOnlyOwnCommentsDeletable() throws Exception {
        loggedIn();
        TopicDetailActivity a = open();
        View root = a.getWindow().getDecorView();
        // Only spaces count as empty, so the send must record no comment request.
        type(a, R.id.editContent, "   ");
        click(a, R.id.txtContentSend);
        assertNull(server.last("PublishComment.json"));
        clickText(root, "周六一起");
        // The delete command is shown for one's own comment.
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtTopicDelete).getVisibility());
        ((ListView) a.findViewById(R.id.listComment)).scrollListBy(1000);
        settle();
        clickText(root, "晨跑老李 回复 跑步的小王:  好的");
        // For someone else's comment the delete command stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.txtTopicDelete).getVisibility());
    }

    @Test
    public void likeDoesNothingWhenTopicFailsToLoad() throws Exception {
        loggedIn();
        // With the topic info failing there is no topic to like, so the click sends nothing.
        server.reply("GetTopicInfo.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        TopicDetailActivity a = open();
        click(a, R.id.layLike);
        assertNull(server.last("LikeTopic.json"));
    }

    @Test
    public void loggedOutLikeCommentAndReportAskForLogin() {
        TopicDetailActivity a = open();
        type(a, R.id.editContent, "算我一个");
        // Without a session, each of like, send and report starts the login screen and sends no
        // request.
        for (int id : new int[] {R.id.layLike, R.id.txtContentSend, R.id.txtTopicReport}) {
            click(a, id);
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        assertNull(server.last("LikeTopic.json"));
        assertNull(server.last("PublishComment.json"));
    }
}
