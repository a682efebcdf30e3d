/*
 * Lets the user pick a province, city and district from three cascading spinners and type a
 * street, then either saves the combined address to the profile or, in map mode, geocodes it and
 * returns the chosen point. onCreate splits a preset "a|b|c|d" address and walks it down the
 * levels: __getProvinceList, then __getCityList, then __getDistrictList. Each level fills one
 * spinner through __getData and passes the matched item's id to the next level. The mInitDone flag
 * keeps the spinner listeners from reloading lower levels while that preset chain is still
 * running. In map mode, searchMap drives a shared static geocoder whose result moves the marker
 * via __showMap and sets mCurPoint, which __resultData needs before it returns coordinates.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址栏，包括省市区，以及街道
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys shared with callers: the pipe-separated address, and in map mode the
	 * incoming latitude and longitude and a flag that hides the address inputs.
	 */
	public static final String ADDRESS = "address";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String HIDE_ADDRESS="hideAddr";

	private Spinner mProvinceSpinner;
	private Spinner mCitySpinner;
	private Spinner mDistrictSpinner;
	private TextView mAction;
	private EditText mEdtStreet;
	private ImageView mImgGameQuery;

	// 从页面传入的地址资料
	private String[] mOriAddress = new String[0];
	// 个人页面
	public static final int MYINFO = 0;
	// 地图搜索
	public static final int MAPADS = 1;

	public static final int PROVINCE = 1;
	public static final int CITY = 2;
	public static final int DISTRICT = 3;

	/**
	 * Read from the "type" extra, MYINFO by default; it selects the layout, the views looked up in
	 * __initView and the click handlers __initEvent installs.
	 */
	private int myType;

	private MyPage mMyPage = new MyPage();

	/**
	 * Each level keeps a display list (placeholder at index 0, then names) and a name-to-id map;
	 * both are replaced with fresh instances every time that level is reloaded.
	 */
	private List<String> mProvinces;
	private List<String> mCities;
	private List<String> mDistricts;
	private Map<String, String> mProvinceMap;
	private Map<String, String> mCityMap;
	private Map<String, String> mDistrictMap;

	private static final int LOGLEVEL = 4;
	private final static String TAG = "AddressActivity";
	
	/**
	 * False while the preset chain is loading. __getData sets it true when a level has no matching
	 * preset, and every city selection sets it true; after that, picking a province or city
	 * reloads the level below.
	 */
	private boolean mInitDone;
	
	private MapView mMapView = null;
	private BaiduMap mBaiduMap = null;
	/**
	 * Set by __showMap; __resultData returns coordinates only when it is non-null, and map taps
	 * move the marker only then.
	 */
	private LatLng mCurPoint = null;
	private String mAddress;
	/**
	 * Static, so one geocoder and one listener are shared by every caller of searchMap until
	 * onDestroy releases them.
	 */
	private static GeoCoder mSearch;
	private static MapSearchListener mMapSearchLitener;
	private BitmapDescriptor mOverlayIcon;
	
	/**
	 * Incoming coordinates in map mode; both are 0 when the extras are absent.
	 */
	private double mLatitude,mLongitude;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myType = getIntent().getIntExtra("type", MYINFO);

		if (myType == MYINFO) {
			setContentView(R.layout.my_info_address);
		} else {
			setContentView(R.layout.creategamepage_address);
			mLatitude = getIntent().getDoubleExtra(LATITUDE,0);
			mLongitude = getIntent().getDoubleExtra(LONGITUDE,0);
		}
		

		String address = getIntent().getStringExtra(ADDRESS);
		// Strings of three characters or fewer are ignored; otherwise the address splits on a
		// literal "|", escaped because split takes a regex.
		if (address != null && address.length() > 3) {
			mOriAddress = address.split("\\|");
		}
		// Fewer than three parts gives no usable preset, so every level starts on its placeholder.
		// For example "P|C" is dropped, while "P|C|D|S" presets all three spinners and the street.
		if (mOriAddress.length < 3) {
			mOriAddress = new String[0];
		}

		__initView();
		__initEvent();

		String province = mOriAddress.length > 0 ? mOriAddress[0] : "";
		// Cleared before the chain starts so selection events fired while the spinners are filled
		// do not trigger reloads.
		mInitDone = false;
		// Each callback receives the id of the preset matched at its level and uses it as the
		// parent id for the next request; the street text is filled only after the district level
		// has matched.
		__getProvinceList("选择省份", province, new IHttpCallback() {
			@Override
			public void handle(int retCode, Object response) {
				String city = mOriAddress.length > 1 ? mOriAddress[1] : "";
				__getCityList(
						response.toString(),
						"选择城市",
						city,
						new IHttpCallback() {
							@Override
							public void handle(int retCode, Object response) {
								String district = mOriAddress.length > 2 ? mOriAddress[2]
										: "";
								__getDistrictList(
										response.toString(),
										"选择区县",
										district,
										new IHttpCallback() {
											@Override
											public void handle(
													int retCode,
													Object response) {
												if (mOriAddress.length > 3) {
													mEdtStreet
															.setText(mOriAddress[3]);
												}
											}
										});
							}
						});
			}
		});
	}

	private void __initView() {
		mProvinceSpinner = (Spinner) findViewById(R.id.spinProvince);
		mCitySpinner = (Spinner) findViewById(R.id.spinCity);
		mDistrictSpinner = (Spinner) findViewById(R.id.spinDistrict);

		mAction = (TextView) findViewById(R.id.txtAction);
		mAction.setVisibility(View.VISIBLE);
		String topbarTitle = "地址信息";
		if (myType == MYINFO) {
			mAction.setText("修改");
			mEdtStreet = (EditText) findViewById(R.id.edtStreet);
			
		} else if (myType == MAPADS) {
			topbarTitle = "选择地点";
			mAction.setText("确定");
			
			mImgGameQuery = (ImageView) findViewById(R.id.imgGameQuery);
			mEdtStreet = (EditText) findViewById(R.id.edtGameQuery);
			mEdtStreet.setHint("具体地址");
			mMapView = (MapView) findViewById(R.id.bmapView);

			mBaiduMap = mMapView.getMap();
			mOverlayIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
			//设置缩放等级
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(14));
			
			// A latitude of 0 means no point was passed, so the map keeps its default centre.
			if(mLatitude>1){
				__showMap(new LatLng(mLatitude,mLongitude));
			}
			
			// Cleared even after showing the incoming point, so the user must run a search before
			// the confirm button returns coordinates or map taps move the marker.
			mCurPoint = null;
			
			// When set, only the map remains visible: the area spinners, the search bar and the
			// action button are hidden.
			boolean hideAddr=getIntent().getBooleanExtra(HIDE_ADDRESS, false);
			if(hideAddr){
				findViewById(R.id.layArea).setVisibility(View.GONE);
				findViewById(R.id.layGameQueryBar).setVisibility(View.GONE);
				mAction.setVisibility(View.GONE);
				//改变顶栏标签名称
				topbarTitle="地图位置";
			}
		}
		setTopBarBack(topbarTitle);
	}

	private void __initEvent() {
		// 隐藏键盘
		mProvinceSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		mCitySpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});
		mDistrictSpinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});

		View.OnClickListener myInfoListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Map<String, String> map = new HashMap<String, String>();
				if (__verify()) {
					// Builds the same "province|city|district|street" format that onCreate parses,
					// so a saved value comes back as a full preset.
					final String location = mProvinceSpinner.getSelectedItem()
							+ "|" + mCitySpinner.getSelectedItem() + "|"
							+ mDistrictSpinner.getSelectedItem() + "|"
							+ mEdtStreet.getText().toString();
					map.put("location", location);
					LoginNRegister helper = new LoginNRegister();
					helper.updateProfile(getNetcallTag(), prepareCallBack(new ICallback() {
						@Override
						public void handle(int retCode, boolean error,
								JSONObject response) throws JSONException {
							// Only code 200 counts as success; the new location goes back to the
							// caller in the ADDRESS extra.
							if (retCode == 200) {
								Intent intent = new Intent();
								intent.putExtra(ADDRESS, location);
								setResult(RESULT_OK, intent);
								Toast.makeText(AddressActivity.this, "修改成功",
										Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(
										AddressActivity.this,
										ErrorUtil.getNetError(response, "修改失败"),
										Toast.LENGTH_SHORT).show();
							}
						}
					}), Setting.getUserId(), Setting.getPassport(), map);
				}
			}
		};

		if (myType == MYINFO) {
			mAction.setOnClickListener(myInfoListener);
		} else if (myType == MAPADS) {
			// 点了按钮，返回数据
			mAction.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					__resultData();
				}
			});
			// 触发搜索地址
			mImgGameQuery.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The query is the concatenated spinner names plus the street, so all three
					// levels and at least three street characters are required first.
					if (__verify()) {
						__fetchLocation();
					}
				}
			});
			// 地图点击后把标记移到点击位置
			mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng ptSrc) {
					// Taps are ignored until a search has placed a marker.
					if (mCurPoint != null) {
						__showMap(ptSrc);
					}
				}

				@Override
				public boolean onMapPoiClick(MapPoi poi) {
					return false;
				}
			});
		}

		mProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the placeholder and never triggers a request; a real choice
				// reloads only the city list, with no preset and no callback, so nothing further
				// is chained.
				if (mInitDone && position>0) {
					try {
						if (mProvinces != null && mProvinces.size() > position) {
							String provinceId = mProvinceMap.get(mProvinces
									.get(position));
							__getCityList(provinceId, "选择城市", "", null);
						}
					} catch (Exception e) {
						Logger.error(LOGLEVEL, TAG, e);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mCitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (mInitDone && position>0) {
					try {
						if (mCities != null && mCities.size() > position) {
							String cityId = mCityMap.get(mCities.get(position));
							__getDistrictList(cityId, "选择区县", "", null);
						}
					} catch (Exception e) {
						Logger.error(LOGLEVEL, TAG, e);
					}
				}
				// Set on every city selection, so the first city event, including one fired while
				// presets are applied, switches later selections into reload mode.
				mInitDone=true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	private boolean __verify() {
		boolean res = false;
		// Every placeholder contains "选择", so a spinner still showing one fails the check; each
		// failure shows an alert and returns false.
		if (mProvinceSpinner.getSelectedItem().toString().indexOf("选择") == -1
				&& mCitySpinner.getSelectedItem().toString().indexOf("选择") == -1
				&& mDistrictSpinner.getSelectedItem().toString()
						.indexOf("选择") == -1) {
			if (mEdtStreet.getText().toString().length() < 3) {
				DialogUtil.alert(this, "地址太短", "请填写正确的地址");
			} else {
				res = true;
			}
		} else {
			DialogUtil.alert(this, "", "请选择正确的省市区县");
		}
		return res;
	}

	private void __getData(String para, final String firstOne,
			final String posVal, final Map<String, String> map,
			final List<String> list, final Spinner spinner,
			final IHttpCallback callback) {
		// One request serves all three levels: para is the parent id ("" for provinces), and the
		// response is always read as a "provinces" array of name/id objects.
		mMyPage.getProvinceList(getNetcallTag(),
		prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean error,
					JSONObject response) throws JSONException {
				try {
					JSONArray data = response.getJSONArray("provinces");
					for (int i = 0; i < data.length(); i++) {
						JSONObject obj = data.getJSONObject(i);
						// A repeated name overwrites the earlier id, leaving one entry.
						map.put(obj.getString("name"), obj.getString("id"));
					}
					// The placeholder goes first, then names in HashMap key order, which need not
					// match the order the server sent.
					list.add(firstOne);
					for (Iterator<String> it = map.keySet().iterator(); it
							.hasNext();) {
						list.add(it.next());
					}
					__initSpinner(list, spinner);
					// The callback only runs when a preset value exists in the list, so the chain
					// stops at the first level without one.
					if (!posVal.isEmpty() && map.containsKey(posVal)) {
						__setSelectPos(spinner, list, posVal);
						if (callback != null) {
							callback.handle(retCode, map.get(posVal));
						}
					}else{
						// With no preset left to follow, user selections may now reload the lower
						// levels.
						mInitDone=true;
					}
				} catch (JSONException e) {
					// A malformed response is only logged; the spinner keeps its previous adapter
					// and no callback runs.
					Logger.error(LOGLEVEL, TAG, e);
				}
			}
		}), para);
	}

	private void __resultData() {
		if (mCurPoint != null) {

			// Uses the same pipe format as the profile save; the returned id is the district's id,
			// looked up by its display name.
			mAddress = mProvinceSpinner.getSelectedItem() + "|"
					+ mCitySpinner.getSelectedItem() + "|"
					+ mDistrictSpinner.getSelectedItem() + "|"
					+ mEdtStreet.getText().toString();
			Bundle bundle = new Bundle();
			bundle.putString("name", mAddress);
			bundle.putString("id",
					mDistrictMap.get(mDistrictSpinner.getSelectedItem()));
			bundle.putDouble(LONGITUDE, mCurPoint.longitude);
			bundle.putDouble(LATITUDE, mCurPoint.latitude);
			setResult(RESULT_OK, getIntent().putExtras(bundle));

			finish();
		} else if (__verify()) {
			__fetchLocation();
			Toast.makeText(AddressActivity.this, "请再确认下地图上的地址是否正确",
					Toast.LENGTH_LONG).show();
		}
	}

	
	private void __fetchLocation() {
		// The loading dialog stays up until the geocode callback dismisses it, whether or not a
		// location came back.
		final String searchStr = mEdtStreet.getText().toString().trim();
		final Dialog MyDialog = DialogUtil.showLoadingDialog(AddressActivity.this, "查询中...");
		searchMap(mProvinceSpinner.getSelectedItem().toString()+
				mCitySpinner.getSelectedItem().toString()+
				mDistrictSpinner.getSelectedItem().toString()+searchStr, "", new IHttpCallback() {
			@Override
			public void handle(int retCode, Object response) {
				GeoCodeResult info=(GeoCodeResult)response;
				// MapSearchListener always passes 0, so failure shows up only as a null result or
				// a null location.
				if(retCode==0 && info!=null && info.getLocation()!=null){
					__showMap(info.getLocation());
				}else{
					DialogUtil.alert(AddressActivity.this, "无法定位", "请确认输入地址是否合法");
				}
				MyDialog.dismiss();
			}
		});
	}

	/*
	 * 异步请求省份数据
	 */
	private void __getProvinceList(String firstOne, String posVal,
			IHttpCallback callback) {
		// Fresh collections on every load, so a reload never mixes in entries from an earlier
		// parent.
		mProvinces = new ArrayList<String>();
		mProvinceMap = new HashMap<String, String>();
		__getData("", firstOne, posVal, mProvinceMap, mProvinces,
				mProvinceSpinner, callback);
	}

	/*
	 * 异步请求城市数据
	 * 
	 * @param para 上级编号
	 */
	private void __getCityList(String para, String firstOne, String posVal,
			IHttpCallback callback) {
		mCities = new ArrayList<String>();
		mCityMap = new HashMap<String, String>();
		__getData(para, firstOne, posVal, mCityMap, mCities, mCitySpinner,
				callback);
	}

	private void __getDistrictList(String para, String firstOne, String posVal,
			IHttpCallback callback) {
		mDistricts = new ArrayList<String>();
		mDistrictMap = new HashMap<String, String>();
		__getData(para, firstOne, posVal, mDistrictMap, mDistricts,
				mDistrictSpinner, callback);
	}

	/*
	 * 选中与给定值相同的项，返回其位置，找不到时返回0
	 */
	private int __setSelectPos(Spinner spinner, List<String> array, String value) {
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).equals(value)) {
				spinner.setSelection(i, true);
				return i;
			}
		}
		return 0;
	}

	private void __initSpinner(List<String> data, Spinner spin) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.myspinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(adapter);
	}

	/**
	 * The geocoder and its listener are static, created when first needed and released when the
	 * activity is destroyed. Each call replaces the listener's
	 * callback, so only the most recent caller receives a result.
	 */
	public static void searchMap(String street, String city,
			IHttpCallback callback) {
		if(mSearch == null ) {
			mSearch = GeoCoder.newInstance();
			mMapSearchLitener=new MapSearchListener();
			mSearch.setOnGetGeoCodeResultListener(mMapSearchLitener);
		}
		mMapSearchLitener.setCallback(callback);
		mSearch.geocode(new GeoCodeOption().address(street)
				.city(city));
	}

	static class MapSearchListener implements OnGetGeoCoderResultListener {
		IHttpCallback mCallback;
		public void setCallback(IHttpCallback callback){
			mCallback = callback;
		}
		
		public void onGetGeoCodeResult(GeoCodeResult result) {
			// Always reports code 0; the callback must inspect the result itself to detect
			// failure.
			mCallback.handle(0, result);
		}

		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		}
	}

	/**
	 * Reads "site_geo" as "lat,lng" and returns the DistanceUtil distance from that point to the
	 * given one. It returns 0 when the stored value has no comma or latA is not positive.
	 */
	public static double getDistance(double latA, double lngA) {
		double res = 0;
		String curGeo = Setting.getItem("site_geo");
		if (curGeo.indexOf(",") != -1 && latA > 0) {
			String[] items = curGeo.split(",");
			double latB = Double.valueOf(items[0]);
			double lngB = Double.valueOf(items[1]);
			res = DistanceUtil.getDistance(new LatLng(latA, lngA),
					new LatLng(latB, lngB));
		}
		return res;
	}

	private void __showMap(LatLng geoPoint) {
		// Centres first, then zooms to 16, replacing the zoom of 14 set in __initView.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(geoPoint));
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(16f);
		mBaiduMap.setMapStatus(u);
		mCurPoint = geoPoint;
		// Clearing removes the previous marker, so only one marker is ever on the map.
		mBaiduMap.clear();
		 OverlayOptions markerOptions = new MarkerOptions().position(geoPoint).icon(mOverlayIcon)
 				.zIndex(9).draggable(true); 
		 mBaiduMap.addOverlay(markerOptions);
	}

	@Override
	public void onPause() {
		// Map lifecycle calls are forwarded only in map mode, the only mode where mMapView is set.
		if (mMapView != null)
			mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mMapView != null)
			mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mMapView != null)
			mMapView.onDestroy();
		if (mOverlayIcon != null)
			mOverlayIcon.recycle();
		// Destroys the shared geocoder and nulls both statics so the next searchMap call builds
		// new ones.
		if (mSearch != null) {
			mSearch.destroy();
			mSearch = null;
			mMapSearchLitener = null;
		}
		super.onDestroy();
	}
}
