/*
 * Shows a list of image URLs from the intent as a swipeable full-screen pager and lets the user
 * save the current image to the public Pictures folder. onCreate reads the extras, then __initView
 * builds the pager and __initEvent wires the listeners. The first image appears once the window
 * gains focus, and each later page change updates the title and loads that page through the shared
 * image loader. When the "data" extra equals SHOWQDS, an extra panel appears: an unpaid image
 * offers a purchase button that creates an order through GamePage, and a paid one can be
 * downloaded at full size.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageSliderAdapter;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.ZoomImageView;
import com.dalvatra.iyuesai.logic.GamePage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSliderActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ImageSliderActivity";
    private static final int LOGLEVEL = 4;

    public static final int NET = 0;
    public static final int LOCAL = 1;
    /**
     * Intent extra keys for the starting page index and the ArrayList of image URLs; callers must
     * supply IMAGE_LIST, because onCreate reads its size without a null check.
     */
    public static final String INIT_POS = "init_pos";
    public static final String IMAGE_LIST = "image_list";

    private ViewPager mPager;
    private ImageSliderAdapter mAdapter;
    private ImageSliderAdapter.IViewMaker mMaker;
    private ImageView mModelView;
    private List<String> mUrlList;
    private int mInitPos;
    private int mCurPos;
    private int mTotal;
    private int mWidth;
    private int mHeight;
    private TextView mTitle;
    private TextView mAction;
    /**
     * Size suffix that RegexUtils.getImageNewUri inserts into image URLs, so display, prefetch and
     * cache lookups in this activity all ask for the same resized variant.
     */
    private String mPostFix;
    private int mType;
    private int mStatus;
    private GamePage mGamePage = new GamePage();    //友约赛部分

    private List<ImageView> mViewList = new ArrayList<ImageView>();
    /**
     * Pages already shown or preloaded; __prefetch skips any index in this set.
     */
    private HashSet<Integer> mLoadedSet = new HashSet<Integer>();
    View mLayShowQds01;     //未付款显示区域
    View mLayShowQds02;     //付款后显示区域
    private int mShowQds;   //友约赛部分
    /**
     * SHOWQDS is compared with the "data" extra; HASPAY and NOPAY are the values of mPayType,
     * which defaults to NOPAY when the "paytype" extra is absent.
     */
    public static final int SHOWQDS = 1;
    public static final int HASPAY = 0;
    public static final int NOPAY = 1;
    private String mGameId; //当前比赛ID
    private int mPayType;   //是否支付

    //友约赛未付款部分
    private TextView mTxtImgPrice;
    private ImageView mImgQdsAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_slider);
        
        mUrlList = getIntent().getStringArrayListExtra(IMAGE_LIST);
        mType = getIntent().getIntExtra("type", 0);
        mShowQds = getIntent().getIntExtra("data",0);
        mInitPos = getIntent().getIntExtra(INIT_POS, 0);
        mStatus = getIntent().getIntExtra("message_status", -1);
        mGameId = getIntent().getStringExtra("gameId");
        mPayType = getIntent().getIntExtra("paytype",1);

        mTotal = mUrlList.size();
        mWidth = Constant.IMAGE_SLIDER_MAX_WIDTH;
        mHeight = Constant.IMAGE_SLIDER_MAX_WIDTH;

        // With a width of 720 the suffix becomes "_1_720x".
        mPostFix = String.format("_1_%dx", mWidth);
        __initView();
        __initEvent();
    }

    private void __initView() {
        mTitle = (TextView) findViewById(R.id.txtTitle);
        mAction = (TextView) findViewById(R.id.txtAction);
        // A message_status of 0 blanks the action label, but the view is still made visible and
        // clickable below, so saveImage can still be triggered.
        if(mStatus == 0){
            mAction.setText(" ");
        } else {
            mAction.setText("保存");
        }
        //判断友约赛的逻辑
        if(mShowQds == SHOWQDS){
            mLayShowQds01 = findViewById(R.id.layShowQds01);
            mLayShowQds02 = findViewById(R.id.layShowQds02);

            // Only the unpaid layout looks up the price text and the buy button, so mImgQdsAction
            // stays null when the image is already paid.
            if(mPayType == NOPAY){
                mLayShowQds01.setVisibility(View.VISIBLE);
                mTxtImgPrice = (TextView) findViewById(R.id.txtImgPrice);
                mImgQdsAction = (ImageView) findViewById(R.id.imgQdsAction);
            } else {
                mLayShowQds02.setVisibility(View.VISIBLE);
            }
        }

        mAction.setVisibility(View.VISIBLE);
        mPager = (ViewPager) findViewById(R.id.vpImage);
        // Factory the adapter uses to create one zoomable, centred image per page; mModelView is
        // an extra instance from it that serves only as the load target for __prefetch.
        mMaker = new ImageSliderAdapter.IViewMaker() {
            @Override
            public View create() {
                ZoomImageView img = new ZoomImageView(ImageSliderActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                img.setLayoutParams(lp);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return img;
            }
        };
        mModelView = (ImageView) mMaker.create();
        mAdapter = new ImageSliderAdapter(mMaker, mUrlList.size());
        mPager.setAdapter(mAdapter);
        mAction.setOnClickListener(this);
    }

    private void __initEvent() {

        if(mShowQds == SHOWQDS){
            // the buy button only exists when the photo is not paid yet
            if (mImgQdsAction != null) {
                mImgQdsAction.setOnClickListener(this);
            }

            //保存图片
            findViewById(R.id.imgQdsSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving is allowed only after payment; mPayType changes to HASPAY when
                    // createGamePhotoOrder succeeds.
                    if(mPayType == HASPAY){
                        savePhoto();
                    }
                }
            });

            //取消界面
            findViewById(R.id.imgQdsCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The title and mCurPos follow the selected page, and the index is recorded so
                // __prefetch will not load it again.
                __showImage(position);
                mLoadedSet.add(position);
            }
        });
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once. The pager already sits on page 0, so selecting it again would not fire
        // onPageSelected, and that image is shown directly; any other start index goes through
        // setCurrentItem and the page listener. Setting mInitPos to -1 keeps later focus changes
        // from jumping back.
        if (hasFocus && mInitPos >= 0) {
            if (mInitPos == 0) {
                __showImage(mInitPos);
            } else {
                mPager.setCurrentItem(mInitPos);
            }
            mInitPos = -1;
        }

    }

    /**
     * Loads the image at the given index into the hidden mModelView before its page is shown;
     * indexes out of range or already recorded return at once, and failures are only logged.
     */
    private void __prefetch(int position) {
        if (position < 0 || position >= mUrlList.size() || mLoadedSet.contains(position)) {
            return;
        }
        try {
            String url = mUrlList.get(position);
            url = RegexUtils.getImageNewUri(url, mPostFix);

            MyApplication.getImageLoader().displayImageResize(url, mModelView, mWidth, mHeight, null);

            Logger.info(LOGLEVEL, TAG, "preLoad_%d_%s", position, url);
            mLoadedSet.add(position);
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("");
        menu.add(0, 1, 0, "保存");
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    private void __showImage(int position) {
        // The title is one-based: position 0 of 5 images reads "1/5".
        mTitle.setText(String.format("%d/%d", position + 1, mTotal));
        mCurPos = position;
        // The adapter may return null for a page it has not created yet; then only the title and
        // mCurPos change.
        ZoomImageView view = (ZoomImageView) mAdapter.getView(position);
        String newUrl = RegexUtils.getImageNewUri(mUrlList.get(position), mPostFix);

        if (view != null) {
            view.setTag(true);
            MyApplication.getImageLoader().displayImageResize(newUrl, view, mWidth, mHeight, null);
        }

    }

    /**
     * Saves the current image from the loader's cache at the resized dimensions. URLs starting
     * with http use the network cache and all others use the local cache. If no bitmap is cached,
     * nothing is written and no message is shown. The file name is the current time in
     * milliseconds.
     */
    private void saveImage() {
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/";
        if (!FileUtil.fileIsExists(dir)) {
            FileUtil.createDir(dir);
        }
        String url = RegexUtils.getImageNewUri(mUrlList.get(mCurPos), mPostFix);
        Bitmap bm;
        if (url.startsWith("http")) {
            bm = MyImageLoader.getInstance().getNetCache(url, mWidth, mHeight);
        } else {
            bm = MyImageLoader.getInstance().getLocalCache(url, mWidth, mHeight);
        }
        if (bm != null) {
            ImageUtil.bitmapSave2Jpeg(dir + String.format("%d.jpg", System.currentTimeMillis()), bm, 100);
            Toast.makeText(this, String.format("成功保存到%s", dir), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the current image by its unmodified URL, without the size suffix and with zero
     * dimensions, shows a loading dialog meanwhile, and writes the result as a JPEG at quality
     * 100.
     */
    private void savePhoto(){
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/";
        if (!FileUtil.fileIsExists(dir)) {
            FileUtil.createDir(dir);
        }

        final Dialog MyDialog = DialogUtil.showLoadingDialog(ImageSliderActivity.this, "图片下载中...");

        MyImageLoader.getInstance().loadFromNet(mUrlList.get(mCurPos), 0, 0, new IHttpCallback() {
            @Override
            public void handle(int retCode, Object response) {
                if(response != null){
                    ImageUtil.bitmapSave2Jpeg(dir + String.format("%d.jpg", System.currentTimeMillis()), (Bitmap)response, 100);
                    // The dialog and alert work is posted with runOnUiThread so it runs on the
                    // main thread, whichever thread delivers the response; dismissing the
                    // completion alert closes the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyDialog.dismiss();
                            DialogUtil.alertCallback(ImageSliderActivity.this,"完成",String.format("成功保存到%s", dir), new IHttpCallback() {
                                @Override
                                public void handle(int retCode, Object response) {
                                    finish();
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyDialog.dismiss();
                            Toast.makeText(ImageSliderActivity.this,"出错!",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 创建赛事图片购买订单
     */
    private void createGamePhotoOrder(){

        final Dialog MyDialog = DialogUtil.showLoadingDialog(ImageSliderActivity.this,"请求处理中...");

        // Sends an order for the current image of mGameId. On success the unpaid panel is swapped
        // for the paid one and mPayType becomes HASPAY, which unlocks the save button. The loading
        // dialog is dismissed in finally, whether the reply succeeds, fails or throws.
        mGamePage.CreateGamePhotoOrder(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                try{
                    if(!error){
                        mLayShowQds01.setVisibility(View.GONE);
                        mLayShowQds02.setVisibility(View.VISIBLE);
                        mPayType = HASPAY;
                    } else {
                        Toast.makeText(ImageSliderActivity.this,"出错!",Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    Logger.error(LOGLEVEL, TAG, e);
                }finally {
                    MyDialog.dismiss();
                }
            }
        }), mGameId,mUrlList.get(mCurPos),"6.9");
    }

    @Override
    public void onClick(View v) {
        // The action label saves from the cache through saveImage, while the purchase button
        // starts an order; the paid panel's save button has its own listener and uses savePhoto
        // instead.
        switch(v.getId()){
            case R.id.txtAction:
                saveImage();
                break;
            case R.id.imgQdsAction:
                createGamePhotoOrder();
                break;
            default:
                break;
        }
    }
}
