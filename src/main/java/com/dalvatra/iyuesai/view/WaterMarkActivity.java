/*
 * Hosts one image edit (crop, rotate, text or image watermark, brightness), chosen by the "type"
 * extra and applied to the image at the "url" extra. The matching ItemAction is created only on
 * the first window focus; results delivered before that are held in mPendingResult and replayed
 * right after creation, while later focus gains are forwarded to the action. Every exit path (the
 * top bar back, the back key and saveBack) goes through mRetFinish, which returns RESULT_OK with
 * the current mUrl, a value an action may replace through updateUrl.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.IHttpCallback;

public class WaterMarkActivity extends BaseActivity {
    private static final String TAG = "WaterMarkActivity";
    private static final int LOGLEVEL=4;
    /**
     * Type values index mTitles, so they must stay 0 to 4 in this order.
     */
    public final static int TYPE_CROP = 0;
    public final static int TYPE_ROTATE = 1;
    public final static int TYPE_WATERMARK_TEXT = 2;
    public final static int TYPE_WATERMARK_LOGO = 3;
    public final static int TYPE_WATERMARK_BRIGHTNESS = 4;
    public static String sPrefix = "IYS_WM";

    TextView mAction;
    public static final int EDIT_TEXT = 1;

    ItemAction mItemAction;
    boolean mIsEffectInited;
    Intent mPendingResult;

    String mUrl;
    int mType;

    final String[] mTitles = {"裁剪", "旋转", "水印", "贴纸", "亮度"};

    /**
     * Finishes with the url as it stands now, even when nothing was saved, so the caller always
     * gets RESULT_OK.
     */
    private IHttpCallback mRetFinish = new IHttpCallback() {

        @Override
        public void handle(int ret, Object extra) {
            Intent it = new Intent();
            it.putExtra("url", mUrl);
            setResult(RESULT_OK, it);
            finish();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.water_mark);

        mUrl = getIntent().getStringExtra("url");
        mType = getIntent().getIntExtra("type", TYPE_CROP);

        __initView();
        __initEvent();
    }

    private void __initView() {
        // mType picks the title, so a type outside 0 to 4 fails here.
        setTopBarBack2(mTitles[mType], mRetFinish);
        mAction = (TextView) findViewById(R.id.txtAction);
        mAction.setText("保存");
        mAction.setVisibility(View.VISIBLE);
    }

    private void __initEvent() {
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is dropped before saving so a second tap cannot start another save.
                mAction.setOnClickListener(null);
                mItemAction.onSave();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Only the first focus gain builds the action; the flag keeps later gains from
            // replacing it.
            if (!mIsEffectInited) {
                mIsEffectInited = true;
                __initEffect();
                if (mPendingResult != null) {
                    mItemAction.handleResult(mPendingResult);
                    mPendingResult = null;
                }
            } else {
                mItemAction.onWindowFocus();
            }
        }
    }

    private void __initEffect() {
        switch (mType) {
            case TYPE_CROP:
                mItemAction = new CropAction(this);
                break;
            case TYPE_ROTATE:
                mItemAction = new RotateAction(this);
                break;
            case TYPE_WATERMARK_TEXT:
                mItemAction = new WaterMarkTextAction(this);
                break;
            case TYPE_WATERMARK_LOGO:
                mItemAction = new WaterMarkImageAction(this);
                break;
            case TYPE_WATERMARK_BRIGHTNESS:
                mItemAction = new BrightnessAction(this);
                break;
        }
    }

    void updateUrl(String url) {
        mUrl = url;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Back is consumed and returns the current url instead of the usual cancelled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mRetFinish.handle(0, null);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    android.content.Intent data) {
        // requestCode is not checked; any OK result goes to the action, or waits in mPendingResult
        // while the action does not exist yet.
        if (resultCode == RESULT_OK) {
            if (mItemAction == null) {
                mPendingResult = data;
            } else {
                mItemAction.handleResult(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets an action finish the screen after it saves, returning the updated url.
     */
    public void saveBack() {
        mRetFinish.handle(0, null);
    }


}
