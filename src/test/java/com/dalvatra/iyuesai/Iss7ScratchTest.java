package com.dalvatra.iyuesai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.dalvatra.iyuesai.helper.FileUtil;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Iss7ScratchTest extends AppTesting {
    @Test
    public void decodeOnThread() throws Exception {
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        final String p = FileUtil.getTemp() + "x.png";
        try (FileOutputStream o = new FileOutputStream(p)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        Thread t = new Thread(() -> System.err.println("thread decode " + BitmapFactory.decodeFile(p)));
        t.start();
        System.err.println("main decode " + BitmapFactory.decodeFile(p));
        t.join();
    }
}
