package com.dalvatra.iyuesai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the app's tests: the app runs under Robolectric as its host, against the stand-in
 * server (stubs/server) answering from src/test/resources/server and from replies a test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTesting {
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(new File("src/test/resources/server"));
            server.setLog(null);
        }
        server.useAsProxy();
        server.clear();
        server.clearReplies();
        server.addImagePrefix(Setting.getServer(Setting.IMAGE_SERVER_KEY));
        // Each test is a new process for the app: the chat library, the image loader and its files start anew.
        MyApplication.sHxLib = null;
        java.lang.reflect.Field f = com.easemob.chatuidemo.DemoApplication.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = com.dalvatra.iyuesai.helper.MyImageLoader.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        f = com.dalvatra.iyuesai.helper.FileUtil.class.getDeclaredField("sRoot");
        f.setAccessible(true);
        f.set(null, null);
        com.easemob.chat.EMChatManager.getInstance().logout();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The text of src/test/resources/NAME. */
    protected static String file(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File("src/test/resources", name).toPath()), "UTF-8");
    }

    /** Has the stand-in answer each segment with the file of that name in src/test/resources/DIR. */
    protected static void replyFrom(String dir) throws Exception {
        for (String name : new File("src/test/resources", dir).list()) {
            server.reply(name, file(dir + "/" + name));
        }
    }

    /** Stores the session the stand-in's login.do reply gives, as LoginActivity does. */
    protected static void loggedIn() throws Exception {
        Setting.login(new JSONObject(file("server/login.do")).getJSONObject("messages").getJSONObject("data"));
        Setting.setItem("huanxin_pwd", "hx-10001");
    }

    /**
     * Runs the main looper and lets the app's background work (the shared pool) finish: until
     * both are quiet for a few steps, or about 10 s of steps have passed.
     */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MyApplication.getThreadPool();
        int quiet = 0;
        for (int step = 0; step < 500 && quiet < 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts an activity as the system does for the intent, and settles. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Opens page CLS (FragmentWrapperActivity's fragmentClass) as the app's menus do. */
    protected static com.dalvatra.iyuesai.view.FragmentWrapperActivity page(int cls) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), com.dalvatra.iyuesai.view.FragmentWrapperActivity.class);
        it.putExtra(com.dalvatra.iyuesai.view.FragmentWrapperActivity.FRAGMENT_CLASS, cls);
        return start(com.dalvatra.iyuesai.view.FragmentWrapperActivity.class, it);
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts what the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected static Activity follow(Intent intent) throws Exception {
        return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " in " + a);
        v.performClick();
        settle();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Every visible text under the view, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The dialog showing now, or null. */
    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }
}
