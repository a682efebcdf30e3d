package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.ActivityEditorActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Creating and editing an appointment, and the editor's own checks. */
public class AppointmentEditorTest extends AppointmentTesting {

    private ActivityEditorActivity editor(int type) throws Exception {
        loggedIn();
        replyFrom("appointments");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ActivityEditorActivity.class);
        it.putExtra("type", type);
        return start(ActivityEditorActivity.class, it);
    }

    private static void dialogOk() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void createSendsEverythingChosen() throws Exception {
        ActivityEditorActivity ed = editor(0);
        System.out.println("T1 " + (System.nanoTime()/1000000) + " " + dialog());
        type(ed, R.id.editGameTitle, "周日羽毛球");
        type(ed, R.id.editGameDes, "自带球拍");
        click(ed, R.id.txtSportType);
        System.out.println("T2 " + (System.nanoTime()/1000000) + " " + dialog());
        find(content(dialog()), Spinner.class).setSelection(1);
        dialogOk();
        System.out.println("T3 " + (System.nanoTime()/1000000) + " " + dialog());
        System.out.println("sport " + text(ed, R.id.txtSportType));

        click(ed, R.id.txtGameStartDate);
        System.out.println("T4 " + (System.nanoTime()/1000000) + " " + dialog());
        Intent dt = nextStarted();
        Activity d = follow(dt);
        System.out.println("T5 " + (System.nanoTime()/1000000) + " " + dialog());
        click(d, R.id.edtDate);
        System.out.println("T6 " + (System.nanoTime()/1000000) + " " + dialog());
        find(content(dialog()), DatePicker.class).updateDate(2030, 5, 2);
        dialogOk();
        System.out.println("T7 " + (System.nanoTime()/1000000) + " " + dialog());
        click(d, R.id.edtTime);
        System.out.println("T8 " + (System.nanoTime()/1000000) + " " + dialog());
        TimePicker tp = find(content(dialog()), TimePicker.class);
        tp.setHour(9);
        tp.setMinute(30);
        dialogOk();
        System.out.println("T9 " + (System.nanoTime()/1000000) + " " + dialog());
        click(d, R.id.txtAction);
        System.out.println("T10 " + (System.nanoTime()/1000000) + " " + dialog());
        back(d, ed, dt);
        System.out.println("T11 " + (System.nanoTime()/1000000) + " " + dialog());
        System.out.println("start " + text(ed, R.id.txtGameStartDate));

        provinces();
        click(ed, R.id.layGameAds);
        System.out.println("T12 " + (System.nanoTime()/1000000) + " " + dialog());
        Intent at = nextStarted();
        Activity ad = follow(at);
        System.out.println("T13 " + (System.nanoTime()/1000000) + " " + dialog());
        for (int id : new int[] {R.id.spinProvince, R.id.spinCity, R.id.spinDistrict}) {
            Spinner s = (Spinner) ad.findViewById(id);
            for (int i = 0; i < s.getCount(); i++)
                if (!s.getItemAtPosition(i).toString().contains("选择") && !s.getItemAtPosition(i).equals("其他")) s.setSelection(i);
            settle();
            System.out.println(id + " " + s.getSelectedItem() + " " + s.getCount());
        }
        type(ad, R.id.edtGameQuery, "体育馆路12号");
        click(ad, R.id.txtAction);
        System.out.println("T14 " + (System.nanoTime()/1000000) + " " + dialog());
        android.view.View map = ad.findViewById(R.id.bmapView);
        System.out.println("map " + map.getWidth() + "x" + map.getHeight());
        tap(map, map.getWidth() / 2 + 40, map.getHeight() / 2 - 20);
        System.out.println("T15 " + (System.nanoTime()/1000000) + " " + dialog());
        click(ad, R.id.txtAction);
        System.out.println("T16 " + (System.nanoTime()/1000000) + " " + dialog());
        back(ad, ed, at);
        System.out.println("T17 " + (System.nanoTime()/1000000) + " " + dialog());
        System.out.println("place " + text(ed, R.id.txtGameAds));

        click(ed, R.id.txtPeopleNumAdd);
        System.out.println("T18 " + (System.nanoTime()/1000000) + " " + dialog());
        click(ed, R.id.txtGamePrice);
        System.out.println("T19 " + (System.nanoTime()/1000000) + " " + dialog());
        find(content(dialog()), EditText.class).setText("30");
        dialogOk();
        System.out.println("T20 " + (System.nanoTime()/1000000) + " " + dialog());
        click(ed, R.id.imgIsChecked);
        System.out.println("T21 " + (System.nanoTime()/1000000) + " " + dialog());

        click(ed, R.id.layInviteFriend);
        System.out.println("T22 " + (System.nanoTime()/1000000) + " " + dialog());
        Intent it = nextStarted();
        Activity inv = follow(it);
        System.out.println("T23 " + (System.nanoTime()/1000000) + " " + dialog());
        System.out.println(texts(inv.findViewById(R.id.listGameFriends)));
        android.widget.ListView lv = (android.widget.ListView) inv.findViewById(R.id.listGameFriends);
        lv.getChildAt(1).findViewById(R.id.layImgSelected).performClick();
        settle();
        click(inv, R.id.txtCheckedTrue);
        System.out.println("T24 " + (System.nanoTime()/1000000) + " " + dialog());
        back(inv, ed, it);
        System.out.println("T25 " + (System.nanoTime()/1000000) + " " + dialog());
        System.out.println(texts(ed.findViewById(R.id.layShowInviteFriend)));

        server.reply("PublishActivity.json", data("{\"id\":\"301\",\"name\":\"周日羽毛球\"}"));
        click(ed, R.id.imgSubmitMsg);
        System.out.println("T26 " + (System.nanoTime()/1000000) + " " + dialog());
        System.out.println(server.last("PublishActivity.json"));
        System.out.println(server.last("SendActivityInvitation.json"));
        System.out.println(ed.isFinishing() + " " + org.robolectric.Shadows.shadowOf(ed).getResultCode());
    }
}
