/*
 * Robolectric tests that drive sign-in and sign-out through the app's screens against the stub
 * server. Each test then checks the request parameters the server recorded, the session values
 * Setting holds and which activity starts next. Mobile login and both social sign-ins end in the
 * same assertHome check. The social ones share signIn, which differs only by button, endpoint
 * segment and uid. Logout and an expired-session reply both end in assertBackAtWelcome, after
 * loggedIn has set up a session.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.SettingActivity;
import com.dalvatra.iyuesai.view.SettingPrivacyActivity;
import com.dalvatra.iyuesai.view.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Log in from the welcome screen (mobile and password, QQ, Weibo) and log out. */
public class LoginTest extends AppTesting {

    /**
     * Reads a dialog's message text through its Robolectric shadow, so the wording shown for a
     * server error can be compared.
     */
    private static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /**
     * Home is the fragment wrapper with FRAGMENT_CLASS 0; the default -1 makes a missing extra
     * fail instead of passing as 0.
     */
    private static void assertHome(Intent it) {
        assertEquals(FragmentWrapperActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(0, it.getIntExtra(FragmentWrapperActivity.FRAGMENT_CLASS, -1));
    }

    @Test
    public void mobileLoginKeepsSessionLogsInChatAndGoesHome() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, R.id.imgLogin);
        Intent it = nextStarted();
        Activity login = follow(it);
        type(login, R.id.edtUserName, " 13800000000 ");
        type(login, R.id.edtPwd, "Run 2014");
        click(login, R.id.btnLoginReg);

        // The username was typed with surrounding spaces and must arrive trimmed, while the
        // password's inner space is kept as typed.
        StubServer.Request req = server.last("login.do");
        assertEquals("13800000000", req.param("username"));
        assertEquals("Run 2014", req.param("password"));
        assertEquals("stub-passport-10001", Setting.getPassport());
        assertEquals("passport_10001", Setting.getUserId());
        assertTrue(Setting.isHxLoggined());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Welcome moves on to home only after it is handed login's RESULT_OK for the same intent
        // it started.
        shadowOf(welcome).receiveResult(it, Activity.RESULT_OK, null);
        settle();
        assertHome(nextStarted());
    }

    @Test
    public void errorReplyShowsItsMessage() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edtPwd, "secret1");
        // The stubbed 500 reply carries login_account_locked, which must surface as the dialog
        // text while the session stays empty and login stays open.
        server.reply("login.do", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"login_account_locked\"}}}");
        type(login, R.id.edtUserName, "13800000000");
        click(login, R.id.btnLoginReg);
        assertEquals("帐号已被锁", message((AlertDialog) dialog()));
        assertFalse(Setting.isLoggined());
        assertFalse(login.isFinishing());
    }

    /**
     * The social endpoint answers with the same fixture as login.do, so the passport matches the
     * mobile case. The expected accessToken is the uid prefixed with token_, e.g.
     * token_standin_qq, and openId is the uid itself. Unlike mobile login, welcome starts home
     * itself and finishes.
     */
    private void signIn(int button, String segment, String uid) throws Exception {
        server.reply(segment, file("server/login.do"));
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, button);
        StubServer.Request req = server.last(segment);
        assertEquals("token_" + uid, req.param("accessToken"));
        assertEquals(uid, req.param("openId"));
        assertEquals("stub-passport-10001", Setting.getPassport());
        assertTrue(Setting.isHxLoggined());
        assertHome(nextStarted());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void qqLoginSendsTheSignInTokenAndGoesHome() throws Exception {
        signIn(R.id.imgLoginQQ, "loginQQ.do", "standin_qq");
    }

    @Test
    public void qqTapBeforeTheVersionReplyStillSignsIn() throws Exception {
        // The version.json answer blocks on this latch for up to ten seconds, so the QQ tap lands
        // while that reply is still outstanding.
        CountDownLatch held = new CountDownLatch(1);
        String version = file("server/version.json");
        server.answer("version.json", r -> {
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and falls through to return the version, so an
                // interrupted wait still answers.
                Thread.currentThread().interrupt();
            }
            return version;
        });
        server.reply("loginQQ.do", file("server/login.do"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.imgLoginQQ).performClick();
        // Idling the main looper runs the click's queued work before the latch is released;
        // loginQQ.do must still be sent once the version reply arrives.
        shadowOf(Looper.getMainLooper()).idle();
        held.countDown();
        settle();
        assertEquals("token_standin_qq", server.last("loginQQ.do").param("accessToken"));
    }

    @Test
    public void weiboLoginSendsTheSignInTokenAndGoesHome() throws Exception {
        signIn(R.id.imgLoginSina, "loginWB.do", "standin_sina");
    }

    /**
     * Shared end state for both ways of losing the session: welcome starts with its login/register
     * layout shown. The final null check proves that no other screen was started after it.
     */
    private static void assertBackAtWelcome() throws Exception {
        assertFalse(Setting.isLoggined());
        Intent it = nextStarted();
        assertEquals(WelcomeActivity.class.getName(), it.getComponent().getClassName());
        Activity welcome = follow(it);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.layLoginReg).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void logoutClearsPassportAndShowsWelcomeLogin() throws Exception {
        loggedIn();
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.layLogout);
        assertEquals("stub-passport-10001", server.last("logout.do").param("passport"));
        assertTrue(setting.isFinishing());
        assertBackAtWelcome();
    }

    @Test
    public void loginRequiredReplyLogsOut() throws Exception {
        loggedIn();
        // A login_required error while the privacy screen loads preferences shows an expiry
        // dialog; the session is kept until its positive button is pressed.
        server.reply("GetUserPreference.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"login_required\"}}}");
        start(SettingPrivacyActivity.class);
        AlertDialog d = (AlertDialog) dialog();
        assertEquals("登陆过期请重新登陆！", message(d));
        assertTrue(Setting.isLoggined());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertBackAtWelcome();
    }
}
