/*
 * Robolectric tests that walk from a venue search row to the venue's detail screen, its review
 * list and the review editor. Each step opens the next screen by following the intent the last one
 * started. A finished editor's result is handed back to the review list by hand with
 * receiveResult. The checks cover both the texts on screen and the parameters of requests the stub
 * server recorded, so right data sent under the wrong venue id still fails.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.EditTextActivity;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.StadiumCommentActivity;
import com.dalvatra.iyuesai.view.StadiumDetailActivity;
import com.dalvatra.iyuesai.view.StadiumSearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A venue's detail and reviews: write a review with stars, reply to one; a blank reply is refused. */
public class VenueDetailTest extends VenueTesting {

    /**
     * Opens venue 101's review list directly, skipping search and detail. The last test calls it
     * before loggedIn, so its first review tap meets a logged-out user.
     */
    private static StadiumCommentActivity reviews() throws Exception {
        replyFrom("venues");
        return start(StadiumCommentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StadiumCommentActivity.class).putExtra("stadiumId", 101).putExtra("title", "场馆评价"));
    }

    @Test
    public void detailAndReviewsShowAndAReviewWithStarsAndAReplyGoOut() throws Exception {
        // Logged in first, so the review action below opens the editor rather than LoginActivity,
        // as the last test shows.
        loggedIn();
        replyFrom("venues");
        // An empty sport type and data leave the search to the name and province 2.
        StadiumSearchActivity search = start(StadiumSearchActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StadiumSearchActivity.class).putExtra("name", "武汉").putExtra("provinceId", "2")
                .putExtra("sportTypeId", "").putExtra("data", ""));
        // Clicks the nearest clickable ancestor of the row text, so the whole row's listener runs.
        tap(search.findViewById(R.id.listAppointGame), "东湖羽毛球馆");
        StadiumDetailActivity detail = (StadiumDetailActivity) follow(nextStarted());
        // The detail screen loads its info and counts a page view, each for the tapped row's venue
        // id.
        assertEquals("101", server.last("GetVenueInfo.json").param("venueId"));
        assertEquals("101", server.last("PVVenue.json").param("venueId"));
        // containsAll ignores order and any extra texts, so only presence is checked.
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("东湖羽毛球馆", "88次浏览", "羽毛球馆",
                "35", "2条评价", "停车", "淋浴", "周末40元/小时", "东湖路8号", "1.23km", "027-87654321", "小李",
                "2015-05-01 10:30", "场地不错", "查看更多评价")));
        click(detail, R.id.imgStadiumDetail);
        // List equality also fixes the order: the main image first, then the second.
        assertEquals(Arrays.asList("http://image.example/v/101.jpg", "http://image.example/v/101b.jpg"),
                nextStarted().getStringArrayListExtra("image_list"));

        click(detail, R.id.txtShowMoreTopic);
        StadiumCommentActivity c = (StadiumCommentActivity) follow(nextStarted());
        assertEquals("101", server.last("GetVenueReply.json").param("venueId"));
        // The count matches the "2条评价" shown on the detail screen.
        assertEquals("2", text(c, R.id.txtCommentCount));
        assertTrue(texts(c.findViewById(R.id.listComment)).containsAll(Arrays.asList("场地不错", "回复 小李:同意")));

        click(c, R.id.imgAction);
        // Kept so the editor's result can be delivered back against this same request.
        Intent ask = nextStarted();
        EditTextActivity editor = (EditTextActivity) follow(ask);
        type(editor, R.id.edtContent, "灯光很好");
        ((RatingBar) editor.findViewById(R.id.ratingStadium)).setRating(4);
        click(editor, R.id.txtAction);
        // Hands the editor's result code and intent back to the review list as if the editor had
        // returned. settle then lets the publish request go out before it is read.
        shadowOf(c).receiveResult(ask, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        StubServer.Request r = server.last("PublishVenueReply.json");
        assertEquals(Arrays.asList("101", "4", "灯光很好", "stub-passport-10001"),
                Arrays.asList(r.param("venueId"), r.param("star"), r.param("content"), r.param("passport")));

        tap(c.findViewById(R.id.listComment), "场地不错");
        type(c, R.id.edtAmGameTopic, "谢谢");
        click(c, R.id.txtAmGameTopicAction);
        r = server.last("PublishVenueReply.json");
        // replyId 7 identifies the tapped review. Only the reply text goes with it.
        assertEquals(Arrays.asList("7", "谢谢"), Arrays.asList(r.param("replyId"), r.param("content")));
    }

    @Test
    public void tapsOnADetailThatFailedToLoadDoNothing() throws Exception {
        replyFrom("venues");
        // Set after replyFrom so that this error answers GetVenueInfo.json.
        server.reply("GetVenueInfo.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        StadiumDetailActivity detail = start(StadiumDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StadiumDetailActivity.class).putExtra("id", "101"));
        click(detail, R.id.txtShowMoreTopic);
        click(detail, R.id.imgStadiumDetail);
        click(detail, R.id.layStadiumCall);
        click(detail, R.id.txtToTel);
        // None of the four taps on a detail that failed to load may start any screen.
        assertNull(nextStarted());
    }

    @Test
    public void blankReplyIsRefusedAndALoggedOutReviewAsksForLogin() throws Exception {
        StadiumCommentActivity c = reviews();
        click(c, R.id.imgAction);
        // The review action while logged out goes to login instead of the editor.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        loggedIn();
        tap(c.findViewById(R.id.listComment), "场地不错");
        type(c, R.id.edtAmGameTopic, " ");
        click(c, R.id.txtAmGameTopicAction);
        assertEquals(View.VISIBLE, c.findViewById(R.id.layToTopic).getVisibility());
        // Null means no publish was sent at all in this test, neither from the logged-out tap nor
        // from the blank reply.
        assertNull(server.last("PublishVenueReply.json"));
    }
}
