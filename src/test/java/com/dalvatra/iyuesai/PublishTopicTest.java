package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.PublishTopicActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Publishing a topic: text, a theme and pictures from the album, each uploaded before the topic goes out. */
public class PublishTopicTest extends AppTesting {

    /** The device's picture index: rows of (file, album id, album name). */
    public static class Media extends ContentProvider {
        final List<String[]> rows = new ArrayList<String[]>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            for (String[] r : rows) if (args == null || args[0].equals(r[1])) c.addRow(r);
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Media mMedia = new Media();

    /** A w x h picture file in the album bucket. */
    private String picture(String name, int w, int h, String bucket, String bucketName) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        mMedia.rows.add(new String[] {f.getPath(), bucket, bucketName});
        return f.getPath();
    }

    @Before
    public void data() throws Exception {
        replyFrom("topics");
        ShadowContentResolver.registerProviderInternal("media", mMedia);
        loggedIn();
    }

    /** Hands what child returned to parent, as the system does for a request made with req. */
    static void back(Activity parent, Intent req, Activity child) {
        shadowOf(parent).receiveResult(req, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    @Test
    public void explore() throws Exception {
        picture("a.jpg", 1200, 600, "b1", "相机");
        picture("b.jpg", 300, 200, "b1", "相机");
        picture("c.jpg", 300, 200, "b2", "下载");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PublishTopicActivity.class);
        it.putExtra("name", "足球");
        it.putExtra("sportId", 21);
        PublishTopicActivity p = start(PublishTopicActivity.class, it);
        System.out.println(texts(p.getWindow().getDecorView()));
        click(p, R.id.layShowTag);
        Intent themeReq = nextStarted();
        Activity theme = follow(themeReq);
        System.out.println(texts(theme.getWindow().getDecorView()));
        TopicBrowseTest.clickText(theme.getWindow().getDecorView(), "联赛");
        back(p, themeReq, theme);
        System.out.println(texts(p.getWindow().getDecorView()));
        type(p, R.id.edtContent, "周六下午五人制，缺两人");
        GridView grid = (GridView) p.findViewById(R.id.gridSelPics);
        grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txtAlbum).performClick();
        settle();
        Intent albumReq = nextStarted();
        System.out.println(albumReq.getExtras());
        Activity album = follow(albumReq);
        Thread.sleep(300);
        settle();
        System.out.println(texts(album.getWindow().getDecorView()));
        ListView albums = (ListView) album.findViewById(R.id.listAlbum);
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        settle();
        Intent gridReq = nextStarted();
        System.out.println(gridReq.getExtras());
        Activity pick = follow(gridReq);
        pick.onWindowFocusChanged(true);
        settle();
        System.out.println(texts(pick.getWindow().getDecorView()));
        GridView photos = (GridView) pick.findViewById(R.id.gridImages);
        System.out.println("grid " + photos.getChildCount());
        for (int i = 0; i < 2; i++) { photos.getChildAt(i).findViewById(R.id.imgSelect).performClick(); settle(); }
        System.out.println(texts(pick.getWindow().getDecorView()));
        click(pick, R.id.txtAction);
        back(album, gridReq, pick);
        System.out.println(album.isFinishing());
        back(p, albumReq, album);
        Intent editReq = nextStarted();
        System.out.println(editReq + " " + editReq.getExtras());
        Activity editor = follow(editReq);
        click(editor, R.id.txtAction);
        System.out.println(editor.isFinishing());
        back(p, editReq, editor);
        System.out.println("pics " + grid.getCount());
        click(p, R.id.txtAction);
        Thread.sleep(500);
        settle();
        System.out.println(p.isFinishing());
        for (StubServer.Request r : server.requests()) if (!r.url.contains("image.example")) System.out.println(r);
    }
}
