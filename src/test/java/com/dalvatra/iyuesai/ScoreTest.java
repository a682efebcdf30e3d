/*
 * Drives the score screens through the stub server and checks both the texts they show and the
 * parameters of the last request recorded for each reply file. A game's group list opens one
 * group's scores. That screen's bib search is checked three ways: blank input is refused, the
 * request carries the bib and group, and a new search restarts paging. The 查询成绩 button of my games
 * opens the same scores for the signed-up group.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.GameGroupActivity;
import com.dalvatra.iyuesai.view.MyGameActivity;

import org.junit.Test;

/** Scores: a group's list, search by bib number (an empty bib is refused); my games' 查询成绩. */
public class ScoreTest extends GamesTesting {

    @Test
    public void groupScoresAndBibSearch() throws Exception {
        // The extras gameId 102 and type 2 make the screen list the game's groups; tapping a row
        // starts the score screen, which follow then launches.
        Activity groups = start(GameGroupActivity.class, intent(GameGroupActivity.class).putExtra("gameId", 102).putExtra("type", 2));
        assertTrue(texts(groups.findViewById(R.id.listGroup)).contains("10公里组"));
        tap(groups.findViewById(R.id.listGroup), R.id.layGroupItem);
        Activity scores = follow(nextStarted());
        assertEquals("102", server.last("GetGameScore.json").param("gameId"));
        // The score request carries both the game from the extras and the id 5 of the tapped
        // group.
        assertEquals("5", server.last("GetGameScore.json").param("groupId"));
        assertTrue(texts(scores.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
                "10公里组", "李雷", "A0001", "00:35:12", "韩梅梅")));

        // A bib of only spaces counts as empty, so the click below must record no search request
        // at all.
        type(scores, R.id.edtSearch, "  ");
        click(scores, R.id.imgQuery);
        assertNull(server.last("SearchGameScore.json"));

        type(scores, R.id.edtSearch, "A0002");
        click(scores, R.id.imgQuery);
        assertEquals("A0002", server.last("SearchGameScore.json").param("gameNumber"));
        assertEquals("5", server.last("SearchGameScore.json").param("groupId"));
        // After the search the list holds only the one matching row: rank 12, name, bib and time.
        assertEquals(java.util.Arrays.asList("12", "韩梅梅", "A0002", "00:41:05"), texts(scores.findViewById(R.id.listScore)));
    }

    @Test
    public void aNewSearchAfterPagingStartsAtTheFirstPage() throws Exception {
        // Raising count from 1 to 20 in the search reply makes the result claim more rows than one
        // page, so the pull below loads page 2.
        server.reply("SearchGameScore.json", file("games/SearchGameScore.json").replace("\"count\":1", "\"count\":20"));
        Activity groups = start(GameGroupActivity.class, intent(GameGroupActivity.class).putExtra("gameId", 102).putExtra("type", 2));
        tap(groups.findViewById(R.id.listGroup), R.id.layGroupItem);
        Activity scores = follow(nextStarted());
        type(scores, R.id.edtSearch, "A0002");
        click(scores, R.id.imgQuery);
        TopicBrowseTest.pull(scores.findViewById(R.id.main_pull_refresh_view), true);
        assertEquals("2", server.last("SearchGameScore.json").param("pageNum"));

        type(scores, R.id.edtSearch, "A0001");
        click(scores, R.id.imgQuery);
        StubServer.Request r = server.last("SearchGameScore.json");
        // Bib and page are checked in one string: the new search must ask for page 1, not carry
        // page 2 over from the earlier paging.
        assertEquals("A0001 1", r.param("gameNumber") + " " + r.param("pageNum"));
    }

    @Test
    public void myGamesOpenTheGroupsScores() throws Exception {
        loggedIn();
        // groupId arrives in the reply as the string "5", while the intent below must carry it as
        // the int 5.
        userGames("{\"id\":102,\"name\":\"湖畔马拉松\",\"state\":5,\"startDate\":\"2030-04-01 07:00:00\","
                + "\"signupStatus\":3,\"groupId\":\"5\",\"groupName\":\"10公里组\",\"signupId\":\"9002\"}");
        MyGameActivity a = start(MyGameActivity.class);
        withText(a.findViewById(R.id.vpMyGame), "查询成绩").performClick();
        settle();
        Intent it = nextStarted();
        assertEquals(5, it.getIntExtra("groupId", 0));
        follow(it);
        assertEquals("5", server.last("GetGameScore.json").param("groupId"));
    }
}
