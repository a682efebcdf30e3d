/*
 * Activity that lists sports venues from a paged search and lets the user narrow it with three
 * drop-down panels: area, venue type and sort order. Every filter change, search tap, pull-down or
 * returned detail screen resets mPageNum to 1 and goes through __getData into __searchGames. That
 * call reads the keyword box and passes the shared filter fields (mProvinceId, mSportTypeId,
 * orderBy, mDistance and the stored coordinates) to StadiumPage.SearchVenue. Page 1 replaces
 * mAppointmentGames and later pages append to it; pull-up asks for the next page only while
 * isNextPage holds. The area and type lists arrive asynchronously after the first search, so their
 * adapters stay null until those responses come back.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.StadiumListAdapter;
import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.logic.StadiumPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and for the rows built by StadiumListAdapter,
 * and as both pull-to-refresh listener.
 */
public class StadiumSearchActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    /**
     * Values stored in mType to record what started the latest query: onCreate sets ALL, and the
     * area, type and sort row handlers set AREA, SPORTS and DATE.
     */
    public static final int ALL = 2;
    public static final int AREA = 3;
    public static final int SPORTS = 4;
    public static final int DATE = 5;
    private static final int CREATEGAME = 2;
    /**
     * Request code used when opening the detail screen; onActivityResult reloads on RESULT_OK
     * without checking this code.
     */
    private static final int ISDETIAL = 1;
    /**
     * Level passed to every Logger.error call in this class.
     */
    private static final int LOGLEVEL = 4;
    private static final String TAG = "StadiumSearchActivity";
    private View layGameArea;
    private View layGameOrder;
    private View layGameSports;
    private StadiumListAdapter mAdapter;
    private StaSearchListAdapter mAreaCAdapter;
    private StaSearchFListAdapter mAreaFAdapter;
    private String mCityName;
    private StaSearchListAdapter mDateAdapter;
    /**
     * Empty unless a row under the synthetic "nearby" area entry was chosen; it then holds that
     * row's id, the radius in kilometres, such as "5".
     */
    private String mDistance;
    private ImageView mImgAction;
    private ListView mListAppointGame;
    private PullToRefreshView mPullToRefreshView;
    private String mQueryStr;
    private TextView mEdtGameQuery;
    private ImageView mImgGameQuery;
    private ListView mGameAreaCListView;
    private ListView mGameAreaFListView;
    private ListView mGameOrderListView;
    private StaSearchListAdapter mSprotsAdapter;
    private ListView mGameSprotsListView;
    private String mProvinceId;
    /**
     * Id and name of the first-level area last tapped, kept so the child list's own "all" row (id
     * 99999998) can search that whole area.
     */
    private String mSelProvinceId;
    private String mSelProvinceName;
    private String mSportTypeId;
    /**
     * Stay null unless getLB finds a comma in the stored "site_geo" value; they are passed to the
     * search as they are.
     */
    private Double mLatitude;
    private Double mLongitude;
    /**
     * Sort key sent to the search in its timeType slot; it takes the ids listed in
     * __getGameListOrder, with "pv" as the default.
     */
    private String orderBy;
    private TextView txtGameArea;
    private TextView txtGameOrder;
    private TextView txtGameSports;
    private ImageView mImgSelectIcon1;
    private ImageView mImgSelectIcon2;
    private ImageView mImgSelectIcon3;
    private MyPage myPage = new MyPage();
    /**
     * Lets the first opening of the area panel fill the child list once, from the first
     * first-level entry.
     */
    private boolean isFirstClick = true;
    /**
     * Cleared when a page comes back shorter than mPageSize; reset by a header refresh or any
     * page-1 response.
     */
    private boolean isNextPage = true;
    int mPageNum;
    /**
     * Used both as the requested page size and as the threshold that decides whether more pages
     * exist.
     */
    int mPageSize;
    int mTotalPage;
    private int mType;
    /**
     * Venues loaded so far across pages; the list adapter and the map screen both read this array.
     */
    JSONArray mAppointmentGames = new JSONArray();
    public StadiumPage stadiumPage = new StadiumPage();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stadiumsearchlist);

        // Paging starts at 1, and 10 rows are requested per page.
        mPageNum = 1;
        mPageSize = 10;
        mTotalPage = 10000;

        mType = ALL;
        Intent intent = getIntent();
        mCityName = intent.getStringExtra("name");
        mProvinceId = intent.getStringExtra("provinceId");
        mSportTypeId = intent.getStringExtra("sportTypeId");
        mQueryStr = intent.getStringExtra("data");
        // Matches the id of the first sort option, so the default sort needs no selection in that
        // list.
        orderBy = "pv";

        // Coordinates are read before the first search so they can go into that request.
        getLB();
        mDistance = "";

        // Views must be found before __initEvent attaches listeners and before __getData reads the
        // keyword box.
        __initView();
        __initEvent();

        // Flag 0: this first load has no pull-to-refresh gesture to complete.
        __getData(mPageNum, 0);

        // The sort list is built locally; the type and area lists come from network calls, so
        // their adapters appear later.
        __getGameListOrder();
        __getGameListSports();
        __getGameListArea();
    }

    /**
     * The filter values come from the fields; total is a bit flag telling the response which
     * refresh to end: 0 none, 1 header, 2 footer.
     */
    private void __getData(int num, int total) {
        __searchGames(mQueryStr, mProvinceId, mSportTypeId, orderBy, mLongitude, mLatitude, mDistance, num, total);
    }

    public void __initView() {

        setTopBarBack("场馆");

        mImgAction = (ImageView) findViewById(R.id.imgAction);
        mImgAction.setImageResource(R.drawable.icon_location);
        mImgAction.setPadding(5, 17, 12, 15);
        mImgAction.setVisibility(View.VISIBLE);
        mImgAction.setOnClickListener(this);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setMode(3);

        txtGameArea = (TextView) findViewById(R.id.txtGameArea);
        txtGameSports = (TextView) findViewById(R.id.txtGameSports);
        txtGameOrder = (TextView) findViewById(R.id.txtGameOrder);

        layGameArea = findViewById(R.id.layAppGameArea);
        layGameSports = findViewById(R.id.layGameSports);
        layGameOrder = findViewById(R.id.layGameDate);

        mGameAreaFListView = (ListView) findViewById(R.id.listAppGameAreaF);
        mGameAreaCListView = (ListView) findViewById(R.id.listAppGameAreaC);
        mGameSprotsListView = (ListView) findViewById(R.id.listGameSports);
        mGameOrderListView = (ListView) findViewById(R.id.listGameDate);

        mListAppointGame = (ListView) findViewById(R.id.listAppointGame);

        mImgSelectIcon1 = (ImageView) findViewById(R.id.imgSelectIcon1);
        mImgSelectIcon2 = (ImageView) findViewById(R.id.imgSelectIcon2);
        mImgSelectIcon3 = (ImageView) findViewById(R.id.imgSelectIcon3);

        // The search box is held as a TextView; only its text and hint are used.
        mEdtGameQuery = (EditText) findViewById(R.id.edtGameQuery);
        mImgGameQuery = (ImageView) findViewById(R.id.imgGameQuery);
        mEdtGameQuery.setHint("请输入场馆名称、地址");
        // Prefilled with the query from the intent; each search reads the box, not mQueryStr.
        mEdtGameQuery.setText(mQueryStr);

        // The area tab starts with the city name from the intent, shortened to four characters.
        setSearchItemTitle(txtGameArea, mCityName);
    }

    public void __initEvent() {
        // The activity is passed as the row listener, so taps on venues and their images arrive in
        // onClick.
        mAdapter = new StadiumListAdapter(mAppointmentGames, this, this);
        mListAppointGame.setAdapter(mAdapter);

        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        mImgGameQuery.setOnClickListener(this);

        txtGameArea.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Both adapters exist only after the area list response has arrived; before that,
                // the panel opens with an empty child list.
                if (isFirstClick && mAreaFAdapter != null && mAreaCAdapter != null) {
                    isFirstClick = false;
                    try {
                        // Item 0 is the synthetic "all" entry, so the child list shows its single
                        // "all" row.
                        JSONObject obj = (JSONObject) mAreaFAdapter.getItem(0);
                        mAreaCAdapter.initData(obj.getJSONArray("childs"));
                    } catch (JSONException e) {

                        Logger.error(LOGLEVEL, TAG, e);
                    }
                }
                // Opening a panel highlights its tab in orange and closes the other two; the area
                // tab uses icon 2, the type tab icon 1 and the sort tab icon 3.
                if (layGameArea.getVisibility() == View.GONE) {
                    txtGameArea.setTextColor(Color.parseColor(getResources().getString(R.color.orange)));
                    txtGameSports.setTextColor(Color.parseColor(getResources().getString(R.color.black)));
                    txtGameOrder.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                    mImgSelectIcon2.setImageResource(R.drawable.selecticon2);
                    mImgSelectIcon1.setImageResource(R.drawable.selecticon1);
                    mImgSelectIcon3.setImageResource(R.drawable.selecticon1);

                    layGameSports.setVisibility(View.GONE);
                    layGameOrder.setVisibility(View.GONE);
                    layGameArea.setVisibility(View.VISIBLE);

                } else {
                    // A second tap on the open tab closes its panel and resets only that tab's
                    // colour and icon.
                    txtGameArea.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                    mImgSelectIcon2.setImageResource(R.drawable.selecticon1);
                    layGameArea.setVisibility(View.GONE);
                }
            }
        });

        txtGameSports.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (layGameSports.getVisibility() == View.GONE) {
                    txtGameArea.setTextColor(Color.parseColor(getResources().getString(R.color.black)));
                    txtGameSports.setTextColor(Color.parseColor(getResources().getString(R.color.orange)));
                    txtGameOrder.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                    mImgSelectIcon1.setImageResource(R.drawable.selecticon2);
                    mImgSelectIcon2.setImageResource(R.drawable.selecticon1);
                    mImgSelectIcon3.setImageResource(R.drawable.selecticon1);

                    layGameSports.setVisibility(View.VISIBLE);
                    layGameOrder.setVisibility(View.GONE);
                    layGameArea.setVisibility(View.GONE);
                } else {
                    txtGameSports.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                    mImgSelectIcon1.setImageResource(R.drawable.selecticon1);
                    layGameSports.setVisibility(View.GONE);
                }
            }
        });

        txtGameOrder.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (layGameOrder.getVisibility() == View.GONE) {
                    txtGameArea.setTextColor(Color.parseColor(getResources().getString(R.color.black)));
                    txtGameSports.setTextColor(Color.parseColor(getResources().getString(R.color.black)));
                    txtGameOrder.setTextColor(Color.parseColor(getResources().getString(R.color.orange)));

                    mImgSelectIcon1.setImageResource(R.drawable.selecticon1);
                    mImgSelectIcon2.setImageResource(R.drawable.selecticon1);
                    mImgSelectIcon3.setImageResource(R.drawable.selecticon2);

                    layGameSports.setVisibility(View.GONE);
                    layGameOrder.setVisibility(View.VISIBLE);
                    layGameArea.setVisibility(View.GONE);
                } else {
                    txtGameOrder.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                    mImgSelectIcon3.setImageResource(R.drawable.selecticon1);
                    layGameOrder.setVisibility(View.GONE);
                }
            }
        });

        // A tap that reaches the panel container closes it the same way the tab toggle does.
        layGameArea.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                txtGameArea.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                mImgSelectIcon2.setImageResource(R.drawable.selecticon1);
                layGameArea.setVisibility(View.GONE);
            }
        });

        layGameSports.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                txtGameSports.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                mImgSelectIcon1.setImageResource(R.drawable.selecticon1);
                layGameSports.setVisibility(View.GONE);
            }
        });

        layGameOrder.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                txtGameOrder.setTextColor(Color.parseColor(getResources().getString(R.color.black)));

                mImgSelectIcon3.setImageResource(R.drawable.selecticon1);
                layGameOrder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the first-level area list from the server's city list, with two local entries placed
     * in front of it.
     */
    public void __getGameListArea() {

        stadiumPage.getVenueCityList(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                JSONArray provinces = response.getJSONArray("venueCitys");
                // Synthetic "all areas" entry; its one child carries id 99999999, which the
                // child-row handler checks for.
                String newJson = "{'id':99999999,'childs':[{'id':99999999,'name':'全部'}],'name':'全部'},";
                // Synthetic "nearby" entry: each child has gid 88888888 and an id equal to its
                // radius in kilometres (1, 2, 5, 10, 20 or 50).
                String newJsonC = "[" + newJson
                        + "{'id':88888888,'childs':[{'gid':'88888888','id':1,'name':'1公里'},{'gid':'88888888','id':2,'name':'2公里'},{'gid':'88888888','id':5,'name':'5公里'},{'gid':'88888888','id':10,'name':'10公里'},{'gid':'88888888','id':20,'name':'20公里'},{'gid':'88888888','id':50,'name':'50公里'}],'level':0,'name':'附近'},"
                        + provinces.join(",") + "]";
                JSONArray newProvinces = new JSONArray(newJsonC);
                mAreaFAdapter = new StaSearchFListAdapter(newProvinces, StadiumSearchActivity.this, mGameListAreaFClick);
                mGameAreaFListView.setAdapter(mAreaFAdapter);

                // The child adapter starts empty and is filled when a first-level row is tapped or
                // on the first opening of the panel.
                mAreaCAdapter = new StaSearchListAdapter(new JSONArray(), StadiumSearchActivity.this,
                        mGameListAreaCClick);
                mGameAreaCListView.setEmptyView(findViewById(R.id.txtAppGameAreaCEmpty));
                mGameAreaCListView.setAdapter(mAreaCAdapter);
            }
        }), "-1", false);
    }

    /**
     * Handles a first-level area row: it marks the row, fills the child list from its inline
     * children or fetches them, and remembers the row.
     */
    private View.OnClickListener mGameListAreaFClick = new View.OnClickListener() {
        public void onClick(View v) {
            int sel = (Integer) v.getTag(R.id.position);
            mAreaFAdapter.setSelectedPosition(sel);
            mAreaFAdapter.notifyDataSetInvalidated();

            // Keeps a lower selection in view by scrolling two rows above it, e.g. tapping
            // position 6 scrolls to position 4.
            if (sel > 3) {
                mGameAreaFListView.setSelection(sel - 2);
            }

            // The child list is about to change, so any earlier child selection is cleared.
            mAreaCAdapter.setSelectedPosition(-1);
            JSONArray data = (JSONArray) v.getTag(R.id.data);
            // Entries with no inline children have them loaded from the server using the entry's
            // key.
            if (data.length() == 0) {
                __getProvinceList(v.getTag(R.id.key).toString());

            } else {
                mAreaCAdapter.initData(data);
            }
            mSelProvinceName = v.getTag(R.id.name).toString();
            mSelProvinceId = v.getTag(R.id.key).toString();
        }
    };

    /**
     * Fetches the child areas of proId and puts them in the child list, with a local "all" row
     * first.
     */
    private void __getProvinceList(String proId) {

        stadiumPage.getVenueCityList(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                try {
                    JSONArray data = response.getJSONArray("venueCitys");
                    // Id 99999998 marks "the whole selected area"; the child-row handler maps it
                    // back to mSelProvinceId and mSelProvinceName.
                    String newJson = "[{'id':99999998,'name':'全部'}," + data.join(",") + "]";
                    JSONArray newVenueCity = new JSONArray(newJson);
                    mAreaCAdapter.initData(newVenueCity);

                } catch (JSONException e) {
                    Logger.error(LOGLEVEL, TAG, e);
                }

            }
        }), proId, false);

    }

    /**
     * Loads venue types into the type list with a local "all" row first, then marks the row that
     * matches the sport type from the intent.
     */
    private void __getGameListSports() {

        stadiumPage.getVenueTypeList(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                JSONArray sportTypes = response.getJSONArray("venueTypes");
                // The leading "all" row has id 99999999, which the type-row handler turns into an
                // empty filter.
                String newJson = "[{'id':99999999,'gameCount':1,'name':'全部'}," + sportTypes.join(",") + "]";
                JSONArray newSportTypes = new JSONArray(newJson);
                mSprotsAdapter = new StaSearchListAdapter(newSportTypes, StadiumSearchActivity.this,
                        mGameListSportsCClick);
                mGameSprotsListView.setAdapter(mSprotsAdapter);

                // Server index i sits at adapter position i + 1 because of the prepended row; a
                // match at index 0 selects position 1.
                int count = sportTypes.length();
                for (int i = 0; i < count; i++) {
                    if (mSportTypeId.equals(sportTypes.getJSONObject(i).getString("id"))) {
                        mSprotsAdapter.setSelectedPosition(i + 1);
                        setSearchItemTitle(txtGameSports, sportTypes.getJSONObject(i).getString("name"));
                    }
                }
            }
        }), true);
    }

    /**
     * Handles a child area row: it sets the area or radius filter, updates the tab title and
     * reloads from page 1.
     */
    private View.OnClickListener mGameListAreaCClick = new View.OnClickListener() {
        public void onClick(View v) {
            mType = AREA;
            mPageNum = 1;
            mAreaCAdapter.setSelectedPosition((Integer) v.getTag(R.id.position));
            mAreaCAdapter.notifyDataSetChanged();

            layGameArea.setVisibility(View.GONE);
            String sId = v.getTag(R.id.key).toString();
            // Cleared first, so a radius chosen earlier does not stay in force once an ordinary
            // area is picked.
            mDistance = "";
            String name = v.getTag(R.id.name).toString();
            if (sId.equals("99999999")) {
                mProvinceId = "";
                name = "全部地区";
            }
            // The child "all" row searches the whole first-level area chosen earlier, under that
            // area's name.
            if (sId.equals("99999998")) {
                mProvinceId = mSelProvinceId;
                name = mSelProvinceName;
            } else {
                // Rows under "nearby" drop the area filter and search by radius instead: tapping
                // "5" under it gives mProvinceId "" and mDistance "5".
                if (v.getTag(R.id.groupId).toString().equals("88888888")) {
                    mProvinceId = "";
                    mDistance = sId;
                } else {
                    mProvinceId = sId;
                }
            }

            setSearchItemTitle(txtGameArea, name);

            __getData(mPageNum, 0);
        }
    };

    /**
     * Builds the fixed sort list locally; each id becomes orderBy when its row is tapped.
     */
    public void __getGameListOrder() {
        JSONArray dateArray = new JSONArray();
        try {
            dateArray.put(new JSONObject("{'name':'默认排序','id':'pv'}"));
            dateArray.put(new JSONObject("{'name':'距离最近','id':'distance'}"));
            dateArray.put(new JSONObject("{'name':'价格从低到高','id':'price'}"));
            dateArray.put(new JSONObject("{'name':'人气从高到低','id':'star'}"));
            mDateAdapter = new StaSearchListAdapter(dateArray, this, mGameListDateClick);
            mGameOrderListView.setAdapter(mDateAdapter);
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }
    }

    /**
     * Handles a type row: it sets mSportTypeId, updates the tab title and reloads from page 1.
     */
    private View.OnClickListener mGameListSportsCClick = new View.OnClickListener() {
        public void onClick(View v) {
            mType = SPORTS;
            mPageNum = 1;
            mSprotsAdapter.setSelectedPosition((Integer) v.getTag(R.id.position));
            mSprotsAdapter.notifyDataSetChanged();

            layGameSports.setVisibility(View.GONE);
            mSportTypeId = v.getTag(R.id.key).toString();
            // The prepended "all" row means no type filter, so an empty id is sent.
            if (mSportTypeId.equals("99999999")) {
                mSportTypeId = "";
            }
            String name = v.getTag(R.id.name).toString();
            // The plain "all" label is widened for the tab title, which still keeps four
            // characters.
            if (name.equals("全部")) {
                name = "全部项目";
            }
            setSearchItemTitle(txtGameSports, name);

            __getData(mPageNum, 0);
        }
    };

    /**
     * Handles a sort row: the row key becomes orderBy and the list reloads from page 1.
     */
    private View.OnClickListener mGameListDateClick = new View.OnClickListener() {
        public void onClick(View v) {
            mDateAdapter.setSelectedPosition((Integer) v.getTag(R.id.position));
            mDateAdapter.notifyDataSetChanged();

            layGameOrder.setVisibility(View.GONE);

            mPageNum = 1;
            orderBy = v.getTag(R.id.key).toString();
            mType = DATE;

            String name = v.getTag(R.id.name).toString();

            setSearchItemTitle(txtGameOrder, name);
            __getData(mPageNum, 0);
        }
    };

    /**
     * Sends the search and merges the result into mAppointmentGames; the keyword is read from the
     * search box and timeType carries the sort key.
     */
    private void __searchGames(String queryStr, String provinceId, String sportTypeId, String timeType,
            Double longitude, Double latitude, String distance, final int page, final int total) {

        // Read at call time, so edits in the box apply to every later search, paging included.
        String keyword = mEdtGameQuery.getText().toString().trim();

        // A loading dialog stays up until the response handler dismisses it.
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
        stadiumPage.SearchVenue(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                try {
                    JSONArray games = response.getJSONArray("venues");
                    int length = games.length();
                    // Any page-1 response starts paging afresh before the row count is checked.
                    if (page == 1) {
                        isNextPage = true;
                    }
                    // With mPageSize 10: 0 rows shows a toast, 7 rows clears isNextPage, and 10
                    // rows leaves it set.
                    if (length == 0) {
                        Toast.makeText(StadiumSearchActivity.this, "没有结果", Toast.LENGTH_SHORT).show();
                        mTotalPage = 0;
                    } else if (length < mPageSize) {
                        isNextPage = false;
                    }

                    // Page 1 swaps in a new array and rebinds the adapter to it, so the rows
                    // appended below show in the list.
                    if (page == 1) {
                        mAppointmentGames = new JSONArray();
                        mAdapter.initData(mAppointmentGames);
                    }
                    for (int i = 0; i < length; i++) {
                        mAppointmentGames.put(games.getJSONObject(i));
                    }

                    // The footer is enabled only after a full page; a short or empty page disables
                    // it.
                    if (length == mPageSize) {
                        mPullToRefreshView.enableFooterView();
                    } else {
                        mPullToRefreshView.disableFooterView();
                    }
                    mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                }
                // bit 2: footer refresh, bit 1: header refresh
                if ((total & 2) != 0) {
                    mPullToRefreshView.onFooterRefreshComplete();
                } else if ((total & 1) != 0) {
                    mPullToRefreshView.onHeaderRefreshComplete();
                }
                // Reached after the catch, so the dialog closes even when the response cannot be
                // parsed.
                MyDialog.dismiss();
            }
        }), keyword, provinceId, sportTypeId, timeType, longitude, latitude, distance, page, mPageSize);
    }

    /**
     * Dispatches on view id; row ids come from StadiumListAdapter, and each row puts the venue id
     * under R.id.key.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layAppointmentMain:
            _getGameDetail(v.getTag(R.id.key).toString());
            break;
        case R.id.imgAction:
            __showStadiumMap();
            break;
        case R.id.imgGameQuery:
            mPageNum = 1;
            __getData(mPageNum, 0);
            break;
        case R.id.layStadiumMain:
            _showStadiumDetail(v.getTag(R.id.key).toString());
            break;
        case R.id.imgStadium:
            Intent intent = new Intent(this, ImageSliderActivity.class);
            // An image tap carries its image URL list under R.id.data and the tapped index under
            // R.id.key.
            intent.putStringArrayListExtra("image_list", (ArrayList<String>) v.getTag(R.id.data));
            intent.putExtra("init_pos", (Integer) v.getTag(R.id.key));
            startActivity(intent);
            break;
        }
    }

    private void _showStadiumDetail(String id) {
        Intent intent = new Intent(this, StadiumDetailActivity.class);
        intent.putExtra("id", id);
        this.startActivity(intent);
    }

    /**
     * Opened for a result, so a RESULT_OK return reloads the list from page 1.
     */
    private void _getGameDetail(String id) {
        Intent intent = new Intent(this, AppointmentGameDetailActivity.class);
        intent.putExtra("id", id);
        startActivityForResult(intent, ISDETIAL);
    }

    /**
     * Packs each loaded venue into a comma-joined string for the map screen, or shows a toast when
     * nothing is loaded.
     */
    private void __showStadiumMap() {
        int length = mAppointmentGames.length();
        if (length != 0) {
            Intent intent = new Intent(this, StadiumMapActivity.class);
            ArrayList<String> points = new ArrayList<String>();
            JSONObject obj;
            for (int i = 0; i < length; i++) {
                try {
                    obj = mAppointmentGames.getJSONObject(i);
                    // Format is id,latitude,longitude,avgCost,scoreAvg,name,replyCount; a venue
                    // missing any of these keys throws and is left out.
                    String val = obj.getString("id") + "," + obj.getString("latitude") + ","
                            + obj.getString("longitude") + "," + obj.getString("avgCost") + ","
                            + obj.getString("scoreAvg") + "," + obj.getString("name") + ","
                            + obj.getString("replyCount");
                    points.add(val);
                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                }
            }
            intent.putStringArrayListExtra("point_list", points);
            startActivity(intent);

        } else {
            Logger.toast("没有结果");
        }
    }

    /**
     * Titles longer than four characters are cut to four plus "...": "Badminton" becomes
     * "Badm...", while "Pool" is kept as is.
     */
    private void setSearchItemTitle(TextView tv, String text) {
        if (text.length() > 4) {
            tv.setText(text.substring(0, 4) + "...");
        } else {
            tv.setText(text);
        }
    }

    /**
     * Reads "site_geo" stored as "latitude,longitude": "31.2,121.5" gives latitude 31.2 and
     * longitude 121.5; with no comma, both stay unchanged.
     */
    public void getLB() {
        String curGeo = Setting.getItem("site_geo");
        int idx = curGeo.indexOf(",");

        if (idx != -1) {
            String[] items = curGeo.split(",");
            mLatitude = Double.valueOf(items[0]);
            mLongitude = Double.valueOf(items[1]);

        }
    }

    /**
     * Any request code reloads page 1 when the result is RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            mPageNum = 1;
            __getData(mPageNum, 0);
        }
    }

    /**
     * The page number goes up before isNextPage is checked; when no more pages exist, the footer
     * is closed at once and a toast is shown.
     */
    public void onFooterRefresh(PullToRefreshView view) {
        mPageNum++;
        if (isNextPage) {
            __getData(mPageNum, 2);
        } else {
            mPullToRefreshView.onFooterRefreshComplete();
            Logger.toast(getString(R.string.no_more_data));
        }
    }

    /**
     * Resets paging so the reload replaces the list and the footer can load more again.
     */
    public void onHeaderRefresh(PullToRefreshView view) {
        mPageNum = 1;
        isNextPage = true;
        __getData(mPageNum, 1);
    }
}
