package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvatra.iyuesai.view.AppointmentGameDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** One appointment: its data, participants, discussion, joining, and the organiser's approval. */
public class AppointmentDetailTest extends AppointmentTesting {

    private AppointmentGameDetailActivity detail() throws Exception {
        loggedIn();
        replyFrom("appointments");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AppointmentGameDetailActivity.class);
        it.putExtra("id", "201");
        return start(AppointmentGameDetailActivity.class, it);
    }

    public void xexplore() throws Exception {
        AppointmentGameDetailActivity a = detail();
        System.out.println(texts(a.getWindow().getDecorView()));
        System.out.println(server.last("GetActivityInfo.json") + "\n" + server.last("PVActivity.json") + "\n" + server.last("GetActivityUser.json"));
        click(a, R.id.txtAPDUsers);
        Activity fl = followNext();
        System.out.println(texts(fl.getWindow().getDecorView()));
        click(a, R.id.txtAPDTopic);
        Activity tp = followNext();
        System.out.println(texts(tp.getWindow().getDecorView()));
        type(tp, R.id.edtAmGameTopic, "我也去");
        click(tp, R.id.txtAmGameTopicAction);
        System.out.println(server.last("PublishActivityReply.json") + " " + server.requests("GetActivityReply.json").size());
        ListView lv = (ListView) tp.findViewById(R.id.listAmGameTopic);
        lv.getChildAt(0).findViewById(R.id.layToReply).performClick();
        type(tp, R.id.edtAmGameTopic, "七点");
        click(tp, R.id.txtAmGameTopicAction);
        System.out.println(server.last("PublishActivityReply.json"));
        click(a, R.id.txtAPDJoin);
        Activity rg = followNext();
        System.out.println(shadowOf((WebView) rg.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void exploreOwner() throws Exception {
        loggedIn();
        replyFrom("appointments");
        server.reply("GetActivityInfo.json", new String(java.nio.file.Files.readAllBytes(
                new java.io.File("src/test/resources/appointments/GetActivityInfo.json").toPath()), "UTF-8").replace("passport_10002", "passport_10001"));
        Intent it = new Intent(RuntimeEnvironment.getApplication(), AppointmentGameDetailActivity.class);
        it.putExtra("id", "201");
        AppointmentGameDetailActivity a = start(AppointmentGameDetailActivity.class, it);
        System.out.println(texts(a.getWindow().getDecorView()));
        System.out.println(server.requests("GetActivityUser.json"));
        android.view.ViewGroup lay = (android.view.ViewGroup) a.findViewById(R.id.layAPDChecking);
        android.view.ViewGroup line = (android.view.ViewGroup) lay.getChildAt(0);
        line.getChildAt(1).performClick();
        settle();
        System.out.println(server.last("UpdateActivitySignStatus.json"));
        ((android.view.ViewGroup) lay.getChildAt(1)).getChildAt(2).performClick();
        settle();
        System.out.println(server.last("UpdateActivitySignStatus.json"));
        click(a, R.id.txtAPDModify);
        Intent m = nextStarted();
        System.out.println(m.getExtras());
        Activity ed = follow(m);
        System.out.println(texts(ed.getWindow().getDecorView()));
        type(ed, R.id.editGameTitle, "周六奥森晨跑十公里");
        type(ed, R.id.editPeopleNum, "30");
        click(ed, R.id.imgSubmitMsg);
        System.out.println(server.last("UpdateActivity.json"));
    }
}
