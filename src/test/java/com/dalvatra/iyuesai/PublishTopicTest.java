/*
 * Tests topic publishing with the stub server and an in-memory media provider registered under the
 * media authority. Each test writes small JPEG files and adds them as provider rows. The album and
 * picture-grid screens read those rows, and the chosen paths travel back to the publish screen as
 * activity results, which back hands over as the system would. On publish, each picture is
 * uploaded first and the returned urls join the photos field. A failed upload therefore stops the
 * publish, and a failed publish keeps the screen open. Short text, a missing theme and the
 * nine-picture cap are each checked in their own test.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvatra.iyuesai.stub.StubServer;
import com.dalvatra.iyuesai.view.ImageGridActivity;
import com.dalvatra.iyuesai.view.PublishTopicActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Publishing a topic: text, a theme and pictures from the album, each uploaded before the topic goes out. */
public class PublishTopicTest extends AppTesting {

    /** The device's picture index: rows of (file, album id, album name). */
    public static class Media extends ContentProvider {
        /**
         * Each row is file path, album id, album name. MatrixCursor.addRow matches values by
         * position and needs exactly as many as the projection has columns, so callers must ask
         * for three columns in that order.
         */
        final List<String[]> rows = new ArrayList<String[]>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // Filters only on the first selection argument against the album id. A query with no
            // arguments gets every row.
            for (String[] r : rows) if (args == null || args[0].equals(r[1])) c.addRow(r);
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * One provider per test instance: picture fills it and data registers it.
     */
    private Media mMedia = new Media();

    /** A picture file, listed in the album bucket. */
    private void picture(String name, String bucket, String bucketName) throws Exception {
        // Writes a blank 300x200 JPEG into the app's files directory and lists its full path as
        // the row's file column.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        mMedia.rows.add(new String[] {f.getPath(), bucket, bucketName});
    }

    @Before
    public void data() throws Exception {
        replyFrom("topics");
        // The upload reply's url is pic/ plus the uploaded part's file name, so the photos field
        // can be matched back to the chosen files.
        server.answer("upload", r -> "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"url\":\"pic/"
                + r.parts.get(0).fileName + "\"}}}");
        // Content resolver queries to the media authority now reach mMedia.
        ShadowContentResolver.registerProviderInternal("media", mMedia);
        loggedIn();
    }

    /** Hands what child returned to parent, as the system does for a request made with req. */
    static void back(Activity parent, Intent req, Activity child) {
        // Delivers the child's result code and intent to parent's result handling for req, then
        // settles so that handling runs.
        shadowOf(parent).receiveResult(req, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /**
     * key picks the extra that carries id. The tests pass sportId with a sport name, or tagId with
     * an empty name.
     */
    private PublishTopicActivity open(String name, String key, int id) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PublishTopicActivity.class);
        it.putExtra("name", name);
        it.putExtra(key, id);
        return start(PublishTopicActivity.class, it);
    }

    private Activity pickIn(Intent req) throws Exception {
        Activity pick = follow(req);
        pick.onWindowFocusChanged(true); // the window gets focus: the grid fills
        settle();
        return pick;
    }

    @Test
    public void publishWithThemeTextAndAlbumPictures() throws Exception {
        picture("a.jpg", "b1", "相机");
        picture("b.jpg", "b1", "相机");
        picture("c.jpg", "b2", "下载");
        PublishTopicActivity p = open("足球", "sportId", 21);
        click(p, R.id.layShowTag);
        Intent themeReq = nextStarted();
        Activity theme = follow(themeReq);
        // The theme list is loaded for the sport id that open passed.
        assertEquals("21", server.last("GetTagList.json").param("sportTypeId"));
        TopicBrowseTest.clickText(theme.getWindow().getDecorView(), "联赛");
        // Returns the chosen theme to the publish screen.
        back(p, themeReq, theme);
        assertEquals("联赛", text(p, R.id.txtTagName));
        type(p, R.id.edtContent, "周六下午五人制，缺两人");

        GridView grid = (GridView) p.findViewById(R.id.gridSelPics);
        // Cell 0 of the picture grid opens the source popup, and its album entry starts the album
        // list.
        grid.getChildAt(0).findViewById(R.id.imgPhoto).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txtAlbum).performClick();
        Intent albumReq = nextStarted();
        Activity album = follow(albumReq);
        ListView albums = (ListView) album.findViewById(R.id.listAlbum);
        // Polls up to 100 times, 20 ms apart, for the album list's adapter. Each pass settles the
        // main looper so the loaded result can arrive.
        for (int i = 0; i < 100 && albums.getAdapter() == null; i++) { // read on a thread of its own
            Thread.sleep(20);
            settle();
        }
        assertTrue(texts(album.getWindow().getDecorView()).containsAll(Arrays.asList("相机", "下载")));
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        Intent gridReq = nextStarted();
        Activity pick = pickIn(gridReq);
        GridView photos = (GridView) pick.findViewById(R.id.gridImages);
        // Two pictures means only the first album's rows came back through the provider's filter;
        // c.jpg belongs to b2.
        assertEquals(2, photos.getCount());
        for (int i = 0; i < 2; i++) photos.getChildAt(i).findViewById(R.id.imgSelect).performClick();
        // The title counts chosen pictures against the cap of nine.
        assertEquals("2/9", text(pick, R.id.txtTitle));
        click(pick, R.id.txtAction);
        // Results pass back in reverse order: the grid to the album list, then the album list to
        // the publish screen, which then starts the editor.
        back(album, gridReq, pick);
        back(p, albumReq, album);
        Intent editReq = nextStarted(); // the pictures go through the editor
        Activity editor = follow(editReq);
        click(editor, R.id.txtAction);
        back(p, editReq, editor);
        // Two chosen pictures give three cells, the extra one being the add cell clicked earlier.
        assertEquals(3, grid.getCount());

