/*
 * Runs a two-page screen: page 0 is a paged timeline of topics and page 1 is a paged list of
 * recommended friends, which come either from the friend adapter's own fetch or from a search
 * built in a filter panel of sport tags and a gender choice. onActivityCreated sets the paging
 * state, builds the views, wires the listeners, fills the filter panel with sport tags and loads
 * the first timeline page; the friends page loads only when it is first selected. Pull-to-refresh
 * callbacks choose the list by mType and the fetch path by mFriendType. They reset or advance each
 * list's own page number, and every response sets that list's hasNextPage flag and footer. onClick
 * dispatches on view id, including rows whose data is kept in view tags, and onActivityResult
 * refreshes after a topic is published or viewed.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.RecommendFriendAdapter;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约赛-赛友
 */
public class GameFriendsFragment extends BaseFragment implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener {
    //约赛-赛友类
    private static final String TAG = "GameFriendsFragment";
    /**
     * Passed as the first argument to Logger.error in the catch blocks of the two fetch callbacks.
     */
    private static final int LOGLEVEL = 4;

    /**
     * Values stored in mFriendType; on the friends page they decide whether a refresh calls
     * getFriends or searchFriends.
     */
    public static final int FRIEND_GET = 0;    //赛友获取方式：获取相同赛友
    public static final int FRIEND_SEARCH = 1; //赛友获取方式：条件筛选赛友

    /**
     * Set straight from the ViewPager position in onPageSelected, so FRIEND0 and FRIEND1 must
     * match the order in which pages are added to mVpList.
     */
    private int mType; //0：赛友动态(topic)；1：赛友推荐（friend）
    public static final int FRIEND0 = 0;//赛友动态
    public static final int FRIEND1 = 1;//赛友推荐
    private TextView mTxtTitle;
    private View mLayBarMsg;
    private ImageView mImgBarSelectIcon;//下拉图标
    private ImageView mImgPoint1, mImgPoint2;
    private View mLayAppFriendScreen;   //赛友-条件筛选
    private View mLayAppFriendContent;  //赛友-筛选内容
    /**
     * Container that receives the rows of up to four sport tags built by __getInterest.
     */
    private ViewGroup mLayShowLikeItem;
    private TextView mTxtGenderAll, mTxtGenderMan, mTxtGenderWoman;//性别
    private ImageView mImgFriendSubmit; //赛友-筛选-搜索

    private ImageView mImgActivityCreate;
    private MyViewPagerAdapter mVPAdapter;
    private ViewPager mVpYSFriend;
    private PullToRefreshView mPullToRefreshView_topic, mPullToRefreshView_friend;

    //==========赛友动态=========
    private ListView mListAppointTopic;
    private TagTopicAdapter mTagTopicAdapter;

    //==========推荐赛友=========
    private RecommendFriendAdapter mFriendAdapter;
    /**
     * FriendPage sends the timeline, like and search requests, while GamePage is used here only
     * for the sport type list.
     */
    private FriendPage mFriendPage = new FriendPage();
    private GamePage mGamePage = new GamePage();
    /**
     * Page numbers are 1-based. A header refresh or a new search resets them to 1, and a footer
     * refresh increments them only when the matching hasNextPage flag is true.
     */
    private int mPageNum_friend, mPageSize_friend;
    private int mPageNum_topic, mPageSize_topic;
    /**
     * Both start true and are then set from whether the last response filled a whole page.
     */
    private boolean hasNextPage_topic = true;
    private boolean hasNextPage_friend = true;

    private int mFriendType;//赛友获取方式：0获取相同赛友；1：条件筛选赛友，默认获取相同赛友
    /**
     * Guards the one-time lazy load of recommended friends the first time page 1 is selected.
     */
    private boolean isFirstShow_friend1 = true;//第一次显示推荐赛友
    private ListView mListAppointFriend;
    /**
     * Accumulated search results: replaced on page 1, appended on later pages, and handed whole to
     * the friend adapter.
     */
    private JSONArray mAppointmentFriends = new JSONArray();
    /**
     * Keyed by the sport id kept in the tag's R.id.key, with the shown tag name as the value; only
     * the values go into the search request.
     */
    private Map<String, String> friendMap_interest = new HashMap<String, String>();  //赛友-筛选-兴趣爱好
    /**
     * Empty means all genders; otherwise it holds "male" or "female", copied from the gender
     * views' key tags.
     */
    private String friend_gender = "";//赛友-筛选-性别

