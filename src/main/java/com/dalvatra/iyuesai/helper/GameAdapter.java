/*
 * Binds a JSONArray of game records to list rows and sends taps on a row to the matching screen.
 * getView fills a row, possibly a recycled one, from one record and stores the game's id, name,
 * status and other fields as view tags. One shared click listener reads those tags back to choose
 * between game detail, inviting friends, registration, the topic list and the results group. The
 * user's signed-up games are read once, in the constructor, from MyPage.sSignups into a
 * comma-joined string, which decides whether a row shows 已报名. initData swaps in a new array and
 * redraws the list.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.BaseActivity;
import com.dalvatra.iyuesai.view.GameDetailListActivity;
import com.dalvatra.iyuesai.view.GameGroupActivity;
import com.dalvatra.iyuesai.view.InviteGameFriendActivity;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.TagTopicListActivity;
import com.dalvatra.iyuesai.view.WebViewDialog;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赛事列表适配器
 */
public class GameAdapter extends BaseAdapter {
    private static final String TAG = "GameAdapter";
    private static final int LOGLEVEL = 4; // 日志级别

    protected final BaseActivity mActivity;
    private MyImageLoader imageLoader;
    protected View.OnClickListener mListener;

    private LayoutInflater mInflater;
    protected JSONArray mArray;
    protected IHttpCallback mFollowCallback;

	private GamePage mGamePage = new GamePage();  
    
    private static final String KEY_GAME_ID = "id", KEY_GAME_NAME = "name",
            KEY_GAME_SPORT_TYPE_NAME = "sportTypeName",
            KEY_GAME_STATUS = "state",
            KEY_GAME_START_DATE = "startDate", KEY_GAME_END_DATE = "endDate",
            KEY_GAME_REGION = "hostRegionName",
            KEY_GAME_IMG_URL = "image1Path";
    public static int STATUS0 = 0, STATUS1 = 1, STATUS2 = 2, STATUS3 = 3,
            STATUS4 = 4, STATUS5 = 5;
    /**
     * Indexed directly by a record's state, so only states 0 to 5 have an image. Any other value
     * throws in getView and is caught there.
     */
    public final static int[] mStatusImg = new int[]{
            R.drawable.gamestatus0,
            R.drawable.gamestatus1,
            R.drawable.gamestatus3,
            R.drawable.gamestatus3,
            R.drawable.gamestatus4,
            R.drawable.gamestatus5
    };

    public static int MAX_SEL_TOPIC = 7;




