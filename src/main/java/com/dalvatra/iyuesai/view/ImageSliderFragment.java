/*
 * Displays the pictures being chosen in ImageGridActivity as a full-size pager where the user can
 * toggle the selection of the current picture. init must be called before the view is built,
 * because the adapter is created with the list size it stores; onActivityCreated then sets up the
 * views and listeners. After the pager's first layout the start page is shown. Each page change
 * then updates the title, loads the picture with a small cached thumbnail as fallback and preloads
 * its two neighbours. Selection state and the selected count live in the host activity, and the
 * done and back buttons return to its grid.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.ImageSliderAdapter;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ImageSliderFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SelectPicFragment";
    private static final int LOGLEVEL = 4;
    private View mLayout;
    private ImageSliderAdapter mAdapter;
    private ImageSliderAdapter.IViewMaker mMaker;
    private ImageView mModelView;
    private int mInitPos;
    private int mTotal;
    private int mWidth;
    private int mHeight;
    private TextView mTitle;
    private TextView mTxtSelected;

    private ViewPager mPager;
    private ImageGridActivity mActivity;
    Map<Integer, ImageUtil.ImageItem> mResultMap = new HashMap<Integer, ImageUtil.ImageItem>();
    List<ImageUtil.ImageItem> mDataList;
    /**
     * Indexes already shown or preloaded; __prefetch skips them.
     */
    private HashSet<Integer> mLoadedSet = new HashSet<Integer>();
    private ImageView mBtnAction;
    private Button mBtnDone;
    private int mSelectedNum;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.select_pic_big, container, false);
        mWidth = Constant.IMAGE_SLIDER_MAX_WIDTH;
        mHeight = Constant.IMAGE_SLIDER_MAX_WIDTH;
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        __initView();
        __initEvent();
    }

    private void __initView() {
        mTitle = (TextView) mLayout.findViewById(R.id.txtTitle);
        // The host must be an ImageGridActivity; the cast fails otherwise.
        mActivity = (ImageGridActivity) getActivity();
        mBtnAction = (ImageView) mLayout.findViewById(R.id.imgAction);
        mBtnAction.setVisibility(View.VISIBLE);
        mBtnAction.setImageResource(R.drawable.select_false);
        mBtnDone = (Button) mLayout.findViewById(R.id.btnSelectDone);
        mTxtSelected = (TextView) mLayout.findViewById(R.id.txtSelectedNum);
        mTxtSelected.setText(mActivity.getSelectedNum() + "");
        mPager = (ViewPager) mLayout.findViewById(R.id.vpImage);
        mMaker = new ImageSliderAdapter.IViewMaker() {
            @Override
            public View create() {
                ImageView img = new ImageView(mActivity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // A 10-pixel right margin leaves a gap between neighbouring pages.
                lp.setMargins(0, 0, 10, 0);
                img.setLayoutParams(lp);
                return img;
            }
        };
        mModelView = (ImageView) mMaker.create();
        mAdapter = new ImageSliderAdapter(mMaker, mTotal);
        mPager.setAdapter(mAdapter);

    }

    /**
     * Page 0 needs direct handling, because the pager already starts there and setCurrentItem(0)
     * would not fire onPageSelected. The tag R.id.key on the toggle button holds the shown index,
     * so a click knows which item to select.
     */
    public void __showInitPos(int pos) {
        if (pos == 0) {
            __showImage(pos);
            mActivity.showStatus(mBtnAction, pos);
            mBtnAction.setTag(R.id.key, 0);
        } else {
            mPager.setCurrentItem(pos);
        }

    }

    public void setInitPos(int pos) {
        mInitPos = pos;
        __showInitPos(pos);
    }

    private void __initEvent() {
        mBtnDone.setOnClickListener(this);
        mLayout.findViewById(R.id.imgBack).setOnClickListener(this);
        mBtnAction.setOnClickListener(this);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mLoadedSet.add(position);
                __showImage(position);
                mActivity.showStatus(mBtnAction, position);
                mBtnAction.setTag(R.id.key, position);
            }
        });

        ViewTreeObserver vto = mPager.getViewTreeObserver();
        // Waits for the first layout so the adapter has created the start page before it is shown;
        // the listener removes itself, so this happens only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                __showInitPos(mInitPos);
            }
        });
    }

    /**
     * Stores the start index and the data; mTotal fixes the page count that the adapter receives
     * in __initView.
     */
    public void init(int position, List<ImageUtil.ImageItem> dataList, Map<Integer, ImageUtil.ImageItem> result) {
        mInitPos = position;
        mDataList = dataList;
        mResultMap = result;
        mTotal = mDataList.size();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSelectDone:
            case R.id.imgBack:
                mActivity.showGridFragment();
                break;
            case R.id.imgAction:
                // The tag holds the index of the current page, set whenever a page is shown; after
                // the activity toggles that item, the selected-count label is refreshed.
                mActivity.selectItem((ImageView) v, (Integer) v.getTag(R.id.key));
                mTxtSelected.setText(mActivity.getSelectedNum() + "");
                break;
            default:
                break;
        }
    }

    /**
     * Shows the picture at this index, using the cached small thumbnail through showDefault as a
     * fallback, and preloads indexes position-1 and position+1; for position 0, the bounds check
     * in __prefetch ignores the request for -1.
     */
    private void __showImage(final int position) {
        mTitle.setText(String.format("%d/%d", position + 1, mTotal));
        ImageView view = (ImageView) mAdapter.getView(position);
        if (view != null) {
            MyImageLoader.IShowImage showDefault = new MyImageLoader.IShowImage() {
                @Override
                public void show(ImageView view) {
                    MyApplication.getImageLoader().displayLocalImageSmallInCache(mDataList.get(position).imagePath, view);
                }
            };
            MyApplication.getImageLoader().displayImageResize(mDataList.get(position).imagePath, view, mWidth, mHeight, showDefault);
            __prefetch(position - 1);
            __prefetch(position + 1);
        }
    }

    /**
     * Requests the picture at this index with no target view. Indexes outside the list or already
     * in mLoadedSet return at once. Errors are only logged and leave the index unrecorded.
     */
    private void __prefetch(int position) {
        if (position < 0 || position >= mDataList.size() || mLoadedSet.contains(position)) {
            return;
        }
        try {
            String url = mDataList.get(position).imagePath;
            MyApplication.getImageLoader().displayImageResize(url, null, mWidth, mHeight, null);

            Logger.info(LOGLEVEL, TAG, "preLoad_%d_%s", position, url);
            mLoadedSet.add(position);
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }

    }

}
