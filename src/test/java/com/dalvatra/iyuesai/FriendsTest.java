/*
 * Exercises the friend screens against a server whose replies were set by replyFrom("friends").
 * Each test opens an activity and drives its views by clicks, typing or touch events. It then
 * checks the request the server last received and what the views show. The ids the user follows
 * live in the static MyPage.sMyFriendId, which every test shares. data() empties that set before
 * each run, and the follow and unfollow checks read it back after a tap.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.GameFriendListActivity;
import com.dalvatra.iyuesai.view.GameFriendsAddActivity;
import com.dalvatra.iyuesai.view.GameFriendsSearchActivity;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Friends: recommended and filtered, search, scan, follow and unfollow, my friends by letter. */
public class FriendsTest extends AppTesting {

    /**
     * Runs before each test. Without the clear, the static friend set would carry ids followed in
     * an earlier test into the next one and flip what the first tap on a row does.
     */
    @Before
    public void data() throws Exception {
        MyPage.sMyFriendId.clear();
        replyFrom("friends");
        loggedIn();
    }

    /**
     * Clicks the view with the given id inside one list row, then lets queued work finish. row is
     * a ListView child index, so it counts visible rows only. It equals the adapter position only
     * while the list is unscrolled.
     */
    private static void tap(ListView list, int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
        settle();
    }

    @Test
    public void recommendedFollowAndUnfollow() {
        // Opening the discover page requests recommended users for the logged-in user's id.
        FragmentWrapperActivity home = page(FragmentWrapperActivity.DISCOVER_PAGE);
        assertEquals("passport_10001", server.last("GetRecommendUser.json").param("userId"));
        ListView list = (ListView) home.findViewById(R.id.listRecommendFriends);
        // Each row lists its nickname, then age, then each interest, so the second row's texts
        // start at 小周.
        assertEquals(Arrays.asList("阿明", "30", "路跑", "足球", "小周", "24", "羽毛球"), texts(list));
        // The same add button toggles. This first tap follows row 1 (passport_10005) and puts the
        // id into the static set.
        tap(list, 1, R.id.imgAddFriend);
        assertEquals("passport_10005", server.last("AddFriend.json").param("userId"));
        assertTrue(MyPage.sMyFriendId.contains("passport_10005"));
        // The row is now followed, so a second tap sends DeleteFriend instead and takes the id
        // back out.
        tap(list, 1, R.id.imgAddFriend);
        assertEquals("passport_10005", server.last("DeleteFriend.json").param("userId"));
        assertFalse(MyPage.sMyFriendId.contains("passport_10005"));
    }

    @Test
    public void recommendedUserWithoutGenderCanBeFollowed() {
        // The reply's only user has no gender field, and the row must still bind and be
        // followable.
        server.reply("GetRecommendUser.json", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"count\":1,\"users\":["
                + "{\"id\":\"passport_10008\",\"nickName\":\"阿强\",\"avatar\":\"\",\"age\":\"28\",\"interest\":\"路跑\",\"location\":\"北京市\"}]}}}");
        ListView list = (ListView) page(FragmentWrapperActivity.DISCOVER_PAGE).findViewById(R.id.listRecommendFriends);
        tap(list, 0, R.id.imgAddFriend);
        assertEquals("passport_10008", server.last("AddFriend.json").param("userId"));
        assertTrue(MyPage.sMyFriendId.contains("passport_10008"));
    }