        click(p, R.id.txtAction);
        List<StubServer.Request> ups = server.requests("upload");
        assertEquals(2, ups.size());
        // Uploads may finish in any order, so the part name and file name pairs are compared as
        // sets. Each part name carries the picture's index.
        assertEquals(new HashSet<String>(Arrays.asList("upfile0 a.jpg", "upfile1 b.jpg")), new HashSet<String>(Arrays.asList(
                ups.get(0).parts.get(0).name + " " + ups.get(0).parts.get(0).fileName,
                ups.get(1).parts.get(0).name + " " + ups.get(1).parts.get(0).fileName)));
        StubServer.Request r = server.last("PublishTopic.json");
        // photos joins the returned urls with commas, in whatever order the uploads finished.
        assertEquals(new HashSet<String>(Arrays.asList("pic/a.jpg", "pic/b.jpg")),
                new HashSet<String>(Arrays.asList(r.form.get("photos").split(","))));
        assertEquals("周六下午五人制，缺两人", r.form.get("content"));
        // Neither value is typed or passed in by the test, so both reach the form from the stub
        // replies.
        assertEquals("612", r.form.get("tagId"));
        assertEquals("102", r.form.get("gameId"));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
    }

    private String alertTitle() {
        return shadowOf((AlertDialog) dialog()).getTitle().toString();
    }

    @Test
    public void shortTextWithoutPictureAndMissingThemeRefused() throws Exception {
        // An empty name with tagId 0 opens the screen with no sport and no theme.
        PublishTopicActivity p = open("", "tagId", 0);
        type(p, R.id.edtContent, "加油");
        click(p, R.id.txtAction);
        // Two characters with no picture are refused before any request.
        assertEquals("内容太少", alertTitle());
        assertNull(server.last("PublishTopic.json"));
        dialog().dismiss();
        type(p, R.id.edtContent, "加油加油");
        click(p, R.id.txtAction);
        StubServer.Request r = server.last("PublishTopic.json");
        assertEquals("加油加油", r.form.get("content"));
        // With no pictures, photos is sent as an empty field rather than left out.
        assertEquals("", r.form.get("photos"));

        // Forgets the recorded requests, so the assertNull below speaks only for the second
        // screen.
        server.clear();
        p = open("足球", "sportId", 21);
        type(p, R.id.edtContent, "周六下午五人制");
        click(p, R.id.txtAction);
        // Opened with a sport but no theme chosen, the text is refused.
        assertEquals("没有主题", alertTitle());
        assertNull(server.last("PublishTopic.json"));
    }

    @Test
    public void aFailedPictureUploadOrPublishKeepsTheTopicOpen() throws Exception {
        picture("a.jpg", "b1", "相机");
        picture("b.jpg", "b1", "相机");
        PublishTopicActivity p = open("", "tagId", 7);
        ((GridView) p.findViewById(R.id.gridSelPics)).getChildAt(0).findViewById(R.id.imgPhoto).performClick();
        // Takes the camera entry instead of the album.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txtCamera).performClick();
        // The camera returns OK with no data, and the screen then starts another one. That
        // screen's result lists every provider path under image_list, putting both pictures on the
        // screen.
        shadowOf(p).receiveResult(nextStarted(), Activity.RESULT_OK, null);
        settle();
        ArrayList<String> edited = new ArrayList<String>();
        for (String[] row : mMedia.rows) edited.add(row[0]);
        shadowOf(p).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putStringArrayListExtra("image_list", edited));
        settle();
        type(p, R.id.edtContent, "周日晨跑");
        String refused = "{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}";
        // Only b.jpg is refused, so exactly one of the two uploads fails.
        server.answer("upload", r -> r.parts.get(0).fileName.equals("b.jpg") ? refused
                : "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"url\":\"pic/a.jpg\"}}}");
        click(p, R.id.txtAction);
        // Both uploads are attempted even though one fails, and no publish follows.
        assertEquals(2, server.requests("upload").size());
        assertNull(server.last("PublishTopic.json"));
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());

        // Every upload now returns the same url, while the publish itself is refused.
        server.reply("upload", "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"url\":\"pic/x.jpg\"}}}");
        server.reply("PublishTopic.json", refused);
        click(p, R.id.txtAction);
        // Both entries are pic/x.jpg, so a.jpg was uploaded again: the pic/a.jpg from the first
        // try was not reused.
        assertEquals("pic/x.jpg,pic/x.jpg", server.last("PublishTopic.json").form.get("photos"));
        assertEquals("服务器发生错误了，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        // The screen stays open so the user can retry.
        assertFalse(p.isFinishing());
    }

    @Test
    public void atMostNinePictures() throws Exception {
        picture("a.jpg", "b1", "相机");
        picture("b.jpg", "b1", "相机");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ImageGridActivity.class);
        it.putExtra("IMAGE_LIST", "b1");
        // Eight pictures already count as chosen, so the first new selection reaches the cap.
        it.putExtra("seleted_photo", 8);
        Activity pick = pickIn(it);
        GridView photos = (GridView) pick.findViewById(R.id.gridImages);
        for (int i = 0; i < 2; i++) photos.getChildAt(i).findViewById(R.id.imgSelect).performClick();
        assertEquals("9/9", text(pick, R.id.txtTitle));
        // The second selection is refused with this toast. The title stays at 9/9 and the result
        // holds one picture.
        assertEquals("您已经选择了9张图片", ShadowToast.getTextOfLatestToast());
        click(pick, R.id.txtAction);
        assertEquals(1, ((List<?>) shadowOf(pick).getResultIntent().getSerializableExtra("IMAGE_LIST")).size());
    }
}
