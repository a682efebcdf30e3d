/*
 * Backs a list that mixes two kinds of JSON rows, each shaped as {type, object}: "game" rows use
 * the game_item layout and "activity" rows the appointmentgame_game_item layout. getView reads the
 * row's type and whether its object has an id, then hands off to one of four builders. Each
 * builder inflates or reuses a view, caches its children in a ViewHolder, binds fields and stores
 * ids, names and states as view tags. Click handlers later read those tags back: game rows go
 * through mListener_game to rightAction, the invite screen or the detail screen, while activity
 * rows go to the listener given to the constructor. The user's signed-up game ids are copied from
 * MyPage.sSignups into mRegisterGameId once, at construction, and decide which action each game
 * row offers.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.BaseActivity;
import com.dalvatra.iyuesai.view.GameDetailListActivity;
import com.dalvatra.iyuesai.view.GameGroupActivity;
import com.dalvatra.iyuesai.view.InviteGameFriendActivity;
import com.dalvatra.iyuesai.view.LoginActivity;
import com.dalvatra.iyuesai.view.TagTopicListActivity;
import com.dalvatra.iyuesai.view.WebViewDialog;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item access reads mArray, and click wiring uses mListener and mContext, all inherited from
 * CommonJsonAdapter; every screen this adapter opens is started through mActivity.
 */
public class AllGameAdapter extends CommonJsonAdapter{
	private static final String TAG = "AllGameAdapter";
	private static final int LOGLEVEL = 4;
	
	// Adapter Type
	final int TYPE_GAME=0;
	/**
	 * These are the view-type ids handed to the list and must stay within 0 to
	 * getViewTypeCount()-1, so adding a type means raising that count too.
	 */
	final int TYPE_ACTIVITY=1;
	final int TYPE_ERROR=2;
	/**
	 * Maps a row's "type" string to a view-type id; a string not in the map makes get return null.
	 */
	private HashMap<String,Integer> mTypes = new HashMap<String,Integer>();
	

	/**
	 * Field initializers, including mRegisterGameId = "", run before this body, so
	 * setMRegisterGameId appends to an empty string; the cast throws ClassCastException for any
	 * context that is not a BaseActivity.
	 */
	public AllGameAdapter(JSONArray array, Context context, View.OnClickListener lst) {
		super(array, context, lst);
		mActivity = (BaseActivity) context;
		mImageLoader = MyApplication.getImageLoader();
		mTypes.put("game", TYPE_GAME);
		mTypes.put("activity", TYPE_ACTIVITY);
		mTypes.put("error", TYPE_ERROR);

		// Runs only here, so signups added later show up only in a newly built adapter.
		setMRegisterGameId();
		
	}

	protected IHttpCallback mFollowCallback;
	final int IMGLOOK = 0;
	final int INVITEFRIEND = 1;

	/**
	 * Comma-terminated list of signed-up game ids, e.g. "12,5,", built by setMRegisterGameId and
	 * searched in createGameView.
	 */
	protected String mRegisterGameId = "";

	/**
	 * Every screen and dialog this adapter opens is started from this activity, including the
	 * detail screen whose result comes back to it.
	 */
	protected final BaseActivity mActivity;

	private MyImageLoader imageLoader = MyApplication.getImageLoader();

	private MyImageLoader mImageLoader;
	
	private LayoutInflater mInflater = (LayoutInflater) MyApplication.getInstance()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	// Related with Game : MAX
	public static int MAX_SEL_TOPIC = 7;
	public static int STATUS0 = 0;
	public static int STATUS1 = 1;
	public static int STATUS2 = 2;
	public static int STATUS3 = 3;
	public static int STATUS4 = 4;
	public static int STATUS5 = 5;

	/**
	 * Indexed directly by a game's "state", so it needs an entry for each state 0 through 5; any
	 * other state throws in createGameView and is caught there, leaving the rest of that row
	 * unbound.
	 */
	public static final int[] mStatusImg = {
			R.drawable.gamestatus0,
			R.drawable.gamestatus1,
			R.drawable.gamestatus3,
			R.drawable.gamestatus3,
			R.drawable.gamestatus4,
			R.drawable.gamestatus5
	};
	
