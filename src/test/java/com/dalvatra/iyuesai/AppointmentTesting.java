package com.dalvatra.iyuesai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

/** Helpers of the appointment (约赛) tests. */
public abstract class AppointmentTesting extends AppTesting {

    /** Answers GetProvinceList.json by provinceId: "" gives 北京, 1 gives 北京市, 101 gives 朝阳区. */
    protected static void provinces() {
        server.answer("GetProvinceList.json", r -> {
            String p = r.param("provinceId");
            String[] item = p == null || p.isEmpty() ? new String[] {"1", "北京"} : p.equals("1")
                    ? new String[] {"101", "北京市"} : new String[] {"10105", "朝阳区"};
            return "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"provinces\":[{\"id\":" + item[0]
                    + ",\"name\":\"" + item[1] + "\"},{\"id\":9" + item[0] + ",\"name\":\"其他\"}]}}}";
        });
    }

    /** The activity the app started next, started as the system would. */
    protected static Activity followNext() throws Exception {
        Intent it = nextStarted();
        if (it == null) throw new AssertionError("nothing started");
        return follow(it);
    }

    /** Hands the finished activity's result back to the one that started it with the intent. */
    protected static void back(Activity from, Activity to, Intent started) {
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** The first view of the class under root (depth first). */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static View content(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /** Clicks the view id inside row i of the list (headers counted), as the list's adapter makes it. */
    protected static void row(Activity a, int listId, int i, int id) {
        android.widget.ListView list = (android.widget.ListView) a.findViewById(listId);
        View row = list.getAdapter().getView(i, null, list);
        (row.getId() == id ? row : row.findViewById(id)).performClick();
        settle();
    }

    protected static void dialogOk() {
        ((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The message of the alert showing now. */
    protected static String alert() {
        Dialog d = dialog();
        return d == null ? null : String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage());
    }

    /** A finger drag of dy pixels down (dy > 0) or up over the view, then release. */
    protected static void pull(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float y0 = dy > 0 ? 10 : v.getHeight() - 10;
        float[] ys = {y0, y0 + dy / 10, y0 + dy, y0 + dy};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    /** A tap at (x, y) in the view. */
    protected static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, a, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
    }

    protected static String data(String json) throws Exception {
        return new JSONObject().put("code", 200).put("error", false)
                .put("messages", new JSONObject().put("data", new JSONObject(json))).toString();
    }
}
