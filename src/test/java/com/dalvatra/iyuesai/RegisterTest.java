/*
 * Tests registration through RegisterActivity's pages with the stub server. The pages cover mobile
 * and captcha, SMS code, password, avatar, nickname, birthday and gender, followed by the interest
 * grid and the home screen. passportAnswers installs replies that accept captcha x7k2 and SMS code
 * 5831. When registerMobile.do has no action, which marks the final register call, it returns the
 * login.do account. PasswordTest reuses the page helpers. Other tests check that a refused
 * registration closes its waiting dialog, that a failed second avatar upload keeps the first, and
 * that bad input on each page is refused before the final register call.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;

import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.InterestActivity;
import com.dalvatra.iyuesai.view.MenuDetailActivity;
import com.dalvatra.iyuesai.view.RegisterActivity;
import com.dalvatra.iyuesai.view.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Register through RegisterActivity's pages, then pick interests; the checks on the way. */
public class RegisterTest extends AppTesting {
    /**
     * Success prefix up to the open data object. Callers append the data's content and three
     * closing braces, as in OK + "{\"isSent\":true}}}".
     */
    static final String OK = "{\"code\":200,\"error\":false,\"messages\":{\"data\":";

    /** Captcha, SMS code and register answers of the stand-in passport server. */
    @Before
    public void passport() throws Exception {
        // Runs before every test here; PasswordTest calls passportAnswers itself instead.
        passportAnswers();
    }

    static void passportAnswers() throws Exception {
        // The final register call gets the same account reply as login, so the new user ends with
        // that account's passport stored.
        final String account = file("server/login.do");
        // With action verify, the captcha is checked against x7k2; any other call returns the
        // captcha image url.
        server.answer("verify.do", r -> OK + ("verify".equals(r.param("action"))
                ? "{\"verify\":" + "x7k2".equals(r.param("verifyCode")) + "}}}"
                : "{\"verifyImage\":\"http://passport.example/verify/img/42.png\"}}}"));
        // Code sending and code checking carry an action and validate against 5831. Only the final
        // call has none.
        server.answer("registerMobile.do", r -> r.param("action") == null ? account
                : OK + "{\"isSent\":true,\"validate\":" + "5831".equals(r.param("sendCode")) + "}}}");
    }

    /** Types the mobile and the picture code and asks for the SMS code. */
    static void mobilePage(Activity reg, String mobile) {
        // The captcha picture must already be showing, loaded by verify.do when the screen opened.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.imgVerigyCode).getVisibility());
        type(reg, R.id.edtMobilePhone, mobile);
        type(reg, R.id.edtVerifyCode, "x7k2");
        click(reg, R.id.btnGetVerification);
    }

    static void codePage(Activity reg) {
        type(reg, R.id.edtCode, "5831");
        click(reg, R.id.btnRegisterNext);
        // The next page appearing means the code was accepted.
        assertEquals(View.VISIBLE, reg.findViewById(R.id.user_newregister_done).getVisibility());
    }

    /** Names the user, takes the birthday the picker opens at, and finishes. */
    private static void namePage(Activity reg, String nickName) {
        type(reg, R.id.edtNickName, nickName);
        click(reg, R.id.txtBirthday);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        click(reg, R.id.btnRegFinish);
    }

    /** Picks an album photo as the avatar and hands back its crop, which is then uploaded. */
    private static void avatar(Activity reg) throws Exception {
        click(reg, R.id.imgAvatar);
        dialog().findViewById(R.id.txtAlbum).performClick();
        Intent pick = nextStarted();
        File photo = File.createTempFile("photo", ".jpg");
        photo.deleteOnExit();
        // Two results in turn. The album pick returns a temp file's uri. The next started screen,
        // the crop, returns a 160x160 bitmap under data, which the screen uploads.
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(reg).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
        settle();
    }

    private static String alert() {
        AlertDialog d = (AlertDialog) dialog();
        // Title and message joined by a colon; string concatenation prints a null part as null.
        String msg = shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
        d.dismiss();
        return msg;
    }

