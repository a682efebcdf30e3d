/*
 * Shows a paged two-column grid of photos for the game whose id arrives in the "gameId" intent
 * extra. Pages are loaded through GamePage.GetUserGamePhoto, and each later page is appended to
 * one shared JSONArray that the inner adapter reads. onCreate reads the extra, resets paging,
 * wires the views and requests page 1. Pulling the header reloads page 1, and pulling the footer
 * advances mPageNum while the known total exceeds what is loaded. Tapping a thumbnail opens
 * ImageSliderActivity with that one full URL, while the search icon or the keyboard search action
 * sends the trimmed text to GamePicturesSearchActivity.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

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

public class GamePicturesActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private static final String TAG = "GamePicturesActivity";

    private static final int LOGLEVEL = 4;

    private GamePage mGamePage = new GamePage();

    /**
     * Created in onCreate before the first getData call; getData shows it unconditionally, so it
     * must exist before any request.
     */
    Dialog MyDialog = null;

    private ImageView mImgSearch;
    private TextView mTxtPicCount;
    private EditText mEitGameNo;
    private GridView mGvMyPicture;

    private PullToRefreshView mPullToRefreshView;
    private GamePicturesAdapter mAdapter;

    private MyImageLoader mImageLoader;

    /**
     * Read from the intent in onCreate and passed as-is to every request and to both launched
     * activities.
     */
    private String gameId = "";
    /**
     * mPageNum is the 1-based page the next request asks for; mCount is the total taken from
     * "count" and is only updated when page 1 loads.
     */
    private int mPageNum, mPageSize, mCount;
    /**
     * Holds every photo loaded so far: page 1 replaces it, later pages are appended, and the
     * adapter holds this same array object.
     */
    private JSONArray mPhotoArray;
    private boolean hasNextPage = true;

    /**
     * Worked example: on a 1080-pixel-wide screen where dip2px(25) gives 75, imgWidth is (1080 -
     * 75) / 2 = 502 after integer division.
     */
    private int imgWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamepicture);

        gameId = getIntent().getStringExtra("gameId");

        mPageNum = 1;
        mPageSize = 10;
        mCount = 0;

        initView();
        initEvent();

        mImageLoader = MyApplication.getImageLoader();
        MyDialog = DialogUtil.createLoadingDialog(this, "数据加载中...");

        // two columns per row
        imgWidth = (Setting.sScreenWidthPix - DensityUtil.dip2px(25.0F)) / 2;

        // Mode 0 sets neither refresh bit, so this first load never calls a refresh-complete
        // method; a header pull instead passes mode 1 with isForce true.
        getData(0, false);
    }
    // 初始化视图控件

    private void initView() {

        mImgSearch = (ImageView) findViewById(R.id.imgSearch);
        mTxtPicCount = (TextView) findViewById(R.id.txtPicCount);
        mEitGameNo = (EditText) findViewById(R.id.eitGameNo);
        mGvMyPicture = (GridView) findViewById(R.id.gvMyPicture);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setMode(3);
    }

    // 初始化事件
    private void initEvent() {

        mImgSearch.setOnClickListener(mClickListener);

        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        mEitGameNo.setOnEditorActionListener(onEditorActionListener);

        findViewById(R.id.imgBack).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

        // One listener serves both the search icon and every thumbnail, choosing the action by
        // view id.
        mAdapter = new GamePicturesAdapter(this, mClickListener);
        mGvMyPicture.setAdapter(mAdapter);
    }

    // pMode bit 2: footer refresh, bit 1: header refresh
    private void getData(final int pMode, boolean isForce) {
        // The loading dialog is shown before every request and dismissed in finally, even
        // when parsing fails.
        MyDialog.show();

        // The request is built from mPageNum as it stands now, so callers must set the page first;
        // the callback reads mPageNum again to choose between replacing and appending.
        mGamePage.GetUserGamePhoto(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int id, boolean isCache, JSONObject json)
                    throws JSONException {
                try {
                    JSONArray array = json.getJSONArray("photos");

                    // An empty first page swaps the pull view for the empty layout and returns
                    // early; finally still dismisses the dialog.
                    if (mPageNum == 1) {

                        if (array.length() == 0) {

                            findViewById(R.id.layListEmpty).setVisibility(
                                    View.VISIBLE);
                            mPullToRefreshView.setVisibility(View.GONE);
                            return;
                        }

                        mPhotoArray = array;
                        mCount = json.getInt("count");
                        mTxtPicCount.setText(mCount + "张照片");

                    } else {
                        // Appends into the array the adapter already holds, so initData below
                        // mainly triggers a redraw.
                        for (int j = 0, len = array.length(); j < len; j++) {
                            mPhotoArray.put(array.get(j));
                        }
                    }

                    mAdapter.initData(mPhotoArray);

                    // With count 23 and 10 per page, loaded lengths of 10 and 20 keep paging on;
                    // after page 3 the length is 23 and paging stops.
                    if (mCount > mPhotoArray.length()) {
                        hasNextPage = true;
                    } else {
                        hasNextPage = false;
                    }

                    // The footer bit is tested first, so mode 3 completes only the footer, and
                    // mode 0 completes neither.
                    if ((pMode & 2) != 0) {
                        mPullToRefreshView.onFooterRefreshComplete();
                    } else if ((pMode & 1) != 0) {
                        mPullToRefreshView.onHeaderRefreshComplete();
                    }

                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                    // A failed footer load steps the page back so the next footer pull asks for
                    // the same page again; the page never drops below 1.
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
        }), gameId, "", mPageNum, mPageSize, isForce);

    }

    /**
     * Only IME_ACTION_SEARCH starts a search, but returning true consumes every editor action.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {

            switch (actionId) {

                case EditorInfo.IME_ACTION_SEARCH:
                    showSearchActivity(tv.getText().toString().trim());
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Resetting to page 1 makes the callback replace the array instead of appending.
        mPageNum = 1;
        getData(1, true);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        if (hasNextPage) {
            // The page is advanced before the request; the error path in getData undoes this.
            mPageNum++;
            getData(2, false);
        } else {

            // With no more pages the footer is closed at once and a toast shown, and no request is
            // made.
            mPullToRefreshView.onFooterRefreshComplete();
            Logger.toast(getString(R.string.no_more_data));
        }
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgSearch:
                    showSearchActivity(mEitGameNo.getText().toString().trim());
                    break;
                case R.id.imgShow1:
                    // The full URL was stored on the thumbnail under R.id.url in the adapter's
                    // getView.
                    showSelectedPic(v.getTag(R.id.url).toString());
                    break;
                default:
                    break;
            }
        }
    };

    private void showSelectedPic(String urlSelected) {

        // Only the chosen image is passed, so the slider gets a one-item list starting at position
        // 0.
        ArrayList<String> listUrl = new ArrayList<String>();
        listUrl.add(urlSelected);

        Intent intent = new Intent(this, ImageSliderActivity.class);
        intent.putStringArrayListExtra("image_list", listUrl);
        intent.putExtra("init_pos", 0);
        intent.putExtra("type", 0);
        intent.putExtra("data", ImageSliderActivity.SHOWQDS);
        intent.putExtra("paytype", 1);
        intent.putExtra("message_status", 0);
        intent.putExtra("gameId", gameId);
        startActivity(intent);
    }

    private void showSearchActivity(String queryString) {
        // Empty input, including whitespace-only text after the callers' trim, starts nothing.
        if (!"".equals(queryString)) {
            startActivity(new Intent(this, GamePicturesSearchActivity.class)
                    .putExtra("gameId", gameId).putExtra("query", queryString)
            );
        }
    }


    /**
     * Grid adapter over the activity's photo array; it renders each entry's "url" into one
     * ImageView using the outer mImageLoader and imgWidth.
     */
    class GamePicturesAdapter extends BaseAdapter {

        private static final String TAG = "GamePicturesAdapter";

        private LayoutInflater inflater;

        JSONArray mArray;

        BaseActivity mContext;

        boolean isNull = false;

        View.OnClickListener mListener;

        public GamePicturesAdapter(BaseActivity context,
                                   View.OnClickListener listener) {
            mContext = context;
            inflater = LayoutInflater.from(context);
            mListener = listener;
        }

        @Override
        public int getCount() {
            // Zero until initData is first called.
            return mArray != null ? mArray.length() : 0;
        }

        @Override
        public Object getItem(int i) {
            try {
                // An index past the end returns null, and a failed get is logged and also yields
                // null.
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

        /**
         * Keeps the array by reference; the activity appends to the same array and calls this
         * again to notify the grid.
         */
        public void initData(JSONArray pArray) {
            mArray = pArray;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Inflation and listener wiring happen only for new views; recycled views keep their
            // holder and listener.
            if (view == null) {
                view = inflater.inflate(R.layout.gamepicture_item, viewGroup,
                        false);
                ViewHolder vh = new ViewHolder();
                vh.imgShow1 = (ImageView) view.findViewById(R.id.imgShow1);
                vh.imgShow1.setOnClickListener(mListener);
                view.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) view.getTag();
            JSONObject item = (JSONObject) getItem(i);
            try {
                // The tag keeps the full URL for the tap handler while the loader gets a resized
                // variant: with imgWidth 502, "_0_0.jpg" becomes "_2_502x502.jpg"; a URL without
                // "_0_0." is loaded unchanged.
                String urlStr = Setting.getServer(Setting.IMAGE_SERVER_KEY) + item.getString("url");
                vh.imgShow1.setTag(R.id.url, urlStr);
                mImageLoader.displayImage(urlStr.replace("_0_0.", "_2_" + imgWidth + "x" + imgWidth + "."), vh.imgShow1);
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
