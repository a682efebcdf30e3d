/*
 * Base for the watermark editor actions. The constructor finds the action bar named by the
 * subclass, shows it, tags each child with its index and sends taps to actionOnClick. It also
 * loads the activity's current image into imgBase. onSave writes any result bitmap to a temp JPEG,
 * points the activity at that file and then calls saveBack.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.MyImageLoader;

import java.util.ArrayList;

abstract class ItemAction implements View.OnClickListener {
	final static String TAG = "ItemAction";
	final static int LOGLEVEL = 4;

	ViewGroup mLayActions;

	ImageView mImgBase;

	WaterMarkActivity mActivity;

	ArrayList<View> mSubViews = new ArrayList<View>();

	String mTag;

	String mResultUrl;

	Bitmap mResultBmp;

	boolean mIsSaving = false;

	public ItemAction(WaterMarkActivity activity) {
		mActivity = activity;

		// getEditorActionId runs from this constructor, before any subclass field initializers, so
		// an override must not rely on them.
		mLayActions = (ViewGroup) mActivity.findViewById(getEditorActionId());
		mLayActions.setVisibility(View.VISIBLE);
		for (int i = 0; i < mLayActions.getChildCount(); i++) {
			View view = mLayActions.getChildAt(i);
			view.setOnClickListener(this);
			// The index tag lets actionOnClick tell the children apart by position.
			view.setTag(Integer.valueOf(i));
			mSubViews.add(view);
		}


		mImgBase = (ImageView) mActivity.findViewById(R.id.imgBase);
		MyImageLoader
				.getInstance()
				.displayImageResize(mActivity.mUrl, mImgBase,
						Constant.IMAGE_SLIDER_MAX_WIDTH,
						Constant.IMAGE_SLIDER_MAX_WIDTH, null);
	}

	@Override
	public void onClick(View view) {
		actionOnClick(view);
	}

	protected abstract int getEditorActionId();

	protected abstract void actionOnClick(View v);

	protected void handleResult(Intent data) {
	}

	void __saveBitmap() {
		// When there is no result bitmap nothing is written, but onSave still calls saveBack.
		if (mResultBmp != null) {
			mResultUrl = FileUtil.getTemp()
					+ WaterMarkActivity.sPrefix + System.currentTimeMillis()
					+ mTag + ".jpg";
			ImageUtil.bitmapSave2Jpeg(mResultUrl,
					mResultBmp,100);

			// The bitmap is recycled once saved, so it must not be drawn or saved again.
			mResultBmp.recycle();
			mActivity.updateUrl(mResultUrl);
		}
	}

	protected void onSave() {
		__saveBitmap();

		mActivity.saveBack();
	}

	protected void onWindowFocus() {

	}

}