    @Test
    public void registerThroughThePagesEndsLoggedInWithInterests() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, R.id.imgRegister);
        RegisterActivity reg = (RegisterActivity) follow(nextStarted());
        click(reg, R.id.txtRule);
        MenuDetailActivity rule = (MenuDetailActivity) follow(nextStarted());
        assertEquals("http://static.sports-app.example/apps/agreement.html?v=20140819",
                shadowOf((android.webkit.WebView) rule.findViewById(R.id.webView)).getLastLoadedUrl());

        mobilePage(reg, "13912345678");
        StubServer.Request send = server.last("registerMobile.do");
        assertEquals("sendMobileCode", send.param("action"));
        assertEquals("13912345678", send.param("mobile"));
        assertEquals("x7k2", send.param("verifyCode"));
        assertEquals("http://passport.example/verify/img/42.png", send.param("verifyImage"));
        // The hint masks the middle four digits: 13912345678 shows as 139****5678.
        assertEquals("已经向你的手机139****5678发送验证码", text(reg, R.id.txtSendingHint));
        codePage(reg);
        // The code check sends the number as loginName.
        assertEquals("13912345678", server.last("registerMobile.do").param("loginName"));
        type(reg, R.id.edtPwd, "Run2014");
        click(reg, R.id.btnDone);

        avatar(reg);
        StubServer.Part avatar = server.last("upload").part("avatar");
        // The crop bitmap was uploaded as a non-empty part named avatar.
        assertTrue(avatar.data.length > 0);

        type(reg, R.id.edtNickName, "快跑小李");
        click(reg, R.id.txtBirthday);
        // The picker opens at month 0, and accepting it gives 1980-01-01.
        assertEquals(0, ((DatePicker) shadowOf((AlertDialog) dialog()).getView()).getMonth());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("1980-01-01", text(reg, R.id.txtBirthday));
        click(reg, R.id.layWoman);
        click(reg, R.id.btnRegFinish);

        StubServer.Request done = server.last("registerMobile.do");
        assertEquals("13912345678", done.param("loginName"));
        assertEquals("Run2014", done.param("password"));
        assertEquals("5831", done.param("sendCode"));
        assertEquals("快跑小李", done.form.get("nickName"));
        StubServer.Request profile = server.last("updateProfile.do");
        // The woman choice goes as gender. The birthday and the uploaded avatar file name travel
        // in the same profile update.
        assertEquals("女", profile.form.get("gender"));
        assertEquals("1980-01-01", profile.form.get("birthDay"));
        assertTrue(profile.form.get("profile").endsWith("_avatar.jpg"));
        // The passport comes from the account reply, and isHxLoggined must also be true.
        assertEquals("stub-passport-10001", Setting.getPassport());
        assertTrue(Setting.isHxLoggined());

        InterestActivity interest = (InterestActivity) follow(nextStarted());
        GridView grid = (GridView) interest.findViewById(R.id.gvMyInterest);
        // Six interests; cell 4 is badminton.
        assertEquals(6, grid.getAdapter().getCount());
        View road = grid.getChildAt(0), badminton = grid.getChildAt(4);
        assertEquals("羽毛球", texts(badminton).get(0));
        road.performClick();
        // Road running starts selected, so unchoosing it as the only choice is refused with an
        // alert.
        assertEquals("至少要选择一个兴趣爱好！", text(interest, R.id.txtAlertMsg));
        click(interest, R.id.txtOkBtn);
        badminton.performClick();
        road.performClick();
        click(interest, R.id.btnHomePage);
        // Only badminton is sent, so the second click on road deselected it after badminton was
        // chosen.
        assertEquals("羽毛球", server.last("updateProfile.do").form.get("interest"));
        Intent home = nextStarted();
        assertEquals(FragmentWrapperActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(interest.isFinishing());
    }

    @Test
    public void refusedRegistrationClosesTheWaitingDialog() throws Exception {
        // The final register call is refused with 403 while both code steps succeed.
        server.answer("registerMobile.do", r -> r.param("action") == null
                ? "{\"code\":403,\"error\":true,\"messages\":{\"error\":{\"code\":\"forbidden\"}}}"
                : OK + "{\"isSent\":true,\"validate\":true}}}");
        RegisterActivity reg = start(RegisterActivity.class);
        mobilePage(reg, "13912345678");
        codePage(reg);
        type(reg, R.id.edtPwd, "Run2014");
        click(reg, R.id.btnDone);
        namePage(reg, "快跑小李");
        // No waiting dialog is left open and no login was stored.
        assertNull(dialog());
        assertFalse(Setting.isLoggined());
    }

    @Test
    public void aFailedSecondAvatarUploadKeepsTheFirst() throws Exception {
        RegisterActivity reg = start(RegisterActivity.class);
        mobilePage(reg, "13912345678");
        codePage(reg);
        type(reg, R.id.edtPwd, "Run2014");
        click(reg, R.id.btnDone);
        avatar(reg);
        // Uploads now fail, yet the second avatar attempt still sends a request.
        server.reply("upload", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        avatar(reg);
        assertEquals(2, server.requests("upload").size());
        namePage(reg, "快跑小李");
        // The profile still names an avatar file, the one from the first upload.
        assertTrue(server.last("updateProfile.do").form.get("profile").endsWith("_avatar.jpg"));
    }

    @Test
    public void badMobileCaptchaCodePasswordAndNicknameAreRefused() throws Exception {
        RegisterActivity reg = start(RegisterActivity.class);
        // Ten digits starting with 12 leave the get-code button without a listener.
        type(reg, R.id.edtMobilePhone, "1291234567");
        assertFalse(reg.findViewById(R.id.btnGetVerification).hasOnClickListeners());
        type(reg, R.id.edtMobilePhone, "13912345678");
        type(reg, R.id.edtVerifyCode, "zzzz");
        click(reg, R.id.btnGetVerification);
        assertEquals("图片验证码错误！", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("registerMobile.do"));
        // Three verify.do calls: the image at start, the failed check, and a fresh image after the
        // failure, which is the last call and has no action.
        assertEquals(3, server.requests("verify.do").size());
        assertNull(server.last("verify.do").param("action"));

        mobilePage(reg, "13912345678");
        // A two-digit code and a wrong four-digit code each raise their own alert.
        type(reg, R.id.edtCode, "12");
        click(reg, R.id.btnRegisterNext);
        assertEquals("验证码不对: 请输入验证码", alert());
        type(reg, R.id.edtCode, "1111");
        click(reg, R.id.btnRegisterNext);
        assertEquals("验证码不对,请重试: ", alert());
        codePage(reg);

        type(reg, R.id.edtPwd, "abc");
        click(reg, R.id.btnDone);
        // abc breaks the password rule, while abc123 passes and moves on to the name page.
        assertEquals("密码格式不正确: " + reg.getString(R.string.register_password_hint), alert());
        type(reg, R.id.edtPwd, "abc123");
        click(reg, R.id.btnDone);
        namePage(reg, "李!");
        // A nickname with a punctuation mark is refused.
        assertEquals("昵称格式不正确: " + reg.getString(R.string.register_nickname_hint2), alert());
        // Every register call carried an action, so the final registration was never sent.
        for (StubServer.Request r : server.requests("registerMobile.do")) assertNotNull(r.param("action"));
        assertFalse(Setting.isLoggined());
    }
}
