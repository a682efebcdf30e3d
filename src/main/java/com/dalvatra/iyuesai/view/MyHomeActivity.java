/*
 * Shows the signed-in user's own topics in a pull-to-refresh list. onCreate binds the views, then
 * registers the refresh listener, then loads data; loading depends on both earlier steps having
 * run. Each load fills the adapter from the static MyPage topic list once the request returns.
 * Tapping a topic opens its detail screen, whose returned like and comment counts are written back
 * into the list row. Tapping a heart likes or unlikes the topic through FriendPage.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.TopicAdapter;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的主页：显示自己的主题列表
 */
public class MyHomeActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener {
    private TopicAdapter mTopicAdapter;
    private ListView mListTopic;
    private PullToRefreshView mPullToRefreshViewTopic;
    private int mPageNum, mPageSize, mTotalPage;// 分页要用
    /**
     * Public constant; nothing in this class reads it.
     */
    public static final int TOPIC_ME = 2;// 我的主题
    private MyPage mMyPage = new MyPage();
    private JSONArray mTopics = new JSONArray();
    private TagTopicAdapter mTagTopicAdapter;
    private FriendPage mFriendPage = new FriendPage();// 点赞

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_home);

        __initView();
        __initEvent();
        __initData();

    }

    private void __initData() {
        // The adapter starts on an empty JSONArray; rows only appear once __getUserTopic's
        // callback calls initData.
        mTagTopicAdapter = new TagTopicAdapter(mTopics, this);
        mListTopic.setAdapter(mTagTopicAdapter);

        mPageNum = 1;
        // The update-time key must match the one written in __getUserTopic's callback, or the
        // header will not show when the list was last refreshed.
        mPullToRefreshViewTopic.setUpdateTime(0, "my_topic_list");
        __getUserTopic(0);
    }

    private void __initView() {
        super.setTopBarBack("我的主页");

        mListTopic = (ListView) findViewById(R.id.listMyHome);
        mPullToRefreshViewTopic = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshViewTopic.setMode(1);
    }

    private void __initEvent() {
        mPullToRefreshViewTopic.setOnHeaderRefreshListener(this);
    }

    /**
     * Bit 1 of mode marks a pull-down refresh. The initial load passes 0, so it neither records a
     * refresh time nor closes a header that was never opened.
     */
    private void __getUserTopic(final int mode) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
        mMyPage.updateTopic(this, new IHttpCallback() {

            @Override
            public void handle(int retCode, Object response) {
                // The list is rebuilt from the static MyPage.sTopics, not from response. It runs
                // whatever retCode is, so a failed request still reloads that list and still
                // closes the dialog.
                mTagTopicAdapter.initData(MyPage.sTopics);

                // 下拉刷新时记录更新时间
                if ((mode & 1) != 0) {
                    Setting.setUpdateTime("my_topic_list",
                            System.currentTimeMillis());
                    mPullToRefreshViewTopic.onHeaderRefreshComplete();
                }
                MyDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layTopicItem:
                // Each row carries its topic id under R.id.key and its list index under
                // R.id.position, so no lookup into the adapter is needed here.
                __showTopicDetail((Integer) view.getTag(R.id.key),
                        (Integer) view.getTag(R.id.position));
                break;

            case R.id.layLikeheart:
                __like(view, (Integer) view.getTag(R.id.key),
                        (Integer) view.getTag(R.id.status));
                break;

            default:
                break;
        }
        // Runs after every click, including ids that match no case.
        ImageUtil.slider(this, view);
    }

    private void __showTopicDetail(int topicId, int position) {
        Intent intent = new Intent(this, TopicDetailActivity.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("position", position);
        // Request code 1002 is the only one onActivityResult handles.
        startActivityForResult(intent, 1002);
    }

    // 下拉刷新
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPageNum = 1;
        __getUserTopic(1);
    }

    // 返回点赞数
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK
                && requestCode == 1002) {
            // -1 means the detail screen returned no value. An update happens if either count is
            // present, so one of the two may still be -1 when it reaches updateLikeCounts.
            int likeCounts = data.getIntExtra("data", -1);
            int commentConut = data.getIntExtra("comment_count", -1);
            if (likeCounts != -1 || commentConut != -1) {
                // If "position" is missing, -1 is passed on unchanged.
                int position = data.getIntExtra("position", -1);
                mTagTopicAdapter.updateLikeCounts(position, likeCounts,
                        commentConut);
                mTagTopicAdapter.notifyDataSetChanged();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void __like(final View view, final int mTopicId, final int action) {
        // Without a login, the user is sent to log in and no request is made.
        if (!Setting.isLoggined()) {
            LoginActivity.loginFirst(this);
        } else {
            mFriendPage.likeTopic(getNetcallTag(),
                    prepareCallBack(new ICallback() {
                        @Override
                        public void handle(int retCode, boolean error,
                                           JSONObject ret) throws JSONException {
                            // Rows change only on HTTP 200; any other code leaves the heart and
                            // counts as they were.
                            if (retCode == 200) {
                                int likeCount = ret.getInt("likeCount");
                                mTagTopicAdapter.updateLikeCount(
                                        (Integer) view.getTag(R.id.position),
                                        view, likeCount);

                                // 如果是赞
                                if (action == 1) {
                                    // The shared MyPage.sLikesId set is changed here as well as
                                    // the row, so that liked state is not held by this screen
                                    // alone.
                                    MyPage.sLikesId.add(mTopicId);
                                    ((ImageView) view
                                            .findViewById(R.id.imgLikeHd))
                                            .setImageResource(R.drawable.icon_heart);
                                    Logger.toast(String.format("已经有%d人点赞咯!",
                                            likeCount));

                                    view.setTag(R.id.status, 2);

                                    // -- 如果是取消赞
                                } else if (action == 2) {
                                    MyPage.sLikesId
                                            .remove(mTopicId);
                                    ((ImageView) view
                                            .findViewById(R.id.imgLikeHd))
                                            .setImageResource(R.drawable.icon_heart_grey);

                                    view.setTag(R.id.status, 1);// 改为可点赞状态
                                }
                            }
                        }
                    }), Setting.getLoginName(), Setting.getPassport(), mTopicId,
                    action);
        }
    }

}
