/*
 * Robolectric tests for profile editing, reached by info() through personal centre, settings menu
 * and my info. info() keeps the centre, the menu and the menu intent in fields, so later steps can
 * use the menu or hand the menu's result back to the centre. edit fills whichever input the field
 * dialog shows (a text box, a spinner or a date picker) and confirms it. Each accepted change must
 * reach updateProfile.do, the screen and Setting. Further tests cover local and server refusals,
 * avatar cropping and upload, the province/city/district picker and interest selection, all
 * against stub server replies.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.AddressActivity;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.InterestActivity;
import com.dalvatra.iyuesai.view.MyInfoActivity;
import com.dalvatra.iyuesai.view.SettingNewestActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Editing the profile from the personal centre's menu: fields, avatar, address, interests. */
public class MyInfoTest extends AppTesting {
    /**
     * Set by info(); in interestsAreChosenAndSent, mCentre receives the menu's result, with
     * mMenuIntent as the request it answers.
     */
    private FragmentWrapperActivity mCentre;
    private SettingNewestActivity mMenu;
    private Intent mMenuIntent;

    private MyInfoActivity info() throws Exception {
        mCentre = PersonalCenterTest.centre();
        click(mCentre, R.id.imgMyHomeSetting);
        mMenuIntent = nextStarted();
        mMenu = (SettingNewestActivity) follow(mMenuIntent);
        click(mMenu, R.id.layCenterSetting);
        return (MyInfoActivity) follow(nextStarted());
    }

    /** Taps the row, puts value into the dialog's field and confirms. */
    private static void edit(MyInfoActivity a, int row, Object value) {
        click(a, row);
        AlertDialog d = (AlertDialog) dialog();
        View v = shadowOf(d).getView();
        int ok = AlertDialog.BUTTON_POSITIVE;
        // The dialog's own view decides how value is applied, so value's type must match it: a
        // String for text, an Integer spinner index, or an int[] of year, month and day.
        if (v instanceof EditText) {
            ((EditText) v).setText((String) value);
            ok = AlertDialog.BUTTON_NEGATIVE; // the text dialog's confirm button
        } else if (v instanceof Spinner) {
            ((Spinner) v).setSelection((Integer) value);
        } else {
            // DatePicker months are zero-based, so {1999, 0, 5} must come out as 1999-01-05.
            int[] ymd = (int[]) value;
            ((DatePicker) v).updateDate(ymd[0], ymd[1], ymd[2]);
        }
        d.getButton(ok).performClick();
        settle();
    }

    @Test
    public void profileShowsAndEachFieldIsSent() throws Exception {
        MyInfoActivity a = info();
        assertEquals(Arrays.asList("跑步的小王", "男", "1998-03-15", "65", "13800000000", "wang@example.com", "北京北京市"),
                Arrays.asList(text(a, R.id.txtNickName), text(a, R.id.txtSex), text(a, R.id.txtBirthday),
                        text(a, R.id.txtWeight), text(a, R.id.txtMobile), text(a, R.id.txtEmail), text(a, R.id.txtAddress)));

        // Each entry holds the row to tap, the value for edit, the form field name and the text
        // view; the field name is also the key Setting is checked under.
        Object[][] edits = {{R.id.layNickName, "晨跑小王", "nickName", R.id.txtNickName},
                {R.id.laySex, 1, "gender", R.id.txtSex},
                {R.id.layWeight, 42, "weight", R.id.txtWeight},
                {R.id.layEmail, "xiaowang@example.org", "email", R.id.txtEmail},
                {R.id.layBirthday, new int[] {1999, 0, 5}, "birthDay", R.id.txtBirthday},
                {R.id.layMobile, "13912345678", "mobile", R.id.txtMobile}};
        // Expected sent and shown values, index-aligned with edits: gender index 1 gives 女, weight
        // index 42 gives 72, and birthday {1999, 0, 5} gives 1999-01-05.
        String[] sent = {"晨跑小王", "女", "72", "xiaowang@example.org", "1999-01-05", "13912345678"};
        for (int i = 0; i < edits.length; i++) {
            edit(a, (Integer) edits[i][0], edits[i][1]);
            StubServer.Request r = server.last("updateProfile.do");
            // Every update carries the user id passport_10001 in the query and the changed value
            // in the form.
            assertEquals("passport_10001", r.query.get("id"));
            assertEquals(sent[i], r.form.get(edits[i][2]));
            assertEquals(sent[i], text(a, (Integer) edits[i][3]));
            assertEquals(sent[i], Setting.getItem((String) edits[i][2]));
        }
    }

