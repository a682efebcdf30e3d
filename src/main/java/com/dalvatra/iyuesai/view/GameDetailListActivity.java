/*
 * Shows one game's detail screen as a ViewPager of up to four pages: a home timeline, a menu list,
 * news and notices. onCreate finds the views and wires listeners, then requests the game info and
 * the first timeline page; the info callback decides which tabs exist, rebuilds the pager and
 * fills the home header, while the timeline callback fills the home list and closes the shared
 * loading dialog. News and notices are fetched on the first selection of their tab, and
 * pull-to-refresh header and footer events reload page 1 or advance per-list page counters. Clicks
 * from this activity's views, and from the adapters that receive this activity as listener, meet
 * in onClick, which reads ids and names from view tags.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.GameAdapter;
import com.dalvatra.iyuesai.helper.GameDetailAdapter;
import com.dalvatra.iyuesai.helper.GameDetailMenuAdapter;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.NewsAdapter;
import com.dalvatra.iyuesai.helper.NoticeAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click and pull-refresh listener interfaces so every list, adapter and pull view
 * in the screen reports back to this single instance.
 */
public class GameDetailListActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {

    private static final String TAG = "GameDetailListActivity";
    private static final int LOGLEVEL = 4;
    /**
     * Stays 0 because __getDetail adds the home page to the page list first in every layout.
     */
    private static final int GAME_HOME = 0;
    /**
     * Not final because __getDetail reassigns these to the ViewPager position of each visible tab.
     * Each instance of this activity keeps its own values.
     */
    private int GAME_MENUS = 1;
    private int GAME_NEWS = 2;
    private int GAME_NOTICE = 3;
    /**
     * Read from the "gameId" intent extra, falling back to 0; it is sent with every request and
     * used to look up follow and signup status.
     */
    private int mGameId;// 赛事id
    private String mGameName;
    private PullToRefreshView mPullToRefreshView;
    private PullToRefreshView mPullToRefreshView_news;
    private PullToRefreshView mPullToRefreshView_notices;
    private View mLayGBProgress;
    private ListView mGameListView, mGameMenuListView, mGameNewsListView,
            mGameNoticesListView;
    private ImageView mImgAction;
    private ImageView mImgGBtotopic;// 发起话题
    private ImageView mImgGBRegister;// 赛事报名
    private ImageView mImgInvite;// 邀请赛友
    private View mLayGameImage;
    private ImageView mImgGameStatus;// 赛事状态图标
    private ImageView mImgGameImage;// 赛事图像
    private TextView mTxtGameTitle;// 赛事标题
    private TextView mTxtGameTimeing;// 赛事时间
    private TextView mTxtGamePlace;// 赛事地点
    private TextView mTxtGamePrice;// 报名费用
    private TextView mTxtGameRegisterC;// 报名人数
    private TextView mTxtGameRegisterMax;// 报名人数上限
    private TextView mTxtGameRegHasNum;// 剩余人数
    /**
     * Timeline items shown on the home page; a page-1 response replaces it and later pages are
     * appended to it.
     */
    private JSONArray mGamesDetail;// 赛事详情
    private GameDetailAdapter mAdapter;// 赛事列表
    /**
     * Filled from the "menus" field of the game info and bound to the menu adapter the first time
     * the menus tab is selected.
     */
    private JSONArray mGamesMenus;// 赛事流程
    private JSONArray mNewsMenus;// 赛事新闻
    private JSONArray mNoticesMenus;// 赛事通知
    private NewsAdapter mNewsAdapter;
    private NoticeAdapter mNoticesAdapter;
    private GamePage mGamePage = new GamePage();

