package com.dalvatra.iyuesai.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;

/**
 * Brightness presets for one picture. The bar's middle item keeps the original brightness; each
 * step to the left darkens by a fifth and each step to the right brightens by a fifth. Every preset
 * is drawn from mBmpBase, so presets do not add up.
 */
class BrightnessAction extends ItemAction {
	static final float STEP = 0.2f;

	Bitmap mBmpBase;
	int mPrevIndex = -1;

	public BrightnessAction(WaterMarkActivity activity) {
		super(activity);
		mTag = "_wm_brightness";
		// Never recycled here: every preset redraws from it.
		mBmpBase = ImageUtil.getScaleBitmap(mActivity.mUrl, 1024, 1024);
	}

	@Override
	protected int getEditorActionId() {
		return R.id.layBrightnessBar;
	}

	@Override
	protected void actionOnClick(View view) {
		int index = (Integer) view.getTag();
		// Each item view holds its ImageView at child 0 and its label at child 1.
		if (mPrevIndex >= 0 && mPrevIndex != index) {
			TextView txt = (TextView) ((ViewGroup) mSubViews.get(mPrevIndex)).getChildAt(1);
			txt.setTextColor(mActivity.getResources().getColor(R.color.text_white));
		}
		mPrevIndex = index;
		TextView txt = (TextView) ((ViewGroup) mSubViews.get(index)).getChildAt(1);
		txt.setTextColor(mActivity.getResources().getColor(R.color.orange));

		float scale = 1 + (index - (mSubViews.size() - 1) / 2f) * STEP;
		__brightness(scale);
	}

	private void __brightness(float scale) {
		try {
			// Each colour channel is scaled and capped at 255; alpha is kept.
			int w = mBmpBase.getWidth(), h = mBmpBase.getHeight();
			int[] pixels = new int[w * h];
			mBmpBase.getPixels(pixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				pixels[i] = Color.argb(Color.alpha(c), Math.min(255, (int) (Color.red(c) * scale)),
						Math.min(255, (int) (Color.green(c) * scale)), Math.min(255, (int) (Color.blue(c) * scale)));
			}
			Bitmap result = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
			mImgBase.setImageBitmap(result);
			// The previous preset is freed once it is no longer shown; the base is kept.
			if (mResultBmp != null)
				mResultBmp.recycle();
			mResultBmp = result;
		} catch (Exception ex) {
			Logger.error(LOGLEVEL, TAG, ex);
		}
	}
}
