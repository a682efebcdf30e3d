/*
 * Robolectric tests for the user's appointment lists, fed by one stubbed GetUserActivity.json
 * answer that picks its reply from the request's status and type. mine() logs in, loads the
 * appointments fixtures and opens the screen. page reads one ListView from the screen's pager:
 * page 0 is the created list and page 1 the joined one.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.MyActivityActivity;

import org.junit.Test;

/** 我的约赛: the created and joined lists, cancelling one, inviting friends to one. */
public class MyAppointmentsTest extends AppointmentTesting {

    /**
     * Row JSON template: %d is the activity id and %s its name. Price 0 and pv 12 are what the
     * list must show as 免费 and 12.
     */
    private static final String ROW = "{\"id\":%d,\"name\":\"%s\",\"sportTypeName\":\"路跑\",\"place\":\"奥森南门\","
            + "\"startDate\":\"2030-06-01 07:00:00\",\"price\":0,\"regCount\":5,\"limitCount\":20,\"pv\":12,\"state\":1,"
            + "\"stateDesc\":\"召集中\",\"signupStatus\":0,\"createUser\":{\"id\":\"passport_10002\",\"nickName\":\"老李\",\"avatar\":\"\"}}";

    private static MyActivityActivity mine() throws Exception {
        loggedIn();
        replyFrom("appointments");
        String created = data("{\"activitys\":[" + String.format(ROW, 301, "周日羽毛球") + "]}");
        String joined = data("{\"activitys\":[" + String.format(ROW, 201, "周六奥森晨跑") + "]}");
        String none = data("{\"activitys\":[]}");
        // Any status other than register gets an empty list. For register, type create gets
        // activity 301 and any other type gets 201.
        server.answer("GetUserActivity.json", r -> !r.param("status").equals("register") ? none
                : r.param("type").equals("create") ? created : joined);
        return start(MyActivityActivity.class);
    }

    private static ListView page(Activity a, int i) {
        return (ListView) ((ViewPager) a.findViewById(R.id.vpMyGame)).getChildAt(i);
    }

    @Test
    public void listsShowAndCancelRemovesOne() throws Exception {
        MyActivityActivity a = mine();
        assertTrue(texts(page(a, 0)).containsAll(java.util.Arrays.asList("召集中", "周日羽毛球", "免费", "12")));
        assertTrue(texts(page(a, 1)).containsAll(java.util.Arrays.asList("周六奥森晨跑", "待审核")));
        page(a, 0).getChildAt(1).findViewById(R.id.layCancel).performClick();
        settle();
        assertEquals("确定取消此约赛？", alert());
        dialogOk();
        assertEquals("301", server.last("CancelActivity.json").param("activityId"));
        // After cancel is confirmed and CancelActivity.json is sent with 301, the created list's
        // adapter must be empty.
        assertEquals(0, page(a, 0).getAdapter().getCount());
    }

    @Test
    public void inviteFriendsToMine() throws Exception {
        MyActivityActivity a = mine();
        page(a, 0).getChildAt(1).findViewById(R.id.layInvite).performClick();
        settle();
        Intent it = nextStarted();
        assertEquals(2, it.getIntExtra("type", -1));
        Activity inv = follow(it);
        row(inv, R.id.listGameFriends, 0, R.id.layImgSelected);
        click(inv, R.id.txtCheckedTrue);
        // The title is the sport type in brackets followed by the name: 路跑 and 周日羽毛球 give
        // [路跑]周日羽毛球.
        assertEquals("[路跑]周日羽毛球", text(inv, R.id.txtGameName));
        type(inv, R.id.editGameContent, "一起打球");
        click(inv, R.id.btnGameSend);
        StubServer.Request r = server.last("SendActivityInvitation.json");
        // Compares the activity id, the chosen user and the typed content as one space-joined
        // string.
        assertEquals("301 passport_10002 一起打球", r.param("activityId") + " " + r.param("users") + " " + r.param("content"));
        assertTrue(inv.isFinishing());
    }
}
