package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.view.MyActivityActivity;

import org.junit.Test;

/** 我的约赛: the created and joined lists, cancelling one, inviting friends to one. */
public class MyAppointmentsTest extends AppointmentTesting {

    private static final String ROW = "{\"id\":%d,\"name\":\"%s\",\"sportTypeName\":\"路跑\",\"place\":\"奥森南门\",\"startDate\":\"2030-06-01 07:00:00\","
            + "\"price\":%s,\"regCount\":5,\"limitCount\":20,\"pv\":12,\"state\":%d,\"stateDesc\":\"%s\",\"signupStatus\":0,"
            + "\"createUser\":{\"id\":\"passport_10002\",\"nickName\":\"晨跑老李\",\"avatar\":\"avatar/10002.jpg\"}}";

    private MyActivityActivity mine() throws Exception {
        loggedIn();
        replyFrom("appointments");
        server.answer("GetUserActivity.json", r -> {
            boolean create = r.param("type").equals("create"), open = r.param("status").equals("register");
            String row = !open ? "" : create ? String.format(ROW, 301, "周日羽毛球", "30", 1, "召集中")
                    : String.format(ROW, 201, "周六奥森晨跑", "0", 1, "召集中");
            try {
                return data("{\"activitys\":[" + row + "]}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return start(MyActivityActivity.class);
    }

    @Test
    public void explore() throws Exception {
        MyActivityActivity a = mine();
        ViewPager vp = (ViewPager) a.findViewById(R.id.vpMyGame);
        System.out.println(texts(vp.getChildAt(0)) + " / " + texts(vp.getChildAt(1)) + " cur " + vp.getCurrentItem());
        System.out.println(server.requests("GetUserActivity.json"));
        ListView created = (ListView) vp.getChildAt(0);
        created.getChildAt(1).findViewById(R.id.layInvite).performClick();
        settle();
        Activity inv = followNext();
        System.out.println(texts(inv.getWindow().getDecorView()));
        ((ListView) inv.findViewById(R.id.listGameFriends)).getChildAt(0).findViewById(R.id.layImgSelected).performClick();
        settle();
        click(inv, R.id.txtCheckedTrue);
        type(inv, R.id.editGameContent, "一起打球");
        click(inv, R.id.btnGameSend);
        System.out.println(server.last("SendActivityInvitation.json") + " " + inv.isFinishing());
        created.getChildAt(1).findViewById(R.id.layCancel).performClick();
        settle();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        System.out.println(server.last("CancelActivity.json"));
        System.out.println(texts(vp.getChildAt(0)) + " / " + created.getAdapter().getCount());
        click(a, R.id.txtJoinedActivity);
        System.out.println(vp.getCurrentItem());
    }
}
