/*
 * Checks the settings screens that SettingActivity's rows open, using the stub server's recorded
 * requests and Robolectric shadows of dialogs and the main looper. The open helper signs in, loads
 * the personal replies, starts SettingActivity and clicks one row. It then returns either the
 * screen that row started or SettingActivity itself for clear cache. The tests cover the privacy
 * switches, the feedback form, the about screen and the cache clearing. Each casts the returned
 * screen to its own type.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.AboutPageActivity;
import com.dalvatra.iyuesai.view.FeedBackPageActivity;
import com.dalvatra.iyuesai.view.SettingActivity;
import com.dalvatra.iyuesai.view.SettingPrivacyActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system settings the personal centre's menu opens: privacy, feedback, about, clear cache. */
public class SettingsTest extends AppTesting {

    /** SettingActivity as the personal menu starts it, then the screen its row rowId opens. */
    private static Object open(int rowId) throws Exception {
        loggedIn();
        replyFrom("personal");
        SettingActivity s = start(SettingActivity.class);
        click(s, rowId);
        // Clear cache works in place and starts no screen, so only the other rows follow the
        // started intent; the return type is Object because the callers cast to different
        // activities.
        return rowId == R.id.layClearCache ? s : follow(nextStarted());
    }

    @Test
    public void privacySwitchesShowAndSendEachChoice() throws Exception {
        SettingPrivacyActivity p = (SettingPrivacyActivity) open(R.id.menu_myPrivacy);
        int[] ids = {R.id.imgPAge, R.id.imgPHistory, R.id.imgPCharCheck};
        // The tags hold each switch's current state as "1" or "0"; age starts on and the other two
        // start off.
        assertEquals(Arrays.asList("1", "0", "0"), Arrays.asList(p.findViewById(ids[0]).getTag(),
                p.findViewById(ids[1]).getTag(), p.findViewById(ids[2]).getTag()));
        for (int id : ids) click(p, id);
        List<String> sent = new ArrayList<String>();
        for (StubServer.Request r : server.requests("UpdateUserPreference.json")) {
            assertEquals("stub-passport-10001", r.query.get("passport"));
            // The part after the last '&' is the final query pair, which holds the switch's new
            // value.
            sent.add(r.url.substring(r.url.lastIndexOf('&') + 1));
        }
        // One click on each switch flips it once and sends one request per click, in click order:
        // hideAge goes from 1 to 0 and the other two go from 0 to 1.
        assertEquals(Arrays.asList("hideAge=0", "hidePrivacy=1", "needFollowBeforeChat=1"), sent);
    }

    @Test
    public void feedbackSendsTheTextAndRefusesAnEmptyOne() throws Exception {
        FeedBackPageActivity f = (FeedBackPageActivity) open(R.id.laySysFeedBack);
        // The submit button starts hidden; the blank-content click below must still send nothing.
        assertEquals(View.GONE, f.findViewById(R.id.btnSubmit).getVisibility());
        type(f, R.id.txtFeedBackContent, "   ");
        click(f, R.id.btnSubmit);
        assertNull(server.last("FeedBack.json"));

        // The title field carries the phone number, which the request sends as contact.
        type(f, R.id.txtFeedBackTitle, "13800000000");
        type(f, R.id.txtFeedBackContent, "希望增加夜跑路线推荐");
        click(f, R.id.btnSubmit);
        StubServer.Request r = server.last("FeedBack.json");
        assertEquals(Arrays.asList("希望增加夜跑路线推荐", "13800000000", "androidPhone", "stub-passport-10001"),
                Arrays.asList(r.form.get("content"), r.form.get("contact"), r.form.get("platform"), r.form.get("passport")));
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("你的意见已经提交，谢谢！", shadowOf(d).getMessage().toString());
        // Confirming the thank-you dialog is what closes the feedback screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(f.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndChannel() throws Exception {
        AboutPageActivity a = (AboutPageActivity) open(R.id.laySysAbout);
        assertEquals("1.0", text(a, R.id.txtVersion));
        assertEquals("发行渠道:官方网站", text(a, R.id.txtStore));
    }

    @Test
    public void clearCacheEmptiesRepliesAndImages() throws Exception {
        File replies = new File(RuntimeEnvironment.getApplication().getCacheDir(), "json");
        File images = new File(FileUtil.getCache());
        replies.mkdirs();
        // One file is put into each cache directory so the test can see both emptied;
        // createNewFile returns true only if the file did not exist yet.
        assertTrue(new File(replies, "reply").createNewFile() && new File(images, "image").createNewFile());
        SettingActivity s = (SettingActivity) open(R.id.layClearCache);
        // The progress bar shows as soon as the row is clicked, before the clearing finishes.
        assertEquals(View.VISIBLE, s.findViewById(R.id.progressClearCache).getVisibility());
        // Half a second of main-looper time lets the delayed clearing run before its dialog and
        // the hidden progress bar are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        assertEquals("缓存数据清理完毕！", shadowOf((AlertDialog) dialog()).getMessage().toString());
        assertEquals(View.GONE, s.findViewById(R.id.progressClearCache).getVisibility());
        assertEquals(Arrays.asList(0, 0), Arrays.asList(replies.list().length, images.list().length));
    }
}