    @Test
    public void recommendedPageFilters() {
        FragmentWrapperActivity a = page(FragmentWrapperActivity.GAMEFRIEND);
        ((ViewPager) a.findViewById(R.id.vpYSFriend)).setCurrentItem(1);
        // The filtered list is on the second pager page, so settle lets that page be built before
        // its list is looked up.
        settle();
        ListView list = (ListView) a.findViewById(R.id.listAppointFriend);
        // Unlike the discover list, these rows show the location between age and interests.
        assertEquals(Arrays.asList("阿明", "30", "广东省", "路跑", "足球", "小周", "24", "浙江", "羽毛球"), texts(list));
        // Opens the filter panel, whose sport labels are laid out in rows.
        click(a, R.id.layBarMsg);
        ViewGroup labels = (ViewGroup) a.findViewById(R.id.layShowLikeItemSport);
        assertEquals(Arrays.asList("路跑", "越野跑", "足球", "篮球", "羽毛球", "公路骑行"), texts(labels));
        // Child 1 is the second row. The request check below expects its first label to be 羽毛球,
        // the fifth of the six.
        labels.getChildAt(1).findViewById(R.id.txtSport1).performClick();
        click(a, R.id.txtGenderWoman);
        click(a, R.id.imgFriendSubmit);
        assertEquals("羽毛球", server.last("SearchFriend.json").form.get("interests"));
        assertEquals("female", server.last("SearchFriend.json").form.get("gender"));
        // Submitting hides the filter panel and refills the same list with the SearchFriend
        // result.
        assertEquals(View.GONE, a.findViewById(R.id.layAppFriendScreen).getVisibility());
        assertEquals(Arrays.asList("Bella", "25", "上海市", "羽毛球"), texts(list));
    }

    @Test
    public void searchByNicknameAndFollow() throws Exception {
        GameFriendsAddActivity add = start(GameFriendsAddActivity.class);
        click(add, R.id.laySearchFriend);
        Activity search = follow(nextStarted());
        // The padding spaces are trimmed before the keyword is sent.
        type(search, R.id.edtGameQuery, " Bel ");
        click(search, R.id.imgGameQuery);
        assertEquals("Bel", server.last("SearchFriend.json").form.get("keyword"));
        assertEquals("共搜索到 1 位赛友", text(search, R.id.txtFriendsCount));
        ListView list = (ListView) search.findViewById(R.id.listSearchFriends);
        assertEquals(Arrays.asList("Bella", "关注"), texts(list));
        tap(list, 0, R.id.txtFriendToAdd);
        assertEquals("passport_10007", server.last("AddFriend.json").param("userId"));
        // Once the user is followed, the row drops its 关注 label.
        assertEquals(Arrays.asList("Bella"), texts(list));
    }

    @Test
    public void scanReachesThatUsersPageWithTimelineAndFollow() throws Exception {
        FragmentWrapperActivity home = page(FragmentWrapperActivity.DISCOVER_PAGE);
        click(home, R.id.layScan);
        Intent scan = nextStarted();
        CaptureActivity capture = (CaptureActivity) follow(scan);
        // The typed code 10005 comes back to home in the scanner's result, and the user page asks
        // for passport_10005, as the request check shows.
        type(capture, android.R.id.edit, "10005");
        click(capture, android.R.id.button1);
        // Robolectric does not deliver activity results by itself, so the scanner's result intent
        // is handed to the home page here. Home is the activity that started the scan.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        settle();
        Activity center = follow(nextStarted());
        // The user page asks for the scanned user's timeline and sends the logged-in passport with
        // it.
        assertEquals("passport_10005", server.last("GetUserTimeline.json").param("userId"));
        assertEquals("stub-passport-10001", server.last("GetUserTimeline.json").param("passport"));
        assertEquals("小周", text(center, R.id.txtNickName));
        assertEquals(Arrays.asList("24", "路跑", "羽毛球"), texts(center.findViewById(R.id.layShowInterests)));
        assertEquals(Arrays.asList("发表了 周末约球 2026-05-02 08:30", "关注了 城市马拉松 2026-05-01 09:00"),
                texts(center.findViewById(R.id.listPersonalCenter)));
        click(center, R.id.imgAddFriend);
        assertEquals("passport_10005", server.last("AddFriend.json").param("userId"));
        assertTrue(MyPage.sMyFriendId.contains("passport_10005"));
        // After a follow, the add button's listener is removed, so this page cannot send a second
        // follow.
        assertFalse(center.findViewById(R.id.imgAddFriend).hasOnClickListeners());
    }

    @Test
    public void myFriendsGroupedByLetter() {
        GameFriendListActivity a = start(GameFriendListActivity.class);
        ListView list = (ListView) a.findViewById(R.id.listGameFriends);
        // Each letter header is a row of its own, placed before the friends it groups.
        assertEquals(Arrays.asList("A", "阿明", "B", "Betty", "白杨"), texts(list));
        assertEquals(Arrays.asList("A", "B"), texts(a.findViewById(R.id.layGFAnchor)));
    }

