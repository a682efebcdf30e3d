/*
 * Lets the user pick one of five fixed aspect-ratio presets in the watermark editor's crop bar and
 * passes the current image to ImageUtil.cropPhoto with that preset's ratio and output size. A
 * click on a preset does three things: it switches the preset's icon and label colour to the
 * selected look, restores the previous preset's look, and starts a crop into a temp file. When the
 * crop result comes back, handleResult goes through onSave, which points the activity at the temp
 * file and then calls saveBack.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;

import java.io.File;

class CropAction extends ItemAction {
    public static final int MAX_WIDTH = 960;
    /**
     * Built once when the action is created, so every crop this action starts targets the same
     * temp path.
     */
    String mTmpFile = FileUtil.getTemp() + System.currentTimeMillis() + "tempCrop.jpg";
    /**
     * Index of the highlighted preset. A value of -1 means none is selected yet, so the first
     * click has nothing to restore.
     */
    int mPrevIndex = -1;

    class Param {
        int aspectX, aspectY, width, height;

        public Param(int aspectX, int aspectY, int w, int h) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            width = w;
            height = h;
        }
    }

    /**
     * Indexed by each preset view's tag, in the same order as the selected and unselected drawable
     * arrays. For example, tag 1 asks for a 3:4 crop delivered at 960x1276.
     */
    Param[] mParams = {new Param(1, 1, MAX_WIDTH, MAX_WIDTH), // 1：1
            new Param(3, 4, MAX_WIDTH, 1276), new Param(4, 3, MAX_WIDTH, 720),
            new Param(9, 16, MAX_WIDTH, 1708), new Param(16, 9, MAX_WIDTH, 540)
    };

    public CropAction(WaterMarkActivity activity) {
        super(activity);
        mTag = "_wm_crop";
    }

    @Override
    protected int getEditorActionId() {
        return R.id.layCropBar;
    }

    @Override
    protected void actionOnClick(View view) {
        int[] selected = {R.drawable.water_mark_rectangle1, R.drawable.water_mark_rectangle2,
                R.drawable.water_mark_rectangle3, R.drawable.water_mark_rectangle4, R.drawable.water_mark_rectangle5,};
        int[] unselected = {R.drawable.water_mark_rectangle1_2, R.drawable.water_mark_rectangle2_2,
                R.drawable.water_mark_rectangle3_2, R.drawable.water_mark_rectangle4_2, R.drawable.water_mark_rectangle5_2,};
        int index = (Integer) view.getTag();
        // Clicking the preset that is already highlighted does nothing, so the same ratio is not
        // cropped again until another preset is picked.
        if (mPrevIndex != index) { // 选的不一样
            if (mPrevIndex >= 0) {
                ViewGroup prevView = (ViewGroup) mSubViews.get(mPrevIndex);
                ImageView img = (ImageView) prevView.getChildAt(0);
                img.setImageResource(unselected[mPrevIndex]);
                TextView txt = (TextView) prevView.getChildAt(1);
                txt.setTextColor(mActivity.getResources().getColor(R.color.text_white));
            }
            mPrevIndex = index;
            ViewGroup prevView = (ViewGroup) mSubViews.get(mPrevIndex);
            ImageView img = (ImageView) prevView.getChildAt(0);
            img.setImageResource(selected[mPrevIndex]);
            TextView txt = (TextView) prevView.getChildAt(1);
            txt.setTextColor(mActivity.getResources().getColor(R.color.orange));
            Param param = mParams[index];
            File file = FileUtil.createFile(mTmpFile);
            Uri uri = Uri.fromFile(file);
            // The source Uri is built by treating mActivity.mUrl as a file path, and the result is
            // written to the temp file's Uri.
            ImageUtil.cropPhoto(mActivity, Uri.parse("file://" + mActivity.mUrl), param.aspectX, param.aspectY,
                    param.width, param.height, uri);
        }
    }

    @Override
    protected void handleResult(Intent data) {
        onSave();
    }

    @Override
    protected void onSave() {
        // The activity's URL must switch to the cropped file before saveBack runs.
        mActivity.updateUrl(mTmpFile);
        mActivity.saveBack();
    }
}
