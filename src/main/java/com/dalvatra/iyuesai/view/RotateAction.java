/*
 * Applies rotate and flip edits to a bitmap loaded from mActivity.mUrl and shows each result in
 * mImgBase. actionOnClick takes the tapped button's integer tag as an index, moves the focus icon
 * and orange text from the previous button to this one, and runs the matching entry of mActions: 0
 * and 1 rotate by 90 degrees one way or the other, 2 and 3 flip. A rotation always starts from the
 * base bitmap and resets the flip chain. Flips chain on the last flip result, so a flip made after
 * a rotation works on the base image, not on the rotated one.
 */
package com.dalvatra.iyuesai.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;

class RotateAction extends ItemAction
{
  Bitmap mBmpBase;
  Canvas mCanvas;
  Bitmap mBmpTemp;
  public static final int ROTATE = 90;
  int mRotateAngle = 0;
  int mFlipCount = 0;
  int mVerticalFlip = 0;
  int mHorizontalFlip = 0;
  int mRotateCount = 0;
  
  public RotateAction(WaterMarkActivity activity)
  {
    super(activity);
    mTag = "_wm_rotate";
    // Loaded once through ImageUtil.getScaleBitmap with 1024 by 1024 as limits; every rotation and
    // the first flip after one read from this bitmap, so it is never recycled here.
    mBmpBase = ImageUtil.getScaleBitmap(mActivity.mUrl, 1024, 1024);
  }
  
  private void __flip(boolean isVertical)
  {
    try
    {    	
      // The first flip since construction or since the last rotation takes the base as its source;
      // later flips take the previous flip result from mBmpTemp.
      if (mFlipCount++ == 0)
        mBmpTemp = mBmpBase;    	
    	
      mResultBmp = Bitmap.createBitmap(mBmpTemp.getWidth(),
          mBmpTemp.getHeight(), Bitmap.Config.ARGB_8888);      
      mCanvas = new Canvas(mResultBmp);
            
      // setScale below replaces whatever this matrix held, so only the flip transform is applied.
      Matrix matrix = mCanvas.getMatrix();
      if (!isVertical)
      {
        // Mirrors top to bottom, and the translate moves the image back into view: with height
        // 800, y=0 maps to 800 and y=800 maps to 0; mHorizontalFlip keeps the parity of these
        // flips.
        matrix.setScale(1, -1);
        matrix.postTranslate(0, mBmpTemp.getHeight());
        mHorizontalFlip ^= 1;
      }
      else
      {
        // Mirrors left to right the same way, shifting by the width.
        matrix.setScale(-1, 1);
        matrix.postTranslate(mBmpTemp.getWidth(), 0);
        mVerticalFlip^=1;
      }
      mCanvas.drawBitmap(mBmpTemp, matrix, null);
      mImgBase.setImageBitmap(mResultBmp);

      // Frees the previous intermediate result but never the base, which later rotations still
      // need.
      if (mBmpTemp != mBmpBase)
      	mBmpTemp.recycle();
      mBmpTemp = mResultBmp;
      
    }
    catch (Exception ex)
    {
      Logger.error(LOGLEVEL, TAG, ex);      
    }
  }

  private void __rotate(int curAngle)
  {
    try
    {
      mRotateCount++;
      // Zeroing the flip count makes the next flip restart from the base rather than from the
      // rotated bitmap.
      mFlipCount = 0;
      Bitmap srcBmp = mBmpBase;

      Matrix mtx = new Matrix();
      // Scales by 0.8 and then rotates about the origin; createBitmap recentres the output, so a
      // 1000x800 base gives 800x640 and then 640x800 at 90 degrees.
      mtx.postScale(0.8f, 0.8f);
      mtx.postRotate(curAngle);
     
      Bitmap rotated = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(),
          srcBmp.getHeight(), mtx, true);
      // The old result is recycled only when it is a different object from the new one.
      if (mResultBmp != null && mResultBmp != rotated)
      {
        mResultBmp.recycle();
      }
      mResultBmp = rotated;
      mImgBase.setImageBitmap(mResultBmp);

    }
    catch (Exception ex)
    {
      Logger.error(LOGLEVEL, TAG, ex);
    }
  }
  
  IHttpCallback[] mActions = new IHttpCallback[]
      {
            new IHttpCallback()
            {

              int increase = ROTATE;
              @Override
              public void handle(int retCode , Object response)
              {
                // Clockwise steps go 90, 180, 270, 360, then 450 wraps to 90, so 0 is never
                // reached again this way.
                mRotateAngle += increase;                
                if (mRotateAngle > 360)
                  mRotateAngle = ROTATE;
                
                __rotate(mRotateAngle);                
              }
            },
            new IHttpCallback()
            {
              int increase = ROTATE;
              @Override
              public void handle(int retCode , Object response)
              {
                // Anticlockwise from 0 gives -90, which wraps to 270; from 90 it gives 0, which is
                // kept.
                mRotateAngle -= increase;                
                if (mRotateAngle < 0)
                  mRotateAngle = 270;
                
                __rotate(mRotateAngle);                
              }
            },
            new IHttpCallback()
            {
              @Override
              public void handle(int retCode , Object response)
              {                                
                __flip(true);                
              }
            },
            new IHttpCallback()
            {
              @Override
              public void handle(int retCode , Object response)
              {
                __flip(false);                
              }
            }
     
      };
  
  @Override
  protected int getEditorActionId()
  {
    return R.id.layRotateBar;
  }
  
  int mPrevIndex = -1;
  @Override
  protected void actionOnClick(View view)
  {
    // Both icon arrays are indexed by the button index and follow the order of mActions.
    int []imgFocusIds = new int[] {R.drawable.water_mark_clockwise2,R.drawable.water_mark_anticlockwise2,
        R.drawable.water_mark_flipsaround2,R.drawable.water_mark_flips2};
    
    int [] imgNormalIds = new int[] {R.drawable.water_mark_clockwise1,R.drawable.water_mark_anticlockwise1,
        R.drawable.water_mark_flipsaround1,R.drawable.water_mark_flips1};
    
    // Each sub-view's tag must be an Integer from 0 to 3; it selects the icons, mSubViews and
    // mActions.
    int index = (Integer) view.getTag();
    
    // The previous button is reset only when a different one is tapped; tapping the same one again
    // keeps its focus look and runs its action again.
    if (mPrevIndex >= 0 && mPrevIndex != index)
    {
      ViewGroup viewGroup = (ViewGroup) mSubViews.get(mPrevIndex);
      ImageView imgView = (ImageView) viewGroup.getChildAt(0);
      imgView.setImageResource(imgNormalIds[mPrevIndex]);
      TextView txtDesc = (TextView) viewGroup.getChildAt(1);
      txtDesc.setTextColor(mActivity.getResources().getColor(R.color.text_white));
    }   
    
    mPrevIndex = index;
    ViewGroup viewGroup = (ViewGroup) mSubViews.get(mPrevIndex);
    ImageView imgView = (ImageView) viewGroup.getChildAt(0);
    imgView.setImageResource(imgFocusIds[mPrevIndex]);         
    TextView txtDesc = (TextView) viewGroup.getChildAt(1);
    txtDesc.setTextColor(mActivity.getResources().getColor(R.color.orange)); 
    
    // The callback's arguments are placeholders, because these handlers ignore them.
    mActions[index].handle(0, null);
  }
  
}
