/*
 * Drives the appointment detail screen for appointment 201 against canned replies loaded by
 * replyFrom("appointments"), checking both what the screens show and which parameters each request
 * carries. Each test reaches the screen directly through detail() or by clicking a feed row,
 * follows the intents the app starts to the next screen, and reads the last request the stub
 * server recorded for an endpoint. Replies swapped in with server.reply before an action change
 * what the app sees next: a failing reload, a sign-up now pending, or an organiser passport equal
 * to the logged-in user's.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.AppointmentGameDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** One appointment: its data, participants, discussion, joining, and the organiser's approval. */
public class AppointmentDetailTest extends AppointmentTesting {

    /**
     * Starts the screen directly with the string extra "id" = "201", the same form that the feed
     * row's intent is checked to carry in openFromFeedShowsDataAndParticipants.
     */
    private static AppointmentGameDetailActivity detail() throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AppointmentGameDetailActivity.class);
        return start(AppointmentGameDetailActivity.class, it.putExtra("id", "201"));
    }

    @Test
    public void openFromFeedShowsDataAndParticipants() throws Exception {
        replyFrom("appointments");
        Activity feed = AppointmentFeedTest.feed();
        // Index 1 is passed to row(), which counts list headers among its positions.
        row(feed, R.id.listAppointGame, 1, R.id.layAppointmentMain);
        Intent open = nextStarted();
        assertEquals("201", open.getStringExtra("id"));
        Activity a = follow(open);
        // Checked after follow(), so the detail request must be made while the screen starts, with
        // activityId taken from the intent's id.
        assertEquals("201", server.last("PVActivity.json").param("activityId"));
        List<String> shown = texts(a.getWindow().getDecorView());
        // Each label must equal one shown text exactly, and the label is also the assertion
        // message, so a failure names the missing text.
        for (String s : new String[] {"周六奥森晨跑", "时间：2030-06-01 07:00 至 2030-06-01 09:00", "费用：免费", "人数：5/20",
                "发起人：晨跑老李", "已报名(2)", "小周", "阿强", "参加"})
            assertTrue(s, shown.contains(s));
        click(a, R.id.txtAPDUsers);
        Activity users = followNext();
        // Tapping the participant count opens the user list, whose request must ask for type
        // "passed" and which must repeat the same count and names.
        assertEquals("passed", server.last("GetActivityUser.json").param("type"));
        assertTrue(texts(users.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("已报名(2)", "小周", "阿强")));
    }

    @Test
    public void discussionShowsRepliesAndSendsOne() throws Exception {
        loggedIn();
        replyFrom("appointments");
        click(detail(), R.id.txtAPDTopic);
        Activity t = followNext();
        assertTrue(texts(t.findViewById(R.id.listAmGameTopic)).containsAll(java.util.Arrays.asList("几点集合？", "六点半南门")));
        type(t, R.id.edtAmGameTopic, "我也去");
        // The reload after sending gets the fixture with its first reply's text swapped for the
        // new one, so seeing "我也去" in the list proves the list was reloaded after publishing.
        server.reply("GetActivityReply.json", file("appointments/GetActivityReply.json").replace("几点集合？", "我也去"));
        click(t, R.id.txtAmGameTopicAction);
        StubServer.Request r = server.last("PublishActivityReply.json");
        assertEquals("201 我也去", r.param("activityId") + " " + r.param("content"));
        assertTrue(texts(t.findViewById(R.id.listAmGameTopic)).contains("我也去"));
        // Tapping reply on row 0 turns the next send into a reply: the request then carries
        // replyId 71 and no activityId, which the trailing "null" checks.
        row(t, R.id.listAmGameTopic, 0, R.id.layToReply);
        type(t, R.id.edtAmGameTopic, "七点");
        click(t, R.id.txtAmGameTopicAction);
        r = server.last("PublishActivityReply.json");
        assertEquals("71 七点 null", r.param("replyId") + " " + r.param("content") + " " + r.param("activityId"));
    }

    @Test
    public void afterAReplyTheNextCommentIsTopLevelAndAFailedReloadClosesTheDialog() throws Exception {
        loggedIn();
        replyFrom("appointments");
        click(detail(), R.id.txtAPDTopic);
        Activity t = followNext();
        row(t, R.id.listAmGameTopic, 0, R.id.layToReply);
        type(t, R.id.edtAmGameTopic, "七点");
        // A code 500 body with error true makes the reload after publishing fail; no dialog may
        // stay open, and the next send must be top level again, with no replyId.
        server.reply("GetActivityReply.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        click(t, R.id.txtAmGameTopicAction);
        assertNull(dialog());
        type(t, R.id.edtAmGameTopic, "我也去");
        click(t, R.id.txtAmGameTopicAction);
        StubServer.Request r = server.last("PublishActivityReply.json");
        assertEquals("201 我也去 null", r.param("activityId") + " " + r.param("content") + " " + r.param("replyId"));
    }

    @Test
    public void joinOpensSignUpPageAndShowsPendingAfter() throws Exception {
        loggedIn();
        replyFrom("appointments");
        AppointmentGameDetailActivity a = detail();
        click(a, R.id.txtAPDJoin);
        Intent join = nextStarted();
        Activity page = follow(join);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The sign-up page is a WebView whose last loaded URL must carry the activity id and the
        // logged-in stub user's passport.
        assertTrue(url, url.contains("activity.html?activityId=201&passport=stub-passport-10001"));
        // User data now lists activity 201 with status 0; this reply can only reach the screen
        // through a fresh request after back(), and the join button must then read 待审核 and be
        // disabled.
        server.reply("GetUserData.json", file("server/GetUserData.json").replace("\"signupActivitys\":[]",
                "\"signupActivitys\":[{\"activityId\":\"201\",\"status\":0}]"));
        page.finish();
        back(page, a, join);
        assertEquals("待审核", text(a, R.id.txtAPDJoin));
        assertFalse(a.findViewById(R.id.txtAPDJoin).isEnabled());
    }

    @Test
    public void organiserApprovesAndRejectsApplicants() throws Exception {
        loggedIn();
        replyFrom("appointments");
        // Swapping the organiser's passport to passport_10001 makes the logged-in user the
        // organiser, so the user list must also be asked with type "checking" to fill the pending
        // section.
        server.reply("GetActivityInfo.json", file("appointments/GetActivityInfo.json").replace("passport_10002", "passport_10001"));
        AppointmentGameDetailActivity a = detail();
        assertTrue(server.requests("GetActivityUser.json").stream().anyMatch(r -> r.param("type").equals("checking")));
        assertEquals("待审核(2)", text(a, R.id.txtAPDChecking));
        // Each applicant is a child row whose child 1 approves and child 2 rejects, per the inline
        // notes; each request must name the applicant's passport and the action.
        ViewGroup applicants = (ViewGroup) a.findViewById(R.id.layAPDChecking);
        ((ViewGroup) applicants.getChildAt(0)).getChildAt(1).performClick(); // 通过 for 小周
        settle();
        StubServer.Request r = server.last("UpdateActivitySignStatus.json");
        assertEquals("201 passport_10003 pass", r.param("activityId") + " " + r.param("userId") + " " + r.param("action"));
        ((ViewGroup) applicants.getChildAt(1)).getChildAt(2).performClick(); // 拒绝 for 阿强
        settle();
        r = server.last("UpdateActivitySignStatus.json");
        assertEquals("passport_10004 reject", r.param("userId") + " " + r.param("action"));
    }
}
