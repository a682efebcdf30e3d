/*
 * Shows a page with a pull-to-refresh list of topics loaded page by page, a list header of
 * recommended tags laid out three per row, and a drop-down panel of sport types with their child
 * entries. onActivityCreated binds the views, wires the listeners and adapters, then starts three
 * requests whose callbacks fill the tag header, the sport-type lists and the topic list. Paging
 * state lives in mPageNum, mPageSize and mTotalPage: a header refresh returns to page 1 and
 * replaces the topics, and a footer refresh appends the next page. Taps on tags, sport entries and
 * list items open other activities with ids and names read from view tags.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.PullToRefreshView.OnFooterRefreshListener;
import com.dalvatra.iyuesai.helper.PullToRefreshView.OnHeaderRefreshListener;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.BaseActivity.ICallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendPageFragment extends BaseFragment implements
        OnClickListener, OnHeaderRefreshListener, OnFooterRefreshListener {
    private static final String TAG = "TopicPageFragment";
    private static final int LOGLEVEL = 4;
    private ImageView mImgAction;
    private ImageView mImgSportType;
    private FriendPage mFriendPage = new FriendPage();
    private MyPage mMyPage = new MyPage();
    private GamePage mGamePage = new GamePage();

    private ListView mTopicListView;
    private SelTopicAdapter mAdapter;
    /**
     * Holds every loaded topic across pages. The page-1 reply replaces it with a new array.
     */
    JSONArray mTopics = new JSONArray();
    private PullToRefreshView mPullToRefreshView;
    /**
     * mPageNum is the last page requested, mPageSize is the page length sent with each request,
     * and mTotalPage is the page count worked out from the last reply.
     */
    int mPageNum;
    int mPageSize;
    int mTotalPage;

    private ListView mListTopicPageClass1;
    private ListView mListTopicPageClass2;
    private TopicPageClass1Adapter mAdapter1;
    private TopicPageClass2Adapter mAdapter2;
    private ScaleAnimation mInfoHiddenAnim;
    private ScaleAnimation mInfoShowAnim;
    private TextView mTxtTitle;
    private ImageView mImgTitleSelIcon;
    private LinearLayout layTopicPageClass;
    private View mSharpViewbg;
    private View mHeader;
    private ViewGroup mTagContainer;    
    
    private String mCurTag;

    /**
     * Cleared on the first title tap that finds the sport-type adapter loaded. Until then, each
     * tap tries to preload the first type's children.
     */
    private boolean isFirstClick = true;
    /**
     * Values of the R.id.type tag on a txtFrom view, checked in __showList.
     */
    public static final int GAME_TOPIC = 1;
    public static final int TAG_TOPIC = 2;

    /**
     * The page layout id is stored in the arguments under the "layout" key.
     */
    public static FriendPageFragment newInstance() {
        FriendPageFragment myFragment = new FriendPageFragment();
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.friend_page);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts at page 1 with ten topics per page. mTotalPage is a large placeholder until the
        // first reply replaces it with the real page count.
        mPageNum = 1;
        mPageSize = 10;
        mTotalPage = 10000;
        // __initView must run first because __initEvent attaches listeners and the adapter to the
        // views it finds, and the topic callback uses that adapter.
        __initView();
        __initEvent();
        // Each request fills only its own views in its callback, so none of them depends on
        // another having returned.
        __getTags();
        __getTopicPageClass();
        __getData(mPageNum, 0, mCurTag);
    }

    private void __getData(int pageNum, int mode, String tagId) {
        // Passes the mode and the "friend" key, which a header refresh uses again when it stores
        // its time.
        mPullToRefreshView.setUpdateTime(mode, "friend");
        __selTopicPage(pageNum, mode, tagId);
    }

    private void __getTags() {
        mFriendPage.getRecommendTag(mActivity.getNetcallTag(),
                mActivity.prepareCallBack(new ICallback() {
                    @Override
                    public void handle(int type, boolean error,
                            JSONObject output) throws JSONException {
                        // Lays the tags out three per row. For example, 7 tags give ceil(7/3.0) =
                        // 3 rows, and the last row holds only the seventh tag in txt1, with txt2
                        // and txt3 hidden. No tags give zero rows and an empty header.
                        JSONArray tags=output.getJSONArray("tags");
                        int num=tags.length();
                        int row=(int)Math.ceil(num/3.0);
                        LayoutInflater inflater = (LayoutInflater) MyApplication
                                .getInstance().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                        int idx=0;
                        for (int i=0;i<row;i++) {
                            View view=inflater.inflate(R.layout.friend_page_tag_item, null);
                            TextView txt1=(TextView)view.findViewById(R.id.txt1);
                            TextView txt2=(TextView)view.findViewById(R.id.txt2);
                            TextView txt3=(TextView)view.findViewById(R.id.txt3);
                            // txt1 is always filled, because the row count ensures at least one
                            // tag remains at the start of each row. The id and name stored here
                            // are read back by mTagClick.
                            txt1.setTag(R.id.key, tags.getJSONObject(idx).getInt("id"));
                            String name=tags.getJSONObject(idx).getString("name");
                            txt1.setTag(R.id.name, name);
                            txt1.setText(name);
                            txt1.setOnClickListener(mTagClick);                                    
                            
                            idx++;
                            if (idx<num) {
                                txt2.setTag(R.id.key, tags.getJSONObject(idx).getInt("id"));
                                name=tags.getJSONObject(idx).getString("name");
                                txt2.setTag(R.id.name, name);
                                txt2.setText(name);
                                txt2.setOnClickListener(mTagClick);
                                idx++;
                            }
                            else {
                                // INVISIBLE rather than GONE keeps the empty cell's space in the
                                // row.
                                txt2.setVisibility(View.INVISIBLE);
                            }
                            
                            if (idx<num) {
                                txt3.setTag(R.id.key, tags.getJSONObject(idx).getInt("id"));
                                name=tags.getJSONObject(idx).getString("name");
                                txt3.setTag(R.id.name, name);
                                txt3.setText(name);
                                txt3.setOnClickListener(mTagClick);
                                idx++;
                            }
                            else {
                                txt3.setVisibility(View.INVISIBLE);
                            }
                            
                            mTagContainer.addView(view);
                        }
                    }

                }), Setting.getSiteId(),true);
    }
    
    private OnClickListener mTagClick=new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the id and name that __getTags set on the cell and opens that tag's topic
            // list.
            int tagId=(Integer)view.getTag(R.id.key);
            
            Intent intent = new Intent(mActivity, TagTopicListActivity.class);
            intent.putExtra("tagId",tagId);
            intent.putExtra("name", (String)view.getTag(R.id.name));
            startActivity(intent);
            
        }
    };

    private void __getTopicPageClass() {
        mGamePage.getSportTypeList(mActivity.getNetcallTag(),
                mActivity.prepareCallBack(new ICallback() {
                    @Override
                    public void handle(int type, boolean error,
                            JSONObject output) throws JSONException {
                        // The first list shows the sport types from the reply. The second starts
                        // empty and shows txtGameSportsCEmpty until a type is picked or the title
                        // is first tapped.
                        mAdapter1 = new TopicPageClass1Adapter(output
                                .getJSONArray("sportTypes"),
                                mActivity, mTopicPageClass1Click);
                        mListTopicPageClass1.setAdapter(mAdapter1);

                        mAdapter2 = new TopicPageClass2Adapter(
                                new JSONArray(), mActivity,
                                mTopicPageClass2Click);                                
                        mListTopicPageClass2.setEmptyView(mLayout.findViewById(R.id.txtGameSportsCEmpty));
                        mListTopicPageClass2.setAdapter(mAdapter2);
                    }

                }), 0, 2, false);
    }

    private void __initView() {
        mTopicListView = (ListView) mLayout.findViewById(R.id.listGame);
        mPullToRefreshView = (PullToRefreshView) mLayout
                .findViewById(R.id.main_pull_refresh_view);
        // Inflated with no parent. __initEvent adds it as the list header, and __getTags fills its
        // tag container.
        mHeader=LayoutInflater.from(mActivity).inflate(R.layout.friend_page_header, null);
        mTagContainer=(ViewGroup)mHeader.findViewById(R.id.layTagContainer);
        setTopBarBack("赛友圈");
        mPullToRefreshView.setMode(3);
        layTopicPageClass = (LinearLayout) mLayout
                .findViewById(R.id.layTopicPageClass);        
        mTxtTitle = (TextView) mLayout.findViewById(R.id.txtTitle);
        // The title's tag records whether the sport panel is open, "0" for closed and "1" for
        // open, and mBarTitleClick toggles it.
        mTxtTitle.setTag("0");
        mListTopicPageClass1 = (ListView) mLayout
                .findViewById(R.id.listTopicPageClass1);
        mListTopicPageClass2 = (ListView) mLayout
                .findViewById(R.id.listTopicPageClass2);
        mSharpViewbg = mLayout.findViewById(R.id.sharpViewbg);
        mImgTitleSelIcon= (ImageView) mLayout.findViewById(R.id.imgTitleSelIcon);
        mImgTitleSelIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the position and the child array from the tapped row's tags. It marks that row
     * selected, redraws the first list and loads the children into the second list.
     */
    private OnClickListener mTopicPageClass1Click = new OnClickListener() {
        public void onClick(View view) {
            int position = (Integer) view.getTag(R.id.key);
            mAdapter1.setSelectedPosition(position);
            mAdapter1.notifyDataSetInvalidated();
            JSONArray children = (JSONArray) view.getTag(R.id.data);
            mAdapter2.initData(children);
        }
    };

    private OnClickListener mTopicPageClass2Click = new OnClickListener() {
        public void onClick(View view) {
            // Opens the topic list for the tapped child entry, using its sport id and name.
            __showTagTopicListBySportId((Integer) view.getTag(R.id.key),(String) view.getTag(R.id.name));
        }
    };

    private void __initEvent() {
        mAdapter = new SelTopicAdapter(mTopics, mActivity, this);      
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView after an adapter is set; the tags fill it when they arrive, so the topics
        // show even when the tags fail. Passing false makes the header unselectable.
        mTopicListView.addHeaderView(mHeader, null, false);
        mTopicListView.setAdapter(mAdapter);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        if (mImgSportType != null) {
            mImgSportType.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    __showSportType();
                }
            });
        }

        // The title and mSharpViewbg share one listener, so a tap on either opens or closes the
        // sport panel.
        mTxtTitle.setOnClickListener(mBarTitleClick);
        mSharpViewbg.setOnClickListener(mBarTitleClick);

        mInfoShowAnim = (ScaleAnimation) AnimationUtils.loadAnimation(
                mActivity, R.anim.scale_tobig_middletop);
        mInfoHiddenAnim = (ScaleAnimation) AnimationUtils.loadAnimation(
                mActivity, R.anim.scale_tosmall_middletop);
    }
    
    
    private void __showSportType() {
    }
    private void __showTopicDetail(int topicId) {
        Intent intent = new Intent(mActivity, TopicDetailActivity.class);
        intent.putExtra("topicId", topicId);
        startActivity(intent);
    }

    private void __selTopicPage(final int pageNum, final int mode, String tag_id) {
        // Shown before the request and dismissed at the end of the callback, after the list has
        // been updated.
        final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity,
                "数据载入中...");        
        mFriendPage.getTopicListMain(mActivity.getNetcallTag(),
                mActivity.prepareCallBack(new ICallback() {                 
                    @Override
                    public void handle(int type, boolean error,
                            JSONObject output) throws JSONException {                                
                        JSONArray topics = output.getJSONArray("topics");                                
                        // Total pages round up: a count of 25 with a page size of 10 gives 2.5, so
                        // mTotalPage becomes 3.
                        double numPage = output.getInt("count") * 1.0
                                / mPageSize;                                                                
                        mTotalPage = (int) Math.ceil(numPage);
                        // Page 1, whether from the first load or a header refresh, replaces the
                        // collection and hands the new array to the adapter so the old topics are
                        // dropped. Later pages append to the array.
                        if (pageNum == 1) {
                            mTopics = new JSONArray();
                            mAdapter.initData(mTopics);
                        }
                        int size = topics.length();
                        for (int i = 0; i < size; i++) {
                            mTopics.put(topics.getJSONObject(i));
                        }
                        // A full page means more topics may follow, so the footer is enabled. A
                        // short page leaves the footer as it was.
                        if (size == mPageSize) {
                            mPullToRefreshView.enableFooterView();
                        }
                        mAdapter.notifyDataSetChanged();
                        // A mode of 2 marks a footer load and 1 a header load. Mode 0, the first
                        // load, ends neither refresh.
                        if ((mode & 2) != 0) {
                            mPullToRefreshView
                                    .onFooterRefreshComplete();
                            // After a footer load, the list moves to the start of the new page:
                            // page 3 with size 10 gives topic 20, shifted past the header rows.
                            mTopicListView.setSelection(mTopicListView.getHeaderViewsCount()
                                    + (pageNum - 1) * mPageSize);
                        } else if ((mode & 1) != 0) {
                            mPullToRefreshView
                                    .onHeaderRefreshComplete();
                            // Stores the refresh time under the same "friend" key that __getData
                            // passes to setUpdateTime.
                            Setting.setUpdateTime("friend",
                                    System.currentTimeMillis());
                        }
                        Logger.info(LOGLEVEL, TAG, "friendpage %d,num=%d",
                                pageNum, size);
                        MyDialog.dismiss();                        
                    }
                }), mode!=0,pageNum, mPageSize);
    }
    @Override
    public void onFooterRefresh(PullToRefreshView view) {        
        // The page number is advanced before the check. With mTotalPage 3, a pull on page 3 makes
        // mPageNum 4, which fails the check, ends the footer spinner and shows the no-more-data
        // toast. Later pulls keep raising it until a header refresh resets it to 1.
        mPageNum++;
        if (mPageNum <= mTotalPage) {
            __getData(mPageNum, 2, mCurTag);
        } else {
            mPullToRefreshView.onFooterRefreshComplete();
            Logger.toast(getString(R.string.no_more_data));
        }
    }
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Going back to page 1 makes the callback clear the old topics before adding the new ones.
        mPageNum = 1;
        __getData(mPageNum, 1, mCurTag);
    }

    private OnClickListener mBarTitleClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Preloads the first sport type's children the first time the title is tapped after
            // the sport list has loaded. If mAdapter1 is still null, the flag stays set and a
            // later tap tries again. A first entry with no "childs" leaves the second list empty.
            if (isFirstClick && mAdapter1 != null) {
                isFirstClick = false;
                try {
                    JSONObject first = (JSONObject) mAdapter1.getItem(0);
                    if (first.has("childs")) {
                        mAdapter2.initData(first.getJSONArray("childs"));
                    }
                } catch (JSONException e) {
                    Logger.error(LOGLEVEL, TAG, e);
                }
            }
            if (mTxtTitle.getTag().equals("0")) {
                layTopicPageClass.setVisibility(View.VISIBLE);
                mTxtTitle.setTag("1");
            } else {
                layTopicPageClass.setVisibility(View.GONE);
                mTxtTitle.setTag("0");
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Handles taps from the topic rows, since this fragment is passed to SelTopicAdapter as
        // the listener. Each case reads ids and names from tags on the tapped view.
        switch (view.getId()) {
        case R.id.imgPhoto:
            Intent intent1 = new Intent(mActivity, ImageSliderActivity.class);
            // The image list and the tapped image's index open the slider at that picture.
            ArrayList<String> images = (ArrayList<String>) view
                    .getTag(R.id.data);
            intent1.putStringArrayListExtra("image_list",
                    images);
            intent1.putExtra("init_pos",
                    (Integer) view.getTag(R.id.key));
            startActivity(intent1);
            break;
        case R.id.imgAvatar:
            String userid= view.getTag(R.id.key).toString();
            // An avatar with an empty id opens nothing. Otherwise the name and url come from the
            // same view's tags.
            if (!userid.equals("")){
                __showFriendsCenter(userid,view.getTag(R.id.name).toString(),view.getTag(R.id.data).toString());
            }
            break;
        case R.id.txtTopicTitle:
        // Both the title and the whole row open the topic detail for the id in the key tag.
        case R.id.layTopicItem:
            __showTopicDetail((Integer) view.getTag(R.id.key));
            break;
        case R.id.txtFrom:            
            // The type tag decides in __showList whether a game or a tag topic list opens.
            __showList((Integer) view.getTag(R.id.key),(Integer) view.getTag(R.id.type),(String) view.getTag(R.id.name));
            break;
        case R.id.txtTopicPagecs2:            
            __showTagTopicListBySportId((Integer) view.getTag(R.id.key),(String) view.getTag(R.id.name));
            break;
        }
    }

    private void __showFriendsCenter(String userid,String name,String url) {
        Intent intent = new Intent(mActivity, FriendsCenterActivity.class);
        // The user id is sent as the String read from the avatar's tag.
        intent.putExtra("userId", userid); 
        intent.putExtra("name",name);
        intent.putExtra("url",url);
        startActivity(intent);
    }

    
    private void __showList(int id,int type,String name) {
        // GAME_TOPIC sends the id as gameId along with type 1. Any other type sends it as tagId.
        if (type==GAME_TOPIC) {            //from game
            Intent intent = new Intent(mActivity, TagTopicListActivity.class);
            intent.putExtra("gameId",id);
            intent.putExtra("name", name);
            intent.putExtra("type", 1);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(mActivity, TagTopicListActivity.class);
            intent.putExtra("tagId",id);
            intent.putExtra("name", name);
            startActivity(intent);
        }
    }
    
    /**
     * Opens TagTopicListActivity by sportId, a third key alongside the tagId and gameId forms used
     * in __showList.
     */
    private void __showTagTopicListBySportId(int sportId,String sportName) {
        Intent intent = new Intent(mActivity, TagTopicListActivity.class);
        intent.putExtra("sportId",sportId);
        intent.putExtra("name", sportName);
        startActivity(intent);
    }
}
