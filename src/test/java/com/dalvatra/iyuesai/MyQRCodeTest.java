/*
 * Checks that the QR picture on the my-QR-code screen decodes to the logged-in user's numeric id,
 * and that the id caption agrees with it. The check runs first for the default login and again
 * after another account is stored. shown starts a fresh screen on each call, so the second check
 * sees what the screen builds for the new account.
 */
package com.dalvatra.iyuesai;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.view.MyQRCodeActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** My QR code: the picture shown decodes back to my id, also after another account showed its own. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQRCodeTest extends AppTesting {

    /**
     * Copies the ImageView's bitmap into an int array, row by row with stride w. The pixels are
     * binarised and read as a QR code, and the caption must show the same id after its prefix.
     */
    private static String shown() throws Exception {
        MyQRCodeActivity a = start(MyQRCodeActivity.class);
        Bitmap bmp = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        String id = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
        assertEquals("ID : " + id, text(a, R.id.txtQRId));
        return id;
    }

    @Test
    public void pictureDecodesToMyIdForEachAccount() throws Exception {
        // Reading a cached picture back needs java.io opened to Robolectric's native graphics.
        for (File f : new File(FileUtil.getFiles()).listFiles()) {
            // Removes cached pictures whose names start with myqrcode, so the first screen must
            // build its picture afresh.
            if (f.getName().startsWith("myqrcode")) f.delete();
        }
        loggedIn();
        assertEquals("10001", shown());
        // A picture left over from the first account would still decode to 10001 and fail the next
        // check.
        Setting.login(new JSONObject("{\"id\":\"passport_10009\",\"passport\":\"p9\",\"loginName\":\"13900000009\"}"));
        assertEquals("10009", shown());
    }
}
