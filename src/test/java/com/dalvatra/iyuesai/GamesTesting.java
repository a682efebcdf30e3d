package com.dalvatra.iyuesai;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.logic.MyPage;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Base of the official-games tests: replies from src/test/resources/games, and view helpers. */
public abstract class GamesTesting extends AppTesting {

    static final String OK = "{\"code\":200,\"error\":false,\"messages\":{\"data\":";

    @Before
    public void gameReplies() throws Exception {
        replyFrom("games");
        MyPage.sGamesId.clear();   // the process-wide followed/signed-up games, as at a fresh start
        MyPage.sSignups = null;
    }

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** Clicks the first view with the id under root (e.g. a list row's button), and settles. */
    static void tap(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " in " + root);
        v.performClick();
        settle();
    }

    /** The first TextView under root showing text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** GetUserGame.json: one followed game (102, results out) and one signed-up game (signup row given). */
    static void userGames(String signup) {
        server.answer("GetUserGame.json", r -> OK + "{\"games\":[" + ("follow".equals(r.param("type"))
                ? "{\"id\":102,\"name\":\"湖畔马拉松\",\"state\":5,\"startDate\":\"2030-04-01 07:00:00\"}" : signup) + "]}}}");
    }
}
