/*
 * Checks topic browsing against stub replies: the topic circle, a tag's topics in date, comment
 * and favor order, a sport's and a game's topics, and the followed timeline. topicData answers
 * every list request with the same two-topic file. pull, clickText, find and shown drive the views
 * by touch events, clicks and tree walks. TopicDetailTest and ScoreTest call them as well. pull
 * scrolls and drags a pull-to-refresh view to load the next page or refresh. shown picks the page
 * a pager has settled on.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.TagTopicListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Browsing topics: the topic circle, a tag's, a sport's and a game's topics in three orders, with paging. */
public class TopicBrowseTest extends AppTesting {

    /** Answers every topic list with GetTopicList.json of src/test/resources/topics (count 25, two topics). */
    static void topicData() throws Exception {
        replyFrom("topics");
        String list = file("topics/GetTopicList.json");
        // The same list body answers the tag, game and followed-timeline requests, so every topic
        // screen shows the same two topics.
        for (String s : new String[] {"GetTagTopic.json", "GetGameTopic.json", "GetFriendTimeline.json"}) server.reply(s, list);
    }

    @Before
    public void data() throws Exception {
        topicData();
    }

    /** Scrolls the list in v to its end and drags a finger over v upwards (up) or downwards, far enough to load or refresh. */
    static void pull(View v, boolean up) {
        // Child 1 of the pull view is taken to be the list; ten scrolls of 200 pixels move it far
        // toward its end when up, or toward its start when not, so the drag below meets the list
        // at that edge.
        for (int i = 0; i < 10; i++) ((ListView) ((ViewGroup) v).getChildAt(1)).scrollListBy(up ? 200 : -200);
        settle();
        long t = SystemClock.uptimeMillis();
        // The finger moves from y 400 to 50 when pulling up, and from 50 to 400 when pulling down.
        float a = up ? 400 : 50, b = up ? 50 : 400;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, a, 0));
        for (int i = 1; i <= 5; i++) {
            // The five moves are 10 ms apart and step evenly: pulling up, i=1 gives
            // 400+(50-400)*1/5 = 330, then 260, 190, 120 and 50.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, a + (b - a) * i / 5, 0));
        }
        // The finger lifts at the end point after 60 ms, which releases the pull.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, b, 0));
        settle();
    }

    /** Taps the first shown text under root that holds text: the click goes to it or to the row around it. */
    static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /**
     * Depth-first, it returns the first visible TextView whose text contains the given text; a
     * view that is not visible hides its whole subtree.
     */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The page a pager shows once it has stopped scrolling (the scroll moves as the screen is drawn). */
    static View shown(ViewGroup pager) {
        // A second of looper time lets the pager's scroller finish, and computeScroll applies its
        // final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll offset; for
            // example, with pages 720 pixels wide and scrollX 720, the second child is chosen.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void tagTopicsInThreeOrdersWithPaging() throws Exception {
        View root = page(FragmentWrapperActivity.TOPIC_LIST).getWindow().getDecorView();
        assertTrue(texts(root).containsAll(Arrays.asList("夜跑", "减脂", "约球", "奥森夜跑路线分享", "5回复")));
        // The topic circle asks for its list with isFavor true.
        assertEquals("true", server.last("GetTopicList.json").param("isFavor"));
        clickText(root, "减脂");
        TagTopicListActivity a = (TagTopicListActivity) follow(nextStarted());
        assertEquals("减脂", text(a, R.id.txtTitle));
        ViewGroup vp = (ViewGroup) a.findViewById(R.id.vpHome);
        assertTrue(texts(shown(vp)).containsAll(Arrays.asList("晨跑老李", "新跑鞋求推荐", "2024年5月2日")));
        // The latest order is loaded on opening; these two clicks add the comment and favor
        // orders, giving three requests in date, comment, favor order.
        click(a, R.id.txtMostComment);
        click(a, R.id.txtFavor);
        List<StubServer.Request> asked = server.requests("GetTagTopic.json");
        String[] orders = {"date", "comment", "favor"};
        for (int i = 0; i < 3; i++) {
            assertEquals("603", asked.get(i).param("tagId"));
            assertEquals(orders[i], asked.get(i).param("order"));
        }
        // Only the favor order's request is checked for isFavor true.
        assertEquals("true", asked.get(2).param("isFavor"));

        click(a, R.id.txtLatest);
        View pull = shown(vp).findViewById(R.id.main_pull_refresh_view);
        ListView list = (ListView) pull.findViewById(R.id.listGame);
        // Each pull up loads one more page; after two, page 3 is asked for and the list holds 6
        // rows at two topics a page.
        pull(pull, true);
        pull(pull, true);
        assertEquals("3", server.last("GetTagTopic.json").param("pageNum"));
        assertEquals(6, list.getCount());
        pull(pull, true); // 25 topics make 3 pages
        // With 25 topics there is no fourth page, so the third pull is expected to show the
        // no-more-data toast instead of listing more.
        assertEquals(5, server.requests("GetTagTopic.json").size());
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        // Pulling down refreshes from page 1, and the list goes back to the 2 rows of one page.
        pull(pull, false);
        assertEquals("1", server.last("GetTagTopic.json").param("pageNum"));
        assertEquals(2, list.getCount());
    }

    @Test
    public void sportGameAndFollowedTopics() throws Exception {
        FragmentWrapperActivity main = page(FragmentWrapperActivity.TOPIC_LIST);
        View root = main.getWindow().getDecorView();
        // The title opens the sport classes; 球类 then 足球 picks sport 21, whose topics come in date
        // order.
        click(main, R.id.txtTitle);
        clickText(root, "球类");
        clickText(root, "足球");
        follow(nextStarted());
        StubServer.Request r = server.last("GetTopicList.json");
        assertEquals("21", r.param("sportTypeId"));
        assertEquals("date", r.param("order"));
        // A game name on the topic circle opens that game's topics, game 101.
        clickText(root, "城市夜跑挑战赛");
        TagTopicListActivity game = (TagTopicListActivity) follow(nextStarted());
        assertEquals("101", server.last("GetGameTopic.json").param("gameId"));
        assertTrue(texts(game.getWindow().getDecorView()).contains("奥森夜跑路线分享"));

        loggedIn();
        // Once logged in, the followed page asks for the timeline with the session's passport.
        View followed = page(FragmentWrapperActivity.GAMEFRIEND).getWindow().getDecorView();
        assertEquals("stub-passport-10001", server.last("GetFriendTimeline.json").param("passport"));
        assertTrue(texts(followed).containsAll(Arrays.asList("#城市夜跑挑战赛#", "#装备#", "新跑鞋求推荐")));
    }

    @Test
    public void titleOpensSportsWhenSportListFails() throws Exception {
        // Even when the sport list fails, the title still opens the class panel.
        server.reply("GetSportTypeList.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        FragmentWrapperActivity main = page(FragmentWrapperActivity.TOPIC_LIST);
        click(main, R.id.txtTitle);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layTopicPageClass).getVisibility());
    }

    @Test
    public void topicsShowWhenTagsFail() throws Exception {
        // A failing tag request must not keep the topic list from showing.
        server.reply("GetRecommendTag.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        assertTrue(texts(page(FragmentWrapperActivity.TOPIC_LIST).getWindow().getDecorView()).contains("奥森夜跑路线分享"));
    }
}
