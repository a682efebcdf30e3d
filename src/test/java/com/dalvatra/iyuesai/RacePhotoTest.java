/*
 * Checks the race-photo flow for game 101 with the game replies. A bib search trims the typed
 * number and opens a result list. Tapping the first photo opens the full-screen viewer. Buying
 * sends CreateGamePhotoOrder.json, and saving shows a dialog only after a purchase. Raw touch
 * events on a zoomed photo check when the image hands a drag back to the pager, read from a
 * reflected ViewGroup flag. viewer logs in and opens the viewer, so a test that changes a reply
 * sets it before calling viewer.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.GamePicturesActivity;
import com.dalvatra.iyuesai.view.ImageSliderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Race photos: list, search by bib, full screen, buy, then save; saving needs the purchase. */
public class RacePhotoTest extends GamesTesting {

    /**
     * Opens the viewer from the grid's first cell. The started intent's image list must hold the
     * photo url for game 101.
     */
    private ImageSliderActivity viewer() throws Exception {
        loggedIn();
        Activity photos = start(GamePicturesActivity.class, intent(GamePicturesActivity.class).putExtra("gameId", "101"));
        assertEquals("1张照片", text(photos, R.id.txtPicCount));
        tap(photos.findViewById(R.id.gvMyPicture), R.id.imgShow1);
        Intent it = nextStarted();
        assertEquals("http://image.example/photo/101/a_0_0.jpg", it.getStringArrayListExtra("image_list").get(0));
        return (ImageSliderActivity) follow(it);
    }

    @Test
    public void listSearchViewBuyAndSave() throws Exception {
        Activity photos = start(GamePicturesActivity.class, intent(GamePicturesActivity.class).putExtra("gameId", "101"));
        assertEquals("101", server.last("GetUserGamePhoto.json").param("gameId"));
        // Spaces around the bib show that the search trims the number.
        type(photos, R.id.eitGameNo, " A0002 ");
        click(photos, R.id.imgSearch);
        Activity found = follow(nextStarted());
        // The bib goes as a form field on the search request.
        assertEquals("A0002", server.last("GetUserGamePhoto.json").form.get("playerId"));
        assertEquals(1, ((ListView) found.findViewById(R.id.listGamePic)).getCount());

        ImageSliderActivity v = viewer();
        // Focus and a settle come before the title is read, as pickIn does for the picture grid.
        v.onWindowFocusChanged(true);
        settle();
        assertEquals("1/1", text(v, R.id.txtTitle));
        click(v, R.id.imgQdsSave);   // not bought yet: nothing saved
        assertNull(dialog());
        // An empty success reply lets the order go through.
        server.reply("CreateGamePhotoOrder.json", StubServer.EMPTY_REPLY);
        click(v, R.id.imgQdsAction);
        assertEquals("http://image.example/photo/101/a_0_0.jpg", server.last("CreateGamePhotoOrder.json").param("imagePath"));
        assertEquals("101", server.last("CreateGamePhotoOrder.json").param("gameId"));
        // After a purchase the second button panel shows, and saving is then allowed.
        assertEquals(View.VISIBLE, v.findViewById(R.id.layShowQds02).getVisibility());
        click(v, R.id.imgQdsSave);
        // Saving opens a dialog whose first text is the done message.
        assertEquals("完成", texts(dialog().getWindow().getDecorView()).get(0));
    }

    @Test
    public void aZoomedPhotoDraggedPastItsEdgeGoesBackToThePager() throws Exception {
        ImageSliderActivity v = viewer();
        v.onWindowFocusChanged(true);
        settle();
        ViewGroup pager = (ViewGroup) v.findViewById(R.id.vpImage);
        View img = pager.getChildAt(0);
        // Two taps 150 ms apart at x 160 form a double tap; y stays at 186 for every event.
        touch(img, 0, MotionEvent.ACTION_DOWN, 160);  // a double tap zooms in
        touch(img, 50, MotionEvent.ACTION_UP, 160);
        touch(img, 150, MotionEvent.ACTION_DOWN, 160);
        touch(img, 200, MotionEvent.ACTION_UP, 160);
        // A new press at x 100 starts a drag. Moving to 300 reaches the image's left edge, and
        // moving to 400 passes it.
        touch(img, 1000, MotionEvent.ACTION_DOWN, 100);
        touch(img, 1050, MotionEvent.ACTION_MOVE, 300); // to the image's left edge
        assertTrue(pagerHeld(pager));
        touch(img, 1100, MotionEvent.ACTION_MOVE, 400); // past it
        assertFalse(pagerHeld(pager));
    }

    /**
     * Down time of the current gesture, shared across touch calls, because each event must carry
     * the time of its gesture's ACTION_DOWN.
     */
    private static long sDownAt;

    private static void touch(View img, long at, int action, float x) {
        if (action == MotionEvent.ACTION_DOWN) sDownAt = at;
        // Arguments are down time, event time, action, x, y and meta state. The event is recycled
        // after dispatch so it returns to the pool.
        MotionEvent e = MotionEvent.obtain(sDownAt, at, action, x, 186, 0);
        img.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Whether a child keeps the pager from taking the touch (ViewGroup's FLAG_DISALLOW_INTERCEPT). */
    private static boolean pagerHeld(ViewGroup pager) throws Exception {
        java.lang.reflect.Field f = ViewGroup.class.getDeclaredField("mGroupFlags");
        f.setAccessible(true);
        // Reads the hidden mGroupFlags field through reflection and tests the bit the javadoc
        // names.
        return (f.getInt(pager) & 0x80000) != 0;
    }

    @Test
    public void failedOrderKeepsPhotoUnpaid() throws Exception {
        // The error reply is set before viewer runs, so the first order attempt fails.
        server.reply("CreateGamePhotoOrder.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        ImageSliderActivity v = viewer();
        click(v, R.id.imgQdsAction);
        assertEquals("出错!", ShadowToast.getTextOfLatestToast());
        // The unpaid panel stays, and save still opens nothing.
        assertEquals(View.VISIBLE, v.findViewById(R.id.layShowQds01).getVisibility());
        click(v, R.id.imgQdsSave);
        assertNull(dialog());
    }
}
