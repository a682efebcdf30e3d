package com.dalvatra.iyuesai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.view.GameGroupActivity;
import com.dalvatra.iyuesai.view.GamePicturesActivity;
import com.dalvatra.iyuesai.view.InviteGameFriendActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScoreTest extends AppTesting {

    static void tap(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) throw new AssertionError("no view " + id);
        v.performClick();
        settle();
    }

    @Test
    public void scores() throws Exception {
        replyFrom("games");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), GameGroupActivity.class).putExtra("gameId", 102).putExtra("type", 2);
        Activity g = start(GameGroupActivity.class, it);
        tap(g.findViewById(R.id.listGroup), R.id.layGroupItem);
        Intent s = nextStarted();
        System.out.println("S " + s.getExtras());
        Activity sa = follow(s);
        System.out.println("SC " + texts(sa.getWindow().getDecorView()) + server.last("GetGameScore.json"));
        click(sa, R.id.imgQuery);
        System.out.println("EMPTY " + server.last("SearchGameScore.json"));
        type(sa, R.id.edtSearch, "A0002");
        click(sa, R.id.imgQuery);
        System.out.println("SS " + texts(sa.findViewById(R.id.listScore)) + server.last("SearchGameScore.json"));
    }

    @Test
    public void photos() throws Exception {
        replyFrom("games");
        loggedIn();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), GamePicturesActivity.class).putExtra("gameId", "101");
        Activity p = start(GamePicturesActivity.class, it);
        System.out.println("PH " + texts(p.getWindow().getDecorView()) + server.last("GetUserGamePhoto.json"));
        type(p, R.id.eitGameNo, "A0002");
        click(p, R.id.imgSearch);
        Activity ps = follow(nextStarted());
        System.out.println("PS " + server.last("GetUserGamePhoto.json") + " " + ((ListView) ps.findViewById(R.id.listGamePic)).getCount());
        tap(p.findViewById(R.id.gvMyPicture), R.id.imgShow1);
        Intent v = nextStarted();
        System.out.println("V " + v.getExtras());
        Activity va = follow(v);
        System.out.println("VA " + texts(va.getWindow().getDecorView()));
        click(va, R.id.imgQdsSave);
        System.out.println("SAVE0 " + dialog());
        click(va, R.id.imgQdsAction);
        System.out.println("BUY " + server.last("CreateGamePhotoOrder.json") + " " + va.findViewById(R.id.layShowQds02).getVisibility());
        click(va, R.id.imgQdsSave);
        System.out.println("SAVE " + texts(dialog().getWindow().getDecorView()));
    }

    @Test
    public void invite() throws Exception {
        replyFrom("games");
        loggedIn();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), InviteGameFriendActivity.class)
            .putExtra("id", "101").putExtra("name", "城市夜跑挑战赛").putExtra("sport_name", "路跑").putExtra("type", 3);
        Activity a = start(InviteGameFriendActivity.class, it);
        System.out.println("FR " + texts(a.findViewById(R.id.listGameFriends)));
        tap(a.findViewById(R.id.listGameFriends), R.id.layImgSelected);
        click(a, R.id.txtCheckedTrue);
        System.out.println("BOX " + texts(a.findViewById(R.id.laySendContent)));
        type(a, R.id.editGameContent, "一起跑吧");
        click(a, R.id.btnGameSend);
        System.out.println("SEND " + server.last("SendGameInvitation.json") + a.isFinishing());
    }
}
