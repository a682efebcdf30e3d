/*
 * Covers both ways of setting a password. Forgot password leaves the login screen for the register
 * screen with its rule row hidden. It reuses RegisterTest's mobile and code pages and ends with
 * resetPassword.do carrying the number, the SMS code and the typed password, without any
 * registerMobile.do call. Change password, reached from the settings, refuses a badly formed pair
 * and a mismatched pair with dialogs and sends nothing. It then sends the new password with the
 * stored login fields and closes only its own screen.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.PasswordActivity;
import com.dalvatra.iyuesai.view.RegisterActivity;
import com.dalvatra.iyuesai.view.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Forgot password (from the login screen) and change password (from the settings). */
public class PasswordTest extends AppTesting {

    @Test
    public void forgotPasswordChecksSmsCodeAndSetsTheTypedPassword() throws Exception {
        // Reuses RegisterTest's captcha and register replies; the two reset endpoints get their
        // own answers below.
        RegisterTest.passportAnswers();
        server.answer("forgotPassword.do", r -> RegisterTest.OK + "{\"isSent\":true}}}");
        // Validation is true only when resetToken equals 5831, the code codePage types, so any
        // other code would fail the check.
        server.answer("resetPassword.do", r -> RegisterTest.OK
                + "{\"validate\":" + "5831".equals(r.param("resetToken")) + "}}}");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.txtForgetPwd);
        // The forgot link closes the login screen as it opens the register screen.
        assertTrue(login.isFinishing());
        RegisterActivity reg = (RegisterActivity) follow(nextStarted());
        assertEquals(View.GONE, reg.findViewById(R.id.layRule).getVisibility());
        RegisterTest.mobilePage(reg, "13912345678");
        assertEquals("13912345678", server.last("forgotPassword.do").param("loginName"));
        RegisterTest.codePage(reg);
        assertEquals("validateToken", server.last("resetPassword.do").param("action"));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.layNewPwd).getVisibility());
        type(reg, R.id.edtNewPwd, "New2015x");
        click(reg, R.id.btnDone);

        StubServer.Request reset = server.last("resetPassword.do");
        assertEquals("13912345678", reset.param("loginName"));
        assertEquals("5831", reset.param("code"));
        assertEquals("New2015x", reset.param("password"));
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(reg.isFinishing());
        // No registration call happened anywhere on the reset path.
        assertNull(server.last("registerMobile.do"));
    }

    @Test
    public void changePasswordSendsTheNewOneAndRefusesMismatchOrRule() throws Exception {
        loggedIn();
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.layChangePwd);
        PasswordActivity pwd = (PasswordActivity) follow(nextStarted());
        assertEquals(View.GONE, pwd.findViewById(R.id.layResetPwd).getVisibility());

        // Each row holds the password, its repeat and the expected dialog title. The first pair
        // matches but breaks the format rule. The second keeps the rule but differs. Neither may
        // reach the server.
        String[][] refused = {{"abc", "abc", "密码格式不正确"}, {"Good2015", "Good2016", "密码有错"}};
        for (String[] r : refused) {
            type(pwd, R.id.edtPwd, r[0]);
            type(pwd, R.id.edtPwd2, r[1]);
            click(pwd, R.id.btnPwdAction);
            AlertDialog d = (AlertDialog) dialog();
            assertEquals(r[2], shadowOf(d).getTitle().toString());
            d.dismiss();
        }
        assertNull(server.last("updatePassword.do"));

        // edtPwd still holds Good2015 from the last refused try, so typing only the repeat makes a
        // matching pair.
        type(pwd, R.id.edtPwd2, "Good2015");
        click(pwd, R.id.btnPwdAction);
        StubServer.Request req = server.last("updatePassword.do");
        assertEquals("Good2015", req.param("newPassword"));
        // The passport, id and loginName are the values loggedIn stored.
        assertEquals("stub-passport-10001", req.param("passport"));
        assertEquals("passport_10001", req.param("id"));
        assertEquals("13800000000", req.param("loginName"));
        assertEquals("mobile", req.param("loginType"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pwd.isFinishing());
        // Only the password screen closes; the settings screen stays underneath.
        assertFalse(setting.isFinishing());
    }
}
