/*
 * Shows a game's photos filtered by a query string in a one-column list, reading "gameId" and
 * "query" from the intent and passing both to GamePage.GetUserGamePhoto. mPageNum picks the page
 * to load: page 1 replaces the shared JSONArray and sets the total from "count", and later pages
 * are appended to it. hasNextPage decides whether a footer pull loads another page. Each row asks
 * for its image at full content width with a height of two thirds of that width. Tapping a row
 * opens ImageSliderActivity with that one URL.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DensityUtil;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePicturesSearchActivity extends BaseActivity implements
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private static final String TAG = "GamePicturesSearchActivity";

    private static final int LOGLEVEL = 4;

    private GamePage mGamePage = new GamePage();

    Dialog MyDialog = null;

    private ListView mListView;
    private PullToRefreshView mPullToRefreshView;
    private GamePicturesSearchAdapter mAdapter;

    private MyImageLoader mImageLoader;

    /**
     * Both come from the intent; gameNo holds the search text and is sent as the query argument of
     * every request.
     */
    private String gameId = "", gameNo = "";
    /**
     * mPageNum is the 1-based page to request; mCount is the total from page 1's "count" and stays
     * fixed while later pages append.
     */
    private int mPageNum, mPageSize, mCount;
    /**
     * The array the adapter holds; later pages are appended in place.
     */
    private JSONArray mPhotoArray;
    private boolean hasNextPage = true;

    private int imgWidth, imgHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamepicture_search);

        // The loader and dialog are set up before getData runs at the end of onCreate, which shows
        // the dialog straight away.
        mImageLoader = MyApplication.getImageLoader();
        MyDialog = DialogUtil.createLoadingDialog(this, "数据加载中...");

        gameId = getIntent().getStringExtra("gameId");
        gameNo = getIntent().getStringExtra("query");

        mPageNum = 1;
        mPageSize = 10;
        mCount = 0;

        // Worked example: on a 1080-pixel screen where dip2px(20) gives 60, imgWidth is 1020 and
        // imgHeight is 1020 * 2 / 3 = 680; multiplying before dividing keeps the integer result
        // exact here.
        imgWidth = Setting.sScreenWidthPix - DensityUtil.dip2px(20.0F);
        imgHeight = imgWidth * 2 / 3;

        initView();
        initEvent();

        // Mode 3 sets both bits, but getData tests the footer bit first, so only
        // onFooterRefreshComplete runs after this first load.
        getData(3, true);
    }

    private void initView() {
        setTopBarBack("照片查询");

        mListView = (ListView) findViewById(R.id.listGamePic);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setMode(3);
    }


    private void initEvent() {
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        mAdapter = new GamePicturesSearchAdapter(this, mClickListener);
        mListView.setAdapter(mAdapter);
    }

    // pMode bit 2: footer refresh, bit 1: header refresh
    private void getData(final int pMode, boolean isForce) {
        MyDialog.show();

        // mPageNum is read both when the request is built and when the callback runs, so it must
        // not change in between.
        mGamePage.GetUserGamePhoto(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int id, boolean isCache, JSONObject json)
                    throws JSONException {
                try {
                    JSONArray array = json.getJSONArray("photos");

                    if (mPageNum == 1) {

                        // An empty first page shows the empty layout and hides the pull view;
                        // finally still dismisses the dialog.
                        if (array.length() == 0) {

                            findViewById(R.id.layListEmpty).setVisibility(
                                    View.VISIBLE);
                            mPullToRefreshView.setVisibility(View.GONE);
                            return;
                        }

                        mPhotoArray = array;
                        mCount = json.getInt("count");
                    } else {
                        // Appends into the same array object the adapter already holds.
                        for (int j = 0, len = array.length(); j < len; j++) {
                            mPhotoArray.put(array.get(j));
                        }
                    }

                    mAdapter.initData(mPhotoArray);

                    // With count 15 and 10 per page, 10 loaded keeps paging on and 15 loaded stops
                    // it.
                    if (mCount > mPhotoArray.length()) {
                        hasNextPage = true;
                    } else {
                        hasNextPage = false;
                    }

                    if ((pMode & 2) != 0) {
                        mPullToRefreshView.onFooterRefreshComplete();
                    } else if ((pMode & 1) != 0) {
                        mPullToRefreshView.onHeaderRefreshComplete();
                    }

                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                    // A failed footer load steps the page back so the same page is requested on
                    // the next pull.
                    if ((pMode & 2) != 0) {
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                        mPullToRefreshView.onFooterRefreshComplete();
                    } else if ((pMode & 1) != 0) {
                        mPullToRefreshView.onHeaderRefreshComplete();
                    }
                } finally {
                    MyDialog.dismiss();
                }

            }
        }), gameId, gameNo, mPageNum, mPageSize, isForce);

    }


    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPageNum = 1;
        getData(1, true);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        if (hasNextPage) {
            // The page is advanced before the request; getData's error path undoes it.
            mPageNum++;
            getData(2, false);
        } else {

            // No request is made when hasNextPage is false; the footer closes and a toast is
            // shown.
            mPullToRefreshView.onFooterRefreshComplete();
            Logger.toast(getString(R.string.no_more_data));
        }
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgShow1:
                    showSelectedPic(v.getTag(R.id.url).toString());
                    break;
                default:
                    break;
            }
        }
    };

    private void showSelectedPic(String urlSelected) {

        ArrayList<String> listUrl = new ArrayList<String>();
        listUrl.add(urlSelected);

        Intent intent = new Intent(this, ImageSliderActivity.class);
        intent.putStringArrayListExtra("image_list", listUrl);
        intent.putExtra("init_pos", 0);
        // This passes type 1 and omits the gameId, data and paytype extras that the grid screen
        // sends.
        intent.putExtra("type", 1);

        intent.putExtra("message_status", 0);
        startActivity(intent);
    }


    /**
     * List adapter over the activity's photo array, drawing each entry's "url" at imgWidth by
     * imgHeight.
     */
    class GamePicturesSearchAdapter extends BaseAdapter {

        private static final String TAG = "GamePicturesSearchAdapter";

        private LayoutInflater inflater;

        JSONArray mArray;

        BaseActivity mContext;

        boolean isNull = false;

        View.OnClickListener mListener;

        public GamePicturesSearchAdapter(BaseActivity context,
                                         View.OnClickListener listener) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            mListener = listener;
        }

        @Override
        public int getCount() {
            return mArray != null ? mArray.length() : 0;
        }

        @Override
        public Object getItem(int i) {
            try {
                // Returns null past the end of the array or when the get fails.
                if (mArray.length() > i) {
                    return mArray.get(i);
                }
            } catch (Exception e) {
                Logger.error(LOGLEVEL, TAG, e);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public void initData(JSONArray pArray) {
            mArray = pArray;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // New rows are inflated and wired once; recycled rows reuse their holder and listener.
            if (view == null) {
                view = inflater.inflate(R.layout.gamepicture_search_item,
                        viewGroup, false);
                ViewHolder vh = new ViewHolder();
                vh.imgShow1 = (ImageView) view.findViewById(R.id.imgShow1);
                vh.imgShow1.setOnClickListener(mListener);
                view.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) view.getTag();
            JSONObject item = (JSONObject) getItem(i);
            try {
                // The tag keeps the full URL for taps, while the loader gets a resized one: with
                // 1020 by 680, "_0_0.jpg" becomes "_2_1020x680.jpg".
                String urlStr = Setting.getServer(Setting.IMAGE_SERVER_KEY) + item.getString("url");
                vh.imgShow1.setTag(R.id.url, urlStr);
                mImageLoader.displayImage(urlStr.replace("_0_0.", "_2_" + imgWidth + "x" + imgHeight + "."), vh.imgShow1);
            } catch (Exception e) {
                Logger.error(LOGLEVEL, TAG, e);
            }

            return view;
        }

        private class ViewHolder {
            ImageView imgShow1;
        }

    }

}