	// 所有赛事的状态
	public static final int TOREGISTER = 0;// 报名
	/**
	 * Action states for activity rows, worked out in createActivityView and stored as the
	 * R.id.type tag of the register and chat buttons for mListener to read.
	 */
	public static final int REGISTERING = 1;// 待审核
	public static final int ISREGISTER = 2;// 已报名
	public static final int CANCELREGISTER = 3;// 审核失败	
	public static final int TOFRIENDAREA = 4;// 赛友圈
	public static final int MYACTIVITY = 5;// 管理
	
	
	
	// 所有赛事 -> 游戏
	protected View.OnClickListener mListener_game = new View.OnClickListener() {
		// The tags read here are set in createGameView; R.id.key holds the game id as an Integer
		// on the item and avatar, and layAction1 also needs name and sportTypeName tags, since
		// toString on a missing tag throws.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgAvatar:
			case R.id.layGameItem:
				__showGameDetail((Integer)v.getTag(R.id.key));
				break;
			case R.id.layAction1:
				inviteGameFriend(v.getTag(R.id.key).toString(),v.getTag(R.id.name).toString(),v.getTag(R.id.sportTypeName).toString());
				break;
			case R.id.layAction2:
				rightAction(v);
				break;
			}

		}
	};

	/**
	 * One holder class serves both layouts; only the fields of the inflated layout are filled, so
	 * a game view's holder has null activity fields and the reverse.
	 */
	static class ViewHolder {
		// 游戏
		TextView gameTitle,province,gameTime,txtAction2, txtPrice,txtProgress;
		ImageView avatar, imgAction2, imgGameStatus;
		View layAction1, layAction2, gameItem;
				
		// 约赛
		TextView txtStateDesc,txtTitle,txtAddress,txtDistance,txtType,txtAppGameTime,txtAppGameRegisterCount,txtAppGameToRegister,txtAppGameChat,txtFriendName,txtFriendAge;
		View layAppGameChat, layAppGameToRegister;
		ImageView imgAppGameChat, imgAppGameToRegister, imgFriendAvatar;
		LinearLayout layAppointmentMain;
		
	}


	/**
	 * Must equal the number of distinct values getItemViewType can return: game, activity and
	 * error.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * A missing or unknown type makes mTypes.get return null and the unboxing throw; the catch
	 * keeps result at TYPE_ERROR, so a type of "news" gives 2.
	 */
	@Override
	public int getItemViewType(int position) {
		int result = TYPE_ERROR;
		try {
			JSONObject item = (JSONObject) this.getItem(position);
			String currentType = item.getString("type");
			result = mTypes.get(currentType);
		}catch(Exception e){
			Logger.error(LOGLEVEL, TAG, e);
		}
		return result;
	}
	
	/**
	 * Returns null, after logging, for an index outside mArray or an entry that is not a JSON
	 * object; callers then fail on the null inside their own try.
	 */
	@Override
	public Object getItem(int i){
		JSONObject object = null;
		try {
			object = mArray.getJSONObject(i);
		} catch (JSONException e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return object;
	}
	
	/**
	 * The holder passed on is always null; each builder creates its own or fetches it from the
	 * view tag. Rows whose object lacks "id" go to the error builders, which only inflate a blank
	 * layout.
	 */
	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		try { 
			JSONObject item = (JSONObject) this.getItem(i);
			String currentType = item.getString("type"); // Game typed.
			
			ViewHolder holder = null;
						
			// Throws when "object" is absent, which falls through to the fallback below with the
			// incoming convertView.
			JSONObject object = item.getJSONObject("object");
			if (object.has("id")){
				if(currentType.equals("game")){
					convertView = createGameView(convertView, holder, object);
				}else if(currentType.equals("activity")){
					convertView = createActivityView(convertView, holder, object);
				}
			}else{
				if(currentType.equals("game")){
					convertView = createErrorGameView(convertView, holder, object);
				}else if(currentType.equals("activity")){
					convertView = createErrorActivityView(convertView, holder, object);
				}
			}
			
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}

		// On any exception, or a type that is neither "game" nor "activity", the convertView
		// passed in is returned as is, or an empty view when none was passed.
		if (convertView == null) {
			convertView = new View(parent.getContext());
		}
		return convertView;

	}
	
	
	/**
	 * Create Activity view
	 * @param convertView
	 * @param holder
	 * @param object
	 * @return
	 */
	private View createActivityView(View convertView,ViewHolder holder,JSONObject object){
		// Only a fresh view gets its avatar, main and chat listeners here; the register button's
		// listener is set again on each full bind below, according to status.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.appointmentgame_game_item, null);
			holder = new ViewHolder();
			holder.txtStateDesc = (TextView) convertView.findViewById(R.id.txtStateDesc); // 报名结束
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtAppGameTitle); // 约赛标题
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAppGameAds); // 约赛地点
			holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance); // 距离
			holder.txtType = (TextView) convertView.findViewById(R.id.txtType);// 运动类别
			holder.txtAppGameTime = (TextView) convertView.findViewById(R.id.txtAppGameTime);// 约赛时间
			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtAppGamePrice);// 约赛费用
			holder.txtAppGameRegisterCount = (TextView) convertView.findViewById(R.id.txtAppGameRegisterCount);// 报名人数
			holder.layAppGameChat = convertView.findViewById(R.id.layAppGameChat);// 聊天窗口
			holder.txtAppGameChat = (TextView) convertView.findViewById(R.id.txtAppGameChat);// 聊天内容
			holder.imgAppGameChat = (ImageView) convertView.findViewById(R.id.imgAppGameChat); // 聊天图片
			holder.layAppGameToRegister = convertView.findViewById(R.id.layAppGameToRegister);//报名窗口
			holder.imgAppGameToRegister = (ImageView) convertView.findViewById(R.id.imgAppGameToRegister);//报名图片
			holder.txtAppGameToRegister = (TextView) convertView.findViewById(R.id.txtAppGameToRegister);//报名内容
			holder.layAppointmentMain = (LinearLayout) convertView.findViewById(R.id.layAppointmentMain);//约赛窗口
			holder.imgFriendAvatar = (ImageView) convertView.findViewById(R.id.imgFriendAvatar); // 用户头像
			holder.txtFriendName = (TextView) convertView.findViewById(R.id.txtFriendName); //用户昵称
			holder.txtFriendAge = (TextView) convertView.findViewById(R.id.txtFriendAge); // 用户年龄
			holder.imgFriendAvatar.setOnClickListener(mListener);
			holder.layAppointmentMain.setOnClickListener(mListener);
			holder.layAppGameChat.setOnClickListener(mListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing key or bad value throws and is caught below, so binding stops at the failing
		// field and the view is returned with the fields set so far.
		try {
			JSONObject userInfo = object.getJSONObject("createUser");
			String gameId = object.getString("id");
			String userId = userInfo.getString("id");
			

			holder.txtType.setText("[" + object.getString("sportTypeName") + "]");
			holder.txtTitle.setText(object.getString("name"));
			holder.txtAddress.setText(object.getString("place"));
			// Distance is in kilometres: 3.6 prints "4km", 150 prints ">100km", and anything up to
			// 1.0 switches to metres, so 0.25 gives "250m" and exactly 1.0 gives "1000m".
			if (object.has("distance")) {
				double distance = object.getDouble("distance");
				if (distance > 1.0){
					if (distance < 100.0){
						holder.txtDistance.setText(String.format("%1.0fkm", distance));
					}else {
						holder.txtDistance.setText(">100km");
					}
				}else {
					holder.txtDistance.setText(String.format("%dm", (int)(distance*1000)));
				}
			} else {
				holder.txtDistance.setText("");
			}
			holder.txtAppGameTime.setText(RegexUtils.getTime(object.getString("startDate")));
			// The fee is truncated, not rounded: 12.9 shows "12"; a zero or negative price shows
			// the free label.
			double price = object.getDouble("price");
			if(price > 0)
				holder.txtPrice.setText(String.valueOf((int)price));
			else
				holder.txtPrice.setText("免费");
			holder.txtFriendName.setText(userInfo.getString("nickName"));
			mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY)+ userInfo.getString("avatar"),holder.imgFriendAvatar);
			// The avatar and chat tags carry the creator's id, nickname and avatar path for
			// mListener; the chat tag also carries the activity id.
			holder.imgFriendAvatar.setTag(R.id.key, userId);
			holder.imgFriendAvatar.setTag(R.id.name, userInfo.getString("nickName"));
			holder.imgFriendAvatar.setTag(R.id.data, userInfo.getString("avatar"));
			holder.layAppGameChat.setTag(R.id.key, userId);
			holder.layAppGameChat.setTag(R.id.name, userInfo.getString("nickName"));
			holder.layAppGameChat.setTag(R.id.data, userInfo.getString("avatar"));
			holder.layAppGameChat.setTag(R.id.gameId, gameId);
			// Any gender value other than the male string picks the female badge; a missing "age"
			// shows 0.
			if (userInfo.getString("gender").equals("男")) {
				holder.txtFriendAge.setBackgroundResource(R.drawable.chat_request_male);
			} else {
				holder.txtFriendAge.setBackgroundResource(R.drawable.chat_request_female);
			}
			if (userInfo.has("age")){
				holder.txtFriendAge.setText(userInfo.getString("age"));
			} else {
				holder.txtFriendAge.setText("0");
			}

			// status starts at TOREGISTER, so the "策划中" state and any unrecognised stateDesc end
			// up offering the join action below.
			int status = 0;
			int regCount = object.getInt("regCount");
			String stateDesc = object.getString("stateDesc");
			
			if(stateDesc.equals("已结束")){// 报名已经结束
				holder.txtStateDesc.setVisibility(View.GONE);
				holder.txtAppGameRegisterCount.setVisibility(View.GONE);
				status = TOFRIENDAREA;
			}else if(stateDesc.equals("召集中")){//正在报名
				holder.txtStateDesc.setText("召集中");
				holder.txtStateDesc.setBackgroundColor(Color.parseColor(mContext.getResources().getString(R.color.orange)));
				holder.txtStateDesc.setVisibility(View.VISIBLE);
				
				// mapMyRegActivity holds this user's review result per activity id as text: -1
				// rejected, 0 pending, 1 accepted; any other number leaves status at TOREGISTER,
				// and non-numeric text throws NumberFormatException into the catch.
				if (MyPage.mapMyRegActivity.containsKey(gameId)) {
					int _mstatus = Integer.parseInt(MyPage.mapMyRegActivity.get(gameId));
					if (_mstatus == -1){
						status = CANCELREGISTER;
					}
					else if (_mstatus == 0) {
						status = REGISTERING;
					} else if (_mstatus == 1) {
						status = ISREGISTER;
					}
				}else{
					status = TOREGISTER;
				}
				
				holder.txtAppGameRegisterCount.setText("[已参加"+regCount+"]");
				holder.txtAppGameRegisterCount.setVisibility(View.VISIBLE);
			}else if(stateDesc.equals("策划中")){
				holder.txtStateDesc.setVisibility(View.GONE);
				holder.txtAppGameRegisterCount.setText("[已参加"+regCount+"]");
				holder.txtAppGameRegisterCount.setVisibility(View.VISIBLE);
				
			}else{
				holder.txtStateDesc.setVisibility(View.GONE);
				holder.txtAppGameRegisterCount.setText("[已参加"+regCount+"]");
				holder.txtAppGameRegisterCount.setVisibility(View.VISIBLE);
			}

			// The creator check runs last, so it overrides every state above, an ended activity
			// included.
			if(userId.equals(Setting.getUserId())){
				status = MYACTIVITY;
				holder.txtAppGameRegisterCount.setVisibility(View.GONE);
			}
			
			// A rejected request (CANCELREGISTER) offers the same join button as TOREGISTER;
			// pending and accepted clear the listener so the button does nothing.
			if (status == TOREGISTER) {
				holder.txtAppGameToRegister.setText("参加");
				holder.layAppGameToRegister.setOnClickListener(mListener);
				holder.imgAppGameToRegister.setImageResource(R.drawable.appointgames_attend);
			} else if (status == REGISTERING) {
				holder.txtAppGameToRegister.setText("待审核");
				holder.layAppGameToRegister.setOnClickListener(null);
				holder.imgAppGameToRegister.setImageResource(R.drawable.icon_registering);
			} else if (status == ISREGISTER) {
				holder.txtAppGameToRegister.setText("已参加");
				holder.layAppGameToRegister.setOnClickListener(null);
				holder.imgAppGameToRegister.setImageResource(R.drawable.icon_isregister);
			} else if(status == CANCELREGISTER){
				holder.txtAppGameToRegister.setText("参加");
				holder.layAppGameToRegister.setOnClickListener(mListener);
				holder.imgAppGameToRegister.setImageResource(R.drawable.appointgames_attend);
			} else if (status == TOFRIENDAREA) {
				holder.txtAppGameToRegister.setText("赛友圈");
				holder.layAppGameToRegister.setOnClickListener(mListener);
				holder.imgAppGameToRegister.setImageResource(R.drawable.icon_friendarea);
			}
			

			// MYACTIVITY matches none of the branches above, so it is handled here: the chat
			// button becomes the manage action and the register button points to the friend area.
			if (status == MYACTIVITY) {
				holder.txtAppGameChat.setText("管理");
				holder.imgAppGameChat.setImageResource(R.drawable.icon_coll);
				holder.txtAppGameToRegister.setText("赛友圈");
				holder.layAppGameToRegister.setOnClickListener(mListener);
				holder.imgAppGameToRegister.setImageResource(R.drawable.icon_friendarea);
			} else {
				holder.txtAppGameChat.setText("联系发起人");
				holder.imgAppGameChat.setImageResource(R.drawable.appointgames_contact);
			}

			// These tags are all mListener gets for the register button: status, id, name, raw
			// state, creator, stateDesc and sport type; R.id.regCount holds places left, e.g.
			// limitCount 20 and regCount 7 give 13.
			holder.layAppGameToRegister.setTag(R.id.type, status);
			holder.layAppGameToRegister.setTag(R.id.key, gameId);
			holder.layAppGameToRegister.setTag(R.id.name, object.getString("name"));
			holder.layAppGameToRegister.setTag(R.id.status, object.getString("state"));
			
			holder.layAppGameToRegister.setTag(R.id.userId, userId);
			holder.layAppGameToRegister.setTag(R.id.data, stateDesc);
			holder.layAppGameToRegister.setTag(R.id.sportTypeId, object.getString("sportTypeId"));
			holder.layAppGameToRegister.setTag(R.id.sportTypeName, object.getString("sportTypeName"));
			holder.layAppGameToRegister.setTag(R.id.regCount, object.getInt("limitCount")-object.getInt("regCount"));
			
			holder.layAppointmentMain.setTag(R.id.key, gameId);
			// The chat button gets the same status so mListener can tell the creator's manage
			// action from contacting the creator.
			holder.layAppGameChat.setTag(R.id.type, status);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		
		return convertView;
	}
	
	/**
	 * Create Game view
	 * @param convertView
	 * @param holder
	 * @param object
	 * @return
	 */
	public View createGameView(View convertView,ViewHolder holder,JSONObject object){
		// A fresh view wires only layAction1 here; the item, avatar and layAction2 listeners are
		// set on each bind, since layAction2's depends on the game state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.game_item, null);
			holder.gameTitle = (TextView) convertView.findViewById(R.id.txtGameTitle);
			holder.imgGameStatus = (ImageView) convertView.findViewById(R.id.imgGameStatus);
			holder.gameTime = (TextView) convertView.findViewById(R.id.txtGameTime);
			holder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
			holder.province = (TextView) convertView.findViewById(R.id.txtHostRegionName);
			holder.gameItem = convertView.findViewById(R.id.layGameItem);
			holder.layAction1 = convertView.findViewById(R.id.layAction1);
			holder.layAction2 = convertView.findViewById(R.id.layAction2);
			
			holder.txtAction2 = (TextView) convertView.findViewById(R.id.txtAction2);
			holder.imgAction2 = (ImageView) convertView.findViewById(R.id.imgAction2);
			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			holder.layAction1.setOnClickListener(mListener_game);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			/** Setting Image Path **/
			if (object.has("image1Path")) {
				String gameUrl = Setting.getServer(Setting.IMAGE_SERVER_KEY)+ RegexUtils.getImageNewUri(object.getString("image1Path"), "_2_420x280");
				imageLoader.displayImage(gameUrl,holder.avatar);
			}
			/** Setting Image Set End **/
			
			/** Setting Game Status Image **/
			int status = object.getInt("state");
			int id = object.getInt("id");
			// mRegisterGameId is a comma-terminated list; match whole ids only
			String registeredIds = "," + mRegisterGameId;
			// Example: mRegisterGameId "12,5," becomes ",12,5,"; id 5 gives ",5," and is found,
			// while id 2 gives ",2," and is not, even though "2," occurs inside "12,".
			String idKey = "," + id + ",";
			
			// A state outside 0 to 5 throws here and skips the rest of this row's bind.
			holder.imgGameStatus.setImageResource(mStatusImg[status]);
			// Whenever layAction2 keeps a listener, rightAction routes by the same state: 1 opens
			// registration, 0 and 2 to 4 the topic list, 5 the group screen.
			if (status == STATUS0){
				holder.txtAction2.setText("赛友圈");
				holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
				holder.layAction2.setOnClickListener(mListener_game);
			} else if (status == STATUS1) {
				if (registeredIds.indexOf(idKey) == -1) { // 未报名，则提供 报名
					holder.txtAction2.setText("报名");
					holder.imgAction2.setImageResource(R.drawable.icon_toregister);
					holder.layAction2.setOnClickListener(mListener_game);
				} else {
					holder.txtAction2.setText("已报名");
					holder.imgAction2.setImageResource(R.drawable.icon_isregister);
					holder.layAction2.setOnClickListener(null);
				}
			} else if (status == STATUS2) {
				if (registeredIds.indexOf(idKey) == -1) {// 过期未报名，则提供赛友圈
					holder.txtAction2.setText("赛友圈");
					holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
					holder.layAction2.setOnClickListener(mListener_game);
				} else {// 已报名，则禁用
					holder.txtAction2.setText("已报名");
					holder.imgAction2.setImageResource(R.drawable.icon_isregister);
					holder.layAction2.setOnClickListener(null);
				}
			} else if (status == STATUS3) {
				if (registeredIds.indexOf(idKey) == -1) { // 首先，判断此比赛我是否报名？
					holder.txtAction2.setText("赛友圈");
					holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
					holder.layAction2.setOnClickListener(mListener_game);
				} else {
					holder.txtAction2.setText("已报名");
					holder.imgAction2.setImageResource(R.drawable.icon_isregister);
					holder.layAction2.setOnClickListener(null);
				}
			} else if (status == STATUS4) {
				// 正在进行：提供赛友圈
				holder.txtAction2.setText("赛友圈");
				holder.imgAction2.setImageResource(R.drawable.icon_friendarea);
				holder.layAction2.setOnClickListener(mListener_game);
			} else if(status == STATUS5){
				holder.txtAction2.setText("查成绩");
				holder.imgAction2.setImageResource(R.drawable.icon_score);
				holder.layAction2.setOnClickListener(mListener_game);
			}
			/** Setting Image Status End **/
			
			
			/** Setting Game Price **/
			if (object.has("priceDesc")){			
				holder.txtPrice.setText(object.getString("priceDesc"));
			}
			/** Setting Game Price End **/

			holder.layAction1.setTag(R.id.key, id);
			holder.layAction1.setTag(R.id.name, object.getString("name"));
			holder.layAction1.setTag(R.id.sportTypeName, object.getString("sportTypeName"));
			
			// rightAction reads all of these; tagId and needCheck must hold integer text because
			// it parses them with Integer.parseInt.
			holder.layAction2.setTag(R.id.key, id);
			holder.layAction2.setTag(R.id.tagId, object.getString("tagId"));
			holder.layAction2.setTag(R.id.status, status);
			holder.layAction2.setTag(R.id.name, object.getString("name"));
			holder.layAction2.setTag(R.id.data, object.getString("announce"));
			holder.layAction2.setTag(R.id.needCheck, object.getString("needCheck"));


			
			/** Setting Other information **/
			holder.gameTitle.setText(object.getString("name"));
			holder.province.setText(object.getString("hostRegionName"));

			holder.gameItem.setTag(R.id.key, id);
			holder.gameItem.setOnClickListener(mListener_game);

			holder.avatar.setTag(R.id.key, id);
			holder.avatar.setOnClickListener(mListener_game);

			// Shows the start and end dates joined by "-", each formatted by RegexUtils.getDate4.
			holder.gameTime.setText(RegexUtils.getDate4(object.getString("startDate"))+ "-"+ RegexUtils.getDate4(object.getString("endDate")));
			/** Setting Other information Set End **/
			
			
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}

		return convertView;
	}
	
	
	/**
	 * Create Error Game view
	 * @param convertView
	 * @param holder
	 * @param object
	 * @return
	 */
	public View createErrorGameView(View convertView,ViewHolder holder,JSONObject object){
		// Only inflates and caches children when no view is given; nothing from object is bound
		// and no listeners are set, and a supplied convertView is returned unchanged.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.game_item, null);
			holder.gameTitle = (TextView) convertView.findViewById(R.id.txtGameTitle);
			holder.imgGameStatus = (ImageView) convertView.findViewById(R.id.imgGameStatus);
			holder.gameTime = (TextView) convertView.findViewById(R.id.txtGameTime);
			holder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
			holder.province = (TextView) convertView.findViewById(R.id.txtHostRegionName);
			holder.gameItem = convertView.findViewById(R.id.layGameItem);
			holder.layAction1 = convertView.findViewById(R.id.layAction1);
			holder.layAction2 = convertView.findViewById(R.id.layAction2);
			
			holder.txtAction2 = (TextView) convertView.findViewById(R.id.txtAction2);
			holder.imgAction2 = (ImageView) convertView.findViewById(R.id.imgAction2);
			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
		
			convertView.setTag(holder);
		}
		
		return convertView;
	}
	
	/**
	 * Create Error Activity view
	 * @param convertView
	 * @param holder
	 * @param object
	 * @return
	 */
	public View createErrorActivityView(View convertView,ViewHolder holder,JSONObject object){
		// Same layout and holder setup as createActivityView, but with no data and no listeners; a
		// supplied convertView is returned as is.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.appointmentgame_game_item, null);
			holder = new ViewHolder();
			holder.txtStateDesc = (TextView) convertView.findViewById(R.id.txtStateDesc); // 报名结束
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtAppGameTitle); // 约赛标题
			holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAppGameAds); // 约赛地点
			holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance); // 距离
			holder.txtType = (TextView) convertView.findViewById(R.id.txtType);// 运动类别
			holder.txtAppGameTime = (TextView) convertView.findViewById(R.id.txtAppGameTime);// 约赛时间
			holder.txtPrice = (TextView) convertView.findViewById(R.id.txtAppGamePrice);// 约赛费用
			holder.txtAppGameRegisterCount = (TextView) convertView.findViewById(R.id.txtAppGameRegisterCount);// 报名人数
			holder.layAppGameChat = convertView.findViewById(R.id.layAppGameChat);// 聊天窗口
			holder.txtAppGameChat = (TextView) convertView.findViewById(R.id.txtAppGameChat);// 聊天内容
			holder.imgAppGameChat = (ImageView) convertView.findViewById(R.id.imgAppGameChat); // 聊天图片
			holder.layAppGameToRegister = convertView.findViewById(R.id.layAppGameToRegister);//报名窗口
			holder.imgAppGameToRegister = (ImageView) convertView.findViewById(R.id.imgAppGameToRegister);//报名图片
			holder.txtAppGameToRegister = (TextView) convertView.findViewById(R.id.txtAppGameToRegister);//报名内容
			holder.layAppointmentMain = (LinearLayout) convertView.findViewById(R.id.layAppointmentMain);//约赛窗口
			holder.imgFriendAvatar = (ImageView) convertView.findViewById(R.id.imgFriendAvatar); // 用户头像
			holder.txtFriendName = (TextView) convertView.findViewById(R.id.txtFriendName); //用户昵称
			holder.txtFriendAge = (TextView) convertView.findViewById(R.id.txtFriendAge); // 用户年龄
			convertView.setTag(holder);
		}
		
		return convertView;
	}

	/**
	 * Right Icon Action (按钮事件)
	 * @param v
	 */
	private void rightAction(View v) {
		// The state comes from the R.id.status tag set in createGameView; a value with no branch
		// below does nothing.
		int _status = Integer.parseInt(v.getTag(R.id.status).toString());
		if (_status == STATUS1) {
			// It passes the same state, 1, so __showGBRegister takes its dialog branch when called
			// from here.
			__showGBRegister(v.getTag(R.id.key).toString(), v.getTag(R.id.data).toString(), Integer.parseInt(v.getTag(R.id.status).toString()), Integer.parseInt(v.getTag(R.id.needCheck).toString()));
		} else if (_status == STATUS0 || _status == STATUS2 || _status == STATUS3 || _status == STATUS4) {
			__showTopicList(Integer.parseInt(v.getTag(R.id.tagId).toString()), v.getTag(R.id.name).toString());
		} else if (_status == STATUS5){
			__showGroup(Integer.parseInt(v.getTag(R.id.key).toString()));
		}
	}

	/**
	 * Show Game Group
	 * @param mGameId
	 */
	private void __showGroup(int mGameId) {
		// type 2 opens the group screen for results; the sign-up path in __showGBRegister uses
		// type 1.
		Intent intent = new Intent(mActivity, GameGroupActivity.class);
		intent.putExtra("gameId", mGameId);
		intent.putExtra("type", 2);
		mActivity.startActivity(intent);
	}

	/**
	 * Show Topic List
	 * @param id
	 * @param name
	 */
	private void __showTopicList(int id, String name) {
		Calendar ca = Calendar.getInstance();
		// Stores today's day of the month, 1 to 31, from the device clock before the game's topic
		// list opens.
		Setting.setItem("gamedetail_friends_day",String.valueOf(ca.get(Calendar.DATE)));// 获取本机器中的日期
		Intent intent = new Intent(mActivity, TagTopicListActivity.class);
		intent.putExtra("tagId", id);
		intent.putExtra("name", name);
		intent.putExtra("type", 1);
		mActivity.startActivity(intent);
	}
	
	/**
	 * Invite Friend
	 * @param id
	 * @param name
	 * @param sport_name
	 */
	private void inviteGameFriend(String id, String name, String sport_name) {
		// Without a login the user is sent to LoginActivity and the game details are not passed
		// on, so the invite has to be started again afterward.
		if (Setting.isLoggined()) {
			Intent intent = new Intent(mActivity, InviteGameFriendActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("name", name);
			intent.putExtra("sport_name", sport_name);
			intent.putExtra("type", InviteGameFriendActivity.GAME_INVITE);
			mActivity.startActivity(intent);
		} else {
			Intent intent = new Intent(mActivity, LoginActivity.class);
			mActivity.startActivity(intent);
		}
	}


	/**
	 * 报名对话框
	 * @param mGameId
	 * @param mAnnounce
	 * @param mState
	 * @param needCheck
	 */
	private void __showGBRegister(final String mGameId, final String mAnnounce, final int mState,final int needCheck) {
		// mState 1 means registration is open; below 1 shows a not-started alert and above 1 an
		// ended alert.
		if (mState == 1) {
			// The dialog is three quarters of the screen width and 1.2 times that high, e.g. a
			// 1080 wide screen gives 810 by 972.
			int _window_width = Setting.sScreenWidth * 3 / 4;
			int _window_height = (int) (_window_width * 1.2);
			
			final WebViewDialog dialog = new WebViewDialog(mActivity, _window_width,_window_height, R.layout.gamestatement, R.style.loading_dialog);
			WebView wv = (WebView) dialog.findViewById(R.id.webViewAgreement);
			TextView txtAgree = (TextView) dialog.findViewById(R.id.txtAgree);
			wv.loadDataWithBaseURL(null, mAnnounce, "text/html", "utf-8", null);
			ImageView imgCancel = (ImageView) dialog.findViewById(R.id.imgCancel);
			imgCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			// Agreeing opens GameGroupActivity in sign-up mode (type 1) with the game id and
			// needCheck, then closes the dialog; mGameId must be integer text.
			txtAgree.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(mActivity, GameGroupActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("gameId", Integer.parseInt(mGameId));
					intent.putExtra("needCheck", needCheck);
					mActivity.startActivity(intent);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (mState < 1) {
			DialogUtil.alert(mActivity, "敬请期待", "报名还未开始");
		} else {
			DialogUtil.alert(mActivity, "非常抱歉", "报名已经结束");
		}
	}

	/**
	 * Get Register Game status
	 */
	private void setMRegisterGameId() {
		// Each signup's "gameId" is appended with a trailing comma, e.g. ids 12 and 5 give
		// "12,5,"; if an entry lacks gameId the exception is logged and the list keeps only the
		// ids added before it.
		JSONArray _tempRegGame = MyPage.sSignups;
		try {
			int _l = _tempRegGame.length();
			for (int i = 0; i < _l; i++) {
				mRegisterGameId += _tempRegGame.getJSONObject(i).getString("gameId") + ",";
			}
		} catch (Exception e) {
			Logger.info(LOGLEVEL, TAG, e.getMessage());
		}
	}



	/**
	 * Show Game Detail
	 * @param id
	 */
	private void __showGameDetail(int id) {
		// Request code 5 lets mActivity's onActivityResult recognise the return from the detail
		// screen.
		Intent intent = new Intent(mActivity, GameDetailListActivity.class);
		intent.putExtra("gameId", id);
		mActivity.startActivityForResult(intent, 5);
	}
	
	

}
