/*
 * Shows a list of image paths as swipeable pages, lets the user open an editor on the current
 * page, and returns the edited list. onCreate reads the paths and start page from the intent and
 * builds a pager whose adapter only knows the page count. The start page is drawn once the window
 * gains focus, and each page change draws that page and prefetches its neighbours into a hidden
 * model view. The editor buttons launch WaterMarkActivity with request code 1, and its result
 * replaces the current path in mUrlList. The action button hands mUrlList back as the result, then
 * copies watermarked files to the public Pictures folder on a pool thread before finishing.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.ImageSliderAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 图片编辑管理器, 图片翻页，事件分发
 */
public class ImageEditorActivity extends BaseActivity implements View.OnClickListener {
    private static final int LOGLEVEL = 4;
    private static final String TAG = "ImageEditorActivity";
    /*
    common message key
    */
    public static final String INIT_POS = "init_pos";
    /**
     * This key is used twice: the caller supplies the path list under it, and __backToPublish
     * returns the edited list under the same key.
     */
    public static final String IMAGE_LIST = "image_list";
    /*
    Action type
    */
    public static final int TYPE_NORMAL = 0, TYPE_EDIT = 1;
    private ViewPager mPager; //大图显示
    private ImageSliderAdapter.IViewMaker mMaker;
    /**
     * Prefetch loads go into this never-attached view, so the pages on screen are left untouched.
     */
    private ImageView mModelView; //仅用于预加载图片的视图
    private ImageSliderAdapter mAdapter; //翻页适配器
    private ArrayList<String> mUrlList; //图片地址列表缓存
    private int mTotal; //总数量
    private int mInitPos; //初始页
    private int mCurPos; //当前页
    private TextView mTitle, mAction; //标题
    private List<ImageView> mViewList = new ArrayList<ImageView>(); //图片显示列表
    /**
     * Positions already shown or prefetched; __prefetch skips these, so each neighbour is
     * requested by prefetch at most once.
     */
    private HashSet<Integer> mLoadedSet = new HashSet<Integer>(); //已加载的页
    /**
     * mShowCount counts __showImage calls and is zero only on the very first show, which picks the
     * thumbnail fallback.
     */
    private int mWidth, mHeight, mShowCount = 0; //图片缩放的宽度和高度
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_editor);
        // The caller must supply this list, since mTotal reads its size right away.
        mUrlList = getIntent().getStringArrayListExtra(IMAGE_LIST);
        mType = getIntent().getIntExtra("type", TYPE_NORMAL);
        // mCurPos starts at the initial page so the editor buttons work before any swipe.
        mInitPos = mCurPos = getIntent().getIntExtra(INIT_POS, 0);
        mTotal = mUrlList.size();
        // Both bounds use the max width, so resized images are fitted into a square box.
        mWidth = Constant.IMAGE_SLIDER_MAX_WIDTH;
        mHeight = Constant.IMAGE_SLIDER_MAX_WIDTH;
        __initView();
        __initEvent();
    }

    private void __initView() {
        mTitle = (TextView) findViewById(R.id.txtTitle);
        mPager = (ViewPager) findViewById(R.id.vpImage);
        // Every page view and the model view come from this factory, so all share match-parent
        // layout params.
        mMaker = new ImageSliderAdapter.IViewMaker() {
            @Override
            public View create() {
                ImageView img = new ImageView(ImageEditorActivity.this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                img.setLayoutParams(lp);
                return img;
            }
        };
        mModelView = (ImageView) mMaker.create();
        // The adapter gets only the count; paths are bound to page views later in __showImage.
        mAdapter = new ImageSliderAdapter(mMaker, mUrlList.size());
        mPager.setAdapter(mAdapter);
        mAction = (TextView) findViewById(R.id.txtAction);
        mAction.setText("下一步");
        mAction.setVisibility(View.VISIBLE);
    }

    private void __initEvent() {
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // mCurPos is what the editor buttons and onActivityResult act on.
                mCurPos = position;
                __showImage(position);
                mLoadedSet.add(position);
            }
        });
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.layCrop).setOnClickListener(this);
        findViewById(R.id.layRotate).setOnClickListener(this);
        findViewById(R.id.layWMText).setOnClickListener(this);
        findViewById(R.id.layWMLogo).setOnClickListener(this);
        findViewById(R.id.layBrightness).setOnClickListener(this);
        mAction.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can arrive again, for example after returning from the editor, and each time the
        // pager is sent back to mInitPos.
        if (hasFocus) {
            __refresh(mInitPos);
        }
    }

    private void __refresh(int pos) {
        // setCurrentItem to the page already current fires no onPageSelected, so page 0 is drawn
        // directly while other pages are drawn by the listener.
        if (pos == 0) {
            __showImage(pos); //直接显示
        } else {
            mPager.setCurrentItem(pos);
        }
    }

    private void __prefetch(int position) {
        // Bounds checks cover the first and last page, e.g. at position 0 the call for -1 returns
        // at once.
        if (position < 0 || position >= mUrlList.size() || mLoadedSet.contains(position)) {
            return;
        }
        try {
            final String path = mUrlList.get(position);
            MyApplication.getImageLoader().displayImageResize(path, mModelView, mWidth, mHeight, null);
            Logger.info(LOGLEVEL, TAG, "preLoad_%d_%s", position, path);
            mLoadedSet.add(position);
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }
    }

    private void __showImage(final int position) { //加载不同尺寸的图片
        // Title is one-based, e.g. position 2 of 5 pages reads "3/5".
        mTitle.setText(String.format("%d/%d", position + 1, mTotal));
        final ImageView view = (ImageView) mAdapter.getView(position);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (view == null) {
            return;
        }
        MyImageLoader.IShowImage showDefault = null;
        // The thumbnail fallback is only built for the first show of the start page and is handed
        // to the resize load as showDefault.
        if (mInitPos == position && mShowCount == 0) { //显示缩略图
            showDefault = new MyImageLoader.IShowImage() {
                @Override
                public void show(final ImageView view) {
                    MyApplication.getImageLoader().displayImageSmall(mUrlList.get(position), view);
                }
            };
        }
        // The small image is drawn first, then the resized load at up to mWidth by mHeight
        // replaces it.
        MyApplication.getImageLoader().displayImageSmall(mUrlList.get(position), view);
        MyApplication.getImageLoader().displayImageResize(mUrlList.get(position), view, mWidth, mHeight, showDefault);
        __prefetch(position - 1); //预加载前一页
        __prefetch(position + 1); //预加载后一页
        mShowCount++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: { //编辑图片
                if (resultCode == RESULT_OK) {
                    final String path = data.getStringExtra("url");
                    if (path != null && !path.isEmpty()) {
                        // The edited file takes the current page's slot, and mInitPos moves to it
                        // so the next focus refresh lands on this page.
                        mInitPos = mCurPos;
                        mUrlList.remove(mCurPos);
                        mUrlList.add(mCurPos, path);
                        if (mInitPos != 0) {
                            __showImage(mInitPos);
                        }
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack: {
                finish();
                break;
            }
            case R.id.txtAction: {
                __backToPublish();
                break;
            }
            case R.id.layCrop: {
                __showEditor(0);
                break;
            }
            case R.id.layRotate: {
                __showEditor(1);
                break;
            }
            case R.id.layWMText: {
                __showEditor(2);
                break;
            }
            case R.id.layWMLogo: {
                __showEditor(3);
                break;
            }
            case R.id.layBrightness: {
                __showEditor(4);
                break;
            }
        }
    }

    private void __backToPublish() {
        final Intent intent = new Intent();
        // The result is set before the copy runs, so finishing from the worker thread returns this
        // list.
        intent.putStringArrayListExtra(IMAGE_LIST, mUrlList);
        setResult(RESULT_OK, intent);
        // The trailing slash lets file names be appended directly.
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
        if (!FileUtil.fileIsExists(dir)) {
            FileUtil.createDir(dir);
        }
        // This dialog stays up until the worker thread has finished copying.
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "保存中...");
        MyApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Only files whose name starts with WaterMarkActivity.sPrefix are copied, and an
                // existing target is skipped, so publishing again does not copy twice; paths whose
                // last slash is at index 0 or absent are skipped.
                for (String path : mUrlList) { //将水印图片自动拷贝到sd卡上
                    int lastIdx = path.lastIndexOf("/");
                    if (lastIdx > 0) {
                        String name = path.substring(lastIdx + 1);
                        if (name.startsWith(WaterMarkActivity.sPrefix)) {
                            String url = dir + name;
                            if (!FileUtil.fileIsExists(url)) {
                                FileUtil.copyFile(path, url);
                            }
                        }
                    }
                }
                MyDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * type is 0 crop, 1 rotate, 2 text watermark, 3 logo watermark, 4 brightness, as mapped in
     * onClick; request code 1 is the one onActivityResult handles.
     */
    private void __showEditor(int type) {
        final Intent intent = new Intent(this, WaterMarkActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("url", mUrlList.get(mCurPos));
        if (type == 2) { //文字水印
            // The text for the watermark is passed through from this activity's own starting
            // intent.
            intent.putExtra("line1", getIntent().getStringExtra("line1"));
        }
        startActivityForResult(intent, 1);
    }
}
