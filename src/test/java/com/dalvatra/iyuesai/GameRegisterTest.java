/*
 * Follows registration from the detail screen through the statement dialog, the group list, the
 * web form, my games and the web pay page. Each web page's loaded address is checked for the ids
 * and passport it carries. When the game's state is not open, a dialog refuses registration.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dalvatra.iyuesai.view.GameDetailListActivity;
import com.dalvatra.iyuesai.view.GamePayActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Register for a game: statement, group, the form page, my games and the pay page. */
public class GameRegisterTest extends GamesTesting {

    /**
     * Returns the address the activity's WebView last loaded. The form and pay pages are only
     * loaded, not rendered, so their query is checked through this.
     */
    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void statementGroupFormMyGamesAndPay() throws Exception {
        loggedIn();
        // The signed-up game 101 is in group 5 with signup 9001 and waits for payment; the pay
        // address must carry these ids.
        userGames("{\"id\":101,\"name\":\"城市夜跑挑战赛\",\"state\":1,\"startDate\":\"2030-07-10 19:00:00\","
                + "\"signupStatus\":2,\"groupId\":\"5\",\"groupName\":\"10公里组\",\"signupId\":\"9001\"}");
        GameDetailListActivity a = GameDetailTest.detail();
        click(a, R.id.imgGBRegister);
        // The statement HTML is loaded into the dialog's WebView as data, not from an address.
        Dialog statement = dialog();
        assertEquals("<p>参赛者须身体健康，自愿参赛。</p>", shadowOf((WebView) statement.findViewById(R.id.webViewAgreement))
                .getLastLoadDataWithBaseURL().data);
        // Tapping agree inside the dialog's own view tree opens the group list.
        tap(statement.getWindow().getDecorView(), R.id.txtAgree);
        Activity groups = follow(nextStarted());
        assertEquals("101", server.last("GetGameGroup.json").param("gameId"));
        tap(groups.findViewById(R.id.listGroup), R.id.layGroupItem);

        Activity form = follow(nextStarted());
        // The address ends with r_temp and a value, so only the part before that value is
        // compared.
        assertTrue(url(form), url(form).startsWith("http://form.example/form.html?loginName=13800000000&loginType=default"
                + "&passport=stub-passport-10001&gameId=101&groupId=5&needCheck=1&server=http://content.example/&type=1&r_temp="));
        WebView web = (WebView) form.findViewById(R.id.webView);
        // Calls the page client's URL hook as if the form had moved on to its done page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://form.example/done.html");
        click(form, R.id.txtAction);   // 支付, shown once the form has moved on

        Activity mine = follow(nextStarted());
        assertTrue(texts(mine.findViewById(R.id.vpMyGame)).containsAll(java.util.Arrays.asList(
                "城市夜跑挑战赛", "10公里组", "报名中", "待支付", "在线支付", "湖畔马拉松", "成绩已公布", "取消关注")));
        tap(mine.findViewById(R.id.vpMyGame), R.id.btnGameAction);
        GamePayActivity pay = (GamePayActivity) follow(nextStarted());
        assertTrue(url(pay).startsWith("http://pay.example/pay.shtml?gameId=101&groupId=5&signupId=9001"
                + "&passport=stub-passport-10001&type=phone&r_temp="));

        // the page's script calls wisdom_pay.goTo("game") when paid
        assertTrue(GamePayActivity.class.getMethod("goTo", String.class).isAnnotationPresent(JavascriptInterface.class));
        ((GamePayActivity) shadowOf((WebView) pay.findViewById(R.id.webView)).getJavascriptInterface("wisdom_pay")).goTo("game");
        // goTo is called directly on the object registered as wisdom_pay. It carries
        // @JavascriptInterface because from API 17 only annotated methods are reachable from page
        // script. Paying returns to game 101's detail and closes the pay page.
        Intent back = nextStarted();
        assertEquals(GameDetailListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(101, back.getIntExtra("gameId", 0));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void registrationOnlyWhileOpen() throws Exception {
        String info = file("games/GetGameInfo.json");
        // Each case pairs a state value with the message shown instead of the statement.
        String[][] cases = {{"0", "报名还未开始"}, {"2", "报名已经结束"}};
        for (String[] c : cases) {
            // Only the state field of the usual detail reply changes.
            server.reply("GetGameInfo.json", info.replace("\"state\":1", "\"state\":" + c[0]));
            GameDetailListActivity a = GameDetailTest.detail();
            click(a, R.id.imgGBRegister);
            assertEquals(c[1], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            // A refused registration starts no activity.
            assertNull(nextStarted());
        }
    }
}