    private GameDetailMenuAdapter mMenuAdapter;
    private TextView mTxtTitle1, mTxtTitle2, mTxtTitle3, mTxtTitle4;
    private View mViewTitleTag1, mViewTitleTag2, mViewTitleTag3, mViewTitleTag4;
    private ViewPager mVpGameDetail;
    private MyViewPagerAdapter mvpAdapter;
    private View viewGameHome, viewGameMenus, viewGameNews, viewGameNotices;
    private int mGameDate = 1;
    /**
     * Game state from the server; onClick and __showGBRegister use it to choose between the group
     * screen, the registration dialog and the not-started or ended alerts.
     */
    private int mState = 5;
    private View mLayGameHomeHead;
    private boolean isFirst = true;
    /**
     * Cleared by nextGetData once the timeline fills the list height, which stops further
     * automatic page loads on focus changes.
     */
    private boolean nextSend = true;
    /**
     * Timeline paging: current page, page size and page total, where the total is replaced by
     * ceil(count / size) once a response arrives.
     */
    int mPageNum;
    int mPageSize;
    int mTotalPage;
    int mPageNum_news;
    int mPageSize_news;
    int mTotalPage_news;
    int mPageNum_notices;
    int mPageSize_notices;
    int mTotalPage_notices;
    /**
     * Last ViewPager position reported by the page listener.
     */
    private int mType;
    /**
     * HTML text shown inside the registration dialog.
     */
    private String mAnnounce;
    /**
     * Each flag makes its tab load or bind data only on its first selection.
     */
    private boolean isFirstShow_menus = true;
    private boolean isFirstShow_news = true;
    private boolean isFirstShow_notice = true;
    /**
     * Pages handed to the ViewPager adapter; __getDetail rebuilds this list from the server's hide
     * flags.
     */
    private ArrayList<View> mListViews = new ArrayList<View>();
    /**
     * Running count of timeline items across the pages fetched in one automatic chain; reset to 0
     * when the chain stops.
     */
    private int timeLineSize = 0;
    Dialog MyDialog;
    /**
     * Copied from the game info and passed on to GameGroupActivity.
     */
    private int mNeedCheck = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamedetail_viewpager);
        mGameId = getIntent().getIntExtra("gameId", 0);
        mPageNum = 1;
        mPageSize = 30;
        // A large placeholder total lets paging checks pass before the first count arrives, e.g. a
        // footer pull before any response compares against 10000.
        mTotalPage = 10000;
        mPageNum_news = 1;
        mPageSize_news = 10;
        mTotalPage_news = 10000;
        mPageNum_notices = 1;
        mPageSize_notices = 10;
        mTotalPage_notices = 10000;
        mType = 0;
        // The loading dialog is created for each activity instance. It is shown by
        // __getDetail and footer refreshes, and closed by the timeline callback.
        MyDialog = DialogUtil.createLoadingDialog(this, "数据载入中...");
        // Views must be found before __initEvent attaches listeners to them, and MyDialog must
        // exist before __getDetail calls show on it.
        __initView();
        __initEvent();
        __getDetail(mPageNum, mGameId, 1);
        __getTimeLineData(mGameId, mPageNum, 1, false);
    }

    private void __initView() {
        setTopBarBack("赛事详情");
        mImgAction = (ImageView) findViewById(R.id.imgAction);
        mImgAction.setVisibility(View.VISIBLE);
        mTxtTitle1 = (TextView) findViewById(R.id.txtTitle1);
        mTxtTitle2 = (TextView) findViewById(R.id.txtTitle2);
        mTxtTitle3 = (TextView) findViewById(R.id.txtTitle3);
        mTxtTitle4 = (TextView) findViewById(R.id.txtTitle4);

        mViewTitleTag1 = findViewById(R.id.viewTitleTag1);
        mViewTitleTag2 = findViewById(R.id.viewTitleTag2);
        mViewTitleTag3 = findViewById(R.id.viewTitleTag3);
        mViewTitleTag4 = findViewById(R.id.viewTitleTag4);

        mVpGameDetail = (ViewPager) findViewById(R.id.vpGameDetail);

        mImgGBtotopic = (ImageView) findViewById(R.id.imgGBtotopic);
        mImgGBRegister = (ImageView) findViewById(R.id.imgGBRegister);
        mImgInvite = (ImageView) findViewById(R.id.imgInvite);
        // All four pages are inflated up front, but only the home page joins the pager list here;
        // __getDetail adds the others once it knows which tabs are visible.
        viewGameHome = View.inflate(this, R.layout.gamedetail_list, null);
        viewGameMenus = View.inflate(this, R.layout.gamedetail_menus, null);
        viewGameNews = View.inflate(this, R.layout.gamedetail_news, null);
        viewGameNotices = View.inflate(this, R.layout.gamedetail_notice, null);
        mListViews.add(viewGameHome);
        mLayGameHomeHead = View.inflate(this, R.layout.gamedetail_list_head,
                null);
        mGameListView = (ListView) viewGameHome.findViewById(R.id.listGameDetail);
        // The header must be added before the list receives an adapter, which happens later in the
        // timeline callback; on older Android versions ListView rejects a header added after
        // setAdapter.
        mGameListView.addHeaderView(mLayGameHomeHead);
        mPullToRefreshView = (PullToRefreshView) viewGameHome
                .findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setMode(3);
        mLayGBProgress = viewGameHome.findViewById(R.id.layProgress);

        mImgGameStatus = (ImageView) mLayGameHomeHead
                .findViewById(R.id.imgGameStatus);
        mLayGameImage = mLayGameHomeHead.findViewById(R.id.layGameImage);
        mImgGameImage = (ImageView) mLayGameHomeHead.findViewById(R.id.imgGameImage);
        mTxtGameTitle = (TextView) mLayGameHomeHead.findViewById(R.id.txtGameTitle);
        mTxtGameTimeing = (TextView) mLayGameHomeHead.findViewById(R.id.txtGameTimeing);
        mTxtGamePlace = (TextView) mLayGameHomeHead.findViewById(R.id.txtGamePlace);
        mTxtGamePrice = (TextView) mLayGameHomeHead.findViewById(R.id.txtGamePrice);
        mTxtGameRegisterC = (TextView) mLayGameHomeHead.findViewById(R.id.txtGameRegisterCount);
        mTxtGameRegisterMax = (TextView) mLayGameHomeHead.findViewById(R.id.txtGameRegisterMax);
        mTxtGameRegHasNum = (TextView) mLayGameHomeHead.findViewById(R.id.txtGameRegHasNum);
        mGameMenuListView = (ListView) viewGameMenus.findViewById(R.id.listGameMenu);
        // 赛事新闻
        mGameNewsListView = (ListView) viewGameNews.findViewById(R.id.listNews);
        mPullToRefreshView_news = (PullToRefreshView) viewGameNews
                .findViewById(R.id.main_pull_refresh_view_news);
        mPullToRefreshView_news.setMode(2);
        // 赛事通知
        mGameNoticesListView = (ListView) viewGameNotices
                .findViewById(R.id.listNotice);
        mPullToRefreshView_notices = (PullToRefreshView) viewGameNotices
                .findViewById(R.id.main_pull_refresh_view_notices);
        mPullToRefreshView_notices.setMode(2);
        // A game already in the followed set shows the followed icon with clicks disabled;
        // otherwise the tag carries the game id so the imgAction case in onClick starts a follow.
        if (MyPage.sGamesId.contains(mGameId)) {
            mImgAction.setOnClickListener(null);
            mImgAction.setImageResource(R.drawable.icon_addfollowis);
        } else {
            mImgAction.setTag(R.id.key, mGameId);
            mImgAction.setOnClickListener(this);
            mImgAction.setImageResource(R.drawable.icon_addfollow);
        }
    }

    private void __initEvent() {
        mTxtTitle1.setOnClickListener(this);
        mTxtTitle2.setOnClickListener(this);
        mTxtTitle3.setOnClickListener(this);
        mTxtTitle4.setOnClickListener(this);

        mImgGBRegister.setOnClickListener(this);
        mImgGBtotopic.setOnClickListener(this);
        mImgInvite.setOnClickListener(this);
        // The home pull view reports both header and footer refreshes, while the news and notices
        // views register only footer listeners.
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView_news.setOnFooterRefreshListener(this);
        mPullToRefreshView_notices.setOnFooterRefreshListener(this);

        // The three arrays are still null at this point because no response has arrived; the
        // adapters receive data later through init or initData.
        mMenuAdapter = new GameDetailMenuAdapter(mGamesMenus, this, this);
        mGameMenuListView.setAdapter(mMenuAdapter);
        mNewsAdapter = new NewsAdapter(mNewsMenus, this);
        mGameNewsListView.setAdapter(mNewsAdapter);

        mNoticesAdapter = new NoticeAdapter(mNoticesMenus, this);
        mGameNoticesListView.setAdapter(mNoticesAdapter);

        // Positions are compared with GAME_MENUS, GAME_NEWS and GAME_NOTICE, which __getDetail
        // sets to real page indexes; a hidden tab holds 5, 6 or 7, which no page position matches.
        mVpGameDetail.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mType = position;
                if (position == GAME_HOME) {
                    barSelectStyle(GAME_HOME);
                } else if (position == GAME_MENUS) {
                    barSelectStyle(GAME_MENUS);
                    if (isFirstShow_menus) {
                        isFirstShow_menus = false;
                        // An empty or absent menu array hides the menu list instead of binding it.
                        if (mGamesMenus == null || mGamesMenus.length() == 0) {
                            mGameMenuListView.setVisibility(View.GONE);
                        } else
                            mMenuAdapter.init(mGamesMenus);
                    }
                } else if (position == GAME_NEWS) {
                    barSelectStyle(GAME_NEWS);
                    if (isFirstShow_news) {
                        isFirstShow_news = false;
                        // Always starts news from page 1 with header pull mode, so the callback
                        // builds a fresh array.
                        __getGame_news(mGameId, 1, mPageSize_news, 1);
                    }
                } else if (position == GAME_NOTICE) {
                    barSelectStyle(GAME_NOTICE);
                    if (isFirstShow_notice) {
                        isFirstShow_notice = false;
                        __getGame_notices(mGameId, 1, mPageSize_news, 1);
                    }
                }
            }
        });

    }

    /**
     * 拉取流程.<BR>
     */
    private void __getTimeLineData(int gameId, final int pageNum, final int pullMode, final boolean isByHand) {

        // The callback works out the page total as ceil(count / mPageSize), e.g. count 65 with
        // size 30 gives 2.17, so 3 pages; page 1 replaces the data and builds a new adapter that
        // takes the response's gameId, and other pages append to the existing array.
        mGamePage.getGameTimeline(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response)
                    throws JSONException {
                JSONArray _mTemp = response.getJSONArray("timelines");
                // Multiplying by 1.0 forces floating-point division so Math.ceil can round up a
                // partial page; plain int division would drop it.
                double sum = response.getInt("count") * 1.0;
                double numPage = sum / mPageSize;
                mTotalPage = (int) Math.ceil(numPage);
                try {
                    // Appending relies on mGamesDetail and mAdapter having been created by an
                    // earlier page-1 response.
                    if (pageNum != 1) {
                        for (int i = 0, size = _mTemp.length(); i < size; i++) {
                            mGamesDetail.put(_mTemp.getJSONObject(i));
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mGamesDetail = _mTemp;
                        mAdapter = new GameDetailAdapter(mGamesDetail,
                                GameDetailListActivity.this, response
                                .getString("gameId"), GameDetailListActivity.this);
                        mGameListView.setAdapter(mAdapter);
                    }
                    // Bit 1 marks a header refresh and bit 2 a footer refresh; when both are set,
                    // as with mode 3, only the header completion is signalled.
                    if ((pullMode & 1) != 0) {
                        mPullToRefreshView.onHeaderRefreshComplete();
                    } else if ((pullMode & 2) != 0) {
                        mPullToRefreshView.onFooterRefreshComplete();
                    }
                    // 条目太少时继续拉取下一页
                    timeLineSize += _mTemp.length();
                    // Keeps chaining footer-mode requests while the running total is at most 4
                    // items and pages remain, e.g. page 1 returns 3 of count 40 (2 pages), so page
                    // 2 is fetched; the loading dialog is dismissed only when the chain stops. The
                    // check uses the field mPageNum rather than the pageNum argument.
                    if (timeLineSize <= 4 && mPageNum < mTotalPage) {
                        mPageNum++;
                        mLayGBProgress.setVisibility(View.VISIBLE);
                        __getTimeLineData(mGameId, mPageNum, 2, false);
                    } else {
                        timeLineSize = 0;
                        MyDialog.dismiss();
                        mLayGBProgress.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                }
            }
        }), gameId, Setting.getLoginName(), Setting.getPassport(), pageNum, mPageSize, pullMode != 0);
    }

    /**
     * Loads another timeline page while the list does not yet fill its height, judged after layout
     * from the last visible child.
     */
    private void nextGetData() {
        if (nextSend && mPageNum <= mTotalPage) {
            // With no children the index is -1 and nothing happens.
            int _cnt = mGameListView.getChildCount() - 1;
            if (_cnt >= 0) {
                View _v = mGameListView.getChildAt(_cnt);
                // A bottom at least 10 px above the list's bottom means empty space remains, e.g.
                // height 800 and last bottom 600 (≤ 790) triggers a fetch; otherwise auto-loading
                // stops and the footer is enabled for manual paging.
                if (_v.getBottom() <= (mGameListView.getHeight() - 10)) {
                    mLayGBProgress.setVisibility(View.VISIBLE);
                    mPageNum++;
                    __getTimeLineData(mGameId, mPageNum, 2, false);
                } else {
                    nextSend = false;
                    mPullToRefreshView.enableFooterView();
                }
            }
        }
    }

    // 初始化顶部各个菜单样式
    private void barSelectStyle(int type) {
        // Each of the four tabs is compared with type: the match gets orange text and an orange
        // underline, the rest black text and a white underline. The first check uses literal 0,
        // the value of GAME_HOME.
        if (type == 0) {
            mTxtTitle1.setTextColor(getResources().getColor(R.color.orange));
            mViewTitleTag1.setBackgroundColor(getResources().getColor(
                    R.color.orange));
        } else {
            mTxtTitle1.setTextColor(getResources().getColor(R.color.black));
            mViewTitleTag1.setBackgroundColor(getResources().getColor(
                    R.color.white));
        }
        if (type == GAME_MENUS) {
            mTxtTitle2.setTextColor(getResources().getColor(R.color.orange));
            mViewTitleTag2.setBackgroundColor(getResources().getColor(
                    R.color.orange));
        } else {
            mTxtTitle2.setTextColor(getResources().getColor(R.color.black));
            mViewTitleTag2.setBackgroundColor(getResources().getColor(
                    R.color.white));
        }
        if (type == GAME_NEWS) {
            mTxtTitle3.setTextColor(getResources().getColor(R.color.orange));
            mViewTitleTag3.setBackgroundColor(getResources().getColor(
                    R.color.orange));
        } else {
            mTxtTitle3.setTextColor(getResources().getColor(R.color.black));
            mViewTitleTag3.setBackgroundColor(getResources().getColor(
                    R.color.white));
        }
        if (type == GAME_NOTICE) {
            mTxtTitle4.setTextColor(getResources().getColor(R.color.orange));
            mViewTitleTag4.setBackgroundColor(getResources().getColor(
                    R.color.orange));
        } else {
            mTxtTitle4.setTextColor(getResources().getColor(R.color.black));
            mViewTitleTag4.setBackgroundColor(getResources().getColor(
                    R.color.white));
        }

    }

    /**
     * 从server端获取最新数据.<BR>
     */
    private void __getDetail(int pageNum, final int gameId, int pullMode) {
        // Shows the shared dialog; this callback does not dismiss it, the timeline callback does.
        MyDialog.show();
        mGamePage.getGameInfo(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response)
                    throws JSONException {
                // Home stays at position 0 and each visible tab takes the next index, e.g.
                // hideContent 0, hideNews 1, hideNotice 0 gives menus 1, news 6, notice 2 and
                // pages [home, menus, notices].
                try {
                    // 页面位置按显示的页签依次编号
                    mListViews = new ArrayList<View>();
                    mListViews.add(viewGameHome);
                    int _index = 1;
                    if (response.getInt("hideContent") == 1) {
                        GAME_MENUS = 5;
                        mTxtTitle2.setVisibility(View.GONE);
                        mViewTitleTag2.setVisibility(View.GONE);
                    } else {
                        GAME_MENUS = _index;
                        _index++;
                        mTxtTitle2.setVisibility(View.VISIBLE);
                        mListViews.add(viewGameMenus);
                    }
                    if (response.getInt("hideNews") == 1) {
                        GAME_NEWS = 6;
                        mTxtTitle3.setVisibility(View.GONE);
                        mViewTitleTag3.setVisibility(View.GONE);
                    } else {
                        GAME_NEWS = _index;
                        _index++;
                        mTxtTitle3.setVisibility(View.VISIBLE);
                        mListViews.add(viewGameNews);
                    }
                    if (response.getInt("hideNotice") == 1) {
                        GAME_NOTICE = 7;
                        mTxtTitle4.setVisibility(View.GONE);
                        mViewTitleTag4.setVisibility(View.GONE);
                    } else {
                        GAME_NOTICE = _index;
                        mTxtTitle4.setVisibility(View.VISIBLE);
                        mListViews.add(viewGameNotices);
                    }
                    // A new adapter is built on each call, so a header refresh also resets the
                    // pager's pages.
                    mvpAdapter = new MyViewPagerAdapter(mListViews);
                    mVpGameDetail.setAdapter(mvpAdapter);
                    // The banner defaults to screen width by a third of it, e.g. 1080 × 360.
                    ViewGroup.LayoutParams _gameImageParams = mLayGameImage.getLayoutParams();
                    _gameImageParams.height = Setting.sScreenWidthPix / 3;
                    _gameImageParams.width = Setting.sScreenWidthPix;
                    // A path with a query of the form WxH is rewritten through RegexUtils with
                    // "_2_" plus the query, and the banner height follows the ratio, e.g.
                    // "?600x300" gives ratio 2 and, on a 1080 px screen, height 540. A query that
                    // is not numeric throws, and the outer catch then skips the rest of the
                    // header.
                    String _oldUri = response.getString("image1Path");
                    if (_oldUri.indexOf("?") != -1) {
                        String[] _oldUriStr = _oldUri.split("\\?");
                        if (_oldUriStr.length > 1) {
                            _oldUri = RegexUtils
                                    .getImageNewUri(_oldUriStr[0], "_2_" + _oldUriStr[1]);
                            String[] _XY = _oldUriStr[1].split("x");
                            if (_XY.length > 1) {
                                float _p = Float.parseFloat(_XY[0]) / Float.parseFloat(_XY[1]);
                                _gameImageParams.height = (int) (Setting.sScreenWidthPix / _p);
                            }
                        }
                    }
                    mLayGameImage.setLayoutParams(_gameImageParams);
                    MyApplication.getImageLoader().
                            displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + _oldUri, mImgGameImage);


                    mGameName = response.getString("name");
                    mNeedCheck = response.getInt("needCheck");
                    mTxtGameTitle.setText(mGameName);
                    // 邀请赛友
                    mImgInvite.setTag(R.id.sportTypeName,
                            response.getString("sportTypeName"));
                    mImgInvite.setTag(R.id.name, mGameName);
                    String startDate = response.getString("startDate");
                    String endDate = response.getString("endDate");
                    mTxtGameTimeing.setText(RegexUtils.getDate4(startDate) + "-"
                            + RegexUtils.getDate4(endDate));
                    mTxtGamePlace.setText(response.getString("place"));
                    mTxtGamePrice.setText(response.getString("priceDesc"));
                    // A negative registration count leaves the count text empty.
                    int _sigCount = response.getInt("registerCount");
                    if (_sigCount < 0)
                        mTxtGameRegisterC.setText("");
                    else
                        mTxtGameRegisterC.setText(String.valueOf(_sigCount));
                    // With a positive limit, the remaining places are the limit minus the count,
                    // floored at 0, e.g. limit 100 and count 120 give 0; a limit of 0 shows "--"
                    // and a negative limit shows the no-limit text in both fields.
                    int _maxNumber = response.getInt("maxNumber");
                    if (_maxNumber > 0) {
                        mTxtGameRegisterMax.setText(String.valueOf(_maxNumber));
                        int _hasCount = _maxNumber - _sigCount;
                        if (_hasCount < 0)
                            _hasCount = 0;
                        mTxtGameRegHasNum.setText(String.valueOf(_hasCount));
                    } else if (_maxNumber == 0) {
                        mTxtGameRegisterMax.setText("--");
                        mTxtGameRegHasNum.setText("无限制");
                    } else {
                        mTxtGameRegisterMax.setText("无限制");
                        mTxtGameRegHasNum.setText("无限制");
                    }

                    int _gameDate = RegexUtils.getIntervalDays(null, response.getString("regEndDate"));
                    mGameDate = _gameDate;

                    mState = response.getInt("state");
                    // The state indexes GameAdapter.mStatusImg; a state outside that array throws,
                    // and the outer catch skips the remaining fields, including mAnnounce and
                    // mGamesMenus.
                    mImgGameStatus.setImageResource(GameAdapter.mStatusImg[mState]);

                    // States 4 and 5 swap the register button to the score image; onClick then
                    // routes its clicks to __showGroup.
                    if (mState == 5 || mState == 4) {
                        mImgGBRegister.setImageResource(R.drawable.game_searchscore);
                    } else {
                        // Builds a comma-terminated id list from MyPage.sSignups and searches for
                        // ",id," with a leading comma added, so matches are whole ids, e.g.
                        // ",12,7," contains ",7," but not ",1,". A failure while reading the list
                        // is logged and leaves the button in its unregistered form.
                        String mRegisterGameId = "";
                        JSONArray _tempRegGame = MyPage.sSignups;
                        try {
                            for (int i = 0, lens = _tempRegGame.length(); i < lens; i++) {
                                mRegisterGameId = mRegisterGameId + _tempRegGame.getJSONObject(i).getString("gameId") + ",";
                            }
                        } catch (Exception e) {
                            Logger.info(LOGLEVEL, TAG, e.getMessage());
                        }
                        if (("," + mRegisterGameId).indexOf("," + gameId + ",") == -1)
                            mImgGBRegister.setImageResource(R.drawable.game_registration);
                        else {
                            // An already registered game gets the registered icon, and its click
                            // listener is removed.
                            mImgGBRegister.setImageResource(R.drawable.game_registrationis);
                            mImgGBRegister.setOnClickListener(null);
                        }
                    }
                    mAnnounce = response.getString("announce");
                    mGamesMenus = response.getJSONArray("menus");
                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                }
            }
        }), gameId, Setting.getLoginName(), Setting.getPassport(), pullMode != 0);
    }

    private void __getGame_news(int gameId, final int pageNum, int pageSize, final int pullMode) {
        // This local dialog shadows the MyDialog field, so each request opens and closes its own
        // dialog.
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
        int requestSize;
        // Every news page asks for pageSize items. The page
        // total below is still computed with mPageSize_news, e.g. count 25 gives 3 pages.
        if (pageNum == 1)
            requestSize = pageSize;
        else
            requestSize = pageSize;
        mGamePage.getGameNews(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response)
                    throws JSONException {
                try {
                    if (response.has("newss")) {
                        // Without a "newss" key nothing changes apart from the dialog closing.
                        JSONArray data = response.getJSONArray("newss");
                        if (response.has("count")) {
                            int _count = response.getInt("count");
                            // A count of 0 hides the news pull view and returns early; the finally
                            // block still dismisses the dialog.
                            if (_count == 0) {
                                mPullToRefreshView_news.setVisibility(View.GONE);
                                return;
                            }
                            double sum = _count * 1.0;
                            double numPage = sum / mPageSize_news;
                            mTotalPage_news = (int) Math.ceil(numPage);
                        }

                        // Page 1 starts a fresh array, and later pages append before the adapter
                        // is re-initialised with the whole list.
                        if (pageNum == 1)
                            mNewsMenus = new JSONArray();
                        for (int i = 0, lens = data.length(); i < lens; i++) {
                            mNewsMenus.put(data.getJSONObject(i));
                        }
                        mNewsAdapter.initData(mNewsMenus);
                        // The footer bit is checked first here, the reverse of the timeline
                        // callback, so mode 3 completes the footer.
                        if ((pullMode & 2) != 0) {
                            mPullToRefreshView_news.onFooterRefreshComplete();
                        } else if ((pullMode & 1) != 0) {
                            mPullToRefreshView_news.onHeaderRefreshComplete();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                } finally {
                    // Runs on every path, including the early return and caught exceptions, so
                    // each request closes the dialog it opened.
                    MyDialog.dismiss();
                }
            }
        }), gameId, pageNum, requestSize, pullMode != 0);
    }

    /**
     * Mirrors __getGame_news for the "notices" key; the page total uses mPageSize_notices and a
     * count of 0 hides the notices pull view.
     */
    private void __getGame_notices(int gameId, final int pageNum, int pageSize, final int pullMode) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
        mGamePage.getGameNotice(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response)
                    throws JSONException {
                try {
                    if (response.has("notices")) {
                        JSONArray data = response.getJSONArray("notices");
                        if (response.has("count")) {
                            int _count = response.getInt("count");
                            if (_count == 0) {
                                mPullToRefreshView_notices.setVisibility(View.GONE);
                                return;
                            }
                            double sum = _count * 1.0;
                            double numPage = sum / mPageSize_notices;
                            mTotalPage_notices = (int) Math.ceil(numPage);
                        }

                        if (pageNum == 1)
                            mNoticesMenus = new JSONArray();
                        for (int i = 0, lens = data.length(); i < lens; i++) {
                            mNoticesMenus.put(data.getJSONObject(i));
                        }
                        mNoticesAdapter.init(mNoticesMenus);
                        if ((pullMode & 2) != 0) {
                            mPullToRefreshView_notices.onFooterRefreshComplete();
                        } else if ((pullMode & 1) != 0) {
                            mPullToRefreshView_notices.onHeaderRefreshComplete();
                        }
                    }
                } catch (Exception e) {
                    Logger.error(LOGLEVEL, TAG, e);
                } finally {
                    MyDialog.dismiss();
                }
            }
        }), gameId, pageNum, pageSize, pullMode != 0);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids, names and urls for list items come from tags
        // set on those views.
        switch (v.getId()) {
            // An empty user id returns at once and skips the ImageUtil.slider call below;
            // otherwise the key, name and data tags open the friend center.
            case R.id.imgAvatar:
                String userid = v.getTag(R.id.key).toString();// 点击头像显示用户信息
                if (!userid.equals("")) {
                    __showFriendsCenter(userid, v.getTag(R.id.name).toString(), v.getTag(
                            R.id.data).toString());
                    break;
                }
                return;
            case R.id.imgAction:// 关注
                // The initial tag is the Integer game id, which never equals the string "null";
                // after a successful follow the tag becomes "null", so later clicks do nothing.
                if (!v.getTag(R.id.key).equals("null"))
                    __followGame();
                break;
            case R.id.imgGDNewMain:
                __showNewsDetail(v.getTag(R.id.key).toString());
                break;
            case R.id.layGDNotice:
                __showNoticeDetail(v.getTag(R.id.key).toString());
                break;
            case R.id.topicLay:
                // Needs an Integer tag; a tag of another type throws ClassCastException.
                __showTopicDetail((Integer) v.getTag(R.id.key));
                break;
            case R.id.txtGameAction:
                // The tag is parsed as a menu step id and shown with type 0.
                __showMenuDetail(Integer.parseInt(v.getTag(R.id.key).toString()), 0);
                break;
            case R.id.txtTitle1:
                mVpGameDetail.setCurrentItem(0);
                break;
            case R.id.txtTitle2:
                // Jumps to whatever position __getDetail assigned; the titles of hidden tabs are
                // GONE, so their cases are not reached by touch.
                mVpGameDetail.setCurrentItem(GAME_MENUS);
                break;
            case R.id.txtTitle3:
                mVpGameDetail.setCurrentItem(GAME_NEWS);
                break;
            case R.id.txtTitle4:
                mVpGameDetail.setCurrentItem(GAME_NOTICE);
                break;
            case R.id.imgGBtotopic:
                __showTopicList(mGameId, mGameName);
                break;
            case R.id.imgInvite:
                // The name tag is set only once the game info arrives, so earlier taps are
                // ignored.
                if (v.getTag(R.id.name) == null)
                    break;
                inviteGameFriend(String.valueOf(mGameId), v.getTag(R.id.name).toString(),
                        v.getTag(R.id.sportTypeName).toString());
                break;
            // States 4 and 5 open the group screen as a member; every other state goes through the
            // registration rules.
            case R.id.imgGBRegister:
                if (mState == 5 || mState == 4)
                    __showGroup();
                else
                    __showGBRegister();// 报名说明
                break;

            // 赛事新闻
            case R.id.layNewsItem:
                __showNewsDetail(v.getTag(R.id.key).toString());
                break;
            case R.id.txtNoticeTitle:
                __showNoticeDetail(v.getTag(R.id.key).toString());
                break;

        }
        // Runs after every case except the empty-avatar return.
        ImageUtil.slider(this, v);
    }

    private void __showFriendsCenter(String userid, String name, String url) {
        Intent _intent = new Intent(this, FriendsCenterActivity.class);
        _intent.putExtra("userId", userid);
        _intent.putExtra("name", name);
        _intent.putExtra("url", url);
        startActivity(_intent);
    }

    /**
     * Request code passed to startActivityForResult in __showPublish.
     */
    static private final int REQ_CODE_PUBLISH = 1000;

    /**
     * 报名说明.<BR>
     */
    private void __showGBRegister() {
        // Only state 1 opens the registration dialog, sized at 3/4 of the screen width with height
        // 1.2 times that, e.g. 720 gives 540 × 648; states below 1 show the not-started alert and
        // other states the ended alert.
        if (mState == 1) {
            int width = Setting.sScreenWidth * 3 / 4;
            int height = (int) (width * 1.2);
            final WebViewDialog dialog2 = new WebViewDialog(this, width, height,
                    R.layout.gamestatement, R.style.loading_dialog);
            WebView wv = (WebView) dialog2.findViewById(R.id.webViewAgreement);
            TextView txtAgree = (TextView) dialog2.findViewById(R.id.txtAgree);
            // A null base URL loads mAnnounce as standalone HTML.
            wv.loadDataWithBaseURL(null, mAnnounce, "text/html", "utf-8", null);

            ImageView imgCancel = (ImageView) dialog2.findViewById(R.id.imgCancel);
            imgCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog2.dismiss();
                }
            });
            txtAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agreeing opens the group screen as a first-time joiner and closes the
                    // dialog.
                    Intent _intent = new Intent(GameDetailListActivity.this, GameGroupActivity.class);
                    _intent.putExtra("type", 1);// type=1,表示是第一次加入群,2表示已经是群成员
                    _intent.putExtra("gameId", mGameId);
                    _intent.putExtra("needCheck", mNeedCheck);
                    startActivity(_intent);
                    dialog2.dismiss();
                }
            });
            dialog2.show();
        } else if (mState < 1) {
            DialogUtil.alert(this, "敬请期待", "报名还未开始");
        } else {
            DialogUtil.alert(this, "非常抱歉", "报名已经结束");
        }
    }

    private void __showPublish() {
        // Unlogged users are sent to login instead of the publish screen.
        if (!Setting.isLoggined()) {
            LoginActivity.loginFirst(this);
        } else {
            Intent _intent = new Intent(this, PublishTopicActivity.class);
            _intent.putExtra("gameId", mGameId);
            _intent.putExtra("name", mGameName);
            startActivityForResult(_intent, REQ_CODE_PUBLISH);
        }
    }

    // 话题列表
    private void __showTopicList(int gameId, String gameName) {
        // Records today's day of month under "gamedetail_friends_day" before opening the topic
        // list in type 1.
        Calendar ca = Calendar.getInstance();
        Setting.setItem("gamedetail_friends_day", String.valueOf(ca.get(Calendar.DAY_OF_MONTH)));
        Intent _intent = new Intent(this, TagTopicListActivity.class);
        _intent.putExtra("gameId", gameId);
        _intent.putExtra("name", gameName);
        _intent.putExtra("type", 1);
        startActivity(_intent);
    }

    // 关注
    private void __followGame() {
        // Following needs a login; otherwise LoginActivity.loginFirst handles the redirect.
        if (Setting.isLoggined())
            __followGameImp();
        else {
            LoginActivity.loginFirst(this);
        }

    }

    private void __followGameImp() {
        int followState;// 0取消关注，1关注
        // followState is 1 for a game not yet followed; only that case sends a request, so an
        // already followed game gets no call here.
        if (MyPage.sGamesId.contains(mGameId)) {
            followState = 0;
        } else {
            followState = 1;
        }
        if (followState == 1) {
            final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "正在处理...");
            // Copied into a final local so the callback can index the message arrays by it.
            final int flag = followState;
            mGamePage.followGame(getNetcallTag(), prepareCallBack(new ICallback() {
                @Override
                public void handle(int retCode, boolean error, JSONObject response)
                        throws JSONException {
                    // On 200 the success toast shows, the game joins MyPage's followed set, and
                    // the action icon is set to "null" and disabled so onClick ignores it;
                    // otherwise ErrorUtil's message is logged. The dialog closes on both paths.
                    if (retCode == 200) {
                        String[] info = { "取消关注成功", "关注成功" };
                        Toast.makeText(GameDetailListActivity.this, info[flag], Toast.LENGTH_SHORT)
                                .show();
                        MyPage.addFollowedGame(mGameId);
                        if (flag != 0) {
                            mImgAction.setTag(R.id.key, "null");
                            mImgAction.setOnClickListener(null);
                            mImgAction.setImageResource(R.drawable.icon_addfollowis);
                        }
                    } else {
                        String[] info = { "抱歉,取消关注失败", "抱歉,关注失败" };
                        String err = ErrorUtil.getNetError(response, info[flag]);
                        Logger.info(LOGLEVEL, TAG, "error:%s", err);
                    }
                    MyDialog.dismiss();
                }
            }), Setting.getLoginName(), Setting.getPassport(), mGameId, followState, true);
        }
    }

    private void __showGroup() {
        // Type 2 opens the group as an existing member.
        Intent _intent = new Intent(this, GameGroupActivity.class);
        _intent.putExtra("gameId", mGameId);
        _intent.putExtra("needCheck", mNeedCheck);
        _intent.putExtra("type", 2);// type=1,表示是第一次加入群,2表示已经是群成员
        startActivity(_intent);
    }

    /**
     * 显示一条赛事流程.<BR>
     */
    private void __showMenuDetail(int step, int mtype) {
        // Opens the step's detail with the given type; onClick always passes 0.
        Intent _intent = new Intent(this, MenuDetailActivity.class);
        _intent.putExtra("id", step);
        _intent.putExtra("type", mtype);
        startActivity(_intent);
    }

    /**
     * 通知列表.<BR>
     */
    private void __showNoticeList() {
        Intent _intent = new Intent(this, NoticeListActivity.class);
        _intent.putExtra("id", mGameId);
        startActivity(_intent);
    }

    /**
     * 显示一条通知.<BR>
     */
    private void __showNoticeDetail(String no) {
        Intent _intent = new Intent(this, NoticeDetailActivity.class);
        // The notice id travels under "noticeId" with the NOTICE type constant.
        _intent.putExtra("type", NoticeDetailActivity.NOTICE);// 赛事
        _intent.putExtra("noticeId", no);
        startActivity(_intent);
    }

    /**
     * 新闻列表.<BR>
     */
    private void __showNewsList() {
        Intent _intent = new Intent(this, NewsListActivity.class);
        _intent.putExtra("id", mGameId);
        startActivity(_intent);
    }

    /**
     * 显示一条新闻.<BR>
     */
    private void __showNewsDetail(String id) {
        Intent _intent = new Intent(this, NewsDetailActivity.class);
        // News details reuse the "noticeId" extra key, with type 1.
        _intent.putExtra("type", 1);// 赛事
        _intent.putExtra("noticeId", id);
        startActivity(_intent);
    }

    private void __showTopicDetail(int topicId) {
        Intent _intent = new Intent(this, TopicDetailActivity.class);
        _intent.putExtra("topicId", topicId);
        startActivity(_intent);
    }

    /**
     * 邀请赛友好友.<BR>
     */
    private void inviteGameFriend(String gameId, String gameName, String sportTypeName) {
        // Logged-in users open the invite screen with the game id, name and sport name; others go
        // straight to LoginActivity.
        if (Setting.isLoggined()) {
            Intent _intent = new Intent(this, InviteGameFriendActivity.class);
            _intent.putExtra("id", gameId);
            _intent.putExtra("name", gameName);
            _intent.putExtra("sport_name", sportTypeName);
            _intent.putExtra("type", InviteGameFriendActivity.GAME_INVITE);
            startActivity(_intent);
        } else {
            Intent _intent = new Intent(this, LoginActivity.class);
            startActivity(_intent);
        }

    }

    /**
     * 下拉刷新.<BR>
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Chooses the list by the pull view's id and resets its page counter to 1; the home case
        // re-requests both the game info and the first timeline page, which replaces the adapter.
        if (view.getId() == R.id.main_pull_refresh_view) {
            mPageNum = 1;
            __getDetail(mPageNum, mGameId, 1);
            __getTimeLineData(mGameId, mPageNum, 1, false);
        } else if (view.getId() == R.id.main_pull_refresh_view_news) {
            mPageNum_news = 1;
            __getGame_news(mGameId, mPageNum_news, mPageSize_news, 1);
        } else if (view.getId() == R.id.main_pull_refresh_view_notices) {
            mPageNum_notices = 1;
            __getGame_news(mGameId, mPageNum_notices, mPageSize_notices, 1);
        }
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Counters are incremented before the check, e.g. with 3 pages a pull on page 3 tries 4 >
        // 3, so the pull completes with a no-more-data toast; the counter stays raised.
        if (view.getId() == R.id.main_pull_refresh_view) {
            mPageNum++;
            if (mPageNum <= mTotalPage) {
                // The home footer shows the shared dialog, which the timeline callback dismisses
                // once loading stops.
                MyDialog.show();
                __getTimeLineData(mGameId, mPageNum, 2, true);
            } else {
                mPullToRefreshView.onFooterRefreshComplete();
                Logger.toast(getString(R.string.no_more_data));
            }
        } else if (view.getId() == R.id.main_pull_refresh_view_news) {
            mPageNum_news++;
            if (mPageNum_news <= mTotalPage_news) {
                __getGame_news(mGameId, mPageNum_news, mPageSize_news, 2);
            } else {
                mPullToRefreshView_news.onFooterRefreshComplete();
                Logger.toast(getString(R.string.no_more_data));
            }
        } else if (view.getId() == R.id.main_pull_refresh_view_notices) {
            mPageNum_notices++;
            if (mPageNum_notices <= mTotalPage_notices) {
                __getGame_notices(mGameId, mPageNum_notices, mPageSize_notices, 2);
            } else {
                mPullToRefreshView_notices.onFooterRefreshComplete();
                Logger.toast(getString(R.string.no_more_data));
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus arrives after the list is laid out, so nextGetData can measure child positions;
        // nextSend keeps later focus gains from fetching once the list is full.
        if (hasFocus && isFirst) {
            nextGetData();
        }
    }
}
