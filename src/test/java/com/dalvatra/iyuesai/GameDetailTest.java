/*
 * Drives one game's detail screen, which detail() opens for game 101; the invite and register
 * tests reuse detail(). The tabs txtTitle2 to txtTitle4 show menus, news and notices. Each row
 * opens a detail activity that fetches its item by id. Following sends FollowGame with action 1
 * from the detail page and action 0 from my games. A follow needs a login first, and a pull-down
 * reload must not add tabs.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.view.GameDetailListActivity;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.MenuDetailActivity;
import com.dalvatra.iyuesai.view.MyGameActivity;

import org.junit.Test;

/** A game's detail: info, timeline, menus, news, notices; follow (detail) and unfollow (my games). */
public class GameDetailTest extends GamesTesting {

    /**
     * gameId is passed as an int extra, and the detail sends it on as the string 101.
     */
    static GameDetailListActivity detail() {
        return start(GameDetailListActivity.class, intent(GameDetailListActivity.class).putExtra("gameId", 101));
    }

    @Test
    public void infoTabsAndFollow() throws Exception {
        loggedIn();
        GameDetailListActivity a = detail();
        assertEquals("101", server.last("GetGameInfo.json").param("gameId"));
        // The detail list mixes the title, place, price, three counts and the latest timeline
        // news.
        assertTrue(texts(a.findViewById(R.id.listGameDetail)).containsAll(java.util.Arrays.asList(
                "城市夜跑挑战赛", "奥林匹克公园", "80元起", "30", "20", "50", "夜跑路线公布")));

        click(a, R.id.txtTitle2);
        assertTrue(texts(a.findViewById(R.id.listGameMenu)).contains("19:00 鸣枪起跑"));
        // tap clicks the first view with that id, which is the first row's.
        tap(a.findViewById(R.id.listGameMenu), R.id.txtGameAction);
        Intent m = nextStarted();
        assertEquals(MenuDetailActivity.class.getName(), m.getComponent().getClassName());
        Activity menu = follow(m);
        assertEquals("7", server.last("GetGameMenuInfo.json").param("menuId"));
        assertEquals("比赛流程", text(menu, R.id.txtNoticeTitle));

        click(a, R.id.txtTitle3);
        tap(a.findViewById(R.id.listNews), R.id.layNewsItem);
        Activity news = follow(nextStarted());
        assertEquals("31", server.last("GetGameNewsInfo.json").param("newsId"));
        assertEquals("夜跑路线公布", text(news, R.id.txtNewsTitle));

        click(a, R.id.txtTitle4);
        tap(a.findViewById(R.id.listNotice), R.id.txtNoticeTitle);
        Activity notice = follow(nextStarted());
        assertEquals("41", server.last("GetNoticeInfo.json").param("noticeId"));
        assertEquals("凭身份证领取号码布", text(notice, R.id.txtNoticeContent));

        click(a, R.id.imgAction);
        assertEquals("1", server.last("FollowGame.json").param("action"));
        assertEquals("101", server.last("FollowGame.json").param("gameId"));
        // The follow button loses its listener once the game is followed.
        assertFalse(a.findViewById(R.id.imgAction).hasOnClickListeners());
    }

    @Test
    public void followAsksLoginFirst() {
        // There is no loggedIn() call here, so the follow tap must go to login instead of the
        // server.
        GameDetailListActivity a = detail();
        click(a, R.id.imgAction);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(server.last("FollowGame.json"));
    }

    @Test
    public void inviteBeforeTheDetailArrivedDoesNothing() throws Exception {
        loggedIn();
        // A failed detail load leaves no game data, and the invite button then starts nothing.
        server.reply("GetGameInfo.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        GameDetailListActivity a = detail();
        click(a, R.id.imgInvite);
        assertNull(nextStarted());
    }

    @Test
    public void pullingDownReloadsTheDetailKeepingFourTabs() {
        GameDetailListActivity a = detail();
        View pull = a.findViewById(R.id.main_pull_refresh_view);
        // All events share one down time and carry later event times, as a real gesture would.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger goes down at y 10, makes five moves 80 px apart to y 410 and lifts there: a
        // 400 px drag downward, which the assertion expects to trigger a refresh.
        for (int i = 1; i <= 5; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10, 10 + 80 * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 410, 0));
        settle();
        // The reload shows up as a second GetGameInfo request. Rebuilding the pages keeps four
        // tabs rather than adding another set.
        assertEquals(2, server.requests("GetGameInfo.json").size());
        assertEquals(4, ((ViewPager) a.findViewById(R.id.vpGameDetail)).getAdapter().getCount());
    }

    @Test
    public void aTimelineEntryOfAnotherTypeLeavesTheOthersShown() {
        // An activity entry, which the list does not show, comes before a news entry.
        server.reply("GetGameTimeline.json", OK + "{\"count\":2,\"gameId\":\"101\",\"timelines\":["
                + "{\"type\":\"activity\",\"activity\":{\"id\":\"9\",\"name\":\"周末夜跑\"}},"
                + "{\"type\":\"news\",\"news\":{\"id\":\"31\",\"title\":\"夜跑路线公布\",\"image1Path\":\"news/31.jpg\",\"image2Path\":\"\"}}]}}}");
        ListView list = (ListView) detail().findViewById(R.id.listGameDetail);
        // Scrolling to the end makes the list bind its last rows, where the news entry sits.
        list.setSelection(list.getCount() - 1);
        settle();
        assertTrue(texts(list).contains("夜跑路线公布"));
    }

    @Test
    public void unfollowFromMyGames() throws Exception {
        loggedIn();
        // An empty signup part leaves only the followed game 102 in my games.
        userGames("");
        MyGameActivity a = start(MyGameActivity.class);
        assertTrue(texts(a.findViewById(R.id.vpMyGame)).containsAll(java.util.Arrays.asList("湖畔马拉松", "成绩已公布")));
        // Its action button unfollows with action 0 and removes the game from the pager.
        tap(a.findViewById(R.id.vpMyGame), R.id.btnGameAction);
        assertEquals("0", server.last("FollowGame.json").param("action"));
        assertEquals("102", server.last("FollowGame.json").param("gameId"));
        assertFalse(texts(a.findViewById(R.id.vpMyGame)).contains("湖畔马拉松"));
    }
}
