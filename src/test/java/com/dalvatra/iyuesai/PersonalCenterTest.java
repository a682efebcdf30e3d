/*
 * Reaches the personal centre as a user would: from the launcher screen to the first tab, then to
 * tab 我, using the personal reply set. It checks the header texts, the counts and the user's own
 * topic row. It then opens my track from the centre's menu and checks the timeline request and the
 * line built for each known entry type. Finally it follows the first line's clickable topic name
 * to the topic detail screen.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.MyTrackActivity;
import com.dalvatra.iyuesai.view.SettingNewestActivity;
import com.dalvatra.iyuesai.view.TopicDetailActivity;
import com.dalvatra.iyuesai.view.WelcomeActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The personal centre (tab 我) and my track, which its menu opens. */
public class PersonalCenterTest extends AppTesting {

    /** From the launcher, logged in, through the first tab to the tab 我. */
    static FragmentWrapperActivity centre() throws Exception {
        // Login and replies are set before the launcher starts, so its first requests already see
        // them.
        loggedIn();
        replyFrom("personal");
        start(WelcomeActivity.class);
        // Idling the main looper for two seconds runs tasks posted with a delay up to that long,
        // letting the launcher move on to the first tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        FragmentWrapperActivity home = (FragmentWrapperActivity) follow(nextStarted());
        click(home, R.id.menu_me);
        return (FragmentWrapperActivity) follow(nextStarted());
    }

    @Test
    public void centreShowsHeaderCountsAndOwnTopics() throws Exception {
        FragmentWrapperActivity me = centre();
        // nickname, age, interests, followers and followed (GetUserData.json), then the topic row (GetUserTopic.json)
        List<String> shown = texts(me.findViewById(R.id.listMyHome));
        // The first six texts are the header in layout order; index 8 is the first topic row's
        // title.
        assertEquals(Arrays.asList("跑步的小王", "28", "路跑", "羽毛球", "4", "6"), shown.subList(0, 6));
        assertEquals("周末奥森约跑", shown.get(8));
        // The stub must have received a request for this image name.
        assertNotNull(server.last("10001_3_100.png"));
    }

    @Test
    public void myTrackShowsTheKnownTimelineEntries() throws Exception {
        click(centre(), R.id.imgMyHomeSetting);
        SettingNewestActivity menu = (SettingNewestActivity) follow(nextStarted());
        click(menu, R.id.menu_myTrack);
        MyTrackActivity track = (MyTrackActivity) follow(nextStarted());
        StubServer.Request r = server.last("GetUserTimeline.json");
        // The timeline asks for page 1, and the stored id and passport travel as query parameters.
        assertEquals(Arrays.asList("passport_10001", "stub-passport-10001", "1"),
                Arrays.asList(r.query.get("userId"), r.query.get("passport"), r.query.get("pageNum")));
        ListView list = (ListView) track.findViewById(R.id.listPersonalCenter);
        assertEquals(Arrays.asList("发表了 周末奥森约跑 2030-05-01 08:00", "关注了 城市夜跑挑战赛 2030-04-20 09:30",
                "恭喜您获得第12名，来自 城市夜跑挑战赛 2030-04-10 21:00"), texts(list)); // the unknown "checkIn" is left out

        // The row's text carries a ClickableSpan over the topic name. Calling the first span's
        // onClick follows the link, which must start topic detail with topicId 301 from the reply.
        TextView topic = (TextView) list.getChildAt(0).findViewById(R.id.txtViewShow);
        ((Spanned) topic.getText()).getSpans(0, topic.length(), ClickableSpan.class)[0].onClick(topic);
        Intent it = nextStarted();
        assertEquals(TopicDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(301, it.getIntExtra("topicId", 0));
    }
}
