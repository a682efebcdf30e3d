package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.MyHomeActivity;
import com.dalvatra.iyuesai.view.MyTopicListActivity;
import com.dalvatra.iyuesai.view.TopicListActivity;

import org.junit.Before;
import org.junit.Test;

/** My topics and my comments, and deleting them. */
public class MyTopicsTest extends AppTesting {

    @Before
    public void data() throws Exception {
        replyFrom("topics");
        loggedIn();
    }

    @Test
    public void explore() throws Exception {
        MyTopicListActivity a = start(MyTopicListActivity.class);
        View root = a.getWindow().getDecorView();
        System.out.println(texts(root));
        ViewGroup vp = (ViewGroup) a.findViewById(R.id.vpMyTopicList);
        View page = TopicBrowseTest.shown(vp);
        ((ListView) page.findViewById(R.id.listMyTopic)).getChildAt(1).findViewById(R.id.imgDelete).performClick();
        settle();
        System.out.println(texts(root));
        click(a, R.id.txtFriendMenuDel);
        System.out.println(texts(root));
        click(a, R.id.txtMyComment);
        page = TopicBrowseTest.shown(vp);
        System.out.println("cur=" + ((android.support.v4.view.ViewPager) vp).getCurrentItem() + " sx=" + vp.getScrollX() + " w=" + vp.getWidth());
        for (int i = 0; i < vp.getChildCount(); i++) System.out.println(i + " left=" + vp.getChildAt(i).getLeft() + " " + texts(vp.getChildAt(i)));
        System.out.println(texts(page));
        page.findViewById(R.id.imgCommentDelete).performClick();
        settle();
        click(a, R.id.txtFriendMenuDel);
        System.out.println(texts(root));
        MyHomeActivity h = start(MyHomeActivity.class);
        System.out.println(texts(h.getWindow().getDecorView()));
        TopicListActivity t = start(TopicListActivity.class);
        System.out.println(texts(t.getWindow().getDecorView()));
        for (StubServer.Request r : server.requests()) if (!r.url.contains("image.example")) System.out.println(r);
    }
}
