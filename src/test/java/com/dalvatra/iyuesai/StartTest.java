/*
 * Checks the launcher screen, WelcomeActivity, with a stub server whose version and count replies
 * can be rewritten per test. Logged out, it shows the counts, or fallback words when the count
 * request fails, and offers the login buttons. Logged in, it moves on to the main tabs. The
 * version check runs first. A newer nowVersion only prompts, and the launcher info is requested
 * once the prompt is dismissed. A higher baseVersion offers only 退出, which finishes the screen.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.GameFriendContactsFragment;
import com.dalvatra.iyuesai.view.GameFriendsFragment;
import com.dalvatra.iyuesai.view.HomePageFragment;
import com.dalvatra.iyuesai.view.PersonalCenterFragment;
import com.dalvatra.iyuesai.view.WelcomeActivity;

import org.junit.Test;

import java.time.Duration;

/** The start: the launcher with and without a session, and the version check before it goes on. */
public class StartTest extends AppTesting {

    @Test
    public void loggedOutWelcomeShowsCountsAndLoginButtons() {
        WelcomeActivity a = start(WelcomeActivity.class);
        assertEquals("12", text(a, R.id.txtGameNum));
        assertEquals("368", text(a, R.id.txtFriendNum));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layLoginReg).getVisibility());
        for (int id : new int[] {R.id.imgLogin, R.id.imgRegister, R.id.imgLoginQQ, R.id.imgLoginSina}) {
            assertTrue(a.findViewById(id).hasOnClickListeners());
        }
        // Without a session the welcome screen waits on its buttons and starts nothing itself.
        assertNull(nextStarted());
    }

    @Test
    public void countsErrorShowsFallback() {
        // A code-500 reply makes both counts fall back to the fixed wording.
        server.reply("GetRecommendCount.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        WelcomeActivity a = start(WelcomeActivity.class);
        assertEquals("一千+", text(a, R.id.txtGameNum));
        assertEquals("十万+", text(a, R.id.txtFriendNum));
    }

    private void version(String now, String base) throws Exception {
        String reply = file("server/version.json");
        // The replacements only take effect if the stub version.json holds both versions as
        // exactly "1.0"; otherwise the reply is sent unchanged.
        server.reply("version.json", reply.replace("\"nowVersion\":\"1.0\"", "\"nowVersion\":\"" + now + "\"")
                .replace("\"baseVersion\":\"1.0\"", "\"baseVersion\":\"" + base + "\""));
    }

    @Test
    public void newerVersionPromptsAndLaterGoesOn() throws Exception {
        // With nowVersion raised to 1.1 and baseVersion left at 1.0, the update is offered but not
        // forced, and the screen holds back its launcher request until the prompt is answered.
        version("1.1", "1.0");
        start(WelcomeActivity.class);
        AlertDialog d = (AlertDialog) dialog();
        assertNotNull(d);
        assertNull(server.last("GetLauncherInfo.json"));
        assertEquals("以后再说", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNotNull(server.last("GetLauncherInfo.json"));
    }

    @Test
    public void olderThanBaseForcesUpdate() throws Exception {
        // Raising baseVersion to 1.1 forces the update: the only way out is 退出, which finishes the
        // screen without ever asking for launcher info.
        version("1.2", "1.1");
        WelcomeActivity a = start(WelcomeActivity.class);
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("退出", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(a.isFinishing());
        assertNull(server.last("GetLauncherInfo.json"));
    }

    @Test
    public void loggedInOpensFirstTabAndEachTabOpensItsPage() throws Exception {
        loggedIn();
        WelcomeActivity a = start(WelcomeActivity.class);
        assertNull(dialog());
        // Two seconds of main-looper time let the delayed move from the welcome screen to the main
        // screen fire.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        Intent home = nextStarted();
        assertEquals(FragmentWrapperActivity.class.getName(), home.getComponent().getClassName());
        // FRAGMENT_CLASS 0 selects the first tab's fragment, and the welcome screen finishes
        // behind it.
        assertEquals(0, home.getIntExtra(FragmentWrapperActivity.FRAGMENT_CLASS, -1));
        assertTrue(a.isFinishing());
        FragmentWrapperActivity main = (FragmentWrapperActivity) follow(home);

        // Each row pairs a bottom menu id with the FRAGMENT_CLASS index it must start, 1 to 4;
        // pages lists the expected fragment types in the same order.
        int[][] tabs = {{R.id.menu_gamepage, 1}, {R.id.menu_friend, 2}, {R.id.menu_discover, 3}, {R.id.menu_me, 4}};
        Class<?>[] pages = {GameFriendsFragment.class, GameFriendContactsFragment.class,
                HomePageFragment.class, PersonalCenterFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i][0]);
            Intent it = nextStarted();
            assertEquals(tabs[i][1], it.getIntExtra(FragmentWrapperActivity.FRAGMENT_CLASS, -1));
            FragmentWrapperActivity page = (FragmentWrapperActivity) follow(it);
            // The started wrapper must host a fragment of the matching type as its first fragment.
            assertTrue(pages[i].isInstance(page.getSupportFragmentManager().getFragments().get(0)));
        }
    }
}
