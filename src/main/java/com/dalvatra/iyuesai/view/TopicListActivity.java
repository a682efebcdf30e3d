/*
 * Shows a paged list of topics, either for one game (TOPIC_ALL) or the signed-in user's own topics
 * (any other mode), in a pull-to-refresh ListView. onCreate reads the game id and mode, builds the
 * adapter over mData, then loads page 1. A header pull, a footer pull and a successful publish all
 * go through __getData with a bit flag (0 first load, 1 pull down, 2 pull up) that decides which
 * refresh indicator to close. Game topics come page by page from FriendPage and are appended to
 * mData, while user topics come from the static MyPage.sTopics list, which deletion also updates.
 * Row clicks arrive in onClick, told apart by view id and the tags the adapter put on each row.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.TopicAdapter;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListActivity extends BaseActivity implements
        View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    public static final String TAG = "TopicListActivity";
    public static final int LOGLEVEL = 4;


    /**
     * Values of the "type" extra; only TOPIC_ALL is tested, so 0 and TOPIC_ME both take the
     * user-topic path.
     */
    public static final int TOPIC_ALL = 1;
    public static final int TOPIC_ME = 2;

    /**
     * mPageNum is the 1-based page last requested and mPageSize the number of rows asked for per
     * request.
     */
    int mPageNum, mPageSize;
    int mTotalPage;
    TextView mAction;
    int mGameId;
    int mMode;
    private ListView mListView;
    private PullToRefreshView mPullToRefreshView;

    private FriendPage mFriendPage = new FriendPage();
    private MyPage mMyPage = new MyPage();
    TopicAdapter mAdapter;
    JSONArray mData = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_list);
        mGameId = getIntent().getIntExtra("gameId", 0);
        mMode = getIntent().getIntExtra("type", 0);
        mPageSize = 10;
        // Upper bound on pages until a response carrying "count" replaces it, so footer pulls are
        // allowed before the real total is known.
        mTotalPage = 10000;
        mAdapter = new TopicAdapter(mData, this,mMode);
        __initView();
        __initEvent();
        __initData(0);
    }

    /**
     * Starts again from page 1; mode is the pull flag handed on to the loader.
     */
    private void __initData(int mode) {
        mPageNum = 1;
        __getData(mode);
    }

    private void __getData(int mode) {
        if (mMode == TOPIC_ALL) {
            mPullToRefreshView.setUpdateTime(mode, "topic_list");
            __getAll(mPageNum, mGameId, mode);
        } else {
            mPullToRefreshView.setUpdateTime(mode, "my_topic_list");
            __getUserTopic(mode);
        }
    }

    /**
     * Reloads the whole user topic list through MyPage, which leaves it in the static
     * MyPage.sTopics; mPageNum is not passed, so this path has no paging.
     */
    private void __getUserTopic(final int mode) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");

        mMyPage.updateTopic(this, new IHttpCallback() {
            @Override
            public void handle(int retCode, Object obj) {
                mAdapter.initData(MyPage.sTopics);

                // bit 1: pulled down to refresh
                if ((mode & 1) != 0) {
                    Setting.setUpdateTime("my_topic_list", System.currentTimeMillis());
                    mPullToRefreshView.onHeaderRefreshComplete();
                }
                MyDialog.dismiss();
            }
        });
    }

    private void __initView() {
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mListView = (ListView) findViewById(R.id.tpList);
        __showModelView();
    }

    private void __showModelView() {
        if (mMode == TOPIC_ALL) {
            setTopBarBack("赛事话题");
            mAction = (TextView) findViewById(R.id.txtAction);
            mAction.setText("发表");
            mAction.setVisibility(View.VISIBLE);
            mPullToRefreshView.setMode(3);
        } else {
            setTopBarBack("我的话题");
            mPullToRefreshView.setMode(0);
        }
    }

    private void __initEvent() {
        mListView.setAdapter(mAdapter);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        if (mMode == TOPIC_ALL) {
            mAction.setOnClickListener(this);
        }
    }

    /**
     * Requests one page of game topics sorted by "date"; pageNum and pullMode are final so the
     * callback sees the values of this call, not later changes to mPageNum.
     */
    private void __getAll(final int pageNum, int gameId, final int pullMode) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");

        mFriendPage.getGameTopic(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int ret, boolean fromCache, JSONObject obj) throws JSONException {
                JSONArray retData = obj.getJSONArray("topics");
                if (obj.has("count")) {
                    // E.g. a count of 23 with a page size of 10 gives 2.3, rounded up to 3 pages.
                    double numPage = obj.getInt("count") * 1.0 / mPageSize;
                    mTotalPage = (int) Math.ceil(numPage);
                }

                // Page 1 replaces the list: a new array is handed to the adapter so rows from an
                // earlier load are dropped before the new ones are appended.
                if (pageNum == 1) {
                    mData = new JSONArray();
                    mAdapter.initData(mData);
                }
                int size = retData.length();
                for (int i = 0; i < size; i++) {
                    mData.put(retData.getJSONObject(i));
                }
                // A full page suggests more rows exist, so the footer is enabled again.
                if (size == mPageSize) {
                    mPullToRefreshView.enableFooterView();
                }
                mAdapter.notifyDataSetChanged();

                // bit 2: pulled up for more, bit 1: pulled down to refresh
                if ((pullMode & 2) != 0) {
                    mPullToRefreshView.onFooterRefreshComplete();
                    // Scrolls to the first row of the page just added, e.g. page 3 with 10 rows
                    // per page lands on row 20.
                    mListView.setSelection((pageNum - 1) * mPageSize);
                } else if ((pullMode & 1) != 0) {
                    Setting.setUpdateTime("topic_list", System.currentTimeMillis());
                    mPullToRefreshView.onHeaderRefreshComplete();

                }

                Logger.info(LOGLEVEL, TAG, "topicpage %d,num=%d", pageNum, size);
                MyDialog.dismiss();
            }

        }), gameId, "date", pageNum, mPageSize, pullMode != 0);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // The next page number is checked against mTotalPage; past it, the footer is closed and a
        // toast shown without any request.
        mPageNum++;
        if (mPageNum <= mTotalPage) {
            __getData(2);
        } else {
            mPullToRefreshView.onFooterRefreshComplete();
            Logger.toast(getString(R.string.no_more_data));
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Resetting to page 1 makes the response replace the list instead of appending to it.
        mPageNum = 1;
        __getData(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tags come from the row adapter: key holds the user id, while name and data hold the
            // name and url passed to the profile screen; an empty id opens nothing.
            case R.id.imgAvatar: {
                    String userid = v.getTag(R.id.key).toString();
                    if(!userid.equals("")){
                        Intent intent = new Intent(this, FriendsCenterActivity.class);
                        intent.putExtra("userId", userid);
                        intent.putExtra("name", v.getTag(R.id.name).toString());
                        intent.putExtra("url", v.getTag(R.id.data).toString());
                        startActivity(intent);
                    }
                    break;
            }
            case R.id.txtAction:
                __showPublish();
                break;
            case R.id.layTopicItem:
                // For a topic row the key tag is the topic id as an Integer.
                __showTopicDetail((Integer) v.getTag(R.id.key));
                break;
            case R.id.imgDelete:
                // The position tag is the row index used to remove the topic from MyPage.sTopics
                // once the server confirms.
                __deleteTopic((Integer) v.getTag(R.id.key),(Integer) v.getTag(R.id.position));
                break;
        }
    }

    /**
     * Asks for confirmation, then deletes topic id on the server with the stored login name and
     * passport; only a 200 reply removes entry index locally, rebinds the adapter and lowers the
     * shared topic count by one.
     */
    private void __deleteTopic(final int id,final int index) {
        DialogUtil.confirm(this, "确定删除该话题?", "", new IHttpCallback() {
                    @Override
                    public void handle(int i, Object o) {
                        mFriendPage.deleteUserTopic(getNetcallTag(), prepareCallBack(new ICallback() {
                            @Override
                            public void handle(int ret, boolean error, JSONObject obj) throws JSONException {
                                if (ret == 200) {
                                    Toast.makeText(TopicListActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                    MyPage.sTopics = CommonJsonAdapter.RemoveJSONArray(MyPage.sTopics, index);
                                    mAdapter.initData(MyPage.sTopics);
                                    MyPage.changeTopicCount(-1);
                                } else {
                                    // Any other reply shows the server's error text, or the
                                    // fallback message, and leaves the list unchanged.
                                    Toast.makeText(TopicListActivity.this, ErrorUtil.getNetError(obj, "删除失败"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }), Setting.getLoginName(),
                                Setting.getPassport(), id);
                    }
                },
                null
        );
    }

    private void __showTopicDetail(int id) {
        Intent intent = new Intent(this, TopicDetailActivity.class);
        intent.putExtra("topicId", id);
        startActivity(intent);
    }

    /**
     * Publishing needs a login; without one the login flow starts and nothing else happens.
     * Request code 1000 is matched in onActivityResult.
     */
    private void __showPublish() {
        if (!Setting.isLoggined()) {
            LoginActivity.loginFirst(this);
        } else {
            Intent it = new Intent(this, PublishTopicActivity.class);
            it.putExtra("gameId", mGameId);
            startActivityForResult(it, 1000);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    android.content.Intent data) {
        // A successful publish reloads page 1 with the pull-down flag, which also stores the
        // refresh time and closes the header.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            __initData(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
