package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.view.ImageEditorActivity;
import com.dalvatra.iyuesai.view.WaterMarkActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Picture editing from the topic screen: each action saves a changed picture and returns its path. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest extends AppTesting {
    private String mSrc;

    /** A 40x20 picture, left half dark red, right half dark blue. */
    private String picture() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++)
                bmp.setPixel(x, y, x < 20 ? Color.rgb(120, 40, 40) : Color.rgb(40, 40, 120));
        mSrc = FileUtil.getTemp() + "camera_1.png";
        try (FileOutputStream out = new FileOutputStream(mSrc)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Read back once here: the host's native graphics is not safe to start from two threads at once.
        assertEquals(40, BitmapFactory.decodeFile(mSrc).getWidth());
        return mSrc;
    }

    /** Opens the editor as PublishTopicActivity does and the WaterMarkActivity its button layId starts. */
    private ImageEditorActivity mEditor;
    private Intent mOpened;

    private WaterMarkActivity open(int layId) throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity.class);
        ArrayList<String> list = new ArrayList<String>();
        list.add(picture());
        it.putStringArrayListExtra("image_list", list);
        it.putExtra("init_pos", 0);
        it.putExtra("line1", "周末约跑");
        mEditor = start(ImageEditorActivity.class, it);
        click(mEditor, layId);
        mOpened = nextStarted();
        // The host gives the new window focus once it shows; the editing screen builds its action then.
        WaterMarkActivity wm = Robolectric.buildActivity(WaterMarkActivity.class, mOpened).setup()
                .windowFocusChanged(true).get();
        settle();
        return wm;
    }

    /** Saves in the editing screen, hands its result to the editor, and returns what goes back to the topic screen. */
    private Bitmap save(WaterMarkActivity wm) {
        click(wm, R.id.txtAction);
        return saved(wm);
    }

    private Bitmap saved(WaterMarkActivity wm) {
        assertTrue(wm.isFinishing());
        Intent result = shadowOf(wm).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(wm).getResultCode());
        shadowOf(mEditor).receiveResult(mOpened, Activity.RESULT_OK, result);
        click(mEditor, R.id.txtAction);
        ArrayList<String> back = shadowOf(mEditor).getResultIntent().getStringArrayListExtra("image_list");
        assertEquals(1, back.size());
        assertNotEquals(mSrc, back.get(0));
        try { java.nio.file.Files.copy(new java.io.File(back.get(0)).toPath(), new java.io.File("/tmp/iss7-out-" + System.nanoTime() + ".jpg").toPath()); } catch (Exception e) { throw new RuntimeException(e); }
        return BitmapFactory.decodeFile(back.get(0));
    }

    private static void tap(WaterMarkActivity wm, int barId, int index) {
        ((ViewGroup) wm.findViewById(barId)).getChildAt(index).performClick();
        settle();
    }

    /** How many pixels of out differ from the made picture by more than 40 in some channel. */
    private static int changed(Bitmap out) {
        int n = 0;
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++) {
                int c = out.getPixel(x, y), o = x < 20 ? Color.rgb(120, 40, 40) : Color.rgb(40, 40, 120);
                if (Math.abs(Color.red(c) - Color.red(o)) + Math.abs(Color.green(c) - Color.green(o)) > 40) n++;
            }
        StringBuilder sb = new StringBuilder("DBGMAP\n");
        for (int y = 0; y < 20; y++) { for (int x = 0; x < 40; x++) { int c = out.getPixel(x, y); int g = Color.green(c); sb.append(g > 150 ? '#' : g > 70 ? '+' : '.'); } sb.append('\n'); }
        System.err.println(sb);
        return n;
    }

    @Test
    public void rotateTurnsThePicture() throws Exception {
        WaterMarkActivity wm = open(R.id.layRotate);
        assertEquals(1, mOpened.getIntExtra("type", -1));
        tap(wm, R.id.layRotateBar, 0);
        Bitmap out = save(wm);
        // Turned right at 0.8: the left (red) half is now on top.
        assertEquals(16, out.getWidth());
        assertEquals(32, out.getHeight());
        assertTrue(Color.red(out.getPixel(8, 4)) > 90 && Color.blue(out.getPixel(8, 4)) < 70);
        assertTrue(Color.blue(out.getPixel(8, 28)) > 90 && Color.red(out.getPixel(8, 28)) < 70);
    }

    @Test
    public void cropAsksTheCropperForASquareAndReturnsItsFile() throws Exception {
        WaterMarkActivity wm = open(R.id.layCrop);
        tap(wm, R.id.layCropBar, 0);
        Intent crop = shadowOf(wm).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(mSrc, crop.getData().getPath());
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        // The system's cropper writes the left square into the file it was given.
        Bitmap square = Bitmap.createBitmap(BitmapFactory.decodeFile(mSrc), 0, 0, 20, 20);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            square.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(wm).receiveResult(crop, Activity.RESULT_OK, new Intent());
        settle();
        Bitmap out = saved(wm);
        assertEquals(20, out.getWidth());
        assertEquals(20, out.getHeight());
    }

    @Test
    public void twoLinesOfTextAreDrawnIntoThePicture() throws Exception {
        WaterMarkActivity wm = open(R.id.layWMText);
        assertEquals("周末约跑", text(wm, R.id.txtWaterMark1));
        tap(wm, R.id.layWMTextBar, 0);
        click(wm, R.id.layTxtWMContainer);
        Intent it = nextStarted();
        assertEquals("周末约跑", it.getStringExtra("line1"));
        Activity editor = follow(it);
        type(editor, R.id.edtLine1, "奥森夜跑");
        assertEquals("4/10", text(editor, R.id.txtLine1));
        type(editor, R.id.edtLine2, "十公里");
        click(editor, R.id.txtAction);
        shadowOf(wm).receiveResult(it, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("奥森夜跑", text(wm, R.id.txtWaterMark1));
        assertEquals("十公里", text(wm, R.id.txtWaterMark2));
        assertTrue(changed(save(wm)) > 0);
    }

    @Test
    public void stickerFromTheListIsDrawnIntoThePicture() throws Exception {
        replyFrom("editor");
        WaterMarkActivity wm = open(R.id.layWMLogo);
        ViewGroup bar = (ViewGroup) wm.findViewById(R.id.layWMLogoBar);
        assertEquals(1, bar.getChildCount());
        tap(wm, R.id.layWMLogoBar, 0);
        assertTrue(changed(save(wm)) > 0);
    }

    @Test
    public void brightestPresetBrightensThePicture() throws Exception {
        WaterMarkActivity wm = open(R.id.layBrightness);
        assertEquals("亮度", text(wm, R.id.txtTitle));
        tap(wm, R.id.layBrightnessBar, 4);
        Bitmap out = save(wm);
        assertEquals(40, out.getWidth());
        assertTrue(Math.abs(Color.red(out.getPixel(5, 10)) - 168) < 8);
        assertTrue(Math.abs(Color.blue(out.getPixel(35, 10)) - 168) < 8);
    }
}
