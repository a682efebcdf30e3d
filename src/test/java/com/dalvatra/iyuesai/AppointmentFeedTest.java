/*
 * Checks the 约赛 tab hosted in FragmentWrapperActivity: its list, filter panel, pull to refresh and
 * paging, keyword search, city choice, and the row buttons in search results. Canned
 * SearchSport.json pages are built from the ROW template by rows(); tests either answer by pageNum
 * or fix a single reply, then read the last recorded request to check its filter and paging
 * parameters. feed() is also the entry point used by the detail and editor tests.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.AppointmentGameDetailActivity;
import com.dalvatra.iyuesai.view.AppointmentGameSearchActivity;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.RegisterActivityActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The 约赛 tab: slide show, list, filters, pull to refresh, search, city; the join button's guards. */
public class AppointmentFeedTest extends AppointmentTesting {

    /**
     * Template of one activity entry: the first %d is the id, %1$d reuses it in the name (id 300
     * gives 约跑300), the second %d is regCount and the third is the creator's passport number.
     */
    private static final String ROW = "{\"type\":\"activity\",\"object\":{\"id\":\"%d\",\"name\":\"约跑%1$d\",\"sportTypeName\":\"路跑\","
            + "\"sportTypeId\":\"11\",\"place\":\"奥森南门\",\"startDate\":\"2030-06-01 07:00:00\",\"price\":0,\"regCount\":%d,"
            + "\"limitCount\":20,\"state\":\"1\",\"stateDesc\":\"召集中\",\"createUser\":{\"id\":\"passport_%d\",\"nickName\":\"老李\","
            + "\"avatar\":\"avatar/1.jpg\",\"gender\":\"男\"}}}";

    /** Rows with ids from, from+1, ...; each int[] is {regCount, creator number}. */
    static String rows(int from, int[]... rows) throws Exception {
        // Entries are comma-joined and wrapped as {"sports":[...]} inside data()'s success
        // envelope; for example, rows(400, {5, 10002}) gives one entry with id 400, regCount 5 and
        // creator passport_10002.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length; i++)
            sb.append(i > 0 ? "," : "").append(String.format(ROW, from + i, rows[i][0], rows[i][1]));
        return data("{\"sports\":[" + sb + "]}");
    }

    /**
     * Logs in and opens the wrapper with the appointment fragment.
     */
    static FragmentWrapperActivity feed() throws Exception {
        loggedIn();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
        it.putExtra(FragmentWrapperActivity.FRAGMENT_CLASS, FragmentWrapperActivity.APPOINTMENT_GAME);
        return start(FragmentWrapperActivity.class, it);
    }

    @Test
    public void browseFilterAndPull() throws Exception {
        // Page 1 holds ten rows (ids 300 to 309) and page 2 holds one row (id 400); the answer
        // picks the page by pageNum, so loading page 2 adds exactly one row.
        int[][] page = new int[10][];
        java.util.Arrays.fill(page, new int[] {5, 10002});
        String first = rows(300, page), second = rows(400, new int[] {5, 10002});
        server.answer("SearchSport.json", r -> r.param("pageNum").equals("1") ? first : second);
        FragmentWrapperActivity a = feed();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.vpSlideShow)).getAdapter().getCount());
        ListView list = (ListView) a.findViewById(R.id.listAppointGame);
        assertTrue(texts(list).contains("约跑300"));

        // Choosing the second sport, status and game type options in the filter bar must send
        // sportTypeId 12, statusReg 1 and type activity, starting again at page 1.
        click(a, R.id.layBarMsg);
        a.findViewById(R.id.layShowSportItem).findViewById(R.id.txtSport2).performClick();
        click(a, R.id.txtStatus2);
        click(a, R.id.txtGameType3);
        click(a, R.id.imgGameSubmit);
        StubServer.Request r = server.last("SearchSport.json");
        assertEquals("12 1 activity 1", r.param("sportTypeId") + " " + r.param("statusReg") + " " + r.param("type") + " " + r.param("pageNum"));

        // Pulling down 400 px must make exactly one new search, again for page 1.
        int asked = server.requests("SearchSport.json").size();
        pull(a.findViewById(R.id.main_pull_refresh_view_game), 400);
        assertEquals(asked + 1, server.requests("SearchSport.json").size());
        assertEquals("1", server.last("SearchSport.json").param("pageNum"));

        // After scrolling to the last row, pulling up must ask for page 2 and keep the filter
        // (sportTypeId 12); the 10 rows of page 1 plus 1 of page 2 make 11, and the count expects
        // one more list item besides those.
        list.setSelection(list.getCount() - 1);
        settle();
        pull(a.findViewById(R.id.main_pull_refresh_view_game), -400);
        assertEquals("2", server.last("SearchSport.json").param("pageNum"));
        assertEquals("12", server.last("SearchSport.json").param("sportTypeId"));
        assertEquals(1 + 11, list.getCount());
    }

    @Test
    public void aRowOfAnotherTypeLeavesTheOthersShown() throws Exception {
        // A topic entry comes first in the reply, and the activity entry after it must still be
        // listed.
        server.reply("SearchSport.json", data("{\"sports\":[{\"type\":\"topic\",\"object\":{\"id\":\"9\",\"title\":\"周末去哪跑\"}},"
                + String.format(ROW, 600, 5, 10002) + "]}"));
        FragmentWrapperActivity a = feed();
        assertTrue(texts(a.findViewById(R.id.listAppointGame)).contains("约跑600"));
    }

    @Test
    public void searchByKeywordAndChooseCity() throws Exception {
        // Keyword search opens a result screen; the keyword is read here from the request's form
        // map rather than through param().
        FragmentWrapperActivity a = feed();
        click(a, R.id.imgSearch);
        type(a, R.id.editGameQuery, "晨跑");
        click(a, R.id.imgGameQuery);
        Activity s = followNext();
        assertEquals("晨跑", server.last("SearchSport.json").form.get("keyword"));
        assertTrue(texts(s.findViewById(R.id.listSearchGame)).contains("周六奥森晨跑"));

        // Choosing row 1 of the province list must set the bar to 北京, the stored site id to 1, and
        // the next search's regionId to "1", the id that provinces() gives 北京.
        provinces();
        click(a, R.id.layBarCity);
        Intent ci = nextStarted();
        Activity c = follow(ci);
        row(c, R.id.listProvince, 1, R.id.txtLCTProvince);
        back(c, a, ci);
        assertEquals("北京", text(a, R.id.txtBarCity));
        assertEquals(1, Setting.getSiteId());
        assertEquals("1", server.last("SearchSport.json").param("regionId"));
    }

    /** 参加 opens the sign-up; the organiser's own row offers 管理 (the detail). */
    @Test
    public void joinButtonGuards() throws Exception {
        loggedIn();
        // Row 500 is created by passport_10002 and row 501 by passport_10001, the logged-in user,
        // so row 0 must start the sign-up and row 1 must open the detail screen.
        server.reply("SearchSport.json", rows(500, new int[] {5, 10002}, new int[] {5, 10001}));
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AppointmentGameSearchActivity.class);
        it.putExtra("type", 1).putExtra("query", "约跑");
        AppointmentGameSearchActivity s = start(AppointmentGameSearchActivity.class, it);
        row(s, R.id.listSearchGame, 0, R.id.layAppGameToRegister);
        Intent join = nextStarted();
        assertEquals(RegisterActivityActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("500", join.getStringExtra("id"));
        row(s, R.id.listSearchGame, 1, R.id.layAppGameChat);
        Intent manage = nextStarted();
        assertEquals(AppointmentGameDetailActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("501", manage.getStringExtra("id"));
    }
}
