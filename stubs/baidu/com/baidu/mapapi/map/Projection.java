package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's Projection: a flat projection with the map centre at the view
 * centre and 256 * 2^zoom pixels around the world.
 */
public class Projection {
    private final LatLng mCenter;
    private final double mDegreesPerPixel;
    private final int mCenterX, mCenterY;

    Projection(LatLng center, float zoom, int width, int height) {
        mCenter = center;
        mDegreesPerPixel = 360.0 / (256 * Math.pow(2, zoom));
        mCenterX = width / 2;
        mCenterY = height / 2;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point(
                (int) Math.round(mCenterX + (point.longitude - mCenter.longitude) / mDegreesPerPixel),
                (int) Math.round(mCenterY - (point.latitude - mCenter.latitude) / mDegreesPerPixel));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mCenter.latitude - (point.y - mCenterY) * mDegreesPerPixel,
                mCenter.longitude + (point.x - mCenterX) * mDegreesPerPixel);
    }
}
