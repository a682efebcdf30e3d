/*
 * Shows the signed-in user's QR code, built from the second underscore-separated part of the user
 * id, together with the user's avatar. The code is generated once per id as a 240 by 240 bitmap
 * and written to a cache file. Later visits read it back from that file instead of generating it
 * again. The avatar path comes from saved settings and is loaded through the app's shared image
 * loader.
 */
package com.dalvatra.iyuesai.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;

import java.util.Hashtable;

/**
 * 我的二维码
 */
public class MyQRCodeActivity extends BaseActivity {
    private static final int LOGLEVEL = 4;
    private static final String TAG = "QRCodeActivity";
    /**
     * A cached image file, one per id (the id goes before the extension), so that another
     * account never shows the last one's code.
     */
    public static final String MY_QRCODE = FileUtil.getFiles() + "myqrcode.bmp";
    /**
     * The encoded size in pixels; the pixel array and the bitmap both use these values, so they
     * must change together.
     */
    private static final int QR_WIDTH = 240, QR_HEIGHT = 240;
    ImageView mImgQRCode, mImgAvatar;
    TextView mTxtQRId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_qrcode);

        this.__initView();
        this.__initEvent();
    }

    private void __initView() {
        this.setTopBarBack("我的二维码");
        mTxtQRId = (TextView) findViewById(R.id.txtQRId);
        // mTxtQRId must already be found before this call, because the bitmap builder also sets
        // its text.
        Bitmap bmp = __getQRCodeBitmap();
        mImgQRCode = (ImageView) findViewById(R.id.imgQRCode);
        mImgQRCode.setImageBitmap(bmp);
        mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        this.drawAvatar();
    }

    private Bitmap __getQRCodeBitmap() {
        // Takes the second "_"-separated segment of the user id, so "u_1234" gives "1234"; an id
        // without "_" has no such segment and throws here.
        String qrid = Setting.getUserId().split("_")[1];
        mTxtQRId.setText("ID : " + qrid);
        Bitmap bitmap;
        // For id 1234, "myqrcode.bmp" becomes "myqrcode_1234.bmp".
        String file = MY_QRCODE.replace(".bmp", "_" + qrid + ".bmp");
        // If the file is missing, the code is generated and saved; otherwise the saved bitmap is
        // loaded and not rebuilt.
        if (!FileUtil.fileIsExists(file)) {
            bitmap = __createQRCodeBitmap(qrid);
            MyImageLoader.setToDisk2(file, bitmap);
        } else {
            bitmap = MyImageLoader.getFromDisk2(file);
        }
        return bitmap;
    }

    /**
     * 生成二维码
     *
     * @param url 二维码内容
     * @return 二维码图片
     */
    private Bitmap __createQRCodeBitmap(String url) {
        try {
            // 判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            QRCodeWriter writer = new QRCodeWriter();
            writer.encode(url, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();

            // 图像数据转换，使用了矩阵转换
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // The UTF-8 character set hint lets content outside ASCII be encoded.
            BitMatrix bitMatrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
            // Pixels are stored row by row, so pixel (x, y) sits at y * QR_WIDTH + x; for example,
            // (5, 2) is at 2 * 240 + 5 = 485.
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    // Set modules become opaque black and all others opaque white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            // The stride equals the width because each array row holds exactly one bitmap row.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            return bitmap;
        } catch (WriterException e) {
            // An encoding failure is logged and null is returned.
            Logger.error(LOGLEVEL, TAG, e);
        }
        return null;
    }

    private void __initEvent() {

    }


    /**
     * 画出头像
     */
    public void drawAvatar() {
        String profilePath = Setting.getSettings().getString("profile", "");
        // With no saved profile path, the layout's default avatar is left in place.
        if (!profilePath.isEmpty()) {
            profilePath = RegexUtils.getImageNewUri(profilePath, "_2_80x80");
            // A .jpg name is switched to .png after the size suffix is applied.
            profilePath = profilePath.replace(".jpg", ".png");
            // A path with no "http" anywhere in it is treated as relative and prefixed with the
            // image server address; a path containing it is used as given.
            if (profilePath.indexOf("http") == -1) {
                profilePath = Setting.getServer(Setting.IMAGE_SERVER_KEY)
                        + profilePath;
            }

            MyApplication.getImageLoader().displayImage(profilePath, mImgAvatar);
        }
    }
}
