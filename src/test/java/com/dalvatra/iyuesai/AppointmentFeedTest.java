package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.view.FragmentWrapperActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The 约赛 tab: slide show, list, filters, pull to refresh, search and city. */
public class AppointmentFeedTest extends AppointmentTesting {

    private static final String ROW = "{\"type\":\"activity\",\"object\":{\"id\":\"%s\",\"name\":\"%s\",\"sportTypeName\":\"路跑\",\"sportTypeId\":\"11\","
            + "\"place\":\"奥森南门\",\"startDate\":\"2030-06-01 07:00:00\",\"price\":0,\"regCount\":%d,\"limitCount\":20,\"state\":\"1\",\"stateDesc\":\"召集中\","
            + "\"createUser\":{\"id\":\"%s\",\"nickName\":\"晨跑老李\",\"avatar\":\"avatar/10002.jpg\",\"gender\":\"男\"}}}";

    static String rows(int from, int n) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + n; i++)
            sb.append(i > from ? "," : "").append(String.format(ROW, "" + i, "约跑" + i, 5, "passport_10002"));
        return data("{\"sports\":[" + sb + "]}");
    }

    private FragmentWrapperActivity feed() throws Exception {
        loggedIn();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class);
        it.putExtra(FragmentWrapperActivity.FRAGMENT_CLASS, 0);
        return start(FragmentWrapperActivity.class, it);
    }

    @Test
    public void explore() throws Exception {
        server.answer("SearchSport.json", r -> {
            try {
                return r.param("pageNum").equals("1") ? rows(300, 10) : rows(400, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        FragmentWrapperActivity a = feed();
        ListView lv = (ListView) a.findViewById(R.id.listAppointGame);
        System.out.println(lv.getAdapter().getCount());
        click(a, R.id.layBarMsg);
        ((View) a.findViewById(R.id.layShowSportItem)).findViewById(R.id.txtSport2).performClick();
        click(a, R.id.txtStatus2);
        click(a, R.id.txtGameType3);
        click(a, R.id.imgGameSubmit);
        System.out.println(server.last("SearchSport.json"));
        View p = a.findViewById(R.id.main_pull_refresh_view_game);
        pull(p, 400);
        System.out.println(server.last("SearchSport.json") + " " + lv.getAdapter().getCount());
        lv.setSelection(lv.getAdapter().getCount() - 1);
        settle();
        pull(p, -400);
        System.out.println(server.last("SearchSport.json") + " " + lv.getAdapter().getCount());
    }

    @Test
    public void exploreSearchCity() throws Exception {
        FragmentWrapperActivity a = feed();
        click(a, R.id.imgSearch);
        type(a, R.id.editGameQuery, "晨跑");
        click(a, R.id.imgGameQuery);
        Activity s = followNext();
        System.out.println(server.last("SearchSport.json") + texts(s.findViewById(R.id.listSearchGame)));
        provinces();
        click(a, R.id.layBarCity);
        Intent ci = nextStarted();
        Activity c = follow(ci);
        ListView lv = (ListView) c.findViewById(R.id.listProvince);
        System.out.println(texts(lv));
        lv.getChildAt(1).findViewById(R.id.txtLCTProvince).performClick();
        back(c, a, ci);
        System.out.println(text(a, R.id.txtBarCity) + " " + server.last("SearchSport.json"));
    }
}
