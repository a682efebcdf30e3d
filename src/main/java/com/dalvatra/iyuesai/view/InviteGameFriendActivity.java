/*
 * Shows the user's friend list as selectable rows and, depending on the "type" extra, either
 * returns the picked friends to the caller, forwards a chat message to them, or sends a game or
 * activity invitation over the network. onCreate reads the intent and sets the mode fields, then
 * builds views and listeners, then loads friends through MyPage.listFriend. The nested adapter
 * holds the selected ids and their user JSON, which onClick reads when the confirm button is
 * pressed. In the chat-invite modes, a touch listener on each row tells a tap from a horizontal
 * swipe, and a swipe reveals that row's delete button; _tempView remembers the last swiped row so
 * its button can be hidden later.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Constant;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.ShareUtil;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约赛邀请/聊天邀请/赛事邀请赛友
 */
public class InviteGameFriendActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GameFriendActivity";
    private static final int LOGLEVEL = 4;
    /**
     * Request code for FriendsCenterActivity; onActivityResult reloads the list with a forced
     * update when that screen returns Constant.REFRESH_IS.
     */
    private static final int FRIEND_CENTER = 0;

    /**
     * Request code used by __showChat when it opens ChatActivity.
     */
    public static final int REQUEST_CHAT = 1;
    public static final int ADD_CHAT = 2;
    /**
     * Set only in CHAT_FORWARD mode, and passed to forwardMessage once for each selected friend.
     */
    private String forward_msg_id;

    private MyPage mMyPage = new MyPage();

    private ListInviteFriendAdapter mListFriendAdapter;
    private TextView mTxtAction;
    private TextView mTxtCheckedTrue;
    private String mBtnName;
    private View mLayShareDiv;
    private View mLayShareContact;
    private View mLayShareQQ;
    private View mLayShareWeix;
    private View mLayShareSina;
    private View mLayShareWinxzone;
    /**
     * When true, the share views are never looked up, so their fields stay null; both __initView
     * and __initEvent check this flag before touching them.
     */
    private boolean mHideBar;

    private TranslateAnimation mDelBtnShowAnim;
    private TranslateAnimation mDelBtnHiddenAnim;
    /**
     * Reset to true on each ACTION_DOWN and cleared once a left swipe shows a delete button, so
     * one gesture reveals at most one button.
     */
    private boolean showDelete = true;
    /**
     * Mode from the "type" extra, default 0; a value that matches none of the constants sets no
     * mode fields and leaves the share bar shown.
     */
    private int myType;

    private ListView mListGameFriends;
    private EditText mEditGameContent;
    private Button mBtnGameCancel;
    private Button mBtnGameSend;
    private RelativeLayout mLaySendContent;
    private RelativeLayout mLaySendContentMiddle;
    private String mSportTypeName;
    private String mGameName;
    private String gameId;
    private String activityId;
    /**
     * Inserted into the invitation title and the share text; set only for CREATE_INVITE,
     * ACTIVITY_INVITE and GAME_INVITE, and null in the other modes.
     */
    private String mInviteType;
    /**
     * 邀请类型
     */
    public static final int CREATE_INVITE = 1;
    public static final int ACTIVITY_INVITE = 2;
    public static final int GAME_INVITE = 3;
    public static final int CHAT_INVITE = 4;
    public static final int CHAT_FORWARD = 5;
    public static final int CHAT_INVITE_GROUP = 6;
    /**
     * Static; created in onCreate and cleared in onDestroy. Adapter rows each get their own new
     * MyOnTouchListener2 rather than this instance.
     */
    public static View.OnTouchListener myOnTouchListener2;
    /**
     * Still null when handed to the adapter in __initView; the rows arrive later through initData
     * in __getData.
     */
    private JSONArray newFriends;
    /**
     * From the "userId" extra; the adapter uses it to make the matching friend's row unselectable.
     */
    private String mUserId;
    private String mTitle;
    /**
     * True only in the two chat-invite modes; checked by the delete button's click guard.
     */
    private boolean mDeleteFriends = false;
    /**
     * Extra key for the list of trimmed friend ids returned to the caller in the chat-invite
     * modes.
     */
    public static final String FRIEND_LIST = "friendlist";

    /**
     * The mode branch must run before __initView, because mTitle, mBtnName and mHideBar decide the
     * title, the button text and which views are bound. __initEvent then relies on the share views
     * that __initView found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitegamefriends_list);
        final Intent intent = getIntent();
        myType = intent.getIntExtra("type", 0);
        mUserId = intent.getStringExtra("userId");
        mTitle = "邀请赛友";
        mBtnName = "邀请";
        // CREATE_INVITE and the chat types hide the share bar.
        if (myType == CREATE_INVITE) {
            this.mInviteType = "约赛";
            mHideBar = true;
        } else if (myType == ACTIVITY_INVITE) {
            this.mInviteType = "约赛";//约赛批量邀请赛友
            this.activityId = intent.getStringExtra("id");
            this.mSportTypeName = intent.getStringExtra("sport_name");
            this.mGameName = intent.getStringExtra("name");
        } else if (myType == GAME_INVITE) {
            this.mInviteType = "赛事";//赛事邀请赛友
            this.gameId = intent.getStringExtra("id");
            this.mSportTypeName = intent.getStringExtra("sport_name");
            this.mGameName = intent.getStringExtra("name");
        } else if (myType == CHAT_INVITE || myType == CHAT_INVITE_GROUP) {
            mTitle = "聊天邀请";
            mHideBar = true;
            mDeleteFriends = true;
        } else if (myType == CHAT_FORWARD) {
            mTitle = "我的联系人";
            mHideBar = true;
            mBtnName = "转发";
            this.forward_msg_id = getIntent().getStringExtra("forward_msg_id");
        }
        __initView();
        __initEvent();
        myOnTouchListener2 = new MyOnTouchListener2();
        // A non-empty "myfriendchange" value, written by __deleteFriends after a successful
        // delete, forces the load to refresh. It is cleared at once, so only this one load is
        // forced.
        String newFreiend = Setting.getItem("myfriendchange");
        boolean isNew = (!newFreiend.isEmpty());
        if (!newFreiend.isEmpty()) Setting.setItem("myfriendchange", "");
        __getData(isNew);
    }

    /**
     * Clears the static listener reference before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        myOnTouchListener2 = null;
        super.onDestroy();
    }

    /**
     * Binds the list, the send panel and the confirm button; the five share entries are looked up
     * only when the share bar is shown.
     */
    private void __initView() {
        mListGameFriends = (ListView) this.findViewById(R.id.listGameFriends);
        setTopBarBack(mTitle);
        mListFriendAdapter = new ListInviteFriendAdapter(newFriends, this, this);
        mListGameFriends.setAdapter(mListFriendAdapter);

        mLaySendContent = (RelativeLayout) this.findViewById(R.id.laySendContent);
        mLaySendContentMiddle = (RelativeLayout) this.findViewById(R.id.laySendContentMiddle);
        mEditGameContent = (EditText) this.findViewById(R.id.editGameContent);
        mBtnGameCancel = (Button) this.findViewById(R.id.btnGameCancel);
        mBtnGameSend = (Button) this.findViewById(R.id.btnGameSend);

        mTxtCheckedTrue = (TextView) this.findViewById(R.id.txtCheckedTrue);
        mTxtCheckedTrue.setText(mBtnName);
        mLayShareDiv = this.findViewById(R.id.layShareDiv);

        if (!mHideBar) {
            mLayShareDiv.setVisibility(View.VISIBLE);

            mLayShareContact = this.findViewById(R.id.layShareContact);
            mLayShareQQ = this.findViewById(R.id.layShareQQ);
            mLayShareWeix = this.findViewById(R.id.layShareWeix);
            mLayShareSina = this.findViewById(R.id.layShareSina);
            mLayShareWinxzone = this.findViewById(R.id.layShareWinxzone);
        }
    }

    /**
     * The two translate animations loaded here are played by MyOnTouchListener2 when it shows or
     * hides a row's delete button.
     */
    private void __initEvent() {
        mBtnGameCancel.setOnClickListener(this);
        mBtnGameSend.setOnClickListener(this);
        mLaySendContent.setOnClickListener(this);
        mLaySendContentMiddle.setOnClickListener(this);
        mTxtCheckedTrue.setOnClickListener(this);

        //获取动画对象
        mDelBtnShowAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_visible_rightleft);
        mDelBtnHiddenAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_gone_rightright);
        if (!mHideBar) {
            mLayShareContact.setOnClickListener(this);
            mLayShareQQ.setOnClickListener(this);
            mLayShareWeix.setOnClickListener(this);
            mLayShareSina.setOnClickListener(this);
            mLayShareWinxzone.setOnClickListener(this);
        }
    }

    /**
     * Shows a loading dialog and hides any revealed delete button. It then asks MyPage.listFriend
     * for the friends, passing the passport and the forceUpdate flag.
     */
    private void __getData(final boolean forceUpdate) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
        hiddenDelBtn();
        mMyPage.listFriend(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                MyDialog.dismiss();
                int count = response.getInt("count");
                // With no friends, the list keeps its current rows and only a toast is shown.
                if (count == 0) {
                    Toast.makeText(InviteGameFriendActivity.this, "没有赛友", Toast.LENGTH_SHORT).show();
                } else {
                    JSONArray friends = response.getJSONArray("friends");
                    // The user id is set before initData so that the rows are drawn with that
                    // user's row already unselectable.
                    mListFriendAdapter.setUserid(mUserId);
                    mListFriendAdapter.initData(friends);
                    // Only a forced load stores the fresh array back through MyPage.setMyFriends.
                    if (forceUpdate)
                        MyPage.setMyFriends(friends);
                }
            }
        }), Setting.getPassport(), forceUpdate);
    }

    /**
     * GAME_INVITE goes to SendGameInvitation with gameId, and every other mode to
     * SendActivityInvitation with activityId. Each handler dismisses the dialog first, then toasts
     * and finishes only when retCode is 200 with no error; otherwise the screen stays open with
     * its selection intact.
     */
    private void sendToInvite(String title, String content, String users) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
        if (myType == GAME_INVITE) {
            mMyPage.SendGameInvitation(getNetcallTag(), prepareCallBack(new ICallback() {
                @Override
                public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                    MyDialog.dismiss();
                    if (retCode == 200 && (!error)) {
                        Logger.toast("发送邀请成功！");
                        finish();
                    }
                }

            }), gameId, title, users, content);
        } else {
            mMyPage.SendActivityInvitation(getNetcallTag(), prepareCallBack(new ICallback() {
                @Override
                public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                    MyDialog.dismiss();
                    if (retCode == 200 && (!error)) {
                        Logger.toast("发送邀请成功！");
                        finish();
                    }
                }

            }), activityId, title, users, content);
        }
    }

    /**
     * One handler serves both this activity's buttons and the adapter's row views, since the
     * adapter was built with this as its listener. Row views carry the friend id in the R.id.key
     * tag, and other data in further tags.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgFriendAvatar:
                __showFriendCenter(v.getTag(R.id.key).toString());
                break;
            case R.id.layFriendName:
                // In the chat-invite modes, taps on the name area are handled by
                // MyOnTouchListener2 instead.
                if (myType != CHAT_INVITE && myType != CHAT_INVITE_GROUP)
                    __showFriendCenter(v.getTag(R.id.key).toString());
                break;
            case R.id.txtCheckedTrue:
                // With nothing selected, the confirm button does nothing.
                if (mListFriendAdapter.getSelectedId().size() <= 0)
                    break;
                // CREATE_INVITE returns the selected users' JSON to the caller instead of sending
                // anything from this screen.
                if (myType == CREATE_INVITE) {//约赛邀请
                    Intent mIntent = new Intent();
                    mIntent.putExtra("mapUser", mListFriendAdapter.getUserArrayString());
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else if (myType == CHAT_INVITE || myType == CHAT_INVITE_GROUP) {//聊天邀请
                    ArrayList<String> friendlist = new ArrayList<String>();
                    for (String userid : mListFriendAdapter.getSelectedId())
                        friendlist.add(userid.trim());
                    // Only a single pick in CHAT_INVITE checks hideChat; group invites and
                    // multiple picks skip the check. A hideChat of 1 shows an alert and keeps the
                    // screen open, while any exception here is logged and the selection is still
                    // returned.
                    if ((friendlist.size() == 1) && (myType == CHAT_INVITE)) {
                        try {
                            JSONObject friend = mListFriendAdapter._mapUsers.get(friendlist.get(0));
                            if (friend.has("hideChat") && friend.getInt("hideChat") == 1) {
                                DialogUtil.alert(this, "提示", getString(R.string.hideCharAlert));
                                break;
                            }
                        } catch (Exception e) {
                            Logger.error(LOGLEVEL, TAG, e);
                        }
                    }
                    Intent mIntent = new Intent();
                    mIntent.putStringArrayListExtra(FRIEND_LIST, friendlist);
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else if (myType == CHAT_FORWARD) {
                    sendForward();
                } else {
                    ((TextView) this.mLaySendContent.findViewById(R.id.txtGameName)).setText("[" + mSportTypeName + "]" + mGameName);
                    mLaySendContent.setVisibility(View.VISIBLE);
                }
                break;

            // Tapping the panel's background or pressing Cancel hides it. laySendContentMiddle is
            // registered so that taps inside the panel are consumed by the default branch and do
            // not close it.
            case R.id.laySendContent:
                mLaySendContent.setVisibility(View.GONE);
                break;
            case R.id.btnGameCancel:
                mLaySendContent.setVisibility(View.GONE);
                break;
            case R.id.btnGameSend:
                // The set's toString gives "[a, b]", and stripping the brackets leaves "a, b"
                // (comma and space) as the users argument. For example, ids {"12","34"} become
                // "[12, 34]" and then "12, 34", in HashSet order. An empty set gives "[]", whose
                // length of 2 means nothing is sent.
                String friendids = mListFriendAdapter.getSelectedId().toString();
                if (!(friendids.equals("") || friendids.length() <= 2)) {
                    friendids = friendids.replace("[", "").replace("]", "");
                    sendToInvite("赛友\"" + Setting.getItem("nickName") + "\"邀请您参加" + this.mInviteType + "--\"" + mGameName + "\"", mEditGameContent.getText().toString().trim(), friendids);
                }
                break;
            // Every share entry sends the same invitation sentence, built from nickName,
            // mInviteType and mGameName, through a different ShareUtil channel.
            case R.id.layShareContact:
                ShareUtil._shareSms(InviteGameFriendActivity.this, "赛友\"" + Setting.getItem("nickName") + "\"邀请您参加" + mInviteType + "--\"" + mGameName + "\"");
                break;
            case R.id.layShareQQ:
                ShareUtil._shareQQ(InviteGameFriendActivity.this, "赛友\"" + Setting.getItem("nickName") + "\"邀请您参加" + mInviteType + "--\"" + mGameName + "\"");
                break;
            case R.id.layShareWeix:
                ShareUtil._shareWeix(InviteGameFriendActivity.this, "赛友\"" + Setting.getItem("nickName") + "\"邀请您参加" + mInviteType + "--\"" + mGameName + "\"");
                break;
            case R.id.layShareSina:
                ShareUtil._shareSina(InviteGameFriendActivity.this, "赛友\"" + Setting.getItem("nickName") + "\"邀请您参加" + mInviteType + "--\"" + mGameName + "\"");
                break;
            case R.id.layShareWinxzone:
                ShareUtil._shareWinxzone(InviteGameFriendActivity.this, "赛友\"" + Setting.getItem("nickName") + "\"邀请您参加" + mInviteType + "--\"" + mGameName + "\"");
                break;
            case R.id.layImgSelected:
                __selectFriend(v);
                break;
            // Skips only when the id is empty and the mode is not a chat-invite one. Otherwise it
            // hides the button at once and deletes, using the row position stored on the button by
            // getView.
            case R.id.txtFriendsDelete1:
                String userId = v.getTag(R.id.key).toString();
                if (userId.equals("") && !mDeleteFriends) break;
                v.setVisibility(View.GONE);
                __deleteFriends(userId, (Integer) (v.getTag(R.id.position)));
                break;
            default:
                break;
        }
    }

    /**
     * Adjusted by __selectFriend: +1 on select, -1 on deselect.
     */
    int selCount = 0;

    /**
     * The status tag written by getView is 0 for an unselected row and 1 for a selected one. The
     * adapter then notifies, so getView redraws the check image and flips the tag for the next
     * tap. The user JSON from R.id.data is kept for getUserArrayString and the hideChat check.
     */
    private void __selectFriend(View v) {
        String selId = v.getTag(R.id.key).toString();
        int status = (Integer) (v.getTag(R.id.status));
        if (status == 0) {//select id to array
            mListFriendAdapter.addSelectedId(selId, (JSONObject) v.getTag(R.id.data));
            selCount += 1;
        } else {//del id from array
            mListFriendAdapter.delSelectedId(selId);
            selCount -= 1;
        }
    }

    /**
     * Calls forwardMessage on ChatActivity.activityInstance for each trimmed id in turn, then
     * shows an alert whose callback finishes the activity. If any call throws, the remaining ids
     * are skipped, the error is logged and no alert appears; the loading dialog is dismissed in
     * finally either way.
     */
    private void sendForward() {
        Dialog MyDialog = DialogUtil.showLoadingDialog(this, "转发中...");
        try {
            for (String to : mListFriendAdapter.getSelectedId()) {
                ChatActivity.activityInstance.forwardMessage(forward_msg_id, to.trim());
            }
            DialogUtil.alertCallback(this, "", "转发完成！", new IHttpCallback() {
                @Override
                public void handle(int retCode, Object response) {
                    finish();
                }
            });
        } catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        } finally {
            MyDialog.dismiss();
        }

    }

    /**
     * An empty id opens nothing. Otherwise the friend page is started for a result, so
     * onActivityResult can reload the list.
     */
    private void __showFriendCenter(String userid) {
        if (userid.equals(""))
            return;
        final Intent intent = new Intent(this, FriendsCenterActivity.class);
        intent.putExtra("userId", userid);
        startActivityForResult(intent, FRIEND_CENTER);
    }

    /**
     * A forced reload happens only for FRIEND_CENTER with REFRESH_IS. Every result, whatever its
     * request code, is also passed on to ShareUtil.onActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FRIEND_CENTER) {
            if (Constant.REFRESH_IS.intValue() == resultCode) {
                __getData(true);
            }
        }
        ShareUtil.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A nickName equal to the marker string routes to group chat, with userId used as the group id
     * and a fixed nickname. Any other value opens a single chat carrying the nickname and avatar.
     */
    private void __showChat(String userId, String nickName, String avatar) {
        final Intent intent = new Intent(this, ChatActivity.class);
        if (nickName.equals("thisisagroup777")) {//群聊
            intent.putExtra("groupId", userId);
            intent.putExtra("nickName", "test");
            intent.putExtra("CHAP_TYPE", ChatActivity.CHATTYPE_GROUP);
        } else {
            intent.putExtra("userId", userId);
            intent.putExtra("nickName", nickName);
            intent.putExtra("avatar", avatar);
            intent.putExtra("CHAP_TYPE", ChatActivity.CHATTYPE_SINGLE);
        }
        startActivityForResult(intent, REQUEST_CHAT);
    }

    /**
     * On retCode 200 it drops the friend from the MyPage store, removes the row at position,
     * deselects the id, and sets "myfriendchange" so the next onCreate forces a refresh.
     * updateData does not notify the list, so the notifyDataSetChanged inside delSelectedId is
     * what redraws it. On any other code only an error toast is shown; the dialog is dismissed in
     * both cases.
     */
    private void __deleteFriends(final String userId, final int position) {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据处理中...");
        mMyPage.deleteFriend(getNetcallTag(), prepareCallBack(new ICallback() {
            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                if (retCode == 200) {
                    Toast.makeText(InviteGameFriendActivity.this, "删除关注成功！", Toast.LENGTH_SHORT).show();
                    MyPage.removeMyFriends(userId);
                    mListFriendAdapter.updateData(position);
                    mListFriendAdapter.delSelectedId(userId);
                    Setting.setItem("myfriendchange", "ok");
                } else {
                    Toast.makeText(InviteGameFriendActivity.this, "删除关注出错！", Toast.LENGTH_LONG).show();
                }
                MyDialog.dismiss();
            }
        }), Setting.getPassport(), userId);
    }

    /**
     * 监听字段，判断是点击还是拖动事件
     */
    class MyOnTouchListener2 implements View.OnTouchListener {
        /**
         * Raw x at ACTION_DOWN, and the reference for both the tap test and the swipe distance. It
         * is not updated on MOVE, so dx is always measured from where the finger went down.
         */
        int lastX;

        /**
         * Returning true on ACTION_DOWN keeps the later MOVE and UP events coming to this
         * listener; all other actions return false.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    showDelete = true;
                    return true;
                case MotionEvent.ACTION_UP:
                    // A lift within 1 px of the down point counts as a tap. In the chat-invite
                    // modes, a hideChat of 0 (status tag) returns just this friend to the caller,
                    // and any other value shows the alert. In other modes the tap opens the friend
                    // page.
                    int xdiff = (int) event.getRawX() - lastX;
                    if (xdiff < 2 && xdiff > -2) {
                        if (myType == CHAT_INVITE || myType == CHAT_INVITE_GROUP) {
                            int hidechat = (Integer) view.getTag(R.id.status);
                            if (hidechat == 0) {
                                ArrayList<String> friendlist = new ArrayList<String>();
                                friendlist.add(view.getTag(R.id.key).toString().trim());
                                Intent mIntent = new Intent();
                                mIntent.putStringArrayListExtra(FRIEND_LIST, friendlist);
                                setResult(RESULT_OK, mIntent);
                                finish();
                            } else {
                                DialogUtil.alert(InviteGameFriendActivity.this, "提示", InviteGameFriendActivity.this.getString(R.string.hideCharAlert));
                            }
                        } else {
                            __showFriendCenter(view.getTag(R.id.key).toString());
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    int currentX = (int) event.getRawX();
                    int dx = currentX - lastX;
                    View delBtn = view.findViewById(R.id.txtFriendsDelete1);
                    View lastDelBtn = null;
                    if (_tempView != null) lastDelBtn = _tempView.findViewById(R.id.txtFriendsDelete1);
                    //图标向右滑动
                    if (dx > 8) {
                        //_tempView是点击包含删除按钮的itme
                        //lastDelBtn是点击itme的删除按钮；delBtn当前itme删除按钮
                        if (lastDelBtn != null && lastDelBtn.getVisibility() == View.VISIBLE) {
                            lastDelBtn.startAnimation(mDelBtnHiddenAnim);
                            lastDelBtn.setVisibility(View.GONE);
                        }
                        if (delBtn.getVisibility() == View.VISIBLE) {
                            delBtn.startAnimation(mDelBtnHiddenAnim);
                            delBtn.setVisibility(View.GONE);
                        }
                        _tempView = view;
                    } else if (dx < -8 && showDelete) {
                        if (lastDelBtn != null && lastDelBtn.getVisibility() == View.VISIBLE) {
                            lastDelBtn.setVisibility(View.GONE);
                        }
                        if (delBtn.getVisibility() == View.GONE) {
                            showDelete = false;
                            delBtn.startAnimation(mDelBtnShowAnim);
                            delBtn.setVisibility(View.VISIBLE);
                        }
                        // Remembered so that the next swipe, or hiddenDelBtn, can close this row's
                        // button.
                        _tempView = view;
                    }
                case MotionEvent.ACTION_OUTSIDE:
                default:
                    break;
            }
            return false;

        }
    }

    /**
     * 拖动后其他itme隐藏删除按钮
     */
    View _tempView = null;

    /**
     * Tests the remembered row view's visibility, not the button's, then hides its delete button
     * without animation; called before each list load.
     */
    private void hiddenDelBtn() {
        if (_tempView != null && _tempView.getVisibility() == View.VISIBLE) {
            View lastDelBtn = _tempView.findViewById(R.id.txtFriendsDelete1);
            lastDelBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the selection as sSelectedId plus _mapUsers (id to user JSON). addSelectedId and
     * delSelectedId change both together and notify the list, so the rows redraw with their new
     * check state.
     */
    class ListInviteFriendAdapter extends CommonJsonAdapter {
        private static final String TAG = "ListFriendAdapter";
        private static final int LOGLEVEL = 4;
        /**
         * A HashSet, so repeated adds of one id collapse. Its iteration order fixes the order of
         * ids sent and of getUserArrayString.
         */
        private Set<String> sSelectedId = new HashSet<String>();
        Map<String, JSONObject> _mapUsers = new HashMap<String, JSONObject>();
        private String mUserId = "";
        private MyImageLoader mImageLoader = null;

        public ListInviteFriendAdapter(JSONArray array, Context context, View.OnClickListener listener) {
            super(array, context, listener);
            mImageLoader = MyApplication.getImageLoader();
        }

        public void addSelectedId(String id, JSONObject user) {
            sSelectedId.add(id);
            _mapUsers.put(id, user);
            this.notifyDataSetChanged();
        }

        public void delSelectedId(String id) {
            sSelectedId.remove(id);
            _mapUsers.remove(id);
            this.notifyDataSetChanged();
        }

        public Set<String> getSelectedId() {
            return sSelectedId;
        }

        /**
         * Removes the array entry without notifying the list; the caller must trigger a redraw
         * afterwards.
         */
        public void updateData(int position) {
            mArray.remove(position);
        }

        /**
         * Joins each selected user's JSON text with ",spppp0," between items. Two users A and B
         * give "{A},spppp0,{B}", one user gives just its JSON, and an empty selection gives "".
         */
        public String getUserArrayString() {
            String _mapString = "";
            Object[] _tempIdArray = sSelectedId.toArray();
            int _l = _tempIdArray.length;
            for (int i = 0; i < _l; i++) {
                _mapString += _mapUsers.get(_tempIdArray[i]).toString();
                if (i != _l - 1) _mapString += ",spppp0,";
            }
            return _mapString;
        }

        public void setUserid(String userid) {
            this.mUserId = userid;
        }

        class NameViewHolder {
            ImageView imgSelected;
            TextView txtFriendName;
            ImageView imgFriendAvatar;
            RelativeLayout layFriendName;
            View layImgSelected;
            TextView txtFriendAge;
            TextView txtFriendsDelete1;
        }

        /**
         * Reads each row's "user" object and binds name, avatar, age, gender background, selection
         * state and click tags. A missing required key (nickName, id, avatar, hideChat, gender)
         * throws; the error is logged and convertView is returned as far as it was bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                JSONObject obj = (JSONObject) mArray.get(position);
                NameViewHolder holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.invitegamefriends_name_item, null);
                    holder = new NameViewHolder();
                    holder.imgSelected = (ImageView) convertView.findViewById(R.id.imgSelected);
                    holder.txtFriendName = (TextView) convertView.findViewById(R.id.txtFriendName);
                    holder.imgFriendAvatar = (ImageView) convertView.findViewById(R.id.imgFriendAvatar);
                    holder.layFriendName = (RelativeLayout) convertView.findViewById(R.id.layFriendName);
                    holder.layImgSelected = convertView.findViewById(R.id.layImgSelected);
                    holder.txtFriendAge = (TextView) convertView.findViewById(R.id.txtFriendAge);
                    // Set only when a row is inflated, because the same listener serves every row
                    // and a recycled view keeps it.
                    holder.imgFriendAvatar.setOnClickListener(mListener);
                    holder.txtFriendsDelete1 = (TextView) convertView.findViewById(R.id.txtFriendsDelete1);
                    convertView.setTag(holder);
                } else {
                    holder = (NameViewHolder) convertView.getTag();
                }
                JSONObject user = obj.getJSONObject("user");
                holder.txtFriendName.setText(user.getString("nickName"));
                String friendsUserId = user.getString("id");
                String friendsAvatar = user.getString("avatar");
                int friendHideChat = user.getInt("hideChat");
                // Avatars of 9 characters or fewer, including empty ones, get the default
                // portrait; longer paths are appended to the image server base.
                if (friendsAvatar != "" && friendsAvatar.length() > 9) {
                    mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + friendsAvatar, holder.imgFriendAvatar);
                } else {
                    holder.imgFriendAvatar.setImageResource(R.drawable.portrait);
                }
                holder.imgFriendAvatar.setTag(R.id.key, friendsUserId);
                holder.imgFriendAvatar.setTag(R.id.name, user.getString("nickName"));
                holder.imgFriendAvatar.setTag(R.id.data, user.getString("avatar"));
                if (user.has("age")) holder.txtFriendAge.setText(user.getString("age"));
                else holder.txtFriendAge.setText("");
                String _gender = user.getString("gender");
                if (_gender.equals("男")) {
                    holder.txtFriendAge.setBackgroundResource(R.drawable.chat_request_male);
                } else if (_gender.equals("女")) {
                    holder.txtFriendAge.setBackgroundResource(R.drawable.chat_request_female);
                } else {
                    holder.txtFriendAge.setBackgroundResource(R.drawable.chat_request_default);
                }
                // The status tag tells __selectFriend whether the next tap adds or removes this
                // friend.
                if (sSelectedId.contains(friendsUserId)) {
                    holder.layImgSelected.setTag(R.id.status, 1);
                    holder.imgSelected.setImageResource(R.drawable.lanuch_appoint_press_orange);
                } else {
                    holder.layImgSelected.setTag(R.id.status, 0);
                    holder.imgSelected.setImageResource(R.drawable.lanuch_appoint_press_grey);
                }
                // Reset on every bind, so a recycled row never shows a revealed delete button.
                holder.txtFriendsDelete1.setVisibility(View.GONE);
                // The caller's own row gets no click listener on its selector, so it cannot be
                // picked.
                if (friendsUserId.equals(mUserId)) {
                    holder.layImgSelected.setOnClickListener(null);
                } else {
                    holder.layImgSelected.setTag(R.id.key, friendsUserId);
                    holder.layImgSelected.setTag(R.id.avatar, friendsAvatar);
                    holder.layImgSelected.setTag(R.id.data, user);
                    holder.layImgSelected.setOnClickListener(mListener);
                }
                holder.layFriendName.setTag(R.id.key, friendsUserId);
                holder.layFriendName.setTag(R.id.name, user.getString("nickName"));
                holder.layFriendName.setTag(R.id.avatar, friendsAvatar);
                // hideChat rides on the status tag and is read by the touch listener when a row is
                // tapped.
                holder.layFriendName.setTag(R.id.status, friendHideChat);
                holder.layFriendName.setOnClickListener(mListener);
                // In the chat-invite modes, every bind wires the delete button and attaches a
                // fresh touch listener to the name area. In other modes, the delete button's
                // listener is cleared.
                if (myType == CHAT_INVITE || myType == CHAT_INVITE_GROUP) {
                    holder.txtFriendsDelete1.setTag(R.id.key, friendsUserId);
                    holder.txtFriendsDelete1.setTag(R.id.position, position);
                    holder.txtFriendsDelete1.setOnClickListener(mListener);
                    holder.layFriendName.setOnTouchListener(new MyOnTouchListener2());
                } else {
                    holder.txtFriendsDelete1.setOnClickListener(null);
                }
            } catch (Exception e) {
                Logger.error(LOGLEVEL, TAG, e);
            }
            return convertView;
        }
    }
}