    /**
     * @param array   赛事数据
     * @param context
     */
    public GameAdapter(JSONArray array, BaseActivity context, IHttpCallback callback) {
        super();
        mArray = array;
        mActivity = context;
        mFollowCallback = callback;
        imageLoader = MyApplication.getImageLoader();
        mInflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // One listener serves every row. Each case reads the game data from tags that getView set
        // on the tapped view.
        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.imgAvatar://头像
                        __showGameDetail((Integer) v.getTag(R.id.key));
                        break;
                    case R.id.layAction1://邀请好友
                        inviteGameFriend(v.getTag(R.id.key).toString(), v.getTag(R.id.name).toString(),
                                v.getTag(R.id.sportTypeName).toString());
                        break;
                    case R.id.layAction2://右侧操作
                        rightAction(v);
                        break;
                    case R.id.layGameItem:
                        __showGameDetail((Integer) v.getTag(R.id.key));
                        break;
                }
            }
        };

        //得到本地报名数据
        setMRegisterGameId();

    }

    /**
     * Builds a list of gameIds with a trailing comma; for example, signups with gameId 12 and 3
     * give "12,3,". A null sSignups, or a record without gameId, throws. The exception is logged,
     * and whatever was appended before it is kept.
     */
    private void setMRegisterGameId() {
        JSONArray _tempRegGame = MyPage.sSignups;

        try {
            int _l = _tempRegGame.length();
            for (int i = 0; i < _l; i++) {
                mRegisterGameId += _tempRegGame.getJSONObject(i).getString("gameId") + ",";
            }
        } catch (Exception ex) {
            Logger.info(LOGLEVEL, TAG, ex.getMessage());
        }
    }


    static class ViewHolder {
        public TextView gameTitle;
        public ImageView imgGameStatus;
        public TextView gameTime;
        public ImageView avatar;
        public TextView province;
        public View layAction1;
        public View layAction2;
        public TextView txtAction2;
        public ImageView imgAction2;
        public TextView txtPrice;
        public View gameItem;
    }

    @Override
    public int getCount() {
        // A null array is treated as empty.
        return mArray == null ? 0 : mArray.length();
    }

    @Override
    public Object getItem(int i) {
        JSONObject row = null;
        try {
            // Returns null for an index that cannot be read. getView then fails inside its try
            // block, and that row is not bound.
            row = mArray.getJSONObject(i);
        } catch (JSONException ex) {
            Logger.error(LOGLEVEL, TAG, ex);
        }
        return row;
    }

    @Override
    public long getItemId(int i) {
        long id = 0;
        try {
            // A record without a readable id yields 0.
            id = mArray.getJSONObject(i).getLong(KEY_GAME_ID);
        } catch (JSONException ex) {
            Logger.error(LOGLEVEL, TAG, ex);
        }
        return id;
    }

    /**
     * Comma-separated signup ids, each followed by a comma. getView searches it to mark games as
     * registered.
     */
    protected String mRegisterGameId = "";

    private void rightAction(View v) {
        // The status tag holds the Integer set in getView and is turned back into an int through
        // its string form.
        int _status = Integer.parseInt(v.getTag(R.id.status).toString());
        // getView clears this listener for registered games in states 1 to 3, so status 1 reaches
        // here only for games the user has not signed up for.
        if (_status == STATUS1) {//报名
            __showGBRegister(v.getTag(R.id.key).toString(),
                    v.getTag(R.id.data).toString(),
                    Integer.parseInt(v.getTag(R.id.status).toString()),
                    Integer.parseInt(v.getTag(R.id.needCheck).toString())
            );
        } else if (_status == STATUS0 || _status == STATUS2 ||
                _status == STATUS3 || _status == STATUS4) {
            //赛友圈
            __showTopicList(Integer.parseInt(v.getTag(R.id.tagId).toString()), v.getTag(R.id.name).toString());
        } else if (_status == STATUS5) {//查成绩
            // Results open in the group screen with type 2.
            __showGroup(Integer.parseInt(v.getTag(R.id.key).toString()));
        }
    }

    /**
     * 跳转群
     */
    private void __showGroup(int mGameId) {
        Intent i = new Intent(mActivity, GameGroupActivity.class);
        i.putExtra("gameId", mGameId);
        i.putExtra("type", 2);
        mActivity.startActivity(i);
    }

    /**
     * 跳转至话题列表
     */
    private void __showTopicList(int id, String name) {
        Calendar ca = Calendar.getInstance();
        // Before opening the topic list, stores today's day of the month as a string; for example,
        // the 5th is saved as "5".
        Setting.setItem("gamedetail_friends_day", ca.get(Calendar.DAY_OF_MONTH) + "");

        Intent intent = new Intent(mActivity, TagTopicListActivity.class);
        intent.putExtra("tagId", id);
        intent.putExtra("name", name);
        intent.putExtra("type", 1);
        mActivity.startActivity(intent);
    }

    /**
     * 邀请好友
     *
     * @param gameId
     * @param gameName
     * @param sportTypeName
     */
    private void inviteGameFriend(String gameId, String gameName, String sportTypeName) {
        // Inviting needs a logged-in user. Otherwise the login screen opens instead.
        if (Setting.isLoggined()) {
            Intent intent = new Intent(mActivity, InviteGameFriendActivity.class);
            intent.putExtra("id", gameId);
            intent.putExtra("name", gameName);
            intent.putExtra("sport_name", sportTypeName);
            intent.putExtra("type", InviteGameFriendActivity.GAME_INVITE);
            mActivity.startActivity(intent);
        } else {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(intent);
        }
    }


    /**
     * 显示赛事报名
     *
     * @param mGameId
     * @param mAnnounce
     * @param mState
     * @param needCheck 是否需要审核
     */
    private void __showGBRegister(final String mGameId, String mAnnounce, final int mState, final int needCheck) {
        // Only state 1 opens the agreement dialog. A lower state means registration has not
        // started, a higher one that it has ended. rightAction passes the row status, which is 1
        // there.
        if (mState == 1) {
            // The dialog is three quarters of the screen width and 1.2 times as tall as it is
            // wide; for example, a 1080-pixel-wide screen gives 810 by 972.
            int width = Setting.sScreenWidth * 3 / 4;
            int height = (int) (width * 1.2);
            final WebViewDialog apDialog = new WebViewDialog(
                    mActivity, width, height,
                    R.layout.gamestatement, R.style.loading_dialog);
            WebView wv = (WebView) apDialog.findViewById(R.id.webViewAgreement);
            TextView txtAgree = (TextView) apDialog.findViewById(R.id.txtAgree);
            // mAnnounce is the record's "announce" HTML, loaded with no base URL.
            wv.loadDataWithBaseURL(null, mAnnounce, "text/html", "utf-8", null);

            ImageView imgCancel = (ImageView) apDialog.findViewById(R.id.imgCancel);
            imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    apDialog.dismiss();
                }
            });

            txtAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Agreeing opens the group screen with type 1, passing the game id as an int
                    // and the needCheck value. mGameId must be numeric, or parseInt throws.
                    Intent intent = new Intent(
                            mActivity,
                            GameGroupActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("gameId",
                            Integer.parseInt(mGameId));
                    intent.putExtra("needCheck", needCheck);
                    mActivity.startActivity(intent);
                    apDialog.dismiss();
                }
            });


            apDialog.show();
        } else if (mState < 1) {
            DialogUtil.alert(mActivity, "敬请期待", "报名还未开始");
        } else {
            DialogUtil.alert(mActivity, "非常抱歉", "报名已经结束");
        }
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A new row is inflated and its child views are looked up once. Recycled rows reuse the
        // ViewHolder stored in the view's tag.
        if (view == null) {
            //重新设置布局
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.game_item, null);
            holder.gameTitle = (TextView) view.findViewById(R.id.txtGameTitle);
            holder.imgGameStatus = (ImageView) view.findViewById(R.id.imgGameStatus);
            holder.gameTime = (TextView) view.findViewById(R.id.txtGameTime);
            holder.avatar = (ImageView) view.findViewById(R.id.imgAvatar);
            holder.province = (TextView) view.findViewById(R.id.txtHostRegionName);
            holder.gameItem = view.findViewById(R.id.layGameItem);
            holder.layAction1 = view.findViewById(R.id.layAction1);
            holder.layAction2 = view.findViewById(R.id.layAction2);
            holder.txtAction2 = (TextView) view.findViewById(R.id.txtAction2);
            holder.imgAction2 = (ImageView) view.findViewById(R.id.imgAction2);
            holder.txtPrice = (TextView) view.findViewById(R.id.txtPrice);

            // layAction1 is always clickable, so its listener is set once per inflated view. The
            // listener for layAction2 depends on the row, so it is set during binding.
            holder.layAction1.setOnClickListener(mListener);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //对数据的处理
        JSONObject row = (JSONObject) getItem(i);
        // If reading the record fails before the id is read, these defaults remain and the error
        // log shows id 0.
        int status = STATUS0, id = 0;
        try {
            // The image URL is the image-server prefix followed by the record's image1Path as
            // returned by RegexUtils.getImageNewUri with the "_2_420x280" argument.
            String gameUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY) + RegexUtils.getImageNewUri(row.getString(KEY_GAME_IMG_URL),
                    "_2_420x280");
            imageLoader.displayImage(gameUrl, holder.avatar);
            status = row.getInt(KEY_GAME_STATUS);
            id = row.getInt(KEY_GAME_ID);
            // A status outside 0 to 5 throws here, and the rest of the binding is skipped.
            holder.imgGameStatus.setImageResource(mStatusImg[status]);

            // 按逗号分隔匹配整个id，避免部分数字误匹配
            String regIds = "," + mRegisterGameId;
            String idKey = "," + id + ",";
            // States 0 and 4 always offer the topic list, and 5 offers results. For 1 to 3, a game
            // in the signup list shows 已报名 with no click action; otherwise 1 offers registration,
            // and 2 and 3 offer the topic list.
            if (status == STATUS0) {
                holder.txtAction2.setText("赛友圈");
                holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
                holder.layAction2.setOnClickListener(mListener);
            } else if (status == STATUS1) {
                if (regIds.indexOf(idKey) == -1) {
                    holder.txtAction2.setText("报名");
                    holder.imgAction2.setImageResource(R.drawable.icon_toregister);
                    holder.layAction2.setOnClickListener(mListener);
                } else {
                    holder.txtAction2.setText("已报名");
                    holder.imgAction2.setImageResource(R.drawable.icon_isregister);
                    // The listener must be cleared because the view may be recycled from a row
                    // whose layAction2 was clickable.
                    holder.layAction2.setOnClickListener(null);
                }
            } else if (status == STATUS2) {
                if (regIds.indexOf(idKey) == -1) {
                    holder.txtAction2.setText("赛友圈");
                    holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
                    holder.layAction2.setOnClickListener(mListener);
                } else {
                    holder.txtAction2.setText("已报名");
                    holder.imgAction2.setImageResource(R.drawable.icon_isregister);
                    holder.layAction2.setOnClickListener(null);
                }

            } else if (status == STATUS3) {
                if (regIds.indexOf(idKey) == -1) {
                    holder.txtAction2.setText("赛友圈");
                    holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
                    holder.layAction2.setOnClickListener(mListener);
                } else {
                    holder.txtAction2.setText("已报名");
                    holder.imgAction2.setImageResource(R.drawable.icon_isregister);
                    holder.layAction2.setOnClickListener(null);
                }
            } else if (status == STATUS4) {
                holder.txtAction2.setText("赛友圈");
                holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
                holder.layAction2.setOnClickListener(mListener);
            } else if (status == STATUS5) {
                holder.txtAction2.setText("查成绩");
                holder.imgAction2.setImageResource(R.drawable.icon_score);
                holder.layAction2.setOnClickListener(mListener);
            }
            // priceDesc is optional. The text is cleared when it is absent, so a recycled row does
            // not keep another game's price.
            if (row.has("priceDesc")) {
                holder.txtPrice.setText(row.getString("priceDesc"));
            } else {
                holder.txtPrice.setText("");
            }
            holder.layAction1.setTag(R.id.key, id);
            holder.layAction1.setTag(R.id.name, row.getString(KEY_GAME_NAME));
            holder.layAction1.setTag(R.id.sportTypeName, row.getString(KEY_GAME_SPORT_TYPE_NAME));

            // These tags feed rightAction. tagId, announce and needCheck must be present; a
            // missing one jumps to the catch below and skips the remaining binding.
            holder.layAction2.setTag(R.id.key, id);
            holder.layAction2.setTag(R.id.tagId, row.getString("tagId"));
            holder.layAction2.setTag(R.id.status, status);
            holder.layAction2.setTag(R.id.name, row.getString(KEY_GAME_NAME));
            holder.layAction2.setTag(R.id.data, row.getString("announce"));
            holder.layAction2.setTag(R.id.needCheck, row.getString("needCheck"));
            holder.gameTitle.setText(row.getString(KEY_GAME_NAME));
            holder.province.setText(row.getString(KEY_GAME_REGION));
            holder.gameItem.setTag(R.id.key, id);
            holder.gameItem.setOnClickListener(mListener);

            holder.avatar.setTag(R.id.key, id);
            holder.avatar.setOnClickListener(mListener);

            // Shows the start and end dates, each formatted by RegexUtils.getDate4, joined by a
            // hyphen.
            holder.gameTime.setText(
                    RegexUtils.getDate4(row.getString(KEY_GAME_START_DATE))
                            + "-" + RegexUtils.getDate4(row.getString(KEY_GAME_END_DATE))
            );

        } catch (Exception e) {//捕获错误信息
            // Any failure, including a null row or a missing key, is logged with the id read so
            // far. The partly bound view is still returned.
            Logger.info(LOGLEVEL, TAG, "gameid_error=%d", id);
            Logger.error(LOGLEVEL, TAG, e);
        }
        return view;
    }

    /**
     * Replaces the whole data set. mRegisterGameId is not rebuilt.
     */
    public void initData(JSONArray array) {
        mArray = array;
        notifyDataSetChanged();
    }


    /**
     * 显示比赛详情
     */
    private void __showGameDetail(int gameId) {
        Intent i = new Intent(mActivity, GameDetailListActivity.class);
        i.putExtra("gameId", gameId);
        // Request code 5 identifies this launch when its result comes back to mActivity's
        // onActivityResult.
        mActivity.startActivityForResult(i, 5);
    }
}