    private ArrayList<View> mVpList = new ArrayList<View>();
    /**
     * Accumulated timeline topics; getFriendTimeline replaces this array on page 1 and passes the
     * current one to the adapter's initData.
     */
    private JSONArray mTopics =  new JSONArray();
    private ProgressBar mProgressBuffer;
    private Animation animation;
    /**
     * Created once in onActivityCreated; the fetch methods show and dismiss their own local
     * dialogs instead.
     */
    Dialog MyDialog = null;


    /**
     * Factory that puts the pager layout's resource id into the arguments under the key "layout".
     */
    public static GameFriendsFragment newInstance() {
        GameFriendsFragment myFragment = new GameFriendsFragment();

        Bundle args = new Bundle();
        args.putInt("layout",R.layout.appointmentgame_friend_viewpager);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both lists start at page 1 with 10 items per page, and this is set before the listeners
        // are wired and the first fetch reads it.
        mPageNum_friend = 1;
        mPageSize_friend = 10;
        mPageNum_topic = 1;
        mPageSize_topic = 10;

        mType = FRIEND0; //默认显示赛友动态
        mFriendType = FRIEND_GET;  //默认显示赛友筛选-相同赛友
        animation = AnimationUtils.loadAnimation(mActivity, R.anim.effect_setting);
        MyDialog =DialogUtil.createLoadingDialog(mActivity, "数据载入中...");

        // __initView must run before __initEvent because it assigns the views that get listeners.
        // __initEvent creates mTagTopicAdapter, which the timeline callback fills, so both run
        // before the first fetch.
        __initView();
        __initEvent();
        __getInterest();
        // Only the timeline loads up front; pullMode 1 sends true as the last request argument and
        // completes the header refresh when it returns.
        getFriendTimeline(mPageNum_friend, 1);

    }

    /**
     * Looks up the views in mLayout and gives each gender option a "false" status tag and a key
     * tag: empty for all, "male" or "female", which setFriendScreenGender copies into
     * friend_gender. It also inflates the two page views.
     */
    public void __initView(){


        mImgActivityCreate = (ImageView)mLayout.findViewById(R.id.imgActivityCreate);
        mImgActivityCreate.setImageResource(R.drawable.lauch_topic);
        mTxtTitle = (TextView)mLayout.findViewById(R.id.txtTitle);
        mLayBarMsg = mLayout.findViewById(R.id.layBarMsg);
        mImgBarSelectIcon = (ImageView)mLayout.findViewById(R.id.imgBarSelectIcon);
        mImgPoint1 = (ImageView)mLayout.findViewById(R.id.imgPoint1);
        mImgPoint2 = (ImageView)mLayout.findViewById(R.id.imgPoint2);

        //条件筛选
        mLayAppFriendScreen = mLayout.findViewById(R.id.layAppFriendScreen);
        mLayAppFriendContent = mLayout.findViewById(R.id.layAppFriendContent);
        mLayShowLikeItem = (ViewGroup)mLayout.findViewById(R.id.layShowLikeItemSport);
        mTxtGenderAll = (TextView)mLayout.findViewById(R.id.txtGenderAll);
        mTxtGenderAll.setTag(R.id.status, "false");
        mTxtGenderAll.setTag(R.id.key, "");
        mTxtGenderMan = (TextView)mLayout.findViewById(R.id.txtGenderMan);
        mTxtGenderMan.setTag(R.id.status, "false");
        mTxtGenderMan.setTag(R.id.key, "male");
        mTxtGenderWoman = (TextView)mLayout.findViewById(R.id.txtGenderWoman);
        mTxtGenderWoman.setTag(R.id.status, "false");
        mTxtGenderWoman.setTag(R.id.key, "female");
        mImgFriendSubmit = (ImageView)mLayout.findViewById(R.id.imgFriendSubmit);

        //赛友viewpager
        mVpYSFriend = (ViewPager)mLayout.findViewById(R.id.vpYSFriend);
        View viewFriend = View.inflate(mActivity, R.layout.appointmentgame_friend, null);
        View viewTopic = View.inflate(mActivity, R.layout.gamefriend_topiclist, null);
        // Add order fixes the pager positions: the topic page is position 0 (FRIEND0) and the
        // friend page is position 1 (FRIEND1).
        mVpList.add(viewTopic);
        mVpList.add(viewFriend);

        //条件筛选-推荐列表
        mListAppointFriend = (ListView)viewFriend.findViewById(R.id.listAppointFriend);
        mListAppointFriend.setEmptyView(viewFriend.findViewById(R.id.layEmptyShow));
        mPullToRefreshView_friend = (PullToRefreshView) viewFriend.findViewById(R.id.main_pull_refresh_view_friend);
        mPullToRefreshView_friend.setMode(3);

        //赛友圈-Topic列表
        mListAppointTopic = (ListView)viewTopic.findViewById(R.id.listGameFriendTopic);
        mPullToRefreshView_topic = (PullToRefreshView) viewTopic.findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView_topic.setMode(3);

    }

