package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's MapStatusUpdate: a new centre or a new zoom level. */
public class MapStatusUpdate {
    final LatLng center; // null: centre unchanged
    final float zoom;    // < 0: zoom unchanged

    MapStatusUpdate(LatLng center, float zoom) {
        this.center = center;
        this.zoom = zoom;
    }
}
