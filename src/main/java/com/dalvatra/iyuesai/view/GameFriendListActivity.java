/*
 * Shows the user's friends as a list grouped under letter headers, with a letter bar beside it for
 * jumping to a group. __getData asks MyPage.listFriend for the friends, may filter them by the
 * search box, interleaves header rows into newFriends and rebuilds the letter bar, and
 * ListFriendAdapter then renders that array. MyOnTouchListener on each friend row tells taps from
 * horizontal swipes: a tap opens chat or the friend's page depending on the launch type, and a
 * left swipe reveals that row's delete button. The row listener, hiddenDelBtn and the letter bar's
 * listener share _tempView and showDelete, so only the last swiped row's button is tracked.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.PullToRefreshView;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFriendListActivity extends BaseActivity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener{
	private final static String TAG="GameFriendListActivity";
	
	private final static int LOGLEVEL=4;
	public static final int TYPE_NORMAL=0;
	/**
	 * With TYPE_CHAT, a tapped friend opens ChatActivity; otherwise it opens
	 * FriendsCenterActivity. The value 100 is also the request code for chat, which
	 * onActivityResult sends to finish().
	 */
	public static final int TYPE_CHAT=100;
	/**
	 * The request code used both for opening the add-friends screen and for a friend's page, so
	 * onActivityResult handles both alike.
	 */
	private final static int FRIEND_CENTER=0;
	private ListView mListGameFriends;
	private ViewGroup mLayGFAnchor;
	private ImageView mImgGameSearch;
	private ImageView mImgAction;
	private EditText mEdtGameQuery;
	/**
	 * The row last touched by a horizontal swipe; its delete button is the one hidden when another
	 * row is swiped or the letter bar is pressed.
	 */
	View _tempView=null;
	private int mType;
	private ListFriendAdapter mListFriendAdapter;
	private TranslateAnimation mDelBtnShowAnim,mDelBtnHiddenAnim;
	/**
	 * Re-armed on every ACTION_DOWN and cleared after the first reveal, so one left swipe shows
	 * the button only once.
	 */
	private boolean showDelete=true;
	private MyPage mMyPage=new MyPage();
	private PullToRefreshView mPullToRefreshView;
	/**
	 * The adapter's rows: friend objects from the server plus header objects carrying "namekey"
	 * and "iskeytype".
	 */
	private JSONArray newFriends;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamefriends_list);
		mType=getIntent().getIntExtra("type", TYPE_NORMAL);
		this.__initView();
		this.__initEvent();
		String newFreiend = Setting.getItem("myfriendchange");
		// A non-empty "myfriendchange" value forces a fetch from the server, and the flag is then
		// cleared so later openings use the cached list.
		boolean forceUpdate=!newFreiend.isEmpty();
		if(!newFreiend.isEmpty()){
			Setting.setItem("myfriendchange", "");
		}
		this.__getData(forceUpdate, 0);
	}
	private void __initView(){
		mListGameFriends=(ListView)findViewById(R.id.listGameFriends);
		mLayGFAnchor=(LinearLayout) findViewById(R.id.layGFAnchor);
		super.setTopBarBack("我的赛友");
		mImgAction=(ImageView)findViewById(R.id.imgAction);
		mImgAction.setImageResource(R.drawable.add_friends);
		mImgAction.setVisibility(View.VISIBLE);
		mImgGameSearch=(ImageView)findViewById(R.id.imgGameQuery);
		mEdtGameQuery=(EditText)findViewById(R.id.edtGameQuery);
		mEdtGameQuery.setHint("输入赛友昵称");
		mListFriendAdapter=new ListFriendAdapter(newFriends,this,this);
		mListGameFriends.setAdapter(mListFriendAdapter);
		mPullToRefreshView=(PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setMode(1);
	}
	private void __initEvent(){
		mImgAction.setOnClickListener(this);
        mImgGameSearch.setOnClickListener(this);
        mDelBtnShowAnim=(TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_visible_rightleft);
		mDelBtnHiddenAnim=(TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.translate_gone_rightright);
		mLayGFAnchor.setOnTouchListener(new MyCharLayTouchListener());
		mPullToRefreshView.setOnHeaderRefreshListener(this);
	}
	/**
	 * 
	 * @param forceUpdate 是否强制回到服务器取数据
	 * @param pullMode 0:正常刷新  1：下拉刷新   2：上拉刷新
	 */
	private void __getData(final boolean forceUpdate,final int pullMode){
		// The finally block below dismisses the dialog even when parsing the response throws.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.listFriend(getNetcallTag(),this.prepareCallBack(new ICallback(){
			public void handle(int retCode,boolean exception,JSONObject res) throws JSONException{
				try{
				int count=res.getInt("count");
				// When count is 0, the list and letter bar are emptied and a toast appears.
				if(count!=0){
					JSONArray friends=res.getJSONArray("friends");
					//不强制回到服务器取数据时，会用输入框的内容来做过滤
					String queryStr=mEdtGameQuery.getText().toString().trim();
					// The cached list is narrowed only when the search box has text: entries are
					// kept when their user's nickName contains the query, matched
					// case-sensitively. For example, "an" keeps "Dan" but drops "Anna", and
					// entries with no "user" are dropped.
					if(!forceUpdate&&(!queryStr.equals("") && queryStr!="")){
						JSONArray _friends=new JSONArray();
						for (int i = 0, _length = friends.length(); i <_length; i++) {
							JSONObject _obj=(JSONObject)friends.get(i);
							if (_obj.has("user")){
								if(_obj.getJSONObject("user").getString("nickName").toString().indexOf(queryStr)!=-1){
									_friends.put(_obj);
								}
							}
						}
						friends=_friends;
					}
					newFriends=new JSONArray();
					mLayGFAnchor.removeAllViews();
					// A header row and a letter are added whenever the "character" key differs
					// from the previous row's key. Because grouping follows runs, a key that
					// reappears later gets a second header, and a first key of literally "NULL"
					// gets none.
					String _tempKey="NULL";	
					for (int i = 0, _length = friends.length(); i <_length; i++) {
						JSONObject _objItem=(JSONObject)friends.get(i);
						String key=_objItem.getString("character");
						if(!_tempKey.equals(key)){
							_tempKey=key;
							JSONObject keyItem=new JSONObject();
							keyItem.put("namekey", key);
							keyItem.put("iskeytype", "1");
							newFriends.put(keyItem);
							TextView showChar = (TextView)LayoutInflater.from(GameFriendListActivity.this).inflate(R.layout.gamefriendsanchor_item, null);
							showChar.setText(key.toUpperCase());
							// The tag holds the header's row in newFriends (the list's rows).
							showChar.setTag(R.id.position, newFriends.length() - 1);
							mLayGFAnchor.addView(showChar);
						}
						newFriends.put(_objItem);
					}		
					mListFriendAdapter.initData(newFriends);
					
					//回到服务器时,会用找到的赛友,更新到内存中
					if(forceUpdate){
						// Only forced fetches refresh the cache; filtering is skipped when forced,
						// so the stored list is never search-narrowed.
						MyPage.setMyFriends(friends);
					}
				}
				else{
					newFriends=new JSONArray();
					mLayGFAnchor.removeAllViews();
					mListFriendAdapter.initData(newFriends);
					if(forceUpdate){
						MyPage.setMyFriends(newFriends);
					}
					Toast.makeText(GameFriendListActivity.this, "没有赛友", Toast.LENGTH_SHORT).show();
				}
				}finally{
				// pullMode is read as bits: 2 ends a footer refresh and 1 ends a header refresh,
				// so onHeaderRefresh's 1 closes the pull header and 0 touches neither.
				if ((pullMode & 2) != 0) {
					mPullToRefreshView.onFooterRefreshComplete();
		        } else if ((pullMode & 1) != 0) {
		        	mPullToRefreshView.onHeaderRefreshComplete();
		        }
				MyDialog.dismiss();
				}
			}
		}),Setting.getPassport(),forceUpdate);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imgAction://添加赛友
			Intent intent = new Intent(this,GameFriendsAddActivity.class);
			startActivityForResult(intent,0);
			break;
		case R.id.txtFriendsDelete://删除好友
			// The friend id was attached to this button in getView.
			String userId=v.getTag(R.id.key).toString();
			if(!userId.equals("")){
				// The button is hidden before the request, so a failed delete leaves the row
				// without it until the next swipe.
				v.setVisibility(View.GONE);
					__deleteFriends(userId);	
			}
			break;
		case R.id.txtFriendCharAnchor:
			mListGameFriends.setSelection(Integer.parseInt(v.getTag(R.id.position).toString()));
			Logger.info(LOGLEVEL, TAG, "checked char is = "+v.getTag(R.id.position).toString());
			break;
		case R.id.imgGameQuery:
			this.hiddenDelBtn();
			// A search filters the cached list instead of refetching.
			this.__getData(false, 0);
			break;
		}
	}
	private void __deleteFriends(String userId){
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mMyPage.deleteFriend(this.getNetcallTag(),this.prepareCallBack(new ICallback(){
			public void handle(int retCode,boolean exception,JSONObject res) throws JSONException{
				if(retCode==200){
					Toast.makeText(GameFriendListActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
					// A forced reload after success refreshes both the shown rows and the cached
					// friend list.
					__getData(true, 0);
				}
				else{
					Toast.makeText(GameFriendListActivity.this, "删除赛友出错！",Toast.LENGTH_LONG).show();
				}
				MyDialog.dismiss();
			}
		}),Setting.getPassport(),userId);
	}
	/**
	 * Drives the letter bar: dragging a finger down it scrolls the list to the group under the
	 * finger.
	 */
	class MyCharLayTouchListener implements View.OnTouchListener{
		boolean isHasMsg;
		int vHeight;
		int vChildHeight;
		int lastY,touchIndex;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Before the first load or after an empty result there are no letters, so the touch is
			// left unhandled.
			if(((ViewGroup) v).getChildCount()==0){
				return false;
			}
			if(!isHasMsg || event.getAction()==MotionEvent.ACTION_DOWN){
				isHasMsg=true;
				vHeight=v.getHeight();
				// Measured at the start of each gesture, so rebuilt letters are picked up. A 260px
				// bar with 26 letters gives 10px per letter, so y=135 maps to
				// index 13.
				vChildHeight=vHeight/((ViewGroup) v).getChildCount();
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					hiddenDelBtn();
					// Returning true claims the gesture so the later MOVE events reach this
					// listener; the touch also closes any open delete button.
					return true;
				case MotionEvent.ACTION_MOVE:
					lastY=(int)event.getY();
					if(lastY>0 && lastY <vHeight){
						// 取整后底部可能超出最后一个字母，限制在最后一个
						touchIndex=Math.min(lastY/vChildHeight, ((ViewGroup) v).getChildCount()-1);
						// The tag is the header's row, so +1 selects the group's first friend
						// rather than its header.
						mListGameFriends.setSelection(Integer.parseInt(((ViewGroup) v).getChildAt(touchIndex).getTag(R.id.position).toString())+1);
					}
					
			}
			return false;
		}
	}
	/**
	 * Hides the last swiped row's delete button immediately, without the hide animation used by
	 * swipes.
	 */
	private void hiddenDelBtn(){
		if(_tempView!=null&&_tempView.getVisibility()==View.VISIBLE){
			_tempView.findViewById(R.id.txtFriendsDelete).setVisibility(View.GONE);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==FRIEND_CENTER){
			if(resultCode==Constant.REFRESH_IS){
				__getData(true, 0);
			}
			else if(resultCode==100){
				this.finish();
			}
		}
		else{
			// Any other request code, including TYPE_CHAT from a chat, closes this list on return.
			this.finish();
		}
	}
	/**
	 * Renders newFriends with two row kinds: a letter header for objects with "iskeytype" and a
	 * friend row otherwise.
	 */
	class ListFriendAdapter extends CommonJsonAdapter{
		private final static int LOGLEVEL=4;
		private final static String TAG="ListFriendAdapter";
		private int selectedPosition = -1;
		final int TYPE_CHAR = 0;
		final int TYPE_NAME = 1;
		private MyImageLoader mImageLoader;
		
		public ListFriendAdapter(JSONArray array, Context context,View.OnClickListener listener) {
			super(array, context, listener);
			mImageLoader=MyApplication.getImageLoader();
		}
		
		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}  
		
		@Override
        public int getItemViewType(int position) {
			JSONObject obj=null;
			int _type=1;
			try {
				obj=(JSONObject)mArray.get(position);
				if (obj.has("iskeytype")){
					_type=TYPE_CHAR;
				}
				else{
					_type=TYPE_NAME;
				}
			} catch (JSONException e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
            return _type;
        }  
		@Override
        public int getViewTypeCount() {  
            return 2;// 一共2种item类型  
        }
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			JSONObject obj;
			CharViewHolder charViewHolder;
			NameViewHolder nameViewHolder;
			try{
				obj=(JSONObject)mArray.get(position);
				if (obj.has("iskeytype")){
					// A recycled view already carries its holder in its tag, so findViewById runs
					// once per inflated view.
					if(convertView==null){
						convertView=LayoutInflater.from(mContext).inflate(R.layout.gamefriends_char_item, null);
						charViewHolder=new CharViewHolder();
						charViewHolder.txtFriendChar=(TextView)convertView.findViewById(R.id.txtFriendChar);
						convertView.setTag(charViewHolder);
					}
					else{
						charViewHolder=(CharViewHolder)convertView.getTag();
					}
					charViewHolder.txtFriendChar.setText(obj.getString("namekey").toUpperCase());
				}
				else{
					if(convertView==null){
						convertView=LayoutInflater.from(mContext).inflate(R.layout.gamefriends_name_item, null);
						nameViewHolder=new NameViewHolder();
						nameViewHolder.txtFriendName=(TextView)convertView.findViewById(R.id.txtFriendName);
						nameViewHolder.imgFriendAvatar=(ImageView)convertView.findViewById(R.id.imgFriendAvatar);
						nameViewHolder.layFriendName=(RelativeLayout)convertView.findViewById(R.id.layFriendName);
						nameViewHolder.txtFriendsDelete=(TextView)convertView.findViewById(R.id.txtFriendsDelete);
						convertView.setTag(nameViewHolder);
					}
					else{
						nameViewHolder=(NameViewHolder)convertView.getTag();
					}
					JSONObject user=obj.getJSONObject("user");
					nameViewHolder.txtFriendName.setText(user.getString("nickName"));
					String friendsAvatar=user.getString("avatar");
					// Only avatar paths longer than 9 characters are loaded, appended to the image
					// server address; anything else shows the default portrait.
					if(friendsAvatar!="" && friendsAvatar.length()>9){
						mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + friendsAvatar, nameViewHolder.imgFriendAvatar);
					}
					else{
						nameViewHolder.imgFriendAvatar.setImageResource(R.drawable.portrait);
					}
					String id = user.getString("id");
					// These tags carry the friend's id, nickname, avatar path and gender to
					// MyOnTouchListener, which reads them when the row is tapped.
					nameViewHolder.layFriendName.setTag(R.id.key,id);
					nameViewHolder.layFriendName.setTag(R.id.name,user.getString("nickName"));
					nameViewHolder.layFriendName.setTag(R.id.data,friendsAvatar);
					nameViewHolder.layFriendName.setTag(R.id.type,user.getString("gender"));
					// A new listener is attached on every bind, so its lastX starts fresh per
					// view.
					nameViewHolder.layFriendName.setOnTouchListener(new MyOnTouchListener());
					nameViewHolder.txtFriendsDelete.setTag(R.id.key,id);
					// Delete clicks go to the activity's onClick, which reads the id tag set just
					// above.
					nameViewHolder.txtFriendsDelete.setOnClickListener(super.mListener);
				}	
			}catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
			return convertView;
		}
		
		class CharViewHolder {  
	        TextView txtFriendChar;  
	    }  
		class NameViewHolder {  
	        TextView txtFriendName;
	        TextView txtFriendsDelete;
	        ImageView imgFriendAvatar;
	        RelativeLayout layFriendName;
	        
	        
	    }  
	}
	
	/**
	 * Tells taps from swipes on a friend row, comparing each event's raw X with the position
	 * recorded at ACTION_DOWN.
	 */
	class MyOnTouchListener implements View.OnTouchListener {
		int lastX;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX=(int)event.getRawX();
					showDelete=true;
					// Claiming the DOWN event is what lets this listener receive the MOVE and UP
					// events.
					return true;
				case MotionEvent.ACTION_UP:
					int xdiff1=(int)event.getRawX()-lastX;
					// Finger travel under 2px in either direction counts as a tap: down at x=300
					// and up at x=301 opens the friend, up at x=302 does not.
					if(xdiff1<2 && xdiff1>-2){
						String userid = v.getTag(R.id.key).toString();
						if(!userid.equals("")){
							if(mType==TYPE_CHAT){
								Intent intent = new Intent(GameFriendListActivity.this,ChatActivity.class);
								intent.putExtra("userId", userid);
								intent.putExtra("nickName",(String)v.getTag(R.id.name));
								intent.putExtra("avatar",(String)v.getTag(R.id.data));
								intent.putExtra("id", userid);
								startActivityForResult(intent, TYPE_CHAT);
								
							}
							else{
								Intent intent = new Intent(GameFriendListActivity.this,FriendsCenterActivity.class);
								intent.putExtra("userId", userid);
								intent.putExtra("name", v.getTag(R.id.name).toString());
								intent.putExtra("url", v.getTag(R.id.data).toString());
								startActivityForResult(intent,0);
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int xdiff=(int)event.getRawX()-lastX;
					View delBtn = v.findViewById(R.id.txtFriendsDelete);
					View lastDelBtn=null;
					if(_tempView!=null){
						lastDelBtn = _tempView.findViewById(R.id.txtFriendsDelete);
					}
					// A right swipe of more than 6px hides this row's and the previous row's
					// delete buttons with animation.
					if(xdiff>6){
						if(lastDelBtn!=null&&lastDelBtn.getVisibility()==View.VISIBLE){
							lastDelBtn.startAnimation(mDelBtnHiddenAnim);
							lastDelBtn.setVisibility(View.GONE);
						}
						if(delBtn.getVisibility()==View.VISIBLE){
							delBtn.startAnimation(mDelBtnHiddenAnim);
							delBtn.setVisibility(View.GONE);
						}
						_tempView = v;
					}
					else if(xdiff<-6 && showDelete){ // 控制显示隐藏
						if(lastDelBtn!=null&&lastDelBtn.getVisibility()==View.VISIBLE){
							lastDelBtn.setVisibility(View.GONE);
						}
						if(delBtn.getVisibility()==View.GONE){
							showDelete=false;
							delBtn.startAnimation(mDelBtnShowAnim);
							delBtn.setVisibility(View.VISIBLE);
						}
						_tempView = v;
					}
					break;
			}
			return false;
		}
		
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// A pull-down always refetches from the server, and pullMode 1 closes the pull header when
		// done.
		__getData(true, 1);
		
	}
}