    /**
     * This fragment is the click and refresh listener for both pull views, so the refresh
     * callbacks choose the list by mType and not by their view argument.
     */
    public void __initEvent(){
        mImgActivityCreate.setOnClickListener(this);
        mPullToRefreshView_topic.setOnHeaderRefreshListener(this);
        mPullToRefreshView_topic.setOnFooterRefreshListener(this);
        mPullToRefreshView_friend.setOnHeaderRefreshListener(this);
        mPullToRefreshView_friend.setOnFooterRefreshListener(this);
        mLayBarMsg.setOnClickListener(this);
        mLayAppFriendScreen.setOnClickListener(this);  //条件筛选页
        mLayAppFriendContent.setOnClickListener(this); //筛选内容层

        mTxtGenderAll.setOnClickListener(this);
        mTxtGenderMan.setOnClickListener(this);
        mTxtGenderWoman.setOnClickListener(this);
        mImgFriendSubmit.setOnClickListener(this);

        mVPAdapter = new MyViewPagerAdapter(mVpList);
        mVpYSFriend.setAdapter(mVPAdapter);
        mVpYSFriend.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Also updates the title, the filter bar's visibility and the two page indicator
                // dots for the selected page.
                mType = position; //0->FRIEND0; 1->FRIEND1
                if(position == FRIEND0) {
                    mTxtTitle.setText("我的关注");
                    mLayBarMsg.setVisibility(View.GONE);
                    mImgPoint1.setImageResource(R.drawable.icon_point1_1);
                    mImgPoint2.setImageResource(R.drawable.icon_point1_0);
                } else {
                    if(isFirstShow_friend1){ //第一次显示推荐赛友
                        isFirstShow_friend1 = false;
                        // pullMode 0 sets neither bit, so getFriends's callback completes no
                        // header or footer refresh for this first load.
                        getFriends(mPageNum_friend, 0);
                    }
                    mTxtTitle.setText("推荐赛友");
                    mLayBarMsg.setVisibility(View.VISIBLE);
                    mImgPoint1.setImageResource(R.drawable.icon_point1_0);
                    mImgPoint2.setImageResource(R.drawable.icon_point1_1);
                }
            }
        });

        // The friend adapter fetches recommended friends itself through getRecommendFriend and
        // also receives search results through initData.
        mFriendAdapter = new RecommendFriendAdapter(mActivity, 1);
        mListAppointFriend.setAdapter(mFriendAdapter);

        // The adapter is built over the initial mTopics and given this fragment as its third
        // argument; onClick reads the row data (topic id, position, like status) from the tags on
        // the views it receives.
        mTagTopicAdapter = new TagTopicAdapter(mTopics, mActivity,this);
        mTagTopicAdapter.setShowForward(true);
        mListAppointTopic.setAdapter(mTagTopicAdapter);

    }

    /**
     * 获取兴趣爱好
     */
    private void __getInterest() {
        mGamePage.getSportTypeList(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                // Each sport type may carry a "childs" array; only the children become tags, and a
                // sport without "childs" adds nothing.
                JSONArray sportTypes = response.getJSONArray("sportTypes");
                int count = 0;
                View item = null;
                // Reused for every row; after each new row is inflated it points at that row's
                // four TextViews.
                TextView[] txtItems = new TextView[4];
                TextView txtItem;

                int sportTypeCount = sportTypes.length();
                for (int i = 0; i < sportTypeCount; i++) {
                    JSONObject sport = sportTypes.getJSONObject(i);
                    if (sport.has("childs")) {
                        JSONArray leages = sport.getJSONArray("childs");
                        int leageCount = leages.length();
                        for (int j = 0; j < leageCount; j++) {
                            // 每行4个标签，满一行后加入并新建一行
                            if (count % 4 == 0) {
                                // A full row is added only when the next child starts it. Here
                                // count is 4, so it drops back to 0 and the 5th child goes into
                                // slot 0 of a fresh row.
                                if (count != 0) {
                                    mLayShowLikeItem.addView(item);
                                }
                                count = 0;
                                item = View.inflate(mActivity, R.layout.appointmentgame_game_screen_item, null);
                                txtItems[0] = (TextView) item.findViewById(R.id.txtSport1);
                                txtItems[1] = (TextView) item.findViewById(R.id.txtSport2);
                                txtItems[2] = (TextView) item.findViewById(R.id.txtSport3);
                                txtItems[3] = (TextView) item.findViewById(R.id.txtSport4);
                            }
                            txtItem = txtItems[count];
                            txtItem.setText(leages.getJSONObject(j).getString("name"));
                            // Tag clicks reach onClick's txtSport cases, which act only while the
                            // friends page is showing.
                            txtItem.setOnClickListener(GameFriendsFragment.this);
                            txtItem.setTag(R.id.status, "false");
                            // The status tag starts as the string "false" and setFriendScreenMap
                            // toggles it; the key tag holds the sport id used as the map key.
                            txtItem.setTag(R.id.key, leages.getJSONObject(j).getString("id")); // 保存体育id
                            // The last row is added here, on the last child of the last sport
                            // entry, or after the loops when that entry has no children. count is
                            // 0 to 3 at this point, so this test passes for any
                            // partly filled or just started row. For example, 6 children give a
                            // row of 4, added when the 5th starts, and then a row of 2, added
                            // here.
                            if (i == sportTypeCount - 1 && j == leageCount - 1) {
                                if ((count % 4 != 0) || (count == 0)) {
                                    mLayShowLikeItem.addView(item);
                                }
                            }
                            count++;
                        }
                    }
                }
                // Adds a row the loop left unadded, such as the last row when the final sport
                // entry has no children. The getParent check stops the same row being added twice,
                // which Android's addView rejects with an IllegalStateException.
                if (item != null && item.getParent() == null) {
                    mLayShowLikeItem.addView(item);
                }
            }
        }), 0, 1, true);
    }

    @Override
    public void onClick(View v) {
        // Some of these ids belong to views in adapter rows, not to this fragment's layout.
        int vId = v.getId();
        switch(vId) {
            case R.id.imgActivityCreate:
                __showPublish();
                break;

            case R.id.imgFriendAvatar: //用户中心
                // The key, name and data tags carry the user id, nickname and avatar URL passed to
                // the user center screen.
                __showFriendCenter(v.getTag(R.id.key).toString(), v.getTag(R.id.name).toString(), v.getTag(R.id.data).toString());
                break;

            case R.id.imgAvatar:
                String userid = v.getTag(R.id.key).toString();
                // An empty user id returns at once, which also skips the slider call at the end of
                // onClick.
                if(userid.equals("")){return;}
                __showFriendsCenter(userid, v.getTag(R.id.name).toString(),v.getTag(R.id.data).toString());
                break;

            case R.id.layAppFriendScreen:
            case R.id.layBarMsg://筛选栏点击
            case R.id.layAppGameScreen:
            case R.id.sharpViewbgGame:
                // Tapping the bar or the open panel itself toggles the panel between shown and
                // hidden.
                switchScreenView(mType); //点击，可进行show、hide的切换
                break;

            case R.id.txtGenderAll:
            case R.id.txtGenderMan:
            case R.id.txtGenderWoman:
                setFriendScreenGender(v);
                break;

            // Resetting to page 1 makes the search replace the current results. searchFriends
            // switches mFriendType, so later refreshes keep searching, and initScreenView closes
            // the panel.
            case R.id.imgFriendSubmit: //搜索并关闭筛选页
                //切换到条件筛选赛友
                mPageNum_friend = 1;
                searchFriends(mPageNum_friend, 0);
                initScreenView();
                break;

            case R.id.txtSport1:
            case R.id.txtSport2:
            case R.id.txtSport3:
            case R.id.txtSport4:
                // Tag selection changes only while the friends page is current.
                if(mType == FRIEND1)
                    setFriendScreenMap(vId,v);
                break;

            case R.id.layTopicItem: //topic详情
                // The key tag is the topic id and the position tag is the row index, both sent to
                // the detail screen under request code 1002.
                __showTopicDetail((Integer) v.getTag(R.id.key),
                                   (Integer)v.getTag(R.id.position));
                break;

            case R.id.layLikeheart:
                // The type tag acts as a lock. 0 lets a tap start a request and 1 means one is
                // pending. It goes back to 0 when __like returns early or its callback runs.
                if((Integer)v.getTag(R.id.type) == 0){
                    v.setTag(R.id.type, 1);   // 0为可以点击 1正在等待返回
                    mProgressBuffer = (ProgressBar)v.findViewById(R.id.progressClearCache);
                    mProgressBuffer.setVisibility(View.VISIBLE);
                    __like(v, (Integer) v.getTag(R.id.key), (Integer) v.getTag(R.id.status));
                }
                break;
        }
        // Runs for every clicked view after the switch, except for an imgAvatar with an empty user
        // id, which returns earlier.
        ImageUtil.slider(mActivity, v);
    }

    /**
     * Without a login it sends the user to log in. Otherwise it opens the publish screen with an
     * empty name and tag id 0 under request 1000, whose result reloads the timeline.
     */
    private void __showPublish(){
        if (!Setting.isLoggined()) {
            LoginActivity.loginFirst(mActivity);
            return;
        }

        Intent intent = new Intent(mActivity, PublishTopicActivity.class);
        intent.putExtra("name", "");
        intent.putExtra("tagId", 0);
        startActivityForResult(intent, 1000);
    }
    //展示赛友中心
    private void __showFriendsCenter(String userid, String name, String url){
        Intent intent = new Intent(mActivity, FriendsCenterActivity.class);
        intent.putExtra("userId", userid);
        intent.putExtra("name", name);
        intent.putExtra("url", url);
        startActivity(intent);
    }


    /**
     * action follows the view's status tag: 1 likes and 2 unlikes. On success the status flips to
     * the other value, so the next tap sends the opposite action.
     */
    private void __like(final View mLayLikeheart, final int mTopicId, final int action){//1点赞 2取消点赞
        if (!Setting.isLoggined()) {
            // Without a login it hides the spinner and clears the lock so the heart can be tapped
            // again after logging in.
            mProgressBuffer.setVisibility(View.GONE);
            mLayLikeheart.setTag(R.id.type, 0);
            LoginActivity.loginFirst(mActivity);
            return;
        }
        mFriendPage.likeTopic(this.mActivity.getNetcallTag(), this.mActivity.prepareCallBack(new BaseActivity.ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                // Counts and icons change only on retCode 200; for any other code it just hides
                // the spinner and clears the lock at the end.
                if(retCode == 200){
                    int likeCount = response.getInt("likeCount");
                    mTagTopicAdapter.updateLikeCount((Integer)mLayLikeheart.getTag(R.id.position), mLayLikeheart, likeCount);
                    if(action == 1) {
                        // MyPage.sLikesId tracks liked topic ids: the id is added on a like and
                        // removed on an unlike.
                        MyPage.sLikesId.add(mTopicId);
                        ((ImageView)mLayLikeheart.findViewById(R.id.imgLikeHd)).setImageResource(R.drawable.icon_heart);
                        mLayLikeheart.setTag(R.id.status, 2);
                        //+1 特效
                        ((TextView)mLayLikeheart.findViewById(R.id.praise_one)).setVisibility(View.VISIBLE);
                        ((TextView)mLayLikeheart.findViewById(R.id.praise_one)).startAnimation(animation);
                        // The +1 label shows with the loaded animation and is hidden again after
                        // 1000 ms.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ((TextView)mLayLikeheart.findViewById(R.id.praise_one)).setVisibility(View.GONE);
                            }
                        }, 1000);
                    }else if(action == 2){
                        MyPage.sLikesId.remove(mTopicId);
                        ((ImageView)mLayLikeheart.findViewById(R.id.imgLikeHd)).setImageResource(R.drawable.icon_heart_grey);
                        mLayLikeheart.setTag(R.id.status, 1);
                        //-1 特效
                        ((TextView)mLayLikeheart.findViewById(R.id.cancel_one)).setVisibility(View.VISIBLE);
                        ((TextView)mLayLikeheart.findViewById(R.id.cancel_one)).startAnimation(animation);
                        // The -1 label likewise hides after 1000 ms.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                ((TextView)mLayLikeheart.findViewById(R.id.cancel_one)).setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                }
                mLayLikeheart.findViewById(R.id.progressClearCache).setVisibility(View.GONE);
                mLayLikeheart.setTag(R.id.type, 0);
            }
        }), Setting.getLoginName(), Setting.getPassport(),
                mTopicId, action);
    }

    /**
     * topic 详情
     */
    private void __showTopicDetail(int id, int position) {
        // The detail screen's result returns like and comment counts for this position, handled in
        // onActivityResult.
        Intent intent = new Intent(this.mActivity, TopicDetailActivity.class);
        intent.putExtra("topicId", id);
        intent.putExtra("position", position);
        startActivityForResult(intent, 1002);
    }


    /**
     * ======赛友筛选不同行为的事件======
     */
    //初始化赛友-筛选界面
    private void initScreenView(){
       // Closes the filter panel and sets the arrow back to its "show more" icon.
       mLayAppFriendScreen.setVisibility(View.GONE);
       mImgBarSelectIcon.setImageResource(R.drawable.venues_showmore_big);
    }

    //赛友-筛选-兴趣爱好-标签点击
    private void setFriendScreenMap(int vId, View v) {
        // The status tag is the string "true" or "false". Selecting gives an orange background
        // with white text and puts id → name in the map, and a second tap reverts the colors and
        // removes that id.
        if(v.getTag(R.id.status).toString().equals("false")) {
            v.setTag(R.id.status, "true");
            v.setBackgroundColor(getResources()
                            .getColor(R.color.btnorange));
            ((TextView) v)
                    .setTextColor(getResources().getColor(R.color.white));
            friendMap_interest.put(v.getTag(R.id.key).toString(),
                    ((TextView) v).getText().toString());
        } else {
            v.setTag(R.id.status, "false");
            v.setBackgroundColor(getResources()
                            .getColor(R.color.white));
            ((TextView) v)
                    .setTextColor(getResources().getColor(R.color.txtTitleGray));
            friendMap_interest.remove(v.getTag(R.id.key).toString()); // 将key 作为id
        }
    }
    //赛友-筛选-性别-点击
    private void setFriendScreenGender(View v){
        // Single choice: all three options go back to the unselected colors, then the clicked one
        // is highlighted. Its key becomes friend_gender, and the options' status tags are not
        // changed here.
        friend_gender = v.getTag(R.id.key).toString();
        mTxtGenderAll.setBackgroundColor(getResources().getColor(R.color.white));
        mTxtGenderAll.setTextColor(getResources().getColor(R.color.txtTitleGray));
        mTxtGenderMan.setBackgroundColor(getResources().getColor(R.color.white));
        mTxtGenderMan.setTextColor(getResources().getColor(R.color.txtTitleGray));
        mTxtGenderWoman.setBackgroundColor(getResources().getColor(R.color.white));
        mTxtGenderWoman.setTextColor(getResources().getColor(R.color.txtTitleGray));
        v.setBackgroundColor(getResources().getColor(R.color.btnorange));
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * ======赛友圈相关======
     */

    private void getFriendTimeline(final int pageNum, final int pullMode){ //赛友圈
        // A separate loading dialog is shown for each request and is closed in the callback's
        // finally block.
        Dialog MyDialog =DialogUtil.showLoadingDialog(mActivity, "数据载入中...");
        mFriendPage.getFriendTimeline(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                try{
                    final JSONArray topics = response.getJSONArray("topics");
                    final int size = topics.length();
                    if (size == 0) {
                        Toast.makeText(mActivity, "没有结果", Toast.LENGTH_SHORT).show();
                    }else if(size < mPageSize_topic){//没有下一页数据
                        hasNextPage_topic = false;
                    }else{
                        hasNextPage_topic = true;
                    }

                    // Page 1 replaces the accumulated list and later pages append to it. For
                    // example, two full pages of 10 give 20 topics passed to the adapter.
                    if(pageNum ==1)
                        mTopics =  new JSONArray();
                    for (int i = 0; i < size; i++) {
                       mTopics.put(topics .getJSONObject(i));
                    }
                    mTagTopicAdapter.initData(mTopics);
                    //下一页
                    if(size == mPageSize_topic) {
                        hasNextPage_topic = true;
                        mPullToRefreshView_topic.enableFooterView();
                    }else{
                        hasNextPage_topic = false;
                        mPullToRefreshView_topic.disableFooterView();
                    }

                    // 2：上拉加载 1：下拉刷新
                    if((pullMode & 2)!=0){
                        mPullToRefreshView_topic.onFooterRefreshComplete();
                    } else if((pullMode & 1)!=0){
                        mPullToRefreshView_topic.onHeaderRefreshComplete();
                    }
                }
                catch(Exception e){
                    Logger.error(LOGLEVEL, TAG, e);
                }finally {
                    // The dialog is dismissed in finally so it closes even when parsing throws.
                    // This local dialog shadows the MyDialog field.
                    MyDialog.dismiss();
                }
            }
        }), pageNum, mPageSize_topic,
                (pullMode == 1) ? true : false);
    }

    /**
     * ======赛友推荐相关======
     */
    private void getFriends(final int pageNum,final int pullMode) { //赛友推荐
        // The adapter requests and keeps the recommended friends itself; the callback gets the
        // number returned and sets the footer and refresh state the same way the timeline does.
        mFriendAdapter.getRecommendFriend(pageNum,
                mPageSize_friend,
                (pullMode == 1) ? true : false,new IHttpCallback() {
                    @Override
                    public void handle(final int size, Object ret) {
                        if (size == mPageSize_friend) {
                            hasNextPage_friend = true;
                            mPullToRefreshView_friend.enableFooterView();
                        }else{
                            hasNextPage_friend = false;
                            mPullToRefreshView_friend.disableFooterView();
                        }
                        //上拉加载/下拉刷新完成
                        if((pullMode & 2)!=0){
                            mPullToRefreshView_friend.onFooterRefreshComplete();
                        } else if((pullMode & 1)!=0){
                            mPullToRefreshView_friend.onHeaderRefreshComplete();
                        }
                    }
                });

    }
    //条件筛选赛友
    private void searchFriends(final int pageNum, final int pullMode) {
        //模式
        mFriendType = FRIEND_SEARCH;

        //兴趣爱好
        String interest = friendMap_interest.values().toString()
                .replace("[", "").replace("]", "").trim();
        //查询赛友数据
        Dialog MyDialog =DialogUtil.showLoadingDialog(mActivity, "数据载入中...");
        // By now mFriendType is FRIEND_SEARCH, so later friend-page refreshes stay in search mode.
        // interest is the map's values joined by the collection's toString with the brackets
        // removed, such as two tags giving "name1, name2" in the map's iteration order, and an
        // empty map gives "". The request sends an empty name, those interests and friend_gender.
        mFriendPage.searchFriend(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                try{
                    final JSONArray users = response.getJSONArray("friends");
                    final int size = users.length();
                    if (size == 0) {
                        Toast.makeText(mActivity, "没有结果", Toast.LENGTH_SHORT).show();
                    } else if(size < mPageSize_friend){//没有下一页数据
                        hasNextPage_friend = false;
                    } else {
                        hasNextPage_friend = true;
                    }

                    // Same rule as the timeline: page 1 replaces the search results and later
                    // pages append to them.
                    if(pageNum ==1)
                        mAppointmentFriends = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        mAppointmentFriends.put(users.getJSONObject(i));
                    }
                    // The adapter always gets the whole accumulated array, not just the newest
                    // page.
                    mFriendAdapter.initData(mAppointmentFriends);

                    //下一页
                    if(size == mPageSize_friend) {
                        hasNextPage_friend = true;
                        mPullToRefreshView_friend.enableFooterView();
                    }else{
                        hasNextPage_friend = false;
                        mPullToRefreshView_friend.disableFooterView();
                    }
                    //上拉加载/下拉刷新完成
                    if((pullMode & 2)!=0){
                        mPullToRefreshView_friend.onFooterRefreshComplete();
                    } else if((pullMode & 1)!=0){
                        mPullToRefreshView_friend.onHeaderRefreshComplete();
                    }

                }catch(Exception e){
                    Logger.error(LOGLEVEL, TAG, e);
                }finally {
                    MyDialog.dismiss();
                }
            }
        }), "", //name
                interest, friend_gender,
                pageNum, mPageSize_friend);
    }

    /**
     * 筛选页-显示/隐藏
     * @param type 当前页面 0：赛友动态 1:推荐赛友
     *
     */
    private void switchScreenView(int type){
        // Shows the panel only when it is GONE; any other visibility hides it, and the arrow icon
        // follows the new state.
        if(mLayAppFriendScreen.getVisibility() == View.GONE) {  //GONE
            mLayAppFriendScreen.setVisibility(View.VISIBLE);
            mImgBarSelectIcon.setImageResource(R.drawable.venues_hidemore_big);

        } else {
            mLayAppFriendScreen.setVisibility(View.GONE);
            mImgBarSelectIcon.setImageResource(R.drawable.venues_showmore_big);
        }

    }

    /**
     * 跳转用户中心
     * @param userid
     * @param nickName
     * @param url
     */
    private void __showFriendCenter(String userid ,
                                    String nickName, String url)
    {
        // An empty user id opens nothing.
        if(!userid.equals("")){
            Intent intent = new Intent(this.mActivity, FriendsCenterActivity.class);
            intent.putExtra("userId", userid);
            intent.putExtra("name", nickName);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a canceled return leaves the lists as they are.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1002) {
                // -1 marks a missing extra. The adapter is updated when either count came back,
                // using the returned position, which is also -1 if it is missing.
                int likeCounts = data.getIntExtra("data", -1);
                int commentCount = data.getIntExtra("comment_count", -1);
                if(likeCounts != -1 || commentCount != -1){
                    mTagTopicAdapter.updateLikeCounts(
                            (Integer) data.getIntExtra("position", -1),
                            likeCounts, commentCount);
                    mTagTopicAdapter.notifyDataSetChanged();
                }
            } else if(requestCode == 1000){
                // After a publish it switches to the timeline page and reloads it from page 1 as a
                // header refresh.
                mVpYSFriend.setCurrentItem(0);
                mPageNum_topic = 1;
                getFriendTimeline(mPageNum_topic, 1);
            }
        }

    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // A new page is requested only when the last response was full; otherwise the footer
        // completes at once and shows a no-more-data toast.
        if(mType == FRIEND0){ //赛友动态
            if(hasNextPage_topic) {
                mPageNum_topic++;
                getFriendTimeline(mPageNum_topic, 2);
            }else {
                mPullToRefreshView_topic.onFooterRefreshComplete();
                Logger.toast(getString(R.string.no_more_data));
            }
        }else{//推荐赛友
            if(hasNextPage_friend) {
                mPageNum_friend++;
                // Both friend modes share mPageNum_friend, so mFriendType decides which request
                // continues the paging.
                if(mFriendType ==FRIEND_GET){ //获取模式
                    getFriends(mPageNum_friend, 2);
                }else{
                    searchFriends(mPageNum_friend, 2);
                }
            } else {
                mPullToRefreshView_friend.onFooterRefreshComplete();
                Logger.toast(getString(R.string.no_more_data));
            }
        }
    }
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // A header refresh restarts at page 1, so the response replaces the list rather than
        // appending to it.
        if(mType == FRIEND0){ //赛友动态
            mPageNum_topic = 1;
            getFriendTimeline(mPageNum_topic, 1);
        }else{ //推荐赛友
            mPageNum_friend = 1;
            //刷新推荐赛友
            if(mFriendType ==FRIEND_GET){
                getFriends(mPageNum_friend, 1);
            }else{
                searchFriends(mPageNum_friend, 1);
            }
        }
    }
}
