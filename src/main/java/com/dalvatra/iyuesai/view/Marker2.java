/*
 * Bundles a map marker with the stadium data shown for it, and opens that stadium's detail screen
 * when its info window is tapped.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;

import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

class Marker2 {
	Marker marker;
	LatLng point;
	int id;
	float price;
	float star;
	String name;
	int commentCount;
	StadiumMapActivity mActivity;
	public Marker2(Marker _marker,
			LatLng _point,
			int _id,
			float _price,
			float _star,
			String _name,
			int _commentCount,
			StadiumMapActivity _mActivity){
		marker = _marker;
		point = _point;
		id = _id;
		price = _price;
		star = _star;
		name = _name;
		commentCount = _commentCount;
		mActivity = _mActivity;
	}
	InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener(){

        public void onInfoWindowClick() {
        	Intent intent = new Intent(mActivity, StadiumDetailActivity.class);
        	// The id is passed as a string; for example, 12 becomes "12".
        	intent.putExtra("id", id+ "");
            mActivity.startActivity(intent);
        }
	};
}
