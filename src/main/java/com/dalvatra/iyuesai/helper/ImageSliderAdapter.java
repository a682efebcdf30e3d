/*
 * Pages a fixed number of views built by an IViewMaker. Views removed by destroyItem go into a
 * pool and are reused for later positions. mMap records which view currently sits at each
 * position, so instantiateItem and getView can find it.
 */
package com.dalvatra.iyuesai.helper;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSliderAdapter extends PagerAdapter {
	private static final String TAG = "ImageSliderAdapter";
    private static final int LOGLEVEL = 4;
	
	private List<View> mListViews = new ArrayList<View>();
	private HashMap<Integer, View> mMap = new HashMap<Integer, View>();
	private IViewMaker mMaker;
	private int mSize;
	private ViewGroup mContainer;
	
	public ImageSliderAdapter(IViewMaker maker, int size) {
		mMaker = maker;
		mSize = size;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View)object;
		container.removeView(view);
		mMap.remove(position);
		mListViews.add(view);
		Logger.info(LOGLEVEL, TAG, "destroyItem %d", position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View existing = mMap.get(position);
		// A view already attached here is returned as is, which avoids adding it a second time.
		if(existing != null && existing.getParent() == container)
			return existing;
		View ret = null;
		if(mListViews.isEmpty()) {
			ret = mMaker.create();
        	Logger.info(LOGLEVEL, TAG, "instantiateItem %d", position);
		} else {
			ret = mListViews.remove(0);
		}
		container.addView(ret, 0);
		mMap.put(position, ret);
		// The first container is kept so that getView can create pages on demand. This requires
		// instantiateItem to have run at least once.
		if(mContainer == null)
			mContainer = container;
		return ret;
	}
	
	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public interface IViewMaker {
		View create();
	}

	public View getView(int position) {
		View ret = mMap.get(position);
		if(ret == null) {
			instantiateItem(mContainer, position);
		}
		return mMap.get(position);
	}
}
