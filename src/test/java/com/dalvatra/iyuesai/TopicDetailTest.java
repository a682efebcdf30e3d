package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.CommentActivity;
import com.dalvatra.iyuesai.view.TopicDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Reading a topic: its comments, like and unlike, comment, reply, delete, report. */
public class TopicDetailTest extends AppTesting {

    @Before
    public void data() throws Exception {
        replyFrom("topics");
        server.answer("LikeTopic.json", r -> "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"likeCount\":"
                + ("1".equals(r.param("action")) ? 9 : 8) + "}}}");
        loggedIn();
    }

    private TopicDetailActivity open() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class);
        it.putExtra("topicId", 701);
        it.putExtra("position", 0);
        return start(TopicDetailActivity.class, it);
    }

    @Test
    public void explore() throws Exception {
        TopicDetailActivity a = open();
        View root = a.getWindow().getDecorView();
        System.out.println(texts(root));
        click(a, R.id.layLike);
        System.out.println(texts(root));
        click(a, R.id.layLike);
        System.out.println(texts(root));
        type(a, R.id.editContent, "算我一个");
        click(a, R.id.txtContentSend);
        System.out.println(texts(root));
        ((ListView) a.findViewById(R.id.listComment)).scrollListBy(1000); settle();
        System.out.println(texts(root));
        TopicBrowseTest.clickText(root, "周六一起");
        System.out.println(texts(root));
        click(a, R.id.txtTopicReply);
        type(a, R.id.editContent, "收到");
        click(a, R.id.txtContentSend);
        System.out.println(texts(root));
        TopicBrowseTest.clickText(root, "周六一起");
        click(a, R.id.txtTopicDelete);
        System.out.println(texts(root));
        click(a, R.id.txtTopicReport);
        Intent rep = nextStarted();
        System.out.println(rep + " " + rep.getExtras());
        CommentActivity c = (CommentActivity) follow(rep);
        type(c, R.id.edtContent, "广告");
        click(c, R.id.txtAction);
        System.out.println(c.isFinishing());
        for (StubServer.Request r : server.requests()) if (!r.url.contains("image.example")) System.out.println(r);
    }
}
