package com.dalvatra.iyuesai;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.view.FragmentWrapperActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Helpers of the venue tests: the venue page as the discover page opens it, and taps on list rows. */
@Config(qualifiers = "h1200dp")
public abstract class VenueTesting extends AppTesting {

    /** The venue page (场馆), started with the intent the discover page's venue entry sends. */
    protected static FragmentWrapperActivity venuePage() throws Exception {
        replyFrom("venues");
        return start(FragmentWrapperActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FragmentWrapperActivity.class).putExtra(FragmentWrapperActivity.FRAGMENT_CLASS, FragmentWrapperActivity.STADIUM_PAGE));
    }

    /** Clicks the nearest clickable view around the visible text under root, and settles. */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
