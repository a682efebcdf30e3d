package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's CoordinateConverter. The stand-in map has one coordinate
 * system, so a converted point is the point given.
 */
public class CoordinateConverter {
    public enum CoordType {
        COMMON
    }

    private LatLng mCoord;

    public CoordinateConverter coord(LatLng coord) {
        mCoord = coord;
        return this;
    }

    public CoordinateConverter from(CoordType from) {
        return this;
    }

    public LatLng convert() {
        return mCoord;
    }
}
