/*
 * Checks inviting friends from a game's detail: friends are listed, ticked and confirmed. Sending
 * posts SendGameInvitation with the game id, the chosen ids in users, the typed content, and a
 * title built from the sender's nickname and the game name. The last test follows an invitation
 * message back to its game.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.GameDetailListActivity;
import com.dalvatra.iyuesai.view.InviteGameFriendActivity;
import com.dalvatra.iyuesai.view.NoticeDetailActivity;

import org.junit.Test;

/** Invite friends to a game, and the invitation's link back to the game. */
public class GameInviteTest extends GamesTesting {

    @Test
    public void inviteChosenFriends() throws Exception {
        loggedIn();
        GameDetailListActivity d = GameDetailTest.detail();
        click(d, R.id.imgInvite);
        Activity a = follow(nextStarted());
        assertTrue(texts(a.findViewById(R.id.listGameFriends)).containsAll(java.util.Arrays.asList("晨跑老李", "韩梅梅")));
        // Confirming with nobody ticked keeps the send panel hidden.
        click(a, R.id.txtCheckedTrue);   // nobody chosen yet
        assertEquals(View.GONE, a.findViewById(R.id.laySendContent).getVisibility());

        // Ticks the first friend's selector, and the request check below shows it belongs to
        // passport_10002.
        tap(a.findViewById(R.id.listGameFriends), R.id.layImgSelected);
        click(a, R.id.txtCheckedTrue);
        // The send panel names the game with its sport in brackets before it.
        assertEquals("[路跑]城市夜跑挑战赛", text(a, R.id.txtGameName));
        type(a, R.id.editGameContent, "一起跑吧");
        click(a, R.id.btnGameSend);
        StubServer.Request r = server.last("SendGameInvitation.json");
        assertEquals("101", r.form.get("gameId"));
        assertEquals("passport_10002", r.form.get("users"));
        assertEquals("一起跑吧", r.form.get("content"));
        assertEquals("赛友\"跑步的小王\"邀请您参加赛事--\"城市夜跑挑战赛\"", r.form.get("title"));
        // A sent invite closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void inviteTheOnlyFriendWithAOneCharacterId() throws Exception {
        loggedIn();
        // A single friend whose id is one character long; users must carry 7 exactly as given.
        server.reply("ListFriend.json", OK + "{\"count\":1,\"friends\":[{\"character\":\"L\",\"user\":{\"id\":\"7\","
                + "\"nickName\":\"晨跑老李\",\"avatar\":\"\",\"gender\":\"男\",\"age\":\"32\",\"hideChat\":0}}]}}}");
        click(GameDetailTest.detail(), R.id.imgInvite);
        Activity a = follow(nextStarted());
        tap(a.findViewById(R.id.listGameFriends), R.id.layImgSelected);
        click(a, R.id.txtCheckedTrue);
        click(a, R.id.btnGameSend);
        assertEquals("7", server.last("SendGameInvitation.json").form.get("users"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void invitationMessageOpensTheGame() throws Exception {
        loggedIn();
        server.reply("GetMessage.json", OK + "{\"message\":{\"title\":\"赛事邀请\",\"content\":\"一起跑吧\","
                + "\"createDate\":\"2030-06-01 10:00:00\",\"linkType\":\"GameInvitation\",\"linkId\":\"101\"}}}}");
        // type 2 with msgId 77 opens the message whose linkType is GameInvitation.
        Activity a = start(NoticeDetailActivity.class, intent(NoticeDetailActivity.class).putExtra("type", 2).putExtra("msgId", "77"));
        click(a, R.id.txtLinkToDetial);
        Intent it = nextStarted();
        // The message's string linkId 101 arrives as the int extra gameId.
        assertEquals(101, it.getIntExtra("gameId", 0));
        follow(it);
        assertEquals("101", server.last("GetGameInfo.json").param("gameId"));
    }
}
