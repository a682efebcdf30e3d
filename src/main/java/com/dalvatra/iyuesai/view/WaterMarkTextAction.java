/*
 * Draws an editable two- or three-line text watermark over an image and burns it into the saved
 * picture. The constructor fills the lines from the launching intent, the current time and a
 * stored city setting. Tapping the text opens WaterMarkTextEditorActivity, and handleResult takes
 * its lines back and calls forceShow to lay the block out again. actionOnClick picks one of four
 * styles, swaps the highlighted thumbnail and, after a short delay, pins the text block to the
 * bottom of the image area. onSave captures the block on the UI thread, then scales it and draws
 * it into the image on a pool thread.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;

class WaterMarkTextAction extends WaterMarkImageAction {

	/**
	 * Gap in pixels kept between the text block and the left and bottom edges of the image area.
	 */
	public static final int MARGIN = 2;
	
	TextView mTxtWM1;
	TextView mTxtWM2;
	TextView mTxtWM3;
	View mLayTxtWMContainer;
	View mLayWMText3;

	/**
	 * Index of the selected style, or -1 when none is selected; actionOnClick ignores a click on
	 * the style already held here.
	 */
	int mPrevIndex = -1;

	public WaterMarkTextAction(WaterMarkActivity act) {
		super(act);
		mTag = "_wm_txt";
		
		mTxtWM1 = (TextView)mActivity.findViewById(R.id.txtWaterMark1);
		mTxtWM2 = (TextView)mActivity.findViewById(R.id.txtWaterMark2);
		mTxtWM3 = (TextView)mActivity.findViewById(R.id.txtWaterMark3);
		mLayTxtWMContainer = mActivity.findViewById(R.id.layTxtWMContainer);
		mLayWMText3 = mActivity.findViewById(R.id.layWaterMarkText3);
		mTxtWM1.setText(mActivity.getIntent().getStringExtra(WaterMarkTextEditorActivity.LINE1_TEXT));
		mTxtWM2.setText(RegexUtils.getTimeNoSecond(System.currentTimeMillis()));
		mTxtWM3.setText("我在:" + Setting.getItem("site_city"));

		mLayTxtWMContainer.setOnClickListener(mEditTextListener);
	}

	View.OnClickListener mEditTextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent(mActivity,
					WaterMarkTextEditorActivity.class);
			// Only the first two lines go to the editor, so the third line cannot be edited there.
			it.putExtra(WaterMarkTextEditorActivity.LINE1_TEXT, mTxtWM1.getText());
			it.putExtra(WaterMarkTextEditorActivity.LINE2_TEXT, mTxtWM2.getText());
			mActivity
					.startActivityForResult(
							it,
							1);
		}
	};

	@Override
	protected void actionOnClick(View vi) {
		// snew holds the highlighted thumbnails and sold the normal ones, both indexed by the
		// style index read from the view tag, so that tag must be 0 to 3.
		final int[] snew = { R.drawable.water_mark_title1,
				R.drawable.water_mark_title2, R.drawable.water_mark_title3,
				R.drawable.water_mark_title4 };
		final int[] sold = { R.drawable.water_mark_title1_1,
				R.drawable.water_mark_title2_1, R.drawable.water_mark_title3_1,
				R.drawable.water_mark_title4_1 };
		int index = (Integer) vi.getTag();
		if(mPrevIndex != index) {
			ViewGroup toViewGroup;
			if (mPrevIndex >= 0) {
				toViewGroup = (ViewGroup) mSubViews.get(mPrevIndex);
				ImageView txt = (ImageView) toViewGroup.getChildAt(0);
				txt.setImageResource(sold[mPrevIndex]);
			}
			toViewGroup = (ViewGroup) vi;
			ImageView txt = (ImageView) toViewGroup.getChildAt(0);
			txt.setImageResource(snew[index]);
			mPrevIndex = index;
			
			// Hidden while it is resized to the image width, so it does not show in its old place
			// before the delayed layout runs.
			mLayTxtWMContainer.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams lpw = mLayTxtWMContainer.getLayoutParams();
			lpw.width = mWidth;
			mLayTxtWMContainer.setLayoutParams(lpw);
			// Styles 2 and 3 show the third line; styles 0 and 1 hide it with GONE so it takes no
			// height in the measured block.
			if (index >= 2) {
				mLayWMText3.setVisibility(View.VISIBLE);
			} else {
				mLayWMText3.setVisibility(View.GONE);
			}
			final int pos = index;
			Handler forms = new Handler();
			// wait for the container to be measured before placing it
			forms.postDelayed(new Runnable() {
				@Override
				public void run() {
					int margin = MARGIN;

					mLayTxtWMContainer.setVisibility(View.VISIBLE);
					// Bottom-aligned within the image area: with mTop 100, mHeight 800 and a
					// container height of 120, top is 778 and bottom is 898.
					int top = mHeight + mTop
							- mLayTxtWMContainer.getHeight() - margin;
					int bottom = mHeight + mTop - margin;
					int left = margin;
					// Styles 1 and 3 center the block horizontally: with mWidth 600 and a block
					// width of 200, left is 200. The other styles stay at MARGIN.
					if (pos == 1 || pos == 3) {
						mTxtWM1.setGravity(Gravity.CENTER);
						mTxtWM2.setGravity(Gravity.CENTER);
						mTxtWM3.setGravity(Gravity.CENTER);
						left = (mWidth - mLayTxtWMContainer.getWidth()) / 2;
					} else {
						mTxtWM1.setGravity(Gravity.LEFT);
						mTxtWM2.setGravity(Gravity.LEFT);
						mTxtWM3.setGravity(Gravity.LEFT);
					}
					mLayTxtWMContainer.layout(mLeft + left, top, mLeft + left
							+ mLayTxtWMContainer.getWidth(), bottom);
					mLayTxtWMContainer.postInvalidate();
				}
			}, 100);
		}
	}

	protected void forceShow() {
		final int index = mPrevIndex;
		if (mPrevIndex >= 0) {
			// Resetting to -1 defeats the same-index guard in actionOnClick, so the replayed click
			// lays the block out again with its new text.
			mPrevIndex = -1;
			Handler forms = new Handler();
			forms.postDelayed(new Runnable() {
				@Override
				public void run() {
					actionOnClick(mSubViews.get(index));
				}
			}, 1000);
		}
	}

	@Override
	public void onSave() {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "正在保存中...");
		// The smaller ratio is used for both axes so the block keeps its shape: a base of
		// 1200x1600 shown at 600x900 gives 2.0 and about 1.78, so zoom is about 1.78.
		double wr = 1.0 * mBaseWidth / mWidth;
		double hr = 1.0 * mBaseHeight / mHeight;
		final float zoom = (float) Math.min(wr, hr);
		final Matrix matrix = new Matrix();
		matrix.postScale(zoom, zoom);
		// Backgrounds are cleared so they do not end up in the captured bitmap.
		mTxtWM1.setBackgroundResource(0);
		mTxtWM2.setBackgroundResource(0);
		mTxtWM3.setBackgroundResource(0);
		mLayTxtWMContainer.setVisibility(View.INVISIBLE);
		// Captured here on the UI thread, where the view is safe to draw.
		final Bitmap shot = __convertView2Img(mLayTxtWMContainer);
		// Scaling and saving run off the UI thread; the dialog is dismissed in finally whether
		// saving worked or failed.
		MyApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bmpSrc = shot;
					bmpSrc = __scaleBitmap(bmpSrc, matrix);
					int left = 0;
					// Puts the scaled block 5 pixels above the bottom of the full-size image, at
					// its left edge.
					int top = mBaseHeight - Math.round(zoom * mLayTxtWMContainer.getHeight()) - 5;
					__drawImgWaterMark(bmpSrc, left, top);
					__saveBitmap();
					bmpSrc.recycle();
					mActivity.saveBack();
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
					// The toast is posted to the UI thread because this code runs on a pool
					// thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "保存失败", Toast.LENGTH_SHORT).show();
						}
					});
				} finally {
					MyDialog.dismiss();
				}
			}
		});

	}

	@Override
	protected int getEditorActionId() {
		return R.id.layWMTextBar;
	}

	@Override
	protected void handleResult(Intent data) {
		// Kept hidden until forceShow replays the selected style once the new text is in place.
		mLayTxtWMContainer.setVisibility(View.INVISIBLE);
		mTxtWM1.setText(data.getStringExtra(WaterMarkTextEditorActivity.LINE1_TEXT));
		mTxtWM2.setText(data.getStringExtra(WaterMarkTextEditorActivity.LINE2_TEXT));
		forceShow();
	}
}
