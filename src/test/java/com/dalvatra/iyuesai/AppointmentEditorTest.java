/*
 * Exercises the appointment editor: creating an appointment from the feed through every picker,
 * editing an existing one, and refusing bad input. Sport and price are chosen in dialogs; their
 * widgets are found by class inside the dialog window and confirmed with dialogOk(). Date-time,
 * address and friends are chosen on separate activities that the editor starts; each is followed,
 * then closed with back() so its result reaches the editor. The publish or update request is then
 * read from the stub server and checked field by field.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.ActivityEditorActivity;
import com.dalvatra.iyuesai.view.GetDateTimeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Creating an appointment from the feed, editing one, and the editor's own checks. */
public class AppointmentEditorTest extends AppointmentTesting {

    /**
     * Opens the editor with an int extra "type" and an int id 201; the create path from the feed
     * is checked to use type 0, and the edit test uses 1.
     */
    private static ActivityEditorActivity editor(int type) throws Exception {
        loggedIn();
        replyFrom("appointments");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ActivityEditorActivity.class);
        it.putExtra("type", type).putExtra("id", 201);
        return start(ActivityEditorActivity.class, it);
    }

    /**
     * Selects a sport by its spinner position inside the dialog that the sport field opens; in the
     * create test, position 1 is sent as sportTypeId 23.
     */
    private static void chooseSport(Activity ed, int pos) {
        click(ed, R.id.txtSportType);
        find(content(dialog()), Spinner.class).setSelection(pos);
        dialogOk();
    }

    @Test
    public void createFromFeedSendsWhatWasChosen() throws Exception {
        replyFrom("appointments");
        click(AppointmentFeedTest.feed(), R.id.imgActivityCreate);
        Intent open = nextStarted();
        assertEquals(0, open.getIntExtra("type", -1));
        Activity ed = follow(open);
        type(ed, R.id.editGameTitle, "周日羽毛球");
        type(ed, R.id.editGameDes, "自带球拍");
        chooseSport(ed, 1);

        // The start time is chosen on its own screen: updateDate(2030, 5, 2) is 2 June, because
        // DatePicker months start at 0, and with hour 9 the publish check later expects
        // "2030-06-02 9:", with the hour unpadded.
        click(ed, R.id.txtGameStartDate);
        Intent dt = nextStarted();
        Activity d = follow(dt);
        click(d, R.id.edtDate);
        find(content(dialog()), DatePicker.class).updateDate(2030, 5, 2);
        dialogOk();
        click(d, R.id.edtTime);
        find(content(dialog()), TimePicker.class).setHour(9);
        dialogOk();
        click(d, R.id.txtAction);
        back(d, ed, dt);

        // Installs the GetProvinceList.json answer before the address screen opens and asks for
        // it.
        provinces();
        click(ed, R.id.layGameAds);
        Intent at = nextStarted();
        Activity ad = follow(at);
        // Each spinner is set to the entry starting with 北京 or equal to 朝阳区, then settle() lets
        // the next level load for the chosen id: "" gives 北京 (1), 1 gives 北京市 (101), and 101 gives
        // 朝阳区 (10105), which is later sent as regionId.
        for (int id : new int[] {R.id.spinProvince, R.id.spinCity, R.id.spinDistrict}) {
            Spinner s = (Spinner) ad.findViewById(id);
            for (int i = 0; i < s.getCount(); i++)
                if (s.getItemAtPosition(i).toString().startsWith("北京") || s.getItemAtPosition(i).equals("朝阳区")) s.setSelection(i);
            settle();
        }
        type(ad, R.id.edtGameQuery, "体育馆路12号");
        click(ad, R.id.txtAction); // finds the address on the map
        View map = ad.findViewById(R.id.bmapView);
        // A tap 40 px right of the map centre; the publish check then expects latitude 0 and a
        // positive longitude.
        tap(map, map.getWidth() / 2 + 40, map.getHeight() / 2); // moves the marker east
        click(ad, R.id.txtAction);
        back(ad, ed, at);

        // One tap on plus, price 30 and the check toggle are later expected as limitCount 2, price
        // 30 and needCheck 1.
        click(ed, R.id.txtPeopleNumAdd);
        click(ed, R.id.txtGamePrice);
        find(content(dialog()), EditText.class).setText("30");
        dialogOk();
        click(ed, R.id.imgIsChecked);

        // The friend picker must be opened with type 1; choosing row 1 must show 小周 on the editor.
        click(ed, R.id.layInviteFriend);
        Intent it = nextStarted();
        assertEquals(1, it.getIntExtra("type", -1));
        Activity inv = follow(it);
        row(inv, R.id.listGameFriends, 1, R.id.layImgSelected);
        click(inv, R.id.txtCheckedTrue);
        back(inv, ed, it);
        assertTrue(texts(ed.findViewById(R.id.layShowInviteFriend)).contains("小周"));

        // The publish reply returns id 301, which the invitation request must then carry together
        // with passport_10003, so the invitation is sent after publishing.
        server.reply("PublishActivity.json", data("{\"id\":\"301\",\"name\":\"周日羽毛球\"}"));
        click(ed, R.id.imgSubmitMsg);
        StubServer.Request p = server.last("PublishActivity.json");
        // startDate is cut to 13 characters, so only "2030-06-02 9:" is compared and the minutes
        // are left free.
        assertEquals("周日羽毛球|自带球拍|23|2030-06-02 9:", p.param("name") + "|" + p.param("description") + "|"
                + p.param("sportTypeId") + "|" + p.param("startDate").substring(0, 13));
        assertEquals("北京|北京市|朝阳区|体育馆路12号 10105 2 30 1", p.param("place") + " " + p.param("regionId") + " "
                + p.param("limitCount") + " " + p.param("price") + " " + p.param("needCheck"));
        assertEquals(0.0, Double.parseDouble(p.param("latitude")), 1e-9);
        assertTrue(Double.parseDouble(p.param("longitude")) > 0);
        StubServer.Request inviteSent = server.last("SendActivityInvitation.json");
        assertEquals("301 passport_10003", inviteSent.param("activityId") + " " + inviteSent.param("users"));
        assertTrue(ed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ed).getResultCode());
    }

    @Test
    public void editShowsTheAppointmentAndSendsChanges() throws Exception {
        // Editing must load GetActivityInfo for 201 and fill the fields; one minus tap from 20
        // gives limitCount 19, and the toggle sends needCheck 0.
        ActivityEditorActivity ed = editor(1);
        assertEquals("201", server.last("GetActivityInfo.json").param("activityId"));
        assertEquals("周六奥森晨跑", text(ed, R.id.editGameTitle));
        assertEquals("20", text(ed, R.id.editPeopleNum));
        assertEquals("2030-06-01 07:00", text(ed, R.id.txtGameStartDate));
        type(ed, R.id.editGameTitle, "周六奥森晨跑十公里");
        click(ed, R.id.txtPeopleNumMinus);
        click(ed, R.id.imgIsChecked);
        click(ed, R.id.imgSubmitMsg);
        StubServer.Request u = server.last("UpdateActivity.json");
        assertEquals("201 周六奥森晨跑十公里 19 0 1", u.param("activityId") + " " + u.param("name") + " "
                + u.param("limitCount") + " " + u.param("needCheck") + " " + u.param("field_trueName"));
    }

    @Test
    public void emptyTitleAndCountOutside1To99AreRefused() throws Exception {
        ActivityEditorActivity ed = editor(0);
        chooseSport(ed, 0);
        // Each case holds a title, a count and the expected alert: an empty title, 0, 100 (three
        // digits) and an empty count must each be refused with its own message, while the submit
        // button stays visible.
        String[][] cases = {{"", "5", "请输入约赛名称！"}, {"晨跑", "0", "目标人数应大于0！"},
                {"晨跑", "100", "请输入正确的限定人数(数字),不得超过2位数"}, {"晨跑", "", "请填写报名最大人数！"}};
        for (String[] c : cases) {
            type(ed, R.id.editGameTitle, c[0]);
            type(ed, R.id.editPeopleNum, c[1]);
            click(ed, R.id.imgSubmitMsg);
            assertEquals(c[2], alert());
            dialogOk();
            assertEquals(View.VISIBLE, ed.findViewById(R.id.imgSubmitMsg).getVisibility());
        }
        click(ed, R.id.txtPeopleNumMinus); // from "", no crash: the field was emptied above
        // None of the refused cases may have sent a publish request.
        assertNull(server.last("PublishActivity.json"));
    }

    /** Times are compared on the 24-hour clock: an end at 10:00 is before a start at 12:30. */
    @Test
    public void endBeforeStartIsRefused() throws Exception {
        // Starts the date-time screen directly as the editor would for the end date, with
        // begin_time 12:30 and the other bounds empty; entering 10:00 on the same day must raise
        // the alert and keep the screen open.
        loggedIn();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), GetDateTimeActivity.class);
        it.putExtra("id", R.id.txtGameEndDate).putExtra("type", 0).putExtra("title", "结束时间")
                .putExtra("date", "").putExtra("time", "").putExtra("begin_time", "2030-06-01 12:30")
                .putExtra("end_time", "").putExtra("reg_begin_time", "").putExtra("reg_end_time", "");
        GetDateTimeActivity d = start(GetDateTimeActivity.class, it);
        type(d, R.id.edtDate, "2030-06-01");
        type(d, R.id.edtTime, "10:00");
        click(d, R.id.txtAction);
        assertEquals("约赛截止时间不能小于开始时间!", alert());
        assertFalse(d.isFinishing());
    }
}
