/*
 * Shows the venue tab: a city picker, a keyword search box, a swipeable grid of venue types, up to
 * four recommended venues and a paged list of popular venues that grows when the footer is pulled.
 * On creation it matches the saved city setting against the server's city list, then loads page
 * one of the popular list and the recommended venues for that city, while the venue types load in
 * parallel. The chosen city id is kept as the R.id.key tag of mTxtShowCity, and later list
 * requests, searches and type jumps read it from there. mPageNum, mTotalPage and mStadiumArray are
 * shared by the list callback and the footer handler, and paging restarts at page 1 whenever the
 * city changes.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.StadiumListAdapter;
import com.dalvatra.iyuesai.logic.StadiumPage;
import com.dalvatra.iyuesai.view.BaseActivity.ICallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StadiumFragment extends BaseFragment implements PullToRefreshView.OnFooterRefreshListener,OnClickListener {
	public static final String TAG = "StadiumFragment";
	public static final int LOGLEVEL = 4;
	/**
	 * Issues every server request of this screen; each reply arrives in an ICallback wrapped by
	 * mActivity.prepareCallBack.
	 */
	public StadiumPage stadiumPage = new StadiumPage();
	private String selectedCity = "";
	private String customCityName = "";
	private ImageView mImgAction;// 附近场馆按钮
	private EditText mEdtGameQuery;
	private ImageView mImgGameQuery;
	private View mLayBarMsg;// 改变头部地区按钮
	private TextView mTxtShowCity;// 当前地区名字
	private Map<String, String> mCityMap;
	private ArrayList<String> mCityList;
	Dialog MyDialog;
	private ListView mListHotStadium;
	private StadiumListAdapter stadiumListAdapter;
	private JSONArray mStadiumArray;


	// 返回码
	public static final int CITYRE = 1;
	// 下拉刷新
	private PullToRefreshView mPullToRefreshView;
	// 场馆类型翻页栏
	private ViewPager mViewPage;
	private ViewGroup mPointerPoster;// 翻页指示器父窗口
	/**
	 * Holds one dot per page of four venue types, so a dot's index equals the ViewPager page index
	 * it marks.
	 */
	private List<ImageView> mListPosterPointer;// 翻页指示器

	/**
	 * mPageSize is the page length sent with list requests, mPageNum the last list page requested,
	 * and mTotalPage the page count derived from the server's total.
	 */
	int mPageSize;
	int mPageNum;
	int mTotalPage;
	private Double mLatitude;// 纬度
	private Double mLongitude;// 经度
	private int mDistance;// 搜索距离

	private View myHeadLay;

	private ImageView mImgHeadTag1;
	private ImageView mImgHeadTag2;
	private ImageView mImgHeadTag3;
	private ImageView mImgHeadTag4;
	private View mLayStadiumTag1;
	private View mLayStadiumTag2;
	private MyImageLoader mImageLoader;

	public static StadiumFragment newInstance() {
		StadiumFragment myFragment = new StadiumFragment();

		Bundle args = new Bundle();
		args.putInt("layout", R.layout.stadiumpage);
		myFragment.setArguments(args);

		return myFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPageNum = 1;
		mPageSize = 10;
		// Starts high so onFooterRefresh does not stop paging before the first list reply replaces
		// it with the real page count.
		mTotalPage = 10000;
		mDistance = 10;

		mCityMap = new HashMap<String, String>();
		mCityList = new ArrayList<String>();

		MyDialog = DialogUtil.createLoadingDialog(mActivity, "数据载入中...");

		mImageLoader = MyApplication.getImageLoader();
		// Matched by substring against the server's city names in __initData.
		customCityName = Setting.getItem("site_city");

		// Runs before the data load so the location fields are set before any nearby search is
		// made.
		getLB();
		// Views must be found before listeners are attached and before any reply callback writes
		// into them.
		__initView();
		__initEvent();// 绑定事件
		__initData();// 获取数据
	}

	private void __initView() {
		setTopBarBack("场馆");

		mLayBarMsg = mLayout.findViewById(R.id.layBarMsg);
		mLayBarMsg.setVisibility(View.VISIBLE);
		mTxtShowCity = (TextView) mLayout.findViewById(R.id.txtBarMsg);
		mImgAction = (ImageView) mLayout.findViewById(R.id.imgAction);
		mImgAction.setImageResource(R.drawable.icon_location);
		mImgAction.setVisibility(View.VISIBLE);

		mPullToRefreshView = (PullToRefreshView) mLayout.findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setMode(2);
		mEdtGameQuery = (EditText) mLayout.findViewById(R.id.edtGameQuery);
		mImgGameQuery = (ImageView) mLayout.findViewById(R.id.imgGameQuery);
		mEdtGameQuery.setHint("请输入场馆名称、地址");

		mListHotStadium = (ListView) mLayout.findViewById(R.id.listHotStadium);

		// Inflated once and reused; __getHotVenue attaches it to the list as a header on each
		// page-one load.
		myHeadLay = LayoutInflater.from(mActivity).inflate(R.layout.stadiumpage_head, null);

		mViewPage = (ViewPager) myHeadLay.findViewById(R.id.vpStadiumType);
		mPointerPoster = (ViewGroup) myHeadLay.findViewById(R.id.layPointerContainer);

		mImgHeadTag1 = (ImageView) myHeadLay.findViewById(R.id.imgHeadTag1);
		mImgHeadTag2 = (ImageView) myHeadLay.findViewById(R.id.imgHeadTag2);
		mImgHeadTag3 = (ImageView) myHeadLay.findViewById(R.id.imgHeadTag3);
		mImgHeadTag4 = (ImageView) myHeadLay.findViewById(R.id.imgHeadTag4);

		mLayStadiumTag1 = myHeadLay.findViewById(R.id.layStadiumTag1);
		mLayStadiumTag2 = myHeadLay.findViewById(R.id.layStadiumTag2);
	}


	private void __initEvent() {
		mImgAction.setOnClickListener(this);
		mLayBarMsg.setOnClickListener(this);
		mImgGameQuery.setOnClickListener(this);

		mImgHeadTag1.setOnClickListener(this);
		mImgHeadTag2.setOnClickListener(this);
		mImgHeadTag3.setOnClickListener(this);
		mImgHeadTag4.setOnClickListener(this);

		mPullToRefreshView.setOnFooterRefreshListener(this);
	}


	private void __initData() {
		// This dialog is dismissed in __getHotVenue's reply, which this request triggers through
		// __initList.
		MyDialog.show();
		stadiumPage.getVenueCityList(mActivity.getNetcallTag(),
				mActivity.prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error, JSONObject object)
							throws JSONException {
						JSONArray mProvinceArr = object.getJSONArray("venueCitys");
						try {
							boolean noCity = true;
							int cityCount = mProvinceArr.length();
							for (int i = 0; i < cityCount; ++i) {
								JSONObject item = mProvinceArr.getJSONObject(i);
								// Substring test, so a saved name such as "Hangzhou City" matches
								// an entry named "Hangzhou"; the loop does not stop, so the last
								// matching entry wins.
								if (customCityName.contains(item.getString("name"))) {
									noCity = false;
									mTxtShowCity.setText(item.getString("name"));
									// The tag holds an int here but a String at the fallback and
									// after a city pick; readers call toString(), so either type
									// works.
									mTxtShowCity.setTag(R.id.key, item.getInt("id"));
								}
							}
							if (noCity) {
								// With no match the first city is used; an empty array makes
								// getJSONObject(0) throw, which the catch below logs, and no list
								// is requested.
								mTxtShowCity.setText(mProvinceArr.getJSONObject(0).getString("name"));
								mTxtShowCity.setTag(R.id.key,mProvinceArr.getJSONObject(0).getString("id"));
							}

							mPageNum = 1;
							__initList(mTxtShowCity.getTag(R.id.key).toString(), mPageNum);
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						}

					}
				}), "-1", false);

		// 获得场馆类型数据
		__getVenueTypeList();
	}

	private void __initList(String cityid,int pageNum) {

		// pullMode 0 leaves the footer refresh state untouched, since no footer pull started this
		// load.
		__getHotVenue(cityid, pageNum, 0);
		__getRecommendVenue(cityid);
	}

	private void __getRecommendVenue(String cityid){
		stadiumPage.getRecommendVenue(mActivity.getNetcallTag(),
				mActivity.prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
										 JSONObject response) throws JSONException {

						if (retCode == HttpURLConnection.HTTP_OK) {
							JSONArray objectList = response.getJSONArray("venues");

							// Hides every slot first so a city with fewer recommendations does not
							// keep images from the previous city.
							mImgHeadTag1.setVisibility(View.INVISIBLE);
							mImgHeadTag2.setVisibility(View.INVISIBLE);
							mImgHeadTag3.setVisibility(View.INVISIBLE);
							mImgHeadTag4.setVisibility(View.INVISIBLE);
							mLayStadiumTag1.setVisibility(View.GONE);
							mLayStadiumTag2.setVisibility(View.GONE);
							int venueCount = objectList.length();
							// At most four venues are shown, one per header image.
							for (int i = 0; i < venueCount && i < 4; ++i) {
								String icon = objectList.getJSONObject(i).getString("eventImagePath");
								String id = objectList.getJSONObject(i).getString("id");

								if(i == 0){
									// The first row shows when any venue exists, the second when
									// there are three or more; with 3 venues both rows show,
									// images 1 to 3 are visible and image 4 stays hidden.
									if(venueCount > 0) {
										mLayStadiumTag1.setVisibility(View.VISIBLE);
									}
									if(venueCount > 2) {
										mLayStadiumTag2.setVisibility(View.VISIBLE);
									}

									mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + icon, mImgHeadTag1);
									mImgHeadTag1.setVisibility(View.VISIBLE);
									// onClick reads this tag as the venue id for the detail page.
									mImgHeadTag1.setTag(R.id.key, id);
								}else if(i == 1){
									mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + icon, mImgHeadTag2);
									mImgHeadTag2.setVisibility(View.VISIBLE);
									mImgHeadTag2.setTag(R.id.key, id);
								}else if(i == 2){
									mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + icon, mImgHeadTag3);
									mImgHeadTag3.setVisibility(View.VISIBLE);
									mImgHeadTag3.setTag(R.id.key, id);
								}else if(i == 3){
									mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + icon, mImgHeadTag4);
									mImgHeadTag4.setVisibility(View.VISIBLE);
									mImgHeadTag4.setTag(R.id.key, id);
								}
							}
						}

					}
				}), cityid);
	}

	private void __getHotVenue(String cityid,int pageNum,int pullMode){
		// 获得热门场馆数据
		MyDialog.show();
		stadiumPage.getHotVenue(mActivity.getNetcallTag(),
				mActivity.prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
									   JSONObject response)  throws JSONException {

						if (retCode == HttpURLConnection.HTTP_OK) {
							JSONArray objectList = response.getJSONArray("venues");
							int allCount = response.getInt("count");
							// Example: count 25 with page size 10 gives 2.5, rounded up to 3
							// pages.
							double numPage = allCount * 1.0 / mPageSize;
							mTotalPage = (int) Math.ceil(numPage);

							try {
								if(pageNum == 1){
									// Removing before adding keeps repeated page-one loads, such
									// as after a city change, from stacking a second header.
									mListHotStadium.removeHeaderView(myHeadLay);
									mListHotStadium.addHeaderView(myHeadLay);
									mStadiumArray = objectList;

									// A new adapter on page one drops the rows of the previous
									// city or earlier pages.
									stadiumListAdapter = new StadiumListAdapter(mStadiumArray, mActivity,StadiumFragment.this);
									mListHotStadium.setAdapter(stadiumListAdapter);
								}else{
									int size = objectList.length();
									for(int i = 0;i < size;i ++){
										// Later pages are appended to mStadiumArray in place; this
										// relies on a page-one load having set mStadiumArray and
										// stadiumListAdapter first.
										mStadiumArray.put(objectList.getJSONObject(i));
									}
								}
								// 刷新视图
								stadiumListAdapter.notifyDataSetChanged();
								// Bit 2 is set only by onFooterRefresh, so the footer spinner is
								// stopped only for footer-driven loads.
								if ((pullMode & 2) != 0) {
									mPullToRefreshView.onFooterRefreshComplete();
								}
							
								MyDialog.dismiss();
							} catch (Exception e) {
								Logger.error(LOGLEVEL, TAG, e);
							}
						} else {
							MyDialog.dismiss();
							if ((pullMode & 2) != 0) {
								// Undoes the increment made in onFooterRefresh so the next pull
								// asks for the same page again.
								mPageNum--;
								mPullToRefreshView.onFooterRefreshComplete();
							}
						}

					}
				}), cityid, pageNum, mPageSize);
	}

	private void __getVenueTypeList(){
		stadiumPage.getVenueTypeList(mActivity.getNetcallTag(),
				mActivity.prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error, JSONObject object)
							throws JSONException {
						if (retCode == HttpURLConnection.HTTP_OK) {
							JSONArray venueTypes = object.getJSONArray("venueTypes");

							LayoutInflater layoutInflater = LayoutInflater.from(MyApplication.getInstance());
							mListPosterPointer = new ArrayList<ImageView>();
							mPointerPoster.removeAllViews();
							List<View> list = new ArrayList<View>();
							ArrayList<View> arrayView = null;
							ArrayList<ImageView> arrayImg = null;
							ArrayList<TextView> arrayTxt = null;
							int i, j;
							View view;
							int typeCount = venueTypes.length();
							for (i = 0; i < typeCount; i++) {
								JSONObject item = venueTypes.getJSONObject(i);
								// j is the slot (0 to 3) within the current page; a new page
								// starts at every multiple of four.
								j = i % 4;
								if (j == 0) {// 初始化控件
									arrayView = new ArrayList<View>();
									arrayImg = new ArrayList<ImageView>();
									arrayTxt = new ArrayList<TextView>();
									// Example: 6 types give two pages and two dots, with types 0
									// to 3 on page one and types 4 and 5 in slots 0 and 1 of page
									// two.
									view = layoutInflater.inflate(R.layout.stadiumpageheadvp_item, null);

									arrayView.add(view.findViewById(R.id.layStadiumType1));
									arrayView.add(view.findViewById(R.id.layStadiumType2));
									arrayView.add(view.findViewById(R.id.layStadiumType3));
									arrayView.add(view.findViewById(R.id.layStadiumType4));
									arrayImg.add((ImageView) view.findViewById(R.id.imgStadiumType1));
									arrayImg.add((ImageView) view.findViewById(R.id.imgStadiumType2));
									arrayImg.add((ImageView) view.findViewById(R.id.imgStadiumType3));
									arrayImg.add((ImageView) view.findViewById(R.id.imgStadiumType4));
									arrayTxt.add((TextView) view.findViewById(R.id.txtStadiumType1));
									arrayTxt.add((TextView) view.findViewById(R.id.txtStadiumType2));
									arrayTxt.add((TextView) view.findViewById(R.id.txtStadiumType3));
									arrayTxt.add((TextView) view.findViewById(R.id.txtStadiumType4));

									list.add(view);

									ImageView image = new ImageView(mActivity);
									// 设置小圆点的宽高
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(17, 6);
									// 设置每个小圆点距离右边的间距
									lp.setMargins(0, 0, 10, 0);
									image.setLayoutParams(lp);
									mListPosterPointer.add(image);
									// 将点加入到layPointerContainer父窗口中
									mPointerPoster.addView(image);
									// 初始化选中的一个点，其他之下的是未选中的点
									if (i == 0) {
										// Only the first dot starts in the selected style; each
										// later dot is the one just added, at the end of the list.
										mListPosterPointer.get(i).setBackgroundResource(R.drawable.venues_swicth_preview1);
									} else {
										mListPosterPointer.get(mListPosterPointer.size() - 1).setBackgroundResource(R.drawable.venues_swicth_preview2);
									}
								}
								// arrayImg and arrayTxt always belong to the current page because
								// the j == 0 branch runs at i = 0 before any slot is filled.
								MyApplication.getImageLoader().displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + item.getString("icon"), arrayImg.get(j));
								arrayTxt.get(j).setText(item.getString("name"));
								view = arrayView.get(j);
								view.setOnClickListener(StadiumFragment.this);
								// onClick passes this type id to the type list page together with
								// the current city.
								view.setTag(R.id.key, item.getString("id"));
								view.setVisibility(View.VISIBLE);
							}

							mViewPage.setAdapter(new MyViewPagerAdapter(list));
							mViewPage.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

								@Override
								public void onPageSelected(int position) {
									// Restyles every dot on each page change, so exactly one dot,
									// the one at the selected position, looks selected.
									for (int i = 0; i < mListPosterPointer.size(); i++) {
										if (i == position) {// 将当前页的小圆点设置为选中状态
											mListPosterPointer.get(i).setBackgroundResource(R.drawable.venues_swicth_preview1);
										} else {// 其他的小圆点为未选中状态
											mListPosterPointer.get(i).setBackgroundResource(R.drawable.venues_swicth_preview2);
										}
									}
								}
							});

						}
					}
				}), true);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by view id; tagged views carry their id in R.id.key, so no per-view listener
		// classes are needed.
		switch (v.getId()) {
			case R.id.layBarMsg:
				_showCityList(mTxtShowCity.getText().toString());
				break;
			case R.id.imgAction:
				__showNearbyStadium();
				break;
			case R.id.imgGameQuery:
				String keyWord = mEdtGameQuery.getText().toString().trim();
				// A blank or whitespace-only keyword starts no search.
				if (!keyWord.equals("")) {
					_showSearchPage(mTxtShowCity.getText().toString(), mTxtShowCity.getTag(R.id.key).toString(),keyWord);
				}
				break;
			case R.id.imgHeadTag1:
			case R.id.imgHeadTag2:
			case R.id.imgHeadTag3:
			case R.id.imgHeadTag4:
			case R.id.layStadiumMain:
				// Each of these views carries a venue id in its R.id.key tag.
				_showStadiumDetail(v.getTag(R.id.key).toString());
				break;
			case R.id.layStadiumType1:
			case R.id.layStadiumType2:
			case R.id.layStadiumType3:
			case R.id.layStadiumType4:
				_showTypeDetail(mTxtShowCity.getText().toString(), mTxtShowCity.getTag(R.id.key).toString(), v.getTag(R.id.key).toString());
				break;
			case R.id.imgStadium:
				Intent intent = new Intent(mActivity, ImageSliderActivity.class);
				// Expects the R.id.data tag to be an ArrayList of image strings and the R.id.key
				// tag an Integer start position; other tag types make these casts throw.
				intent.putStringArrayListExtra("image_list", (ArrayList<String>) v.getTag(R.id.data));
				intent.putExtra("init_pos", (Integer) v.getTag(R.id.key));
				startActivity(intent);
				break;
		}
	}


	/**
	 * 场馆详情
	 * @param id
	 */
	private void _showStadiumDetail(String id){

		// Opens the detail page for the given venue id.
		Intent intent = new Intent(mActivity, StadiumDetailActivity.class);
		intent.putExtra("id",id);
		startActivity(intent);
	}
	/**
	 * 跳转到对应分类场馆列表页
	 * @param cityName
	 * @param cityId
	 * @param typeId
	 */
	private void _showTypeDetail(String cityName,String cityId,String typeId){
		// Shares the search page with _showSearchPage; here the type id is set and the keyword
		// extra is empty.
		Intent intent = new Intent(mActivity, StadiumSearchActivity.class);
		intent.putExtra("name", cityName);
		intent.putExtra("provinceId",cityId);
		intent.putExtra("sportTypeId",typeId);
		intent.putExtra("data","");
		startActivity(intent);
	}
	
	// 跳转到城市列表界面
	private void _showCityList(String cityName) {
		Intent intent = new Intent(mActivity, StadiumCityActivity.class);
		intent.putExtra("name", cityName);
		// The chosen city comes back in onActivityResult under request code CITYRE.
		startActivityForResult(intent, CITYRE);
	}

	// 跳转到搜索页
	private void _showSearchPage(String cityName, String cityId,String keyWord) {
		// Same target as _showTypeDetail, but with an empty type id and the keyword in the "data"
		// extra.
		Intent intent = new Intent(mActivity, StadiumSearchActivity.class);
		intent.putExtra("name", cityName);
		intent.putExtra("provinceId", cityId);
		intent.putExtra("sportTypeId","");
		intent.putExtra("data", keyWord);
		startActivity(intent);
	}

	private void __showNearbyStadium(){
		// Sends longitude before latitude, the distance as a string, and the popular list's
		// current mPageNum and mPageSize, so after footer paging it requests that same page
		// number; the location fields stay null if getLB found no saved position.
		stadiumPage.SearchVenue(mActivity.getNetcallTag(),
				mActivity.prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						try {
							Intent intent;
							JSONArray mAppointmentGames = response
									.getJSONArray("venues");
							int size = mAppointmentGames.length();
							if (size != 0) {
								intent = new Intent(mActivity,
										StadiumMapActivity.class);

								String val = "";
								JSONObject obj;
								ArrayList<String> list = new ArrayList<String>();
								for (int i = 0; i < size; i++) {
									try {
										obj = mAppointmentGames.getJSONObject(i);
										// Each point is one comma-joined string in the order id,
										// latitude, longitude, average cost, average score, name,
										// reply count; an entry missing a field is logged and left
										// out.
										val = obj.getString("id") + ","
												+ obj.getString("latitude") + ","
												+ obj.getString("longitude") + ","
												+ obj.getString("avgCost") + ","
												+ obj.getString("scoreAvg") + ","
												+ obj.getString("name") + ","
												+ obj.getString("replyCount");
										list.add(val);
									} catch (Exception e) {
										Logger.error(LOGLEVEL, TAG, e);
									}
								}

								// Passes a fixed zoom of 13 along with the points.
								intent.putExtra("zoom", 13);
								intent.putStringArrayListExtra("point_list", list);
								startActivity(intent);
							} else {
								// An empty result only shows a toast and opens no map.
								Logger.toast("没有数据！");
							}
						} catch (Exception e) {
							Logger.error(LOGLEVEL, TAG, e);
						}
					}// end of handle
				}), "", "", "", "", mLongitude, mLatitude, mDistance + "", mPageNum,
				mPageSize);
	}// end of function

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

		// The page is advanced before the check; with mTotalPage 3 and mPageNum 3, a pull makes it
		// 4, and the else branch stops the spinner and shows the no-more-data message.
		mPageNum ++;
		if(mPageNum <= mTotalPage) {
			__getHotVenue(mTxtShowCity.getTag(R.id.key).toString(), mPageNum, 2);
		}else{
			mPullToRefreshView.onFooterRefreshComplete();
			Logger.toast(getString(R.string.no_more_data));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CITYRE:
				mTxtShowCity.setText(data.getStringExtra("name"));
				// The new city id is stored as a String tag, replacing the value set in
				// __initData.
				mTxtShowCity.setTag(R.id.key, data.getStringExtra("id"));
				mPageNum = 1;
				__initList(data.getStringExtra("id"),mPageNum); // 重新获取列表数据
				break;
			}
		}
		// Passed on to the superclass for every result, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}


	// 获取经纬度
	public void getLB() {
		String curGeo = Setting.getItem("site_geo");
		// The setting is read as "latitude,longitude"; without a comma both fields keep their
		// previous value, which is null on first use.
		if (curGeo.indexOf(",") != -1) {
			String[] items = curGeo.split(",");
			mLatitude = Double.valueOf(items[0]);
			mLongitude = Double.valueOf(items[1]);
		}
	}
}
