/*
 * Shows the signed-in user's recent chat conversations as a list, one row per group or single-user
 * conversation, and opens chats, profiles, invites and deletions from it. __getData pulls every
 * conversation that has messages from the chat SDK and sorts them newest first. Group rows are
 * built at once; each single-user row waits for an asynchronous profile lookup in getFriendInfo.
 * initAdapterData re-sorts by original position and hands the rows to ConversationAdapter. A
 * new-message broadcast, pull-to-refresh, a return from chat or add screens, or a delete each
 * rebuild the list. A static touch listener handles swipe-to-reveal-delete and tap-to-chat on
 * rows.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header views and for row views given to ConversationAdapter,
 * and as the pull-to-refresh header listener.
 */
public class GameFriendContactsFragment extends BaseFragment implements View.OnClickListener,
        PullToRefreshView.OnHeaderRefreshListener {

    private static final String TAG = "hx-GameFriendContactsFragment";
    private static final int LOGLEVEL = 4;
    /**
     * Set in onResume after both receivers register and cleared in onPause, so a second onResume
     * without a pause does not register them twice.
     */
    private boolean mIsRegistered;
    private ListView mListGameFriends;
    private TextView mTxtAction;
    private View mLaySearchFriend;
    private TextView mTxtMsgCount;
    private View mLayMyMessage;
    private EditText mEdtGameQuery;
    private ConversationAdapter mListFriendAdapter;
    private PullToRefreshView mPullToRefreshView;

    /**
     * Conversations sorted newest first; the position of each one here becomes the row's
     * "myListIndex".
     */
    private List<EMConversation> mConversationList;
    /**
     * Replaced by a new list on every refresh; getFriendInfo compares against this reference to
     * drop profile replies from an older refresh.
     */
    private List<JSONObject> myFriendContactsList;
    private Timer mTimer;
    private NewMessageBroadcastReceiver mReceiver;
    private MyPage mMyPage = new MyPage();
    private FriendPage mFriend = new FriendPage();
    private ConnectionReceiver mConnectReceiver = new ConnectionReceiver();

    /**
     * Rebuilt on every refresh and keyed by the conversation position as a string ("0", "1", ...),
     * mapping to that conversation's last message.
     */
    public static Map<String, EMMessage> myEMMessageMap;
    public static final int REQUEST_CHAT = 1;
    /**
     * ADD_CHAT and REQUEST_CHAT both fall into the refresh branch of onActivityResult; only
     * INVITE_FRIEND has its own handling.
     */
    public static final int ADD_CHAT = 2;
    private static final int INVITE_FRIEND = 6;
    private static final int FRIEND_CENTER = 5;

    /**
     * Stores the layout resource id in the fragment arguments under the key "layout".
     */
    public static GameFriendContactsFragment newInstance() {
        GameFriendContactsFragment myFragment = new GameFriendContactsFragment();
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.gamefriendscontacts_list);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * The receiver is created here, before onResume registers it. Views must exist before
     * __initEvent wires them, and before __getData fills the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mReceiver = new NewMessageBroadcastReceiver();
        __initView();
        __initEvent();
        // Assigned to the public static field so code outside this fragment can reach the row
        // touch handler; onDestroyView clears it again.
        myOnTouchListener1 = new MyOnTouchListener1();
        __getData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myOnTouchListener1 = null;
    }

    /**
     * The header, holding the search entry, the my-messages entry and the unread badge, is added
     * to the ListView before setAdapter. Older Android versions only accept a header view before
     * an adapter is set.
     */
    private void __initView() {
        mListGameFriends = (ListView) mActivity.findViewById(R.id.listGameFriends);
        View headView = mActivity.getLayoutInflater().inflate(R.layout.gamefriendscontacts_head, null);
        mListGameFriends.addHeaderView(headView);
        mLaySearchFriend = (ViewGroup) headView.findViewById(R.id.laySearchFriend);
        mLayMyMessage = (ViewGroup) headView.findViewById(R.id.layMyMessage);
        mTxtMsgCount = (TextView) headView.findViewById(R.id.txtUnread3);

        setTopBarMain("聊天");
        mTxtAction = (TextView) mLayout.findViewById(R.id.txtAction);
        mTxtAction.setText("我的关注");
        mTxtAction.setTextSize(17);
        mTxtAction.setVisibility(View.VISIBLE);

        // Passing this fragment as listener routes row clicks into onClick.
        mListFriendAdapter = new ConversationAdapter(mActivity, this);
        mListGameFriends.setAdapter(mListFriendAdapter);

        mPullToRefreshView = (PullToRefreshView) mLayout.findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setMode(1);
    }

    /**
     * The swipe animations are loaded here because MyOnTouchListener1 starts them on the delete
     * button.
     */
    private void __initEvent() {
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mTxtAction.setOnClickListener(this);
        mLaySearchFriend.setOnClickListener(this);
        mDelBtnShowAnim = (TranslateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.translate_visible_rightleft);
        mDelBtnHiddenAnim = (TranslateAnimation) AnimationUtils.loadAnimation(mActivity, R.anim.translate_gone_rightright);
        mLayMyMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity,MyMessageActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Registers two receivers: a local broadcast for "connect_status", and the chat SDK's
     * new-message action on the activity. Any failure is logged and the flag stays false, so the
     * next onResume tries again.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!mIsRegistered) {
                String action = "connect_status";
                Logger.info(LOGLEVEL, TAG, "hx-register %s", action);
                LocalBroadcastManager.getInstance(mActivity).registerReceiver(mConnectReceiver, new IntentFilter(action));
                IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
                mActivity.registerReceiver(mReceiver, intentFilter);
                mIsRegistered = true;
            }
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }
    }

    /**
     * Both receivers are removed on every pause, so new messages and connection changes only reach
     * this fragment while it is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mConnectReceiver);
            Logger.info(LOGLEVEL, TAG, "hx-unregister %s", "connect_status");
            mActivity.unregisterReceiver(mReceiver);
            mIsRegistered = false;
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }
    }

    /**
     * Rebuilds the whole row list. If the chat session is not logged in, the callback runs after
     * LoginActivity.loginToHX. Otherwise it runs at once with 200. The callback ignores retCode
     * either way.
     */
    private void __getData() {
        hiddenDelBtn();
        IHttpCallback callback = new IHttpCallback() {

            @Override
            public void handle(int retCode, Object response) {
                // Fresh list objects are created before any lookup starts, so getFriendInfo
                // replies from an earlier refresh no longer match myFriendContactsList and are
                // discarded.
                mConversationList = loadConversationsWithRecentChat();
                myFriendContactsList = new ArrayList<JSONObject>();
                myEMMessageMap = new HashMap<String, EMMessage>();
                int conversationCount = mConversationList.size();
                for (int i = 0; i < conversationCount; i++) {
                    boolean isGroup = false;
                    boolean isDelete = false;
                    String myNick = "";
                    EMConversation emConversation = mConversationList.get(i);
                    Logger.info(LOGLEVEL, TAG, "myFriendContactsList-mConversationList=" + i);
                    String tousername = emConversation.getUserName();

                    // Finds out whether the conversation id is a known group by scanning every
                    // group for a matching id.
                    List<EMGroup> grouplist = EMGroupManager.getInstance().getAllGroups();
                    for (EMGroup group : grouplist) {
                        if (group.getGroupId().equals(tousername)) {
                            isGroup = true;
                            // A group with a null or empty owner is treated as deleted, and no row
                            // is made for it.
                            if (group.getOwner() == null || "".equals(group.getOwner())) {
                                isDelete = true;
                            }
                            if(group.getNick()!=null){
                                myNick = group.getNick();
                            }else {
                                myNick = "";
                            }
                            break;
                        }
                    }
                    int unreadMsgCount = emConversation.getUnreadMsgCount();
                    int msgCount = emConversation.getMsgCount();

                    // The last message is recorded for every conversation, including deleted
                    // groups, under the same index used for myListIndex.
                    myEMMessageMap.put(String.valueOf(i), emConversation.getLastMessage());

                    // Group rows are added synchronously. Single-user rows are added later, once
                    // their profile reply arrives.
                    if (isGroup) {
                        if (!isDelete) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("myUserName", tousername);
                                obj.put("myNick", myNick);
                                obj.put("myIsGroup", isGroup);
                                obj.put("myUnreadMsgCount", unreadMsgCount);
                                obj.put("myMsgCount", msgCount);
                                obj.put("myListIndex", i);
                                myFriendContactsList.add(obj);
                            } catch (Exception e) {
                                Logger.error(LOGLEVEL, TAG, e);
                            }
                        }
                    } else {
                        getFriendInfo(tousername, myNick, isGroup, unreadMsgCount, msgCount, conversationCount, i);
                    }
                    // On the last conversation the adapter gets whatever rows exist so far. With
                    // group A at index 0, user B at 1 and group C at 2, the list shows A, C. B's
                    // reply then calls initAdapterData again and the list becomes A, B, C.
                    if (conversationCount == i + 1) {
                        initAdapterData();
                    }
                }
                // With no conversations the loop never runs, so this call is what empties the
                // adapter.
                if (mConversationList.size() == 0) {
                    initAdapterData();
                }
                onMessageCount();
            }
        };
        if (!Setting.isHxLoggined()) {
            LoginActivity.loginToHX(callback, 1);
        } else {
            callback.handle(200, null);
        }
    }

    /**
     * Fetches a single user's profile and turns its "user" object into a row, adding the same
     * "my*" fields that group rows carry. targetList captures the list that was current when the
     * request started.
     */
    protected void getFriendInfo(final String username, final String nick, final boolean isgroup, final int unreadMsgCount, final int msgCount, final int cont, final int index) {
        final List<JSONObject> targetList = myFriendContactsList;
        mFriend.getUserInfo(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                // Only a 200 reply that belongs to the current refresh adds a row. Other return
                // codes and stale replies are dropped silently.
                if (retCode == 200 && targetList == myFriendContactsList) {
                    JSONObject obj = response.getJSONObject("user");
                    obj.putOpt("myUserName", username);
                    obj.putOpt("myNick", nick);
                    obj.putOpt("myIsGroup", isgroup);
                    obj.putOpt("myUnreadMsgCount", unreadMsgCount);
                    obj.putOpt("myMsgCount", msgCount);
                    obj.putOpt("myListIndex", index);
                    myFriendContactsList.add(obj);
                    initAdapterData();
                }
            }
        }), Setting.getPassport(), username, false);
    }

    /**
     * Sorts rows by ascending myListIndex so the list follows conversation order, newest first, no
     * matter when each profile reply arrived. The adapter then receives the whole list.
     */
    private void initAdapterData() {
        class ComparatorUser implements java.util.Comparator {
            public int compare(Object arg0, Object arg1) {
                JSONObject user0 = (JSONObject) arg0;
                JSONObject user1 = (JSONObject) arg1;
                int flag = 0;
                try {
                    if (user0.getInt("myListIndex") > user1.getInt("myListIndex")) {
                        flag = 1;
                    } else {
                        flag = -1;
                    }
                } catch (Exception e) {
                    // If either row lacks "myListIndex", the error is logged and the pair compares
                    // as 0.
                    Logger.error(LOGLEVEL, TAG, e);
                }
                return flag;

            }
        }
        ComparatorUser comparator = new ComparatorUser();
        Collections.sort(myFriendContactsList, comparator);
        mListFriendAdapter.initData(myFriendContactsList);
    }

    /**
     * Runs on the UI thread because it is also called from the refresh callback. Any count above
     * zero shows the badge with that number; zero or less hides it.
     */
    @Override
    protected void onMessageCount() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (MyPage.sUnReadedMsgCount > 0) {
                    mTxtMsgCount.setText(MyPage.sUnReadedMsgCount + "");
                    mTxtMsgCount.setVisibility(View.VISIBLE);
                } else {
                    mTxtMsgCount.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * Row views carry their userId, name, avatar and key as view tags, and the branches below read
     * those tags.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgFriendAvatar:
                __showUser(v);
                break;
            // Opens the invite screen in chat-invite mode; its picked friends come back through
            // onActivityResult under INVITE_FRIEND.
            case R.id.txtAction: {
                Intent intent = new Intent(mActivity, InviteGameFriendActivity.class);
                intent.putExtra("userId", Setting.getUserId());
                intent.putExtra("type", InviteGameFriendActivity.CHAT_INVITE);
                startActivityForResult(intent, INVITE_FRIEND);
            }
            break;
            case R.id.laySearchFriend: {
                Intent intent = new Intent(mActivity, GameFriendsAddActivity.class);
                startActivityForResult(intent, ADD_CHAT);
                break;
            }
            case R.id.layAddFriend:
                __showChat((String) v.getTag(R.id.userId), (String) v.getTag(R.id.name), (String) v.getTag(R.id.avatar));
                break;
            // Deletes only when the key tag is non-empty. An empty key leaves the view and the
            // data unchanged.
            case R.id.txtFriendsDelete: {//删除
                final String userId = v.getTag(R.id.key).toString();
                if (!userId.equals("")) {
                    v.setVisibility(View.GONE);
                    __deleteFriends(userId);
                    break;
                }
            }
            default:
                break;
        }
    }

    /**
     * Opens the profile screen, taking id, name and avatar from the tapped view's tags.
     */
    private void __showUser(View v) {
        Intent intent = new Intent(mActivity, FriendsCenterActivity.class);
        intent.putExtra("userId", (String) v.getTag(R.id.userId));
        intent.putExtra("name", (String) v.getTag(R.id.name));
        intent.putExtra("url", (String) v.getTag(R.id.avatar));
        startActivity(intent);
    }

    /**
     * Opens a chat screen, with REQUEST_CHAT set so returning from it refreshes the list.
     */
    private void __showChat(final String userId, final String nickName, final String avatar) {
        final Intent intent = new Intent(mActivity, ChatActivity.class);
        // This nickname marks a group chat. A group chat opens at once, with no
        // profile lookup.
        if (nickName.equals("thisisagroup777")) {
            intent.putExtra("groupId", userId);
            intent.putExtra("nickName", "test");
            intent.putExtra("CHAP_TYPE", ChatActivity.CHATTYPE_GROUP);
            startActivityForResult(intent, REQUEST_CHAT);
        } else {
            // A single-user chat first shows a loading dialog and fetches the profile. The finally
            // block dismisses the dialog on every path: a hidden chat, a normal open, or an
            // exception.
            final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "数据读取中...");
            MyApplication.getInstance().getUserInfo(userId, new IHttpCallback() {
                @Override
                public void handle(int retCode, Object response) {
                    try {
                        JSONObject user = (JSONObject) response;
                        // If the profile has "hideChat" equal to 1, an alert is shown and the chat
                        // is not opened.
                        if (user.has("hideChat") && user.getInt("hideChat") == 1) {
                            DialogUtil.alert(mActivity, "提示", getString(R.string.hideCharAlert));
                            return;
                        }
                        intent.putExtra("userId", userId);
                        intent.putExtra("nickName", nickName);
                        intent.putExtra("avatar", avatar);
                        intent.putExtra("CHAP_TYPE", ChatActivity.CHATTYPE_SINGLE);
                        startActivityForResult(intent, REQUEST_CHAT);
                    } catch (Exception e) {
                        Logger.error(LOGLEVEL, TAG, e);
                    } finally {
                        MyDialog.dismiss();
                    }
                }
            }, true);
        }
    }

    /**
     * A loading dialog is shown during the delete and dismissed in finally. The list is refreshed
     * only if no exception is thrown.
     */
    private void __deleteFriends(final String userId) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "数据处理中...");
        try {
            // Ids starting with "passport" are single-user conversations, and only their local
            // conversation is deleted. Any other id is treated as a group id; an unknown group is
            // ignored.
            if (userId.startsWith("passport")) {
                EMChatManager.getInstance().deleteConversation(userId, false);
            } else {
                EMGroup group = EMGroupManager.getInstance().getGroup(userId);
                if (group != null) {
                    // The owner leaves and deletes the group; any other member only leaves it.
                    if (group.getOwner().equals(Setting.getUserId())) {//群主
                        EMGroupManager.getInstance().exitAndDeleteGroup(userId);
                    } else {//非群主
                        EMGroupManager.getInstance().exitFromGroup(userId);
                    }
                }
            }
            __getData();
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        } finally {
            MyDialog.dismiss();
        }
    }

    /**
     * 删除
     */
    private TranslateAnimation mDelBtnShowAnim;
    /**
     * Swipe state shared between MyOnTouchListener1 and hiddenDelBtn.
     */
    private TranslateAnimation mDelBtnHiddenAnim;
    /**
     * The last row swiped. Its delete button is hidden when another row is swiped and at the start
     * of each refresh.
     */
    View _tempView = null;
    /**
     * Reset to true on each touch-down and set to false once a button is revealed, so one gesture
     * reveals at most once.
     */
    private boolean showDelete = true;

    int mCurPos = -1;
    String mCurUserId = "";

    /**
     * A leftward drag on a row reveals its delete button, a rightward drag hides it, and a tap
     * opens the chat. Distances use raw screen x, so the row's own scrolling does not affect them.
     */
    public class MyOnTouchListener1 implements View.OnTouchListener {
        int lastX;

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) ev.getRawX();
                    showDelete = true;
                    // Returning true on down keeps the later move and up events coming to this
                    // view.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int xdiff = (int) ev.getRawX() - lastX;
                    View delBtn = v.findViewById(R.id.txtFriendsDelete);
                    View lastDelBtn = null;
                    if (_tempView != null)
                        lastDelBtn = _tempView.findViewById(R.id.txtFriendsDelete);
                    // A drag must pass 8 pixels either way to count. Starting at x=300, moving to
                    // 290 gives -10 and reveals the button; moving to 305 gives 5 and does
                    // nothing.
                    if (xdiff > 8) {
                        if (lastDelBtn != null && lastDelBtn.getVisibility() == View.VISIBLE) {
                            lastDelBtn.startAnimation(mDelBtnHiddenAnim);
                            lastDelBtn.setVisibility(View.GONE);
                        }
                        if (delBtn.getVisibility() == View.VISIBLE) {
                            delBtn.startAnimation(mDelBtnHiddenAnim);
                            delBtn.setVisibility(View.GONE);
                        }
                        _tempView = v;
                    } else if (xdiff < -8 && showDelete) {
                        if (lastDelBtn != null && lastDelBtn.getVisibility() == View.VISIBLE) {
                            // When another row's button is still open, it is hidden here without
                            // animation before this row's button slides in.
                            lastDelBtn.setVisibility(View.GONE);
                        }
                        if (delBtn.getVisibility() == View.GONE) {
                            showDelete = false;
                            delBtn.startAnimation(mDelBtnShowAnim);
                            delBtn.setVisibility(View.VISIBLE);
                        }
                        _tempView = v;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    int xdiff2 = (int) ev.getRawX() - lastX;
                    // Only a release within one pixel of the press counts as a tap. Pressing at
                    // 300 and releasing at 301 opens the chat; releasing at 302 does not.
                    if (xdiff2 < 2 && xdiff2 > -2) {
                        __showChat((String) v.getTag(R.id.userId), (String) v.getTag(R.id.name), (String) v.getTag(R.id.avatar));
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Set in onActivityCreated and cleared in onDestroyView.
     */
    public static View.OnTouchListener myOnTouchListener1;

    /**
     * Hides the last swiped row's delete button without animation. The visibility check is on the
     * row itself, not on the button.
     */
    private void hiddenDelBtn() {
        if (_tempView != null) {
            if (_tempView.getVisibility() == View.VISIBLE)
                _tempView.findViewById(R.id.txtFriendsDelete).setVisibility(View.GONE);
        }
    }

    /**
     * INVITE_FRIEND is handled only with RESULT_OK; any other result for it does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INVITE_FRIEND) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> friendList = data.getStringArrayListExtra("friendlist");
                String[] list = friendList.toArray(new String[friendList.size()]);
                // Two or more picked friends become a new private group, opened through the
                // group-marker nickname that __showChat checks. One friend opens a single chat
                // with empty name and avatar. An empty list does nothing.
                if (list.length > 1) {
                    final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "正在发起群聊...");
                    try {
                        EMGroup group = EMGroupManager.getInstance().createPrivateGroup("群聊", "", list, true);
                        String groupId = group.getGroupId();
                        __showChat(groupId, "thisisagroup777", "");
                    } catch (Exception e) {
                        Logger.error(LOGLEVEL, TAG, e);
                        // When group creation throws, the user sees a toast and no chat opens; the
                        // dialog below is closed either way.
                        Toast.makeText(mActivity, "创建群组失败", Toast.LENGTH_SHORT).show();
                    }
                    MyDialog.dismiss();
                } else if (list.length == 1) {
                    __showChat(list[0], "", "");
                }
            }
        } else {//ADD_CHAP,REQUEST_CHAT
            // Any other request code refreshes the list, whatever the result code.
            __getData();
        }
    }

    /**
     * Any new message rebuilds the whole list, including every profile lookup.
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            __getData();
        }
    }

    /**
     * 下拉刷新
     *
     * @param view
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "数据刷新中...");
        __getData();
        mPullToRefreshView.onHeaderRefreshComplete();
        MyDialog.dismiss();
    }

    /**
     * Conversations with no messages are skipped, and the rest are returned sorted newest first.
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        List<EMConversation> sortlist = new ArrayList<EMConversation>();
        for (EMConversation item : conversations.values()) {
            if (item.getAllMessages().size() != 0) {
                sortlist.add(item);
            }
        }
        Logger.info(LOGLEVEL, TAG, "getAllConversations_size=%d", sortlist.size());
        sortConversationByLastChatTime(sortlist);
        return sortlist;
    }

    /**
     * Sorts in descending order of last-message time. With con1 at 100 and con2 at 200, compare
     * returns 1, so the conversation at 200 comes first. If either conversation has no last
     * message, the pair compares equal.
     */
    private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
        Collections.sort(conversationList, new Comparator<EMConversation>() {
            @Override
            public int compare(final EMConversation con1, final EMConversation con2) {
                EMMessage con2LastMessage = con2.getLastMessage();
                EMMessage con1LastMessage = con1.getLastMessage();
                if (con2LastMessage != null && con1LastMessage != null) {
                    if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
                        return 0;
                    } else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Any status other than "login" hands the activity to ChatActivity.hxLoginCheck.
     */
    class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            Logger.info(LOGLEVEL, TAG, "hx-receive-conn-status=%s", status);
            if (!status.equals("login")) {
                ChatActivity.hxLoginCheck(mActivity);
            }
        }
    }

}
