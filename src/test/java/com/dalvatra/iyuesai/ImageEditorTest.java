/*
 * Tests each editing action of the picture editor on a small two-colour picture. open() writes the
 * picture to a temp file, starts ImageEditorActivity with it, taps one action and builds the
 * WaterMarkActivity that the tap starts. A test then picks a preset from that action's bar. save()
 * or saved() passes the action's result back to the editor and returns the single path the editor
 * sends on. Pixel checks read that saved file and compare it with the known halves through
 * changed().
 */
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
import android.os.Environment;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Picture editing opened from the topic screen: each action saves a changed picture whose path goes back. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest extends AppTesting {
    /**
     * Red and blue are swapped between the halves, so a pixel's red channel tells which half it
     * came from.
     */
    private static final int RED = Color.rgb(120, 40, 40), BLUE = Color.rgb(40, 40, 120);
    /**
     * Path of the made picture. A returned path equals it when nothing was changed.
     */
    private String mSrc;
    private ImageEditorActivity mEditor;
    /**
     * The intent the editor used to start the action, kept so the action's result can be routed
     * back as its answer.
     */
    private Intent mOpened;

    /** Makes a 40x20 picture (left half red, right half blue), opens the editor with it as PublishTopicActivity does, then the button layId. */
    private WaterMarkActivity open(int layId) throws Exception {
        // Fills the left 20 columns red and the right 20 blue.
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++)
                bmp.setPixel(x, y, x < 20 ? RED : BLUE);
        mSrc = FileUtil.getTemp() + "camera_1.png";
        try (FileOutputStream out = new FileOutputStream(mSrc)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Read back once here: the host's native graphics is not safe to start from two threads at once.
        assertEquals(40, BitmapFactory.decodeFile(mSrc).getWidth());
        Intent it = new Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity.class);
        ArrayList<String> list = new ArrayList<String>();
        list.add(mSrc);
        it.putStringArrayListExtra("image_list", list);
        it.putExtra("init_pos", 0);
        it.putExtra("line1", "周末约跑");
        mEditor = start(ImageEditorActivity.class, it);
        click(mEditor, layId);
        // The action screen is built from the started intent here, since Robolectric does not
        // launch it.
        mOpened = nextStarted();
        // The host gives the new window focus once it shows; the editing screen builds its action then.
        WaterMarkActivity wm = Robolectric.buildActivity(WaterMarkActivity.class, mOpened).setup()
                .windowFocusChanged(true).get();
        settle();
        return wm;
    }

    /**
     * Clicks the preset at position index in the action's bar.
     */
    private static void tap(WaterMarkActivity wm, int barId, int index) {
        ((ViewGroup) wm.findViewById(barId)).getChildAt(index).performClick();
        settle();
    }

    /** Taps 保存, hands the result to the editor, taps 下一步 and returns the path that goes back to the topic screen. */
    private String save(WaterMarkActivity wm) {
        click(wm, R.id.txtAction);
        return saved(wm);
    }

    /**
     * The action screen must finish with RESULT_OK. Its result goes to the editor through
     * receiveResult as the answer to mOpened. The editor's 下一步 must then finish with an image_list
     * of exactly one path.
     */
    private String saved(WaterMarkActivity wm) {
        assertTrue(wm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wm).getResultCode());
        shadowOf(mEditor).receiveResult(mOpened, Activity.RESULT_OK, shadowOf(wm).getResultIntent());
        click(mEditor, R.id.txtAction);
        assertTrue(mEditor.isFinishing());
        ArrayList<String> back = shadowOf(mEditor).getResultIntent().getStringArrayListExtra("image_list");
        assertEquals(1, back.size());
        return back.get(0);
    }

    /**
     * A real change saves to a new file, so the path must differ from the source.
     */
    private Bitmap changedPicture(WaterMarkActivity wm) {
        String path = save(wm);
        assertNotEquals(mSrc, path);
        return BitmapFactory.decodeFile(path);
    }

    /** How many pixels in [x0,x1) x [y0,y1) of out differ clearly from the made picture. */
    private static int changed(Bitmap out, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                // The expected colour follows the made picture by x, so the count fits only
                // outputs that keep its size and layout, not rotated ones.
                int c = out.getPixel(x, y), o = x < 20 ? RED : BLUE;
                // Only red and green are compared. In the blue half, a pixel of (40,40,200)
                // differs in blue alone and does not count. In the red half, (200,200,200) gives
                // 80 + 160 = 240 > 40 and counts.
                if (Math.abs(Color.red(c) - Color.red(o)) + Math.abs(Color.green(c) - Color.green(o)) > 40) n++;
            }
        return n;
    }

    @Test
    public void rotateTurnsThePicture() throws Exception {
        WaterMarkActivity wm = open(R.id.layRotate);
        assertEquals("旋转", text(wm, R.id.txtTitle));
        tap(wm, R.id.layRotateBar, 0);
        Bitmap out = changedPicture(wm);
        // Turned right at 0.8: the red left half is now on top.
        assertEquals(16, out.getWidth());
        assertEquals(32, out.getHeight());
        // A point near the top must be red, and one near the bottom blue.
        assertTrue(Color.red(out.getPixel(8, 4)) > 90 && Color.blue(out.getPixel(8, 4)) < 70);
        assertTrue(Color.blue(out.getPixel(8, 28)) > 90 && Color.red(out.getPixel(8, 28)) < 70);
    }

    @Test
    public void cropAsksTheCropperForASquareAndReturnsItsFile() throws Exception {
        WaterMarkActivity wm = open(R.id.layCrop);
        tap(wm, R.id.layCropBar, 0);
        // Crop is started for a result, so its intent is read from the started-for-result record.
        Intent crop = shadowOf(wm).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(mSrc, crop.getData().getPath());
        // aspectX and aspectY both set to 1 ask for a square.
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        assertEquals(1, crop.getIntExtra("aspectY", 0));
        // The system's cropper writes the left square into the file it was given.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(BitmapFactory.decodeFile(mSrc), 0, 0, 20, 20).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The cropper's answer carries no data, and the editor relies on the output file it named.
        shadowOf(wm).receiveResult(crop, Activity.RESULT_OK, new Intent());
        settle();
        String path = saved(wm);
        // Cropping keeps the cropper's own file as the saved path instead of writing a new one.
        assertEquals(output.getPath(), path);
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(20, out.getWidth());
        assertEquals(20, out.getHeight());
    }

    @Test
    public void twoLinesOfTextAreDrawnAtTheBottom() throws Exception {
        WaterMarkActivity wm = open(R.id.layWMText);
        assertEquals("周末约跑", text(wm, R.id.txtWaterMark1));
        tap(wm, R.id.layWMTextBar, 0);
        click(wm, R.id.layTxtWMContainer);
        Intent it = nextStarted();
        assertEquals("周末约跑", it.getStringExtra("line1"));
        Activity editor = follow(it);
        type(editor, R.id.edtLine1, "奥森夜跑十公里大家一起来");
        // The 12-character line is cut to 10 characters, and the counter reads 10/10.
        assertEquals("10/10", text(editor, R.id.txtLine1));
        type(editor, R.id.edtLine1, "奥森夜跑");
        type(editor, R.id.edtLine2, "十公里");
        click(editor, R.id.txtAction);
        shadowOf(wm).receiveResult(it, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Idles two seconds of main-looper time so that work delayed after the text update runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("奥森夜跑", text(wm, R.id.txtWaterMark1));
        assertEquals("十公里", text(wm, R.id.txtWaterMark2));
        Bitmap out = changedPicture(wm);
        // The text marks more than four pixels in rows 8 to 19 of the left half, while the top 8
        // rows stay as made.
        assertTrue(changed(out, 0, 8, 20, 20) > 4);
        assertEquals(0, changed(out, 0, 0, 40, 8));
    }

    @Test
    public void stickerFromTheListIsDrawnWhereItShows() throws Exception {
        replyFrom("editor");
        WaterMarkActivity wm = open(R.id.layWMLogo);
        // The reply set loaded by replyFrom("editor") gives the bar exactly one sticker.
        assertEquals(1, ((ViewGroup) wm.findViewById(R.id.layWMLogoBar)).getChildCount());
        tap(wm, R.id.layWMLogoBar, 0);
        Bitmap out = changedPicture(wm);
        // The grey sticker sits at the bottom right, as it was shown.
        assertEquals(192, Color.green(out.getPixel(28, 14)), 12);
        // Rows 0 to 3 and columns 0 to 17 stay untouched, so the sticker covers only the lower
        // right.
        assertEquals(0, changed(out, 0, 0, 40, 4) + changed(out, 0, 0, 18, 20));
    }

    @Test
    public void brightestPresetBrightensAndIsCopiedToPictures() throws Exception {
        WaterMarkActivity wm = open(R.id.layBrightness);
        assertEquals("亮度", text(wm, R.id.txtTitle));
        // Index 4 picks the fifth preset in the bar.
        tap(wm, R.id.layBrightnessBar, 4);
        String path = save(wm);
        Bitmap out = BitmapFactory.decodeFile(path);
        assertEquals(40, out.getWidth());
        // The red half's red channel rises from 120 to about 168, and the blue half's blue channel
        // does the same.
        assertEquals(168, Color.red(out.getPixel(5, 10)), 8);
        assertEquals(168, Color.blue(out.getPixel(35, 10)), 8);
        // Besides the returned file, a copy with the same name is written to the public Pictures
        // directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                new File(path).getName());
        assertTrue(copy.exists());
    }

    @Test
    public void savingWithoutAPresetKeepsThePicture() throws Exception {
        WaterMarkActivity wm = open(R.id.layBrightness);
        // With no preset picked, the editor hands back the original path.
        assertEquals(mSrc, save(wm));
    }
}
