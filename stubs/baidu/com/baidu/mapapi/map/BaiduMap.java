package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, the centre and zoom, one info
 * window and the listeners. MapView hands it the taps: an info window, then the topmost marker
 * within reach of the tap, else the map itself.
 */
public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private static final int MARKER_REACH_PX = 24;
    private static LatLng sShownCenter = new LatLng(0, 0);

    private final MapView mView;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    LatLng mCenter = new LatLng(0, 0);
    float mZoom = 12;
    private InfoWindow mInfoWindow;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;

    BaiduMap(MapView view) {
        mView = view;
        sShownCenter = mCenter;
    }

    /** Not in the SDK: the centre of the map last shown, which the stand-in GeoCoder answers with. */
    public static LatLng shownCenter() {
        return sShownCenter;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        mOverlays.add(overlay);
        mView.invalidate();
        return overlay;
    }

    public void clear() {
        mOverlays.clear();
        hideInfoWindow();
        mView.invalidate();
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.center != null) {
            mCenter = update.center;
        }
        if (update.zoom >= 0) {
            mZoom = update.zoom;
        }
        sShownCenter = mCenter;
        mView.invalidate();
    }

    /**
     * Applies the update at once in this stub, unlike the SDK, which animates the map to the new
     * status.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(mCenter, mZoom, mView.getWidth(), mView.getHeight());
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        mInfoWindow = window;
        final InfoWindow.OnInfoWindowClickListener listener = window.listener;
        window.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInfoWindowClick();
                }
            }
        });
    }

    public void hideInfoWindow() {
        if (mInfoWindow != null) {
            mInfoWindow.view.setOnClickListener(null);
            mInfoWindow = null;
        }
    }

    /** A tap at view pixel (x, y) from MapView. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        if (mInfoWindow != null && mInfoWindow.position != null) {
            View v = mInfoWindow.view;
            if (v.getMeasuredWidth() == 0) {
                v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }
            Point anchor = projection.toScreenLocation(mInfoWindow.position);
            if (Math.abs(x - anchor.x) <= v.getMeasuredWidth() / 2f
                    && y <= anchor.y && y >= anchor.y - v.getMeasuredHeight()) {
                v.performClick();
                return;
            }
        }
        Marker hit = null;
        for (Overlay overlay : mOverlays) {
            if (!(overlay instanceof Marker) || ((Marker) overlay).position == null) {
                continue;
            }
            Point p = projection.toScreenLocation(((Marker) overlay).position);
            if (Math.hypot(x - p.x, y - p.y) <= MARKER_REACH_PX
                    && (hit == null || overlay.zIndex >= hit.zIndex)) {
                hit = (Marker) overlay;
            }
        }
        if (hit != null && mMarkerClickListener != null
                && mMarkerClickListener.onMarkerClick(hit)) {
            return;
        }
        if (hit == null && mMapClickListener != null) {
            mMapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) x, (int) y)));
        }
    }
}
