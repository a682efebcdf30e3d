/*
 * Robolectric tests of the venue page reached from the discover page. The stored site_city picks
 * the region whose hot and recommended venues are requested. The city picker's result is handed
 * back by hand, and the page then reloads both lists for the new region.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.StadiumCityActivity;
import com.dalvatra.iyuesai.view.StadiumDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The venue page: the city's hot and recommended venues and the venue types; another city. */
public class VenuePageTest extends VenueTesting {

    @Test
    public void venuePageShowsTheCitysVenuesAndTypesAndChangesCity() throws Exception {
        loggedIn();
        replyFrom("venues");
        // Stored with the 市 suffix, yet the bar shows 武汉 and region 2 is requested.
        Setting.setItem("site_city", "武汉市");
        FragmentWrapperActivity discover = start(FragmentWrapperActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FragmentWrapperActivity.class).putExtra(FragmentWrapperActivity.FRAGMENT_CLASS, FragmentWrapperActivity.DISCOVER_PAGE));
        click(discover, R.id.layStadium);
        FragmentWrapperActivity page = (FragmentWrapperActivity) follow(nextStarted());

        assertEquals("武汉", text(page, R.id.txtBarMsg));
        assertEquals("2", server.last("GetHotVenue.json").param("regionId"));
        assertEquals("2", server.last("GetRecommendVenue.json").param("regionId"));
        assertTrue(texts(page.findViewById(R.id.listHotStadium)).containsAll(Arrays.asList("羽毛球", "游泳",
                "东湖羽毛球馆", "羽毛球馆", "35", "1.23km", "2人评价", "江滩游泳馆", "免费", "456m")));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.imgHeadTag2).getVisibility());
        // The first head tag opens venue 101's detail by its id extra.
        click(page, R.id.imgHeadTag1);
        Intent detail = nextStarted();
        assertEquals(StadiumDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101", detail.getStringExtra("id"));

        click(page, R.id.layBarMsg);
        Intent pick = nextStarted();
        // The picker is given the city currently shown.
        assertEquals("武汉", pick.getStringExtra("name"));
        StadiumCityActivity cities = (StadiumCityActivity) follow(pick);
        tap(cities.findViewById(R.id.listProvince), "北京");
        // Picking a city finishes the picker at once.
        assertTrue(cities.isFinishing());
        // Its result is delivered to the page by hand, and settle lets the reloads run.
        shadowOf(page).receiveResult(pick, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        settle();
        assertEquals("北京", text(page, R.id.txtBarMsg));
        assertEquals("1", server.last("GetHotVenue.json").param("regionId"));
        assertEquals("1", server.last("GetRecommendVenue.json").param("regionId"));
    }

    @Test
    public void unknownCityFallsBackToTheFirstVenueCity() throws Exception {
        // Chengdu is not a venue city, so the page falls back to 北京, region 1.
        Setting.setItem("site_city", "成都市");
        FragmentWrapperActivity page = venuePage();
        assertEquals("北京", text(page, R.id.txtBarMsg));
        assertEquals("1", server.last("GetHotVenue.json").param("regionId"));
    }
}
