/*
 * Lets the user pick up to 9 images from one album, switching between a grid fragment and a
 * full-size slider fragment in one container. Selections live in mResultMap, keyed by position in
 * mDataList, while mSelectedNum counts them starting from the number already chosen that the
 * caller passes in. The adapter, both fragments and the slider read this state through the
 * activity. Finishing, by the done button, the back button or the back key on the grid, returns
 * clones of the selected items under "IMAGE_LIST" with result code DONE or BACK.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageGridActivity extends BaseActivity implements View.OnClickListener {
    private static final int LOGLEVEL = 4;
    private static final String TAG = "ImageGridActivity";
    /*
    message type
     */
    public static final String GRID_PIC = "grid_pic";
    public static final String SELECT_PIC_BIG = "select_pic_big";
    public static final int DONE = 1;
    public static final int BACK = 2;
    /*
    ui utils
     */
    ImageGridAdapter mAdapter;
    String mCurTag;
    ImageGridFragment mGridFragment;
    ImageSliderFragment mSelPicFragment;
    List<ImageUtil.ImageItem> mDataList;
    /*
    selected items by position
    */
    Map<Integer, ImageUtil.ImageItem> mResultMap = new HashMap<Integer, ImageUtil.ImageItem>();
    /**
     * Can exceed mResultMap's size because it starts at the caller's count, e.g. 3 already chosen
     * leaves room for 6 more here.
     */
    int mSelectedNum = 0;
    /**
     * True while the grid is scrolling, in which case the adapter draws placeholders instead of
     * images.
     */
    private boolean mScrollState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_grid_activity);
        // Under this key the caller passes the album id, not a list.
        final String bucketId = getIntent().getStringExtra("IMAGE_LIST");
        mSelectedNum = getIntent().getIntExtra("seleted_photo", 0);
        mDataList = ImageUtil.getImageListByAlbumId(bucketId);
        showFragment(GRID_PIC);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mCurTag is set by showFragment in onCreate; each focus gain on the grid gives it a new
        // adapter via initData.
        if (mCurTag.equals(GRID_PIC)) {
            mGridFragment.initData();
        }
    }

    public void showFragment(String tag) {
        FragmentManager fragmetManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmetManager.beginTransaction();
        Fragment fragment = null;
        // The other fragment is hidden so only one is visible in content_frame.
        if (tag.equals(SELECT_PIC_BIG)) {
            if (mSelPicFragment == null) {
                mSelPicFragment = new ImageSliderFragment();
            }
            if (mGridFragment != null) {
                fragmentTransaction.hide(mGridFragment);
            }
            fragment = mSelPicFragment;
        } else {
            if (mGridFragment == null) {
                // Reuses a grid fragment the manager already holds under its tag, e.g. after the
                // activity is recreated.
                mGridFragment = (ImageGridFragment) fragmetManager.findFragmentByTag(GRID_PIC);
            }
            if (mGridFragment == null) {
                mGridFragment = new ImageGridFragment();
            }
            if (mSelPicFragment != null) {
                fragmentTransaction.hide(mSelPicFragment);
            }
            fragment = mGridFragment;
        }
        // A fragment is added only the first time; later calls just show it.
        if (fragmetManager.findFragmentByTag(tag) == null) {
            fragmentTransaction.add(R.id.content_frame, fragment, tag);
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
        mCurTag = tag;
    }

    public void finishSelect(int backType) {
        // Items come out in HashMap key order, not in the order they were selected.
        Iterator<Integer> it = mResultMap.keySet().iterator();
        List<ImageUtil.ImageItem> list = new ArrayList<ImageUtil.ImageItem>();
        while (it.hasNext()) {
            Integer index = it.next();
            // Clones are returned, so the caller's items are separate from mDataList.
            list.add((ImageUtil.ImageItem)mResultMap.get(index).clone());
        }
        Intent intent = new Intent();
        intent.putExtra("IMAGE_LIST", (Serializable) list);
        this.setResult(backType, intent);
        this.finish();
    }

    public ImageGridAdapter initAdapter() {
        mAdapter = new ImageGridAdapter(this, mDataList, mSelectedNum);
        mAdapter.setTextCallback(new ImageGridAdapter.SelectCallback() {
            @Override
            public boolean isSelected(int position) {
                return mResultMap.containsKey(position) ? true : false;
            }
        });
        return mAdapter;
    }

    public void showSelIcon(ImageView img, int index) {
        if (mResultMap.containsKey(index)) {
            img.setImageResource(R.drawable.select_true);
        } else {
            img.setImageResource(R.drawable.select_false);
        }
    }

    public void selectItem(ImageView imageView, int index) {
        ImageUtil.ImageItem item = mDataList.get(index);
        // Already selected: drop the entry and lower the count.
        if (mResultMap.containsKey(index)) {
            Iterator<Integer> it = mResultMap.keySet().iterator();
            while (it.hasNext()) {
                Integer i = it.next();
                if (i == index) {
                    it.remove();
                    mResultMap.remove(i);
                }
            }
            mSelectedNum--;
            imageView.setImageResource(R.drawable.select_false);
        } else { //选中状态
            // The cap counts earlier selections too: with 9 reached, the toast is shown and
            // nothing changes.
            if (mSelectedNum < 9) {
                mResultMap.put(index, item);
                mSelectedNum++;
                imageView.setImageResource(R.drawable.select_true);
            } else {
                String msg = String.format("您已经选择了%d张图片", 9);
                Logger.info(LOGLEVEL, TAG, msg);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); //超过上限
            }
        }
        // Title shows count over the cap, e.g. "4/9".
        mGridFragment.setTitle(mSelectedNum, 9);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgPhoto: {
                // The adapter stores each cell's position under R.id.key.
                __showSelPicFragment((Integer) view.getTag(R.id.key));
                break;
            }
            case R.id.imgSelect: {
                selectItem((ImageView) view, (Integer) view.getTag(R.id.key));
                break;
            }
        }
    }

    public int getSelectedNum() {
        return mSelectedNum;
    }

    private void __showSelPicFragment(int position) {
        if (mSelPicFragment == null) {
            mSelPicFragment = new ImageSliderFragment();
            // The slider is initialised only once; later opens just move its start page while
            // sharing the same map.
            mSelPicFragment.init(position, mDataList, mResultMap);
        } else {
            mSelPicFragment.setInitPos(position);
        }
        showFragment(SELECT_PIC_BIG);
    }

    public void showStatus(ImageView iv, int position) {
        if (mResultMap.containsKey(position)) {
            iv.setImageResource(R.drawable.select_true);
        } else {
            iv.setImageResource(R.drawable.select_false);
        }
    }

    public void showGridFragment() {
        showFragment(GRID_PIC);
        // Redraws the grid so selection changes made in the slider appear.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on the grid ends the selection with BACK; on the slider it returns to the grid.
            if (mCurTag.equals(GRID_PIC)) {
                finishSelect(BACK);
            } else {
                showGridFragment();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void setScrollState(boolean state) {
        mScrollState = state;
        // When scrolling stops, the grid is redrawn so real images replace the placeholders.
        if (!mScrollState){
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean getScrollState() {
        return mScrollState;
    }
}
