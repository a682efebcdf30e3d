package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon, here the drawable's resource id. */
public class BitmapDescriptor {
    int mResId;
    boolean mRecycled;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }

    public void recycle() {
        mRecycled = true;
    }
}
