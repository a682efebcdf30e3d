/*
 * Shows the user's activity timeline as a paged list that loads more when the list is pulled up.
 * Each reply is filtered to the entry types that PersonalCenterAdapter lists in mTypes, then
 * appended to mCenters. When filtering leaves fewer than a page of rows and more server pages
 * remain, the next page is requested automatically. The activity shares the loading dialog, page
 * counters and accumulated array across these chained requests.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PersonalCenterAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的足迹
 */
public class MyTrackActivity extends BaseActivity implements
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private ListView mListView;
    private PullToRefreshView mPullToRefreshView;
    private PersonalCenterAdapter mAdapter;
    /**
     * Accumulates the filtered timeline entries. Page 1 replaces it, and later pages append to it.
     */
    private JSONArray mCenters;

    private int mPageNum;
    private int mPageSize;
    private int mTotalPage;
    private MyPage myPage=new MyPage();
    Dialog MyDialog;
    /**
     * Counts entries kept across one _getData call, including any automatic follow-up pages.
     */
    private int timeLinesLength;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_track);

        // 初始化界面、获取数据
        __initView();
        __initEvent();
        // The dialog is created once and reused. _getData shows it and each callback dismisses it.
        MyDialog = DialogUtil.createLoadingDialog(this, "数据载入中...");
        _getData(mPageNum, 0);
    }

    /**
     * 初始化列表视图
     */
    private void __initView() {
        setTopBarBack("我的足迹");
        mListView = (ListView) findViewById(R.id.listPersonalCenter);
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setMode(2);

        mPageNum = 1;
        mPageSize = 10;
        mTotalPage = 10000;

        mCenters = new JSONArray();
        mAdapter = new PersonalCenterAdapter(mCenters, this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * 初始化事件处理
     */
    private void __initEvent() {
        mPullToRefreshView.setOnFooterRefreshListener(this);
    }

    private void _getData(int pageNum, final int pullMode) {
        MyDialog.show();
        // The count is reset once per user-triggered load, so chained automatic fetches add to the
        // same total.
        timeLinesLength=0;
        // The pageNum argument is not passed on. mPageNum is used, which the callers have already
        // set.
        __getDataTimeLine(mPageNum, pullMode);
    }

    public void __getDataTimeLine(final int pageNum, final int pullMode) {
        myPage.getUserTimeline(getNetcallTag(),
                        prepareCallBack(new ICallback() {
                            @Override
                            public void handle(int retCode, boolean error,
                                               JSONObject object) throws JSONException {
                                JSONArray timelines;
                                if (object.has("timelines")) {
                                    timelines = object.getJSONArray("timelines");
                                } else {
                                    timelines = new JSONArray();
                                }
                                // For example, a count of 25 with a page size of 10 gives 2.5,
                                // which rounds up to 3 pages.
                                double numPage = 1.0 * object.getInt("count")
                                        / mPageSize;
                                mTotalPage = (int) Math.ceil(numPage);
                                int length = timelines.length();
                                if(pageNum==1) {
                                    mCenters = new JSONArray();
                                }
                                for (int i = 0; i < length; i++) {
                                    //判断是否是显示图标
                                    JSONObject _obj = timelines.getJSONObject(i);
                                    // Only entries whose "type" value is a key in the adapter's
                                    // mTypes map are kept. Others are dropped and are not counted.
                                    if (mAdapter.mTypes.containsKey(_obj.get("type"))) {
                                        mCenters.put(_obj);
                                        timeLinesLength++;
                                    }
                                }
                                // 数据刷新
                                mAdapter.initData(mCenters);
                                // Only bit 2 (a footer load) is checked. A header load (1) or
                                // first load (0) does nothing here.
                                if ((pullMode & 2) != 0) {
                                    mPullToRefreshView.onFooterRefreshComplete();
                                }
                                MyDialog.dismiss();
                                //如果返回个数小于PageSize 那么自动获取下一页
                                if(timeLinesLength < mPageSize && mPageNum<mTotalPage && mCenters.length() <mPageSize){
                                    mPageNum ++;
                                    __getDataTimeLine(mPageNum, pullMode);
                                }
                            }
                        }), Setting.getUserId(), Setting.getPassport(),
                pageNum, mPageSize);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPageNum++;

        // mPageNum is raised before the check, so it moves past mTotalPage on each extra pull once
        // the last page has loaded.
        if (mPageNum <= mTotalPage) {
            // 数据更新
            _getData(mPageNum, 2);
        } else {
            mPullToRefreshView.onFooterRefreshComplete();
            Logger.toast(getString(R.string.no_more_data));
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // 最新信息获取
        mPageNum = 1;
        // Page 1 makes the callback start a new mCenters array instead of appending.
        _getData(mPageNum, 1);
    }

}
