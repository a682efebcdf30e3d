/*
 * Robolectric tests of the venue search screen. Each filter chosen from a dropdown sends a fresh
 * SearchVenue.json request. The keyword, type, area and order picked earlier are carried into
 * every later request, so the final request shows how they combine.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.StadiumSearchActivity;

import org.junit.Test;

import java.util.Arrays;

/** Searching venues: keyword, area or nearby distance, type and order go out in SearchVenue.json. */
public class VenueSearchTest extends VenueTesting {

    @Test
    public void searchSendsKeywordAreaDistanceTypeAndOrderAndListsTheReply() throws Exception {
        Setting.setItem("site_city", "武汉");
        FragmentWrapperActivity page = venuePage();
        // The surrounding spaces are trimmed: the keyword goes out as 东湖.
        type(page, R.id.edtGameQuery, " 东湖 ");
        click(page, R.id.imgGameQuery);
        StadiumSearchActivity s = (StadiumSearchActivity) follow(nextStarted());
        StubServer.Request r = server.last("SearchVenue.json");
        assertEquals("东湖", r.param("keyword"));
        assertEquals("2", r.param("regionId"));
        // Without a chosen order, the search sorts by pv.
        assertEquals("pv", r.param("orderBy"));
        assertNull(r.param("L")); // no location fix: no coordinates
        assertTrue(texts(s.findViewById(R.id.listAppointGame)).containsAll(Arrays.asList("东湖羽毛球馆", "江滩游泳馆")));

        click(s, R.id.txtGameSports);
        tap(s.findViewById(R.id.listGameSports), "游泳");
        // 游泳 maps to venueTypeId 6.
        assertEquals("6", server.last("SearchVenue.json").param("venueTypeId"));

        click(s, R.id.txtGameArea);
        tap(s.findViewById(R.id.listAppGameAreaF), "武汉");
        // Choosing a province in the first list loads its cities with that provinceId.
        assertEquals("2", server.last("GetVenueCityList.json").param("provinceId"));
        tap(s.findViewById(R.id.listAppGameAreaC), "北京");
        assertEquals("1", server.last("SearchVenue.json").param("regionId"));
        click(s, R.id.txtGameArea);
        tap(s.findViewById(R.id.listAppGameAreaF), "附近");
        // Choosing 附近 then 5公里 replaces the region with a distance.
        tap(s.findViewById(R.id.listAppGameAreaC), "5公里");

        click(s, R.id.txtGameOrder);
        tap(s.findViewById(R.id.listGameDate), "价格从低到高");
        r = server.last("SearchVenue.json");
        assertEquals("东湖", r.param("keyword"));
        assertEquals("6", r.param("venueTypeId"));
        assertEquals("5", r.param("distance"));
        // Once a distance is chosen, regionId is left out of the request.
        assertNull(r.param("regionId"));
        assertEquals("price", r.param("orderBy"));
        // The six-character order label 价格从低到高 is shown as its first four characters plus "...".
        assertEquals(Arrays.asList("5公里", "游泳", "价格从低..."), Arrays.asList(text(s, R.id.txtGameArea),
                text(s, R.id.txtGameSports), text(s, R.id.txtGameOrder)));
        // The order dropdown closes after a choice.
        assertEquals(View.GONE, s.findViewById(R.id.layGameDate).getVisibility());
    }

    @Test
    public void aTypeTileSearchesThatTypeInTheCity() throws Exception {
        Setting.setItem("site_city", "武汉");
        FragmentWrapperActivity page = venuePage();
        tap(page.findViewById(R.id.listHotStadium), "游泳");
        StadiumSearchActivity s = (StadiumSearchActivity) follow(nextStarted());
        StubServer.Request r = server.last("SearchVenue.json");
        // A type tile searches by type and region only, with no keyword.
        assertEquals(Arrays.asList("6", "2", null), Arrays.asList(r.param("venueTypeId"), r.param("regionId"), r.param("keyword")));
        assertEquals("游泳", text(s, R.id.txtGameSports));
    }
}
