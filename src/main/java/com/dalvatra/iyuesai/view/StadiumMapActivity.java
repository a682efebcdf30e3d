/*
 * Shows nearby venues as markers on a Baidu map, built from the string list passed in the intent
 * under POINT_LIST. __initView parses each entry into a Marker2 kept in mPointlist, then centers
 * the map on the middle entry and zooms to the "zoom" extra. A marker tap maps the clicked Marker
 * back to its Marker2 and fills one shared info view placed just above it, while a tap on empty
 * map hides that window. Pause, resume and destroy are forwarded to the MapView before the
 * superclass runs.
 */
package com.dalvatra.iyuesai.view;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.dalvatra.iyuesai.R;

import java.util.ArrayList;

/**
 * 附近场馆-地图模式
 */
public class StadiumMapActivity extends BaseActivity {

  private MapView mMapView;
  private BaiduMap mBaiduMap;
  private BitmapDescriptor mOverlayIcon;
  /**
   * Inflated once per __initView and reused for every info window; each marker tap overwrites its
   * fields.
   */
  private LinearLayout mInfoView;
  /**
   * One Marker2 per marker added to the map, in intent order; getMarker2 scans it to resolve
   * clicks.
   */
  private ArrayList<Marker2> mPointlist = new ArrayList<Marker2>();
  public static final String POINT_LIST = "point_list"; //附近场馆，场馆列表
  private int mZoom; // 使用缩放级别

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stadium_map);

    // Falls back to zoom level 13 when the intent has no "zoom" extra.
    mZoom = getIntent().getIntExtra("zoom", 13);
    __initView();
    __initEvent();
  }

  private void __initView() {
    setTopBarBack("场馆-地图模式");
    mInfoView = (LinearLayout) getLayoutInflater().inflate(R.layout.map_poi_info, null);
    
    mMapView = (MapView) findViewById(R.id.bmapView);
    mBaiduMap = mMapView.getMap();
    mOverlayIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);

    // Each entry is "id,lat,lng,price,star,name,popCount". Only the first five commas split fields,
    // and popCount follows the last comma, so a name may contain commas.
    ArrayList<String> strList = getIntent().getStringArrayListExtra(POINT_LIST);
    LatLng point;
    CoordinateConverter converter;
    int id, popCount;
    Marker marker;
    OverlayOptions option;
    float price, star;
    String name;
    for (String str: strList) {
      // The limit of 6 keeps every comma after the fifth inside items[5], which must still contain
      // at least one comma, or lastIndexOf returns -1 and the substring below throws.
      String[] items = str.split(",", 6);
      id = Integer.parseInt(items[0]);
      point = new LatLng(Double.parseDouble(items[1]), Double.parseDouble(items[2]));
      converter = new CoordinateConverter();
      // Converts the incoming COMMON coordinates into the map's own coordinate system, so markers
      // line up with the Baidu tiles.
      point = converter.coord(point).from(CoordinateConverter.CoordType.COMMON).convert();
      price = Float.parseFloat(items[3]);
      star = Float.parseFloat(items[4]);
      name = items[5].substring(0, items[5].lastIndexOf(','));
      popCount = Integer.parseInt(items[5].substring(items[5].lastIndexOf(',') + 1));

      option =  new MarkerOptions().position(point).icon(mOverlayIcon).zIndex(5);  
      marker = (Marker) mBaiduMap.addOverlay(option);
      Marker2 marker2 = new Marker2(marker,point,id,price,star,name,popCount,this);
      mPointlist.add(marker2);
    }

    // The list must be non-empty; with 5 entries index 5/2 = 2 is used, the middle one in intent
    // order.
    LatLng pCenter = mPointlist.get(mPointlist.size()/2).point;
    MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(pCenter);
    MapStatusUpdate zoom = MapStatusUpdateFactory.zoomTo(mZoom);
    mBaiduMap.setMapStatus(center);
    mBaiduMap.setMapStatus(zoom);
  }

  private void __initEvent() {
    mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

      @Override
      public boolean onMarkerClick(Marker marker) {
        Marker2 marker2 = getMarker2(marker);
        //使用marker2打气INfo窗口
        LatLng ll = marker.getPosition();

        // Moves the anchor 50 screen pixels up, so a marker drawn at y=400 gets its info window
        // anchored at y=350, above the icon rather than over it.
        Point p = mBaiduMap.getProjection().toScreenLocation(ll);
        p.y -= 50;
        LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
        RatingBar ratingItem = (RatingBar) mInfoView.findViewById(R.id.ratingItem);
        ratingItem.setRating(marker2.star);
        TextView txtName = (TextView)mInfoView.findViewById(R.id.txtName);
        txtName.setText(marker2.name);
        TextView txtPrice = (TextView)mInfoView.findViewById(R.id.txtPrice);
        // Only a price of exactly zero shows as free.
        txtPrice.setText(marker2.price == 0 ? "免费" : marker2.price+"");
        TextView txtCommentCount = (TextView)mInfoView.findViewById(R.id.txtCommentCount);
        txtCommentCount.setText(marker2.commentCount+"人评价");

        InfoWindow win = new InfoWindow(mInfoView, llInfo, marker2.listener );
        mBaiduMap.showInfoWindow(win);

        // Recenters on the window anchor, not the marker, so the popup is fully in view.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llInfo);
        mBaiduMap.setMapStatus(u);
        // Returning true consumes the tap.
        return true;
      }
    });

    mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng arg0) {
        mBaiduMap.hideInfoWindow();
      }

      @Override
      public boolean onMapPoiClick(MapPoi arg0) {
        return false;
      }
    });
  }

  private Marker2 getMarker2(Marker marker) {
    for (Marker2 item : mPointlist) {
      // Compares by identity, so only the exact Marker objects returned by addOverlay are found.
      if(item.marker == marker)
      return item;
    }
    return null;
  }

  //清除地图上的覆盖物
  public void clearOverlay(View view) {
    // Removes every overlay and any info window, but leaves mPointlist alone.
    mBaiduMap.clear();
  }

  //重新添加覆盖物
  public void resetOverlay(View view) {
    clearOverlay(null);
    // Emptied before rebuilding, otherwise __initView would append a second copy of every entry.
    mPointlist.clear();
    __initView();
  }

  @Override
  public void onPause() {
    mMapView.onPause();
    super.onPause();
  }

  @Override
  public void onResume() {
    mMapView.onResume();
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    mMapView.onDestroy();
    super.onDestroy();
  }

}