    @Test
    public void invalidEmailOrMobileIsRefusedAndServerRefusalKeepsOldValue() throws Exception {
        MyInfoActivity a = info();
        // Cleared so that the later null check proves neither malformed value produced an update
        // request.
        server.clear();
        edit(a, R.id.layEmail, "wang@");
        assertEquals("邮箱格式不正确", shadowOf((AlertDialog) dialog()).getTitle().toString());
        dialog().dismiss();
        edit(a, R.id.layMobile, "1380000");
        assertEquals("手机格式不正确", shadowOf((AlertDialog) dialog()).getTitle().toString());
        dialog().dismiss();
        assertNull(server.last("updateProfile.do"));

        // A nickname_existed refusal must leave the old nickname on screen and show its toast.
        server.reply("updateProfile.do", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"nickname_existed\"}}}");
        edit(a, R.id.layNickName, "晨跑小王");
        assertEquals("跑步的小王", text(a, R.id.txtNickName));
        assertEquals("昵称已存在", ShadowToast.getTextOfLatestToast());
    }

    /** Picks an album photo as the new avatar and hands back its crop, which is then uploaded. */
    private void newAvatar(MyInfoActivity a) throws Exception {
        click(a, R.id.imgAvatar);
        dialog().findViewById(R.id.txtAlbum).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 320x240 JPEG is written to the temp folder and returned as the album pick. The app
        // must then ask for a crop of that exact path, with 160 as outputX.
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 30));
        String path = FileUtil.getTemp() + "album_1.jpg";
        try (FileOutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        settle();
        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(path, crop.getData().getPath());
        assertEquals(160, crop.getIntExtra("outputX", 0));
        // The crop result is a 160x160 bitmap in the data extra; the upload must carry the same
        // bytes as the avatar file the app saves.
        Intent cropped = new Intent().putExtra("data", Bitmap.createScaledBitmap(photo, 160, 160, true));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, cropped);
        settle();
    }

    @Test
    public void newAvatarIsCroppedUploadedAndSet() throws Exception {
        MyInfoActivity a = info();
        // Upload returns the new URL and checkSSO.do returns it as the user's profile; the URL
        // must then appear in updateProfile.do and in Setting.
        server.reply("upload", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"url\":\"avatar/10001_new.jpg\"}}}");
        server.reply("checkSSO.do", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"user\":{\"profile\":\"avatar/10001_new.jpg\"}}}}");
        newAvatar(a);
        StubServer.Part up = server.last("upload").part("avatar");
        assertArrayEquals(Files.readAllBytes(new File(FileUtil.getAvatar()).toPath()), up.data); // the saved crop
        assertEquals("avatar/10001_new.jpg", server.last("updateProfile.do").form.get("profile"));
        assertEquals("avatar/10001_new.jpg", Setting.getItem("profile"));
        // After the profile changes, a request whose path contains 10001_new_3_80.png is expected.
        assertNotNull(server.last("10001_new_3_80.png"));
    }

    @Test
    public void aFailedAvatarUploadLeavesTheProfileAlone() throws Exception {
        MyInfoActivity a = info();
        server.reply("upload", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        newAvatar(a);
        // The upload is attempted, but its failure must stop before any updateProfile.do and show
        // the failure toast.
        assertNotNull(server.last("upload"));
        assertNull(server.last("updateProfile.do"));
        assertEquals("头像上传失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressIsChosenAndSent() throws Exception {
        // Each list is chosen by the provinceId query of the request: 1 gives city 101, 101 gives
        // district 10101, 2 gives 201, and 201 gives two districts.
        final Map<String, String> lists = new HashMap<String, String>();
        lists.put("", "{\"id\":1,\"name\":\"北京\"},{\"id\":2,\"name\":\"上海\"}");
        lists.put("1", "{\"id\":101,\"name\":\"北京市\"}");
        lists.put("101", "{\"id\":10101,\"name\":\"朝阳区\"}");
        lists.put("2", "{\"id\":201,\"name\":\"上海市\"}");
        lists.put("201", "{\"id\":20101,\"name\":\"浦东新区\"},{\"id\":20102,\"name\":\"徐汇区\"}");
        server.answer("GetProvinceList.json", r -> "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"provinces\":["
                + lists.get(r.query.get("provinceId")) + "]}}}");
        MyInfoActivity a = info();
        click(a, R.id.layAddress);
        Intent it = nextStarted();
        // The stored address is province|city|district|street. The spinners are preselected from
        // it, and the street fills the text field.
        assertEquals("北京|北京市|朝阳区|奥林匹克森林公园", it.getStringExtra(AddressActivity.ADDRESS));
        AddressActivity addr = (AddressActivity) follow(it);
        assertEquals("朝阳区", ((Spinner) addr.findViewById(R.id.spinDistrict)).getSelectedItem());
        assertEquals("奥林匹克森林公园", text(addr, R.id.edtStreet));

        choose(addr, R.id.spinProvince, "上海");
        choose(addr, R.id.spinCity, "上海市");
        choose(addr, R.id.spinDistrict, "浦东新区");
        type(addr, R.id.edtStreet, "世纪大道100号");
        click(addr, R.id.txtAction);
        // The chosen parts are sent as one pipe-joined location. Once addr's result is handed
        // back, the info screen shows only province and city joined, here 上海上海市.
        assertEquals("上海|上海市|浦东新区|世纪大道100号", server.last("updateProfile.do").form.get("location"));
        assertTrue(addr.isFinishing());
        shadowOf(a).receiveResult(it, shadowOf(addr).getResultCode(), shadowOf(addr).getResultIntent());
        assertEquals("上海上海市", text(a, R.id.txtAddress));
    }

    @Test
    public void storedAddressMissingFromTheListStartsAtThePrompts() throws Exception {
        // With only 上海 listed, the stored 北京 has no match, so the province spinner stays on its
        // prompt item; 上海 must still be selectable.
        server.reply("GetProvinceList.json", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"provinces\":["
                + "{\"id\":2,\"name\":\"上海\"}]}}}");
        MyInfoActivity a = info();
        click(a, R.id.layAddress);
        AddressActivity addr = (AddressActivity) follow(nextStarted());
        assertEquals("选择省份", ((Spinner) addr.findViewById(R.id.spinProvince)).getSelectedItem());
        choose(addr, R.id.spinProvince, "上海");
    }

    /**
     * Selects every position whose item equals name, so among duplicates the last one wins; the
     * assertion fails if name was never listed.
     */
    private static void choose(Activity a, int spinner, String name) {
        Spinner s = (Spinner) a.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (name.equals(s.getItemAtPosition(i))) s.setSelection(i);
        }
        settle();
        assertEquals(name, s.getSelectedItem());
    }

    @Test
    public void interestsAreChosenAndSent() throws Exception {
        info();
        click(mMenu, R.id.layShowInterest);
        Intent it = nextStarted();
        assertEquals(1, it.getIntExtra("type", 0));
        InterestActivity in = (InterestActivity) follow(it);
        GridView grid = (GridView) in.findViewById(R.id.gvMyInterest);
        // The user starts with 路跑 and 羽毛球. Tapping 路跑 leaves 羽毛球, and tapping 羽毛球 would leave
        // none, so the at-least-one alert shows and the choice is kept.
        tap(grid, "路跑");
        tap(grid, "羽毛球");
        assertEquals("至少要选择一个兴趣爱好！", text(in, R.id.txtAlertMsg));
        click(in, R.id.txtOkBtn);
        tap(grid, "足球");
        click(in, R.id.txtAction);
        // The interest field is split on comma-space and compared as sets, so the order it is sent
        // in does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("羽毛球", "足球")),
                new HashSet<String>(Arrays.asList(server.last("updateProfile.do").form.get("interest").split(", "))));
        assertTrue(in.isFinishing());
        shadowOf(mCentre).receiveResult(mMenuIntent, Activity.RESULT_OK, null); // back from the menu
        // The centre's interest views must show the new pair after the menu's OK result.
        assertEquals(new HashSet<String>(Arrays.asList("羽毛球", "足球")),
                new HashSet<String>(texts(mCentre.findViewById(R.id.layShowInterests))));
    }

    @Test
    public void interestsOfAUserWithoutAnyAreSentWithoutAnEmptyOne() throws Exception {
        // Removing the interest entry from the user fixture leaves no stored interests, so picking
        // 足球 must send exactly 足球 with no empty entry before it.
        server.reply("GetUserData.json", file("server/GetUserData.json").replace(",\"interest\":\"路跑,羽毛球\"", ""));
        info();
        click(mMenu, R.id.layShowInterest);
        InterestActivity in = (InterestActivity) follow(nextStarted());
        tap((GridView) in.findViewById(R.id.gvMyInterest), "足球");
        click(in, R.id.txtAction);
        assertEquals("足球", server.last("updateProfile.do").form.get("interest"));
    }

    @Test
    public void aFailedSportListClosesTheLoadingDialog() throws Exception {
        server.reply("GetSportTypeList.json", "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}");
        info();
        click(mMenu, R.id.layShowInterest);
        follow(nextStarted());
        assertNotNull(server.last("GetSportTypeList.json"));
        // A null dialog means the loading dialog was dismissed after the sport list failed.
        assertNull(dialog());
    }

    /**
     * Clicks the first grid cell whose label equals name, searching only the cells the grid has
     * created; an absent name fails the test.
     */
    private static void tap(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.txtInterestType1)).getText().toString())) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError("no interest " + name);
    }
}
