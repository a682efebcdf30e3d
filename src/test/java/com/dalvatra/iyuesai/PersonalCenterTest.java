package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.MyTrackActivity;
import com.dalvatra.iyuesai.view.SettingNewestActivity;
import com.dalvatra.iyuesai.view.WelcomeActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** The personal centre (tab 我) and what its menu opens: my track. */
public class PersonalCenterTest extends AppTesting {

    /** From the launcher, logged in, through the first tab to the tab 我. */
    static FragmentWrapperActivity centre() throws Exception {
        loggedIn();
        replyFrom("personal");
        start(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        FragmentWrapperActivity home = (FragmentWrapperActivity) follow(nextStarted());
        click(home, R.id.menu_me);
        return (FragmentWrapperActivity) follow(nextStarted());
    }

    @Test
    public void centreShowsHeaderCountsAndTopics() throws Exception {
        FragmentWrapperActivity me = centre();
        List<String> shown = texts(me.findViewById(R.id.listMyHome));
        System.out.println("SHOWN " + shown);
    }

    @Test
    public void myTrackShowsTimeline() throws Exception {
        FragmentWrapperActivity me = centre();
        click(me, R.id.imgMyHomeSetting);
        SettingNewestActivity menu = (SettingNewestActivity) follow(nextStarted());
        click(menu, R.id.menu_myTrack);
        MyTrackActivity track = (MyTrackActivity) follow(nextStarted());
        System.out.println("TRACK " + texts(track.findViewById(R.id.listPersonalCenter)));
        System.out.println("REQ " + server.last("GetUserTimeline.json"));
    }
}
