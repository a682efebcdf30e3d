/*
 * Lets the user place a picture watermark over a photo and burn it into a full-size copy of that
 * photo. The constructor loads the photo through ImageUtil with a 1024 by 1024 bound and paints it
 * onto mResultBmp through mCanvas. It then works out where the photo sits inside the on-screen
 * frame and requests the watermark list, and each downloaded image becomes a tappable item in the
 * logo bar. Tapping an item sizes the wrapper to that image and places it at the photo's
 * bottom-right corner, where it can be dragged, resized from the corner handle or closed. Saving
 * snapshots the wrapper, scales the snapshot to photo pixels on a pool thread, draws it onto
 * mResultBmp and then calls __saveBitmap.
 */
package com.dalvatra.iyuesai.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DensityUtil;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WaterMarkImageAction extends ItemAction {
	Bitmap mBmpBase;
	int mBaseWidth;
	int mBaseHeight;
	Canvas mCanvas;
	Paint mPhotoPaint;
	
	/**
	 * mLeft, mTop, mWidth and mHeight give the rectangle the photo occupies inside the frame, in
	 * view pixels, as set by __calculateMatrix.
	 */
	int mHeight;
	int mWidth;
	int mTop;
	int mLeft;
	/**
	 * The frame's own top plus mTop, which is the photo's upper edge in the frame parent's
	 * coordinates; the resize handle uses it as its upper bound.
	 */
	int mPadding;
	int mType;
	
	RelativeLayout mLayWaterMark;
	ImageView mImgWM;
	ImageView mImgWMClose;
	ImageView mImgWMRotate;
	Bitmap mBmpWM;
	ArrayList<Bitmap> mWMList= new ArrayList<Bitmap>();
	/**
	 * Starts at 360, so the first __rotate call yields 315.
	 */
	private float mCurAngle=360;
	/**
	 * The transformed copy shown in mImgWM; right after a pick it is the same object as mBmpWM.
	 */
	Bitmap mBmpWMResult;
	
	LinearLayout mLayWaterWrap;
	ViewGroup mLayWMLogoBar;
	/**
	 * Kept as a field so that actionOnClick can reset its base size for each newly picked
	 * watermark.
	 */
	MyScaleOnTouchListener mScaleListener= new MyScaleOnTouchListener();
	
	public WaterMarkImageAction(WaterMarkActivity activity) {
		super(activity);
		mTag= "_wm_image";
		//*******************************初始化此类参数
		mBmpBase=ImageUtil.getScaleBitmap(mActivity.mUrl, 1024, 1024);
		mBaseWidth= mBmpBase.getWidth();
		mBaseHeight= mBmpBase.getHeight();
		// Must run after mBaseWidth and mBaseHeight are set, because the fit divides by them.
		__calculateMatrix(mActivity.findViewById(R.id.layImage)); 
		mImgWM= (ImageView) mActivity.findViewById(R.id.imgWaterMark);
		mImgWMClose= (ImageView) mActivity.findViewById(R.id.imgWMClose);
		mImgWMRotate= (ImageView) mActivity.findViewById(R.id.imgWMRotate);
		mLayWaterMark= (RelativeLayout) mActivity.findViewById(R.id.layWaterMark);
		mLayWaterWrap= (LinearLayout) mActivity.findViewById(R.id.imgWaterMarkWrap);
		mLayWMLogoBar= (ViewGroup) mActivity.findViewById(R.id.layWMLogoBar);
		// Has the same size as the base photo, so watermark coordinates in base pixels land
		// directly on it.
		mResultBmp= Bitmap.createBitmap(mBaseWidth,mBaseHeight,Bitmap.Config.ARGB_8888);
		mCanvas=new Canvas(mResultBmp);
		mPhotoPaint=new Paint();
		mPhotoPaint.setDither(true);
		mPhotoPaint.setFilterBitmap(true);
		mCanvas.drawBitmap(mBmpBase, 0, 0, mPhotoPaint); 
		
		__getWMLogoList();
		mImgWMClose.setOnClickListener(mListener);
		mLayWaterMark.setOnTouchListener(new MyOnTouchListener());
		mImgWMRotate.setOnTouchListener(mScaleListener);
	}
	/**
	 * Fits the photo into the frame while keeping its aspect ratio. For a 1080x1200 frame and a
	 * 1024x768 photo, mHeight = round(1080*768/1024) = 810 and mTop = (1200-810)/2 = 195. For a
	 * 768x1024 photo, mWidth = round(1200*768/1024) = 900 and mLeft = 90. A square photo keeps the
	 * frame width and takes the same value for its height.
	 */
	void __calculateMatrix(View frame) {
		mLeft=0;
		mWidth= frame.getWidth();
		mTop=0;
		mHeight= frame.getHeight();
		if (mBaseHeight<mBaseWidth) {
			mHeight = (int) Math.round(mWidth*mBaseHeight*1.0/mBaseWidth);
			mTop= (frame.getHeight()-mHeight)/2;
		}
		else if (mBaseHeight > mBaseWidth) {
			mWidth= (int) Math.round(mHeight*mBaseWidth*1.0/mBaseHeight);
			mLeft= (frame.getWidth()-mWidth)/2;
		}
		else {
			mHeight = (int) Math.round(mWidth*mBaseHeight*1.0/mBaseWidth);
			mTop= (frame.getHeight()-mHeight)/2;
			mWidth= (int) Math.round(mHeight*mBaseWidth*1.0/mBaseHeight);
			mLeft= (frame.getWidth()-mWidth)/2;
		}
		mPadding = frame.getTop()+mTop;
	}
	/**
	 * Each call lowers the angle by 45 and wraps below zero back to 315, so the angles cycle 315,
	 * 270, …, 0, 315. The rotation always starts from the untouched mBmpWM, so repeated turns do
	 * not add up blur. The previous result is recycled unless it is the source or the new bitmap.
	 */
	private void __rotate() {
		try {
			mCurAngle -= 45;
			if (mCurAngle < 0) {
				mCurAngle = 315;
			}
			Matrix mtx = new Matrix();
			mtx.postRotate(mCurAngle);// 旋转角度
	
			Bitmap tmp = Bitmap.createBitmap(mBmpWM, 0, 0, mBmpWM.getWidth(),
					mBmpWM.getHeight(), mtx, true);
			if (mBmpWMResult != tmp && (mBmpWMResult!=mBmpWM)) {
				mBmpWMResult.recycle();
			}
			mBmpWMResult = tmp;
			mImgWM.setImageBitmap(mBmpWMResult);
		}
		catch (Exception e) {
			Logger.error(LOGLEVEL,TAG,e);
		}
	}
	/**
	 * Reads the "watermarks" array and loads each "avatar" path from the image server. Only
	 * responses with code 200 become bar items. Because downloads can finish in any order, the bar
	 * follows completion order rather than array order.
	 */
	private void __getWMLogoList() {
		new FriendPage().getWaterMark(mActivity.getNetcallTag(),mActivity.prepareCallBack(new BaseActivity.ICallback() {
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				try {
					JSONArray wms= response.getJSONArray("watermarks");
					for(int i=0;i<wms.length();i++) {
						String url= wms.getJSONObject(i).getString("avatar");
						final int index=i;
						MyImageLoader.getInstance().loadFromNet(
							Setting.getServer(Setting.IMAGE_SERVER_KEY)+url, 0,0,
							new IHttpCallback() {
								@Override
								public void handle(int retCode, Object response) {
									if (retCode==200) {
										final Bitmap bmp= (Bitmap) response;
										final ImageView img=__createMenuItem();
										img.setOnClickListener(WaterMarkImageAction.this);						
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Tagged with the list position so a tap picks this bitmap.
												img.setTag(mWMList.size());
												mWMList.add(bmp);
												mLayWMLogoBar.addView(img);
												img.setImageBitmap(bmp);
											}
										});
									}
								}
							}
						);
					}
				} catch (Exception e) {
					// A malformed entry stops the loop here, but downloads already started still
					// add their items.
					Logger.error(LOGLEVEL, TAG,e);
				}
			}
		}));
	}
	
	@Override
	protected int getEditorActionId() {
		return R.id.layWMLogoBar;
	}
	@Override
	protected void actionOnClick(View view) {
		// The tag is the mWMList position assigned when the item was added.
		int index=(Integer) view.getTag();
		// Kept hidden while it is resized, and revealed only once it has been placed at the
		// corner.
		mLayWaterMark.setVisibility(View.INVISIBLE);
		mBmpWM= mWMList.get(index);
		mBmpWMResult= mBmpWM;
		
		ViewGroup.LayoutParams lp= mLayWaterMark.getLayoutParams();
		// The wrapper is the watermark plus its margin dimensions. A width under 200 is raised to
		// 200 and the height scaled by the same ratio: 150x80 becomes 200 by round(80*200/150) =
		// 107.
		lp.width= mBmpWM.getWidth()+
				(int)mActivity.getResources().getDimension(R.dimen.water_mark_left)+
				(int)mActivity.getResources().getDimension(R.dimen.water_mark_right);
		lp.height= mBmpWM.getHeight()
				+(int)mActivity.getResources().getDimension(R.dimen.water_mark_top);
		if (lp.width<200) {
			lp.height= (int) Math.round(lp.height*200*1.0/lp.width);
			lp.width=200;
		}
		mLayWaterMark.setLayoutParams(lp);	  
		mImgWM.setImageBitmap(mBmpWM);
		mScaleListener.setBase(lp.width,lp.height);
		// The 100 ms delay gives the new layout params time to apply before run reads getWidth and
		// getHeight. It then puts the wrapper 2 px inside the photo's bottom-right corner.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mLayWaterMark.setVisibility(View.VISIBLE);
				int margin=2;
				mLayWaterMark.layout(
					mLeft+mWidth-mLayWaterMark.getWidth()-margin, 
					mHeight+mTop-mLayWaterMark.getHeight()-margin, 
					mLeft+mWidth-margin, 
					mHeight+mTop-margin
				);
				mLayWaterMark.postInvalidate();
			}
		}, 100);
	} 
	@Override
	protected void onSave() {
		final Dialog MyDialog= DialogUtil.showLoadingDialog(mActivity, "正在保存中...");
		// These ratios map view pixels onto base pixels. With a 1024-pixel photo shown 1080 wide,
		// scaleX is about 0.948, so a wrapper 500 px from mLeft lands at round(0.948*500) = 474.
		// The snapshot is scaled uniformly by the smaller of the two ratios.
		float scaleX= (float) (mBaseWidth*1.0/mWidth);
		float scaleY= (float) (mBaseHeight*1.0/mHeight);
		float scale= Math.min(scaleX, scaleY);
		final Matrix matrix=new Matrix();
		matrix.postScale(scale, scale);
		// Position relative to the shown image's origin, mapped onto the base bitmap. Read here,
		// before hiding the buttons below makes the frame lay the wrapper out again at its corner.
		final int left= Math.round(scaleX*(mLayWaterMark.getLeft()-mLeft));
		final int top= Math.round(scaleY*(mLayWaterMark.getTop()-mTop));
		
		// Strips the backgrounds and the handle buttons so that the snapshot holds only the
		// watermark image.
		mImgWM.setBackgroundResource(0);
		mImgWMRotate.setVisibility(View.GONE);
		mImgWMClose.setVisibility(View.GONE);
		mLayWaterWrap.setBackgroundResource(0);
		mLayWaterMark.setVisibility(View.INVISIBLE);
		// Captured here on the UI thread, where the view is safe to draw.
		final Bitmap shot= __convertView2Img(mLayWaterMark);
		
		// Scaling and saving run off the UI thread. The dialog is dismissed in finally on both
		// success and failure.
		MyApplication.getThreadPool().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					Bitmap bmp= shot;
					// __scaleBitmap may recycle the snapshot, so only its return value is used
					// from here on.
					bmp=__scaleBitmap(bmp,matrix);
					float scaleN= Math.min(scale, 1.0F);
					// Draws into mCanvas, which is backed by mResultBmp, at the position already
					// converted to base pixels.
					__drawImgWaterMark(bmp,left,top);
					__saveBitmap();
					bmp.recycle();
					// Reached only when drawing and saving throw nothing.
					mActivity.saveBack();
				}catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
					Logger.toast("保存失败");
				}
				finally {
					MyDialog.dismiss();
				}
			}
		});
		
	}
	/** The view drawn into a new bitmap, or null when it cannot be, which the save then reports. */
	Bitmap __convertView2Img(View src) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(src.getWidth(),
				src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			src.draw(canvas);
			return bitmap;
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
			return null;
		}
	}
	/**
	 * Returns a transformed copy and recycles the input unless createBitmap handed back the same
	 * object, so callers must keep only the return value.
	 */
	Bitmap __scaleBitmap(Bitmap bitmap,Matrix matrix) {
		Bitmap dstBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
				.getHeight(), matrix, true);
		if (dstBmp!=bitmap) {
			bitmap.recycle();
		}
		return dstBmp;
	}
	/**
	 * Converts the view's position into base pixels by the ratio of base size to mImgBase size;
	 * for example, a base width of 1024 over 512 maps x = 100 to 200.
	 */
	void __drawImgWaterMark(Bitmap waterMark,View view) {
		new ImageDrawer(waterMark,mCanvas,
				__convertX(view.getLeft()),__convertY(view.getTop()),
				0,0).draw();
	}
	/**
	 * left and top are already in base pixels; ImageDrawer ignores the zero width and height.
	 */
	void __drawImgWaterMark(Bitmap waterMark,int left,int top) {
		new ImageDrawer(waterMark,mCanvas,
				left,top,
				0,0).draw();
	}
	int __convertX(int x) {
		return (int) Math.round(mBaseWidth*1.0*x/mImgBase.getWidth());
	}
	int __convertY(int y) {
		return (int) Math.round(mBaseHeight*1.0*y/mImgBase.getHeight());
	}
	/**
	 * Each bar item is 50 dp high with a wrapped width, a 20 dp left margin and 4 dp padding.
	 */
	ImageView __createMenuItem() {
		ImageView img=new ImageView(mActivity);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				DensityUtil.dip2px(50));
		lp.setMargins(DensityUtil.dip2px(20), 0, 0, 0);
		int padding=DensityUtil.dip2px(4);
		img.setPadding(padding, padding, padding, padding);
		img.setLayoutParams(lp);
		return img;
	}
	/**
	 * Drags the wrapper. prevX and prevY hold the gesture start, while lastX and lastY follow each
	 * move.
	 */
	class MyOnTouchListener implements View.OnTouchListener {
		int lastX;
		int lastY;
		int prevX;
		int prevY;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			View view= mLayWaterMark;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX=prevX=(int) event.getRawX();
				lastY=prevY=(int) event.getRawY();	
				Logger.info(LOGLEVEL, TAG, "Down:(%d,%d)",lastX,lastY);
				return true;
			case MotionEvent.ACTION_MOVE:
				// The wrapper may overhang the photo rectangle by half its own size on each side.
				// With mLeft 0, mWidth 1080 and a 200-wide wrapper, right is capped at 1180 and
				// left at -100.
				final int maxR= mLeft+mWidth+view.getWidth()/2;
				final int maxL= mLeft-view.getWidth()/2;
				final int maxB= mHeight+mTop+view.getHeight()/2;
				final int maxT= mTop-view.getHeight()/2;
				int nowX=(int) event.getRawX();
				int nowY=(int) event.getRawY();
				int moveX=nowX-lastX;
				int moveY=nowY-lastY;
				int top=view.getTop()+moveY;
				int bottom=view.getBottom()+moveY;
				int left=view.getLeft()+moveX;
				int right=view.getRight()+moveX;
				// Each clamp shifts the opposite edge as well, so the wrapper keeps its size.
				if (right > maxR) {
					right=maxR;
					left=right-view.getWidth();
				}
				if (left< maxL) {
					left=maxL;
					right=left+view.getWidth();
				}
				if (bottom> maxB) {
					bottom=maxB;
					top=bottom-view.getHeight();
				}
				if (top < maxT) {
					top=maxT;
					bottom = top+view.getHeight();
				}
				// Moved with layout() only, leaving the layout params unchanged, so a later parent
				// layout pass can put it back; onSave reads the position before that can happen.
				view.layout(left,top, right, bottom);
				
				lastX = nowX;
				lastY = nowY;
				return true;
			case MotionEvent.ACTION_UP:
				// lastX changes only on moves, so this compares the final point with the down
				// point, and a total drift of 3 px or less counts as a tap.
				final int slop=3;
				int xdiff= Math.abs(lastX-prevX);
				int ydiff= Math.abs(lastY-prevY);
				if (xdiff<=slop && ydiff<=slop) {
					view.performClick();
				}
				else {
					prevX=lastX;
					prevY=lastY;	
					Logger.info(LOGLEVEL, TAG, "move:(%d,%d)",view.getLeft(),view.getTop());
				}
				break;
			}
			return false;
		}
		
	}
	
	
	/**
	 * Resizes from the corner handle, applying at most one step every 100 ms. The raw pointer is
	 * clamped to the photo's bounds. Only moves whose x and y deltas have opposite signs are used:
	 * rightward and up grows, leftward and down shrinks. The width changes by twice the x delta
	 * while the wrapper shifts by the x and y deltas; the height follows the width ratio. Example:
	 * base 200x107, a drag of 20 right and 15 up gives width 240, rate 1.2 and height 128.
	 */
	class MyScaleOnTouchListener implements View.OnTouchListener {
		long lastTime=System.currentTimeMillis();
		int lastX;
		int lastY;
		int prevX;
		int prevY;
		int baseWMImgWidth;
		int baseWMImgHeight;
		int baseWrapperHeight;
		int baseWrapperWidth;
		int prevHeight;
		int prevWidth;
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX=prevX=(int) event.getRawX();
				lastY=prevY=(int) event.getRawY();	
				Logger.info(LOGLEVEL, TAG, "Down2:last(%d,%d)",lastX,lastY);
				return true;
			case MotionEvent.ACTION_MOVE:
				final int MIN_INTERVAL=100;
				long interval= System.currentTimeMillis()-lastTime;
				if (System.currentTimeMillis()-lastTime<MIN_INTERVAL) return true;
				lastTime=System.currentTimeMillis();
				final int maxR= mLeft+mWidth;
				final int maxL= 5;
				final int maxT= mPadding;
				final int maxB= maxT+mHeight;
				
				int nowX=(int) event.getRawX();
				int nowY=(int) event.getRawY();
				if (nowX<maxL) nowX=maxL;
				if (nowX>maxR) nowX=maxR;
				if (nowY<maxT) nowY=maxT;
				if (nowY>maxB) nowY=maxB;
				int moveX=nowX-lastX;
				int moveY=nowY-lastY;
				// This also skips moves with no change on either axis.
				if (moveX*moveY>=0) return true;
				int xx= Math.abs(moveX);
				int yy= Math.abs(moveY);
				
				int left,top,width;
				// A zero here means this is the first step since setBase.
				if (prevWidth==0) prevWidth= baseWrapperWidth;
				if (prevHeight==0) prevHeight= baseWrapperHeight;
				if (moveX>0) {//放大效果
					left=mLayWaterMark.getLeft()-xx;
					top=mLayWaterMark.getTop()-yy;
					width=prevWidth+2*xx;
				}
				else {//缩小的效果
					left=mLayWaterMark.getLeft()+xx;
					top=mLayWaterMark.getTop()+yy;
					width=prevWidth-2*xx;
				}	
				double rate= width*1.0/baseWrapperWidth;
				final float scale=(float) rate;
				// Shrinking below half of the base width is refused.
				if (scale<0.5) {
					return true;
				}
				final int height= (int) (baseWrapperHeight*scale);
				Matrix matrix=new Matrix();
				matrix.postScale(scale, scale);
				Bitmap bitmap= mBmpWM;
				// Scaled from the original mBmpWM each time, so successive steps do not stack
				// resampling.
				mBmpWMResult = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 
						bitmap.getHeight(), matrix, true);
				//修改布局
				
				RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams) mLayWaterMark.getLayoutParams();
				
				lp.width= width;
				lp.height=height;

				mImgWM.setImageBitmap(mBmpWMResult);
			
				lp.setMargins(left, top, 0, 0);
				mLayWaterMark.setLayoutParams(lp);
								
				lastX=nowX;
				lastY=nowY;
				prevWidth=width;
				prevHeight=height;
				return true;
			}
			return false;
		}
		/**
		 * Called for each pick, so the next resize starts from the new wrapper size.
		 */
		public void setBase(int width, int height) {
			prevWidth=0;
			prevHeight=0;
			baseWrapperWidth= width;
			baseWrapperHeight=height;			
		}		
	}

	/**
	 * Holds a target canvas and rectangle; ImageDrawer uses only the left and top.
	 */
	abstract class Drawer {
		int mLeft;
		int mTop;
		int mWidth;
		int mHeight;
		Canvas mCanvas;
		public Drawer(Canvas canvas,int left,int top,int width,int height) {
			mCanvas=canvas;
			mLeft=left;
			mTop=top;
			mWidth=width;
			mHeight=height;
		}
		abstract void draw();
	}
	class ImageDrawer extends Drawer {
		Bitmap mWaterMark;
		Paint mPhotoPaint;
		public ImageDrawer(Bitmap watermark,Canvas canvas,int left,int top,int width,int height) {
			super(canvas,left,top,width,height);
			mWaterMark=watermark;
			mPhotoPaint=new Paint();
			mPhotoPaint.setDither(true);
			mPhotoPaint.setFilterBitmap(true);
		}
		@Override
		void draw() {
			// Draws the bitmap at its own size, with dithering and filtering.
			mCanvas.drawBitmap(mWaterMark, mLeft, mTop, mPhotoPaint);
		}	
	}
	/**
	 * Close hides the wrapper with GONE; a later pick brings it back through INVISIBLE and then
	 * VISIBLE.
	 */
	View.OnClickListener mListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgWMRotate:
				__rotate();
				break;
			case R.id.imgWMClose:
				mLayWaterMark.setVisibility(View.GONE);
				break;
			}
		}
	};
}
