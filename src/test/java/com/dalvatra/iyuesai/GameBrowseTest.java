/*
 * Covers the games page and the separate search screen. The recommended list loads when the page
 * opens, but the all-games list loads only when its tab is picked. The filter panel's choices go
 * out with SearchGame and stay in force for later keyword searches.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.FragmentWrapperActivity;
import com.dalvatra.iyuesai.view.SearchGameActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Browse and search games: the 赛事 page (recommended, all, filters) and the search screen. */
public class GameBrowseTest extends GamesTesting {

    /**
     * Opens the wrapper activity on the games page by naming that page in the FRAGMENT_CLASS
     * extra.
     */
    private FragmentWrapperActivity gamePage() {
        return start(FragmentWrapperActivity.class, intent(FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.FRAGMENT_CLASS, FragmentWrapperActivity.GAME_PAGE));
    }

    @Test
    public void listsAndFilteredSearch() {
        FragmentWrapperActivity a = gamePage();
        assertTrue(texts(a.findViewById(R.id.listRecommendGame)).containsAll(java.util.Arrays.asList("城市夜跑挑战赛", "报名")));
        // Nothing has asked for the all-games list yet, because it waits for its tab.
        assertNull(server.last("GamePage.json"));
        click(a, R.id.txtAllpGameSpan);
        assertTrue(texts(a.findViewById(R.id.listGame)).containsAll(java.util.Arrays.asList("湖畔马拉松", "查成绩")));

        click(a, R.id.layBarMsg);
        View panel = a.findViewById(R.id.layShowSportItem);
        // withText finds the chip by its label, wherever the panel's rows put it.
        withText(panel, "羽毛球").performClick();   // the fifth chip: on the second row
        click(a, R.id.txtStatus1);
        click(a, R.id.txtSort2);
        click(a, R.id.imgGameSubmit);
        StubServer.Request r = server.last("SearchGame.json");
        assertEquals("23", r.form.get("sportTypeId"));
        assertEquals("followCount", r.form.get("gameSort"));
        // The status choice travels in the query string, while sport and sort go in the form body.
        assertEquals("1", r.query.get("statusReg"));
        assertEquals("0", r.query.get("statusOver"));
        assertTrue(texts(a.findViewById(R.id.listGame)).contains("山地越野赛"));

        // A later keyword search trims the text and still carries the sport chosen in the filter.
        type(a, R.id.edtGameQuery, " 越野 ");
        click(a, R.id.imgGameQuery);
        r = server.last("SearchGame.json");
        assertEquals("越野", r.form.get("keywords"));
        assertEquals("23", r.form.get("sportTypeId"));
    }

    @Test
    public void searchWithNothingListedOrFound() {
        // Both lists come back empty, so the search shows a toast and the list keeps no rows.
        server.reply("GamePage.json", OK + "{\"games\":[]}}}");
        server.reply("SearchGame.json", OK + "{\"count\":0,\"games\":[]}}}");
        FragmentWrapperActivity a = gamePage();
        click(a, R.id.txtAllpGameSpan);
        type(a, R.id.edtGameQuery, "无此赛事");
        click(a, R.id.imgGameQuery);
        assertEquals("没有搜索结果", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) a.findViewById(R.id.listGame)).getCount());
    }

    @Test
    public void searchScreenSendsTypedKeyword() {
        SearchGameActivity a = start(SearchGameActivity.class, intent(SearchGameActivity.class).putExtra("type", 0));
        // Searching with an empty box sends no request.
        click(a, R.id.imgGameQuery);
        assertNull(server.last("SearchGame.json"));
        type(a, R.id.edtGameQuery, "越野");
        click(a, R.id.imgGameQuery);
        assertEquals("越野", server.last("SearchGame.json").form.get("keywords"));
        assertEquals("共搜索到 1 个赛事", text(a, R.id.txtGameCount));
        assertTrue(texts(a.findViewById(R.id.listSearchGame)).contains("山地越野赛"));
    }
}
