/*
 * Robolectric tests of the venue map. A stored site_geo position is sent with the nearby search,
 * and the map screen adds one marker per venue in the reply. The tests read the stub BaiduMap's
 * private overlay list and info window by reflection. touch then taps each marker at its projected
 * pixel and clicks the window's view to check which screen opens.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.StadiumMapActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Nearby venues on the map: a marker each; a marker's info window opens the venue. */
public class VenueMapTest extends VenueTesting {

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses. It throws
     * NoSuchFieldException for a name that is not there.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void touch(View v, Point p) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same pixel and time. The stub MapView acts only on ACTION_UP.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y, 0));
        }
        settle();
    }

    @Test
    public void nearbyVenuesAreMarkedAndTheInfoWindowOpensTheVenue() throws Exception {
        // Stored latitude first, yet the request sends L = 114.3 (longitude) and B = 30.5
        // (latitude), with distance 10.
        Setting.setItem("site_geo", "30.5,114.3");
        FragmentWrapperActivity page = venuePage();
        click(page, R.id.imgAction);
        StubServer.Request r = server.last("SearchVenue.json");
        assertEquals(Arrays.asList("114.3", "30.5", "10"), Arrays.asList(r.param("L"), r.param("B"), r.param("distance")));
        StadiumMapActivity map = (StadiumMapActivity) follow(nextStarted());

        MapView view = (MapView) map.findViewById(R.id.bmapView);
        BaiduMap baidu = view.getMap();
        // Two venues in the reply give exactly two overlays, all of them markers.
        List<?> markers = (List<?>) field(baidu, "mOverlays");
        assertEquals(2, markers.size());
        Marker first = (Marker) markers.get(0);
        assertEquals(30.55, first.getPosition().latitude, 1e-9);
        // Tapping the marker's own projected pixel puts it at distance 0, well inside the stub's
        // reach.
        touch(view, baidu.getProjection().toScreenLocation(first.getPosition()));
        View info = (View) field(field(baidu, "mInfoWindow"), "view");
        assertTrue(texts(info).containsAll(Arrays.asList("东湖羽毛球馆", "35.8", "2人评价")));
        // The stub wires the info view's click to the app's info-window listener.
        info.performClick();
        Intent venue = nextStarted();
        assertEquals("com.dalvatra.iyuesai.view.StadiumDetailActivity", venue.getComponent().getClassName());
        assertEquals("101", venue.getStringExtra("id"));
    }

    @Test
    public void aVenueNameWithACommaAndAPriceBelowOneShowAsGiven() throws Exception {
        Setting.setItem("site_geo", "30.5,114.3");
        FragmentWrapperActivity page = venuePage();
        // Given after venuePage's replies so that this edited copy answers the search. The comma
        // tests that the name is shown whole rather than split.
        server.reply("SearchVenue.json", file("venues/SearchVenue.json").replace("东湖羽毛球馆", "东湖羽毛球馆,南区")
                .replace("\"avgCost\":0,", "\"avgCost\":0.5,"));
        click(page, R.id.imgAction);
        StadiumMapActivity map = (StadiumMapActivity) follow(nextStarted());

        MapView view = (MapView) map.findViewById(R.id.bmapView);
        BaiduMap baidu = view.getMap();
        List<?> markers = (List<?>) field(baidu, "mOverlays");
        assertEquals(2, markers.size());
        touch(view, baidu.getProjection().toScreenLocation(((Marker) markers.get(0)).getPosition()));
        View info = (View) field(field(baidu, "mInfoWindow"), "view");
        assertTrue(texts(info).containsAll(Arrays.asList("东湖羽毛球馆,南区", "35.8", "2人评价")));
        // Showing a new window drops the old one, so mInfoWindow is read afresh for the second
        // marker.
        touch(view, baidu.getProjection().toScreenLocation(((Marker) markers.get(1)).getPosition()));
        info = (View) field(field(baidu, "mInfoWindow"), "view");
        // 0.5 must appear as given, not rounded to 0 or 1.
        assertTrue(texts(info).contains("0.5"));
    }

    @Test
    public void noVenueNearbyOpensNoMap() throws Exception {
        FragmentWrapperActivity page = venuePage();
        // An empty venue list must open no map and only show the no-data toast.
        server.reply("SearchVenue.json", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"venues\":[]}}}");
        click(page, R.id.imgAction);
        assertNull(nextStarted());
        assertEquals("没有数据！", ShadowToast.getTextOfLatestToast());
    }
}