    /** Sliding on the letter bar shows that letter's friends, also after other groups. */
    @Test
    public void letterBarJumpsToItsGroup() throws Exception {
        // Builds 45 friends. i / 15 picks the letter: n0–n14 get a, n15–n29 get b and n30–n44 get
        // c. Showing group c therefore means scrolling past 30 rows.
        StringBuilder friends = new StringBuilder();
        for (int i = 0; i < 45; i++) {
            friends.append(i == 0 ? "" : ",").append("{\"character\":\"").append("abc".charAt(i / 15))
                    .append("\",\"user\":{\"id\":\"passport_2").append(i).append("\",\"nickName\":\"n").append(i)
                    .append("\",\"avatar\":\"\",\"gender\":\"男\"}}");
        }
        server.reply("ListFriend.json", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"count\":45,\"friends\":["
                + friends + "]}}}");
        GameFriendListActivity a = start(GameFriendListActivity.class);
        ViewGroup bar = (ViewGroup) a.findViewById(R.id.layGFAnchor);
        // If the three letters share the bar evenly, a point five sixths down lies in the last
        // third, the c slot. That is why the list should then start at n30.
        int y = bar.getHeight() * 5 / 6;
        // A down event and then a move at the same point, as a finger sliding on the bar would
        // send.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y, 0));
        settle();
        ListView list = (ListView) a.findViewById(R.id.listGameFriends);
        assertEquals("n30", texts(list).get(0));
    }

    @Test
    public void letterBarWithNoFriendsDoesNothing() {
        // An empty friends array makes the screen show a toast and leaves the letter bar with no
        // group to map a touch to.
        server.reply("ListFriend.json", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"count\":0,\"friends\":[]}}}");
        GameFriendListActivity a = start(GameFriendListActivity.class);
        assertEquals("没有赛友", ShadowToast.getTextOfLatestToast());
        View bar = a.findViewById(R.id.layGFAnchor);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 20, 0));
        settle();
        // Touching the bar must neither add rows nor fail when no group exists.
        assertEquals(0, ((ListView) a.findViewById(R.id.listGameFriends)).getCount());
    }

    @Test
    public void failedFollowChangesNothing() {
        // Every follow request now gets an error reply with code 500.
        server.reply("AddFriend.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        FragmentWrapperActivity home = page(FragmentWrapperActivity.DISCOVER_PAGE);
        ListView list = (ListView) home.findViewById(R.id.listRecommendFriends);
        tap(list, 1, R.id.imgAddFriend);
        assertEquals("关注出错！", ShadowToast.getTextOfLatestToast());
        // A failed follow leaves the id out of the static set, so the row still counts as not
        // followed.
        assertFalse(MyPage.sMyFriendId.contains("passport_10005"));
        // The row is still unfollowed, so the second tap retries AddFriend rather than
        // unfollowing. That gives two AddFriend requests and no DeleteFriend.
        tap(list, 1, R.id.imgAddFriend);
        assertEquals(2, server.requests("AddFriend.json").size());
        assertEquals(null, server.last("DeleteFriend.json"));
    }

    @Test
    public void blankSearchIsNotSentAndNoResultIsTold() throws Exception {
        Activity search = start(GameFriendsSearchActivity.class);
        // A query of only spaces is dropped before any request is made.
        type(search, R.id.edtGameQuery, "  ");
        click(search, R.id.imgGameQuery);
        assertEquals(null, server.last("SearchFriend.json"));
        // The empty reply is set only after the blank check, so just the later search receives it.
        server.reply("SearchFriend.json", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"count\":0,\"friends\":[]}}}");
        type(search, R.id.edtGameQuery, "无此人");
        click(search, R.id.imgGameQuery);
        assertEquals("共搜索到 0 位赛友", text(search, R.id.txtFriendsCount));
        assertEquals("没有搜索结果", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteBySmsOrShareCarriesTheText() {
        GameFriendsAddActivity add = start(GameFriendsAddActivity.class);
        // The SMS invite opens an SMS send with no recipient and the invite text as its body.
        click(add, R.id.layAddingContent);
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("一起来参加比赛吧！", sms.getStringExtra("sms_body"));
        click(add, R.id.layAddingQQ);
        // The QQ row starts an intent that carries the actual send intent in EXTRA_INTENT, the way
        // a chooser does.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("一起来参加比赛吧！", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
