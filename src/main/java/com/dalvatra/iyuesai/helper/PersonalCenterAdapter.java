/*
 * Feeds a ListView with personal-activity rows built from a JSONArray whose elements carry a
 * "type" string, a "createDate" and a nested object that depends on the type. getItemViewType maps
 * the type through mTypes, so the list recycles a row only for another item of the same kind.
 * getView picks a matching Holder, which inflates the shared row layout once, stores itself as the
 * root view's tag, and then binds each item. Binding builds a SpannableString whose linked part
 * reads an ID from a view tag and, when tapped, starts a detail screen through the constructor's
 * context. initData swaps the array and refreshes the list.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.view.AppointmentGameDetailActivity;
import com.dalvatra.iyuesai.view.FriendsCenterActivity;
import com.dalvatra.iyuesai.view.GameDetailListActivity;
import com.dalvatra.iyuesai.view.TagTopicListActivity;
import com.dalvatra.iyuesai.view.TopicDetailActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterAdapter extends BaseAdapter{
	
	/**
	 * Used only by AddFriendViewHolder, to load the avatar into the row icon.
	 */
	private MyImageLoader mImageLoader;
	/**
	 * Backing data, kept by reference and read on every call; null counts as an empty list. Each
	 * element is expected to be a JSONObject.
	 */
	private JSONArray mArray;
	/**
	 * Taken from the application instance rather than from mContext; every holder's createView
	 * uses it.
	 */
	private LayoutInflater mInflater;
	/**
	 * Used only as the starting point for activities opened by link clicks.
	 */
	private final Context mContext;
	private static final String TAG = "PersonalCenterAdapter";
	private static final int LOGLEVEL = 4;
	/**
	 * Must equal the number of distinct values in mTypes (0 to 8), because ListView needs every
	 * view type to fall between 0 and getViewTypeCount() - 1.
	 */
	private final int TYPE_COUNT = 9;
	/**
	 * Maps the server's "type" string to a view type and is filled in the constructor. getView
	 * repeats the same string comparisons, so a new kind of row must be added in both places.
	 */
	public HashMap<String, Integer> mTypes = new HashMap<String, Integer>();
	
	/**
	 * View-type ids. ListView uses them as recycling indexes, so they must be distinct and below
	 * TYPE_COUNT.
	 */
	final int TYPE_FRIENDAREA = 0;
	final int TYPE_FRIEND = 1;
	final int TYPE_GAME_REGISTER = 2;
	final int TYPE_GAME_FOLLOW = 3;
	final int TYPE_GAME_SCORE = 4;
	final int TYPE_USER_REGISTER = 5;
	final int TYPE_TOPIC = 6;
	final int TYPE_GAME_MYATTEND = 7;
	final int TYPE_GAME_MYJOIN = 8;
	
	public PersonalCenterAdapter(JSONArray array, Context context) {
		mImageLoader = MyApplication.getImageLoader();
		mInflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mArray = array;
		mContext = context;
		
		mTypes.put("setFavor", TYPE_FRIENDAREA);
		mTypes.put("addFriend", TYPE_FRIEND);
		mTypes.put("registerGame", TYPE_GAME_REGISTER);
		mTypes.put("followGame", TYPE_GAME_FOLLOW);
		mTypes.put("gameScore", TYPE_GAME_SCORE);
		mTypes.put("userReg", TYPE_USER_REGISTER);
		mTypes.put("publishTopic", TYPE_TOPIC);
		mTypes.put("publishActivity", TYPE_GAME_MYATTEND);
		mTypes.put("registerActivity", TYPE_GAME_MYJOIN);
	}
	
	@Override
	public int getItemViewType(int position) {
		// A missing "type" key, a null item or an unknown type string all reach the fallback
		// below.
		try {
			String type = ((JSONObject) getItem(position)).getString("type");
			if(mTypes.containsKey(type)) return mTypes.get(type);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		// 6 equals TYPE_TOPIC, which matches the publish-topic view that getView falls back to.
		return 6;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public int getCount() {
		return mArray == null ? 0 : mArray.length();
	}
	
	@Override
	public Object getItem(int position) {
		JSONObject object = null;
		try {
			// An out-of-range position or a non-object element throws JSONException, which is
			// logged, and null is returned, so callers must cope with null.
			object = mArray.getJSONObject(position);
		} catch (JSONException e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return object;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// May be null; the NullPointerException that follows is caught by the same handler as the
		// JSON errors.
		JSONObject objectItem = (JSONObject) getItem(position);
		
		try {
			String type = objectItem.getString("type");
			// A fresh row: choose the holder whose createView inflates the layout and tags the
			// root with itself. An unrecognised type leaves holder null, and no view is made here.
			if(convertView == null){
				Holder holder = null;
				if(type.equals("setFavor")){
					holder = new SetFavorViewHolder();
				}else if(type.equals("addFriend")){
					holder = new AddFriendViewHolder();
				}else if(type.equals("registerGame")){
					holder = new RegisterGameViewHolder();
				}else if(type.equals("followGame")){
					holder = new FollowViewHolder();
				}else if(type.equals("gameScore")){
					holder = new GameScoreViewHolder();
				}else if(type.equals("userReg")){
					holder = new UserRegViewHolder();
				}else if(type.equals("publishTopic")){
					holder = new PublishTopicViewHolder();
				}else if(type.equals("publishActivity")){
					holder = new PublishActivityViewHolder();
				}else if(type.equals("registerActivity")){
					holder = new RegisterActivityViewHolder();
				}
				if(holder != null) convertView = holder.createView();
			}
			// A recycled view carries a holder of the same kind, because ListView only hands back
			// views of the type getItemViewType reported for this position. For an unknown type
			// string a type-6 view arrives; its topic holder finds no "topic" key and logs the
			// error.
			if(convertView != null){
				Holder holder = (Holder) convertView.getTag();
				((TextView) convertView.findViewById(R.id.txtViewShow)).setText("");
				holder.handle(objectItem);
			}
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		// Covers any failure before a view existed. The fallback is a publish-topic row that is
		// never bound, so getView never returns null.
		if(convertView == null) convertView = new PublishTopicViewHolder().createView();
		return convertView;
	}
	
	public void initData(JSONArray array) throws JSONException{
		// notifyDataSetChanged makes the list ask getCount again and rebuild its visible rows from
		// the new array.
		mArray = array;
		notifyDataSetChanged();
	}
	
	/** 图片地址 **/
	public String imgSizeUpdate(String imgStr) {
		// Prefixes the image-server address from Setting to the path that getImageNewUri returns
		// for the suffix "_3_60", turning every ".jpg" into ".png". For example, a returned
		// "p/a.jpg" becomes that address followed by "p/a.png".
		String image = RegexUtils.getImageNewUri(imgStr,"_3_60");
		StringBuilder sb = new StringBuilder().append(Setting.getServer(Setting.IMAGE_SERVER_KEY));
		return sb.append(image.replace(".jpg", ".png")).toString();
	}
	
	/** 时间格式化 **/
	public String dateFormat(String str){
		// Drops the last three characters of getTime2's result, so a 16-character string becomes
		// 13. A result shorter than three characters throws StringIndexOutOfBoundsException; every
		// caller is a handle method, which catches and logs it.
		String time = RegexUtils.getTime2(str);
		return time.substring(0, time.length()-3);
	}
	
	/**
	 * createView runs once per new view and must keep the child views and set the holder as the
	 * root's tag, since getView reads the holder back from that tag. handle then runs for every
	 * item bound to the view, including recycled ones.
	 */
	interface Holder{
		void handle(JSONObject objectItem);
		View createView();
	}
	
	/** 发表话题 **/
	private class PublishTopicViewHolder implements Holder{
		
		/**
		 * Child views found once in createView, so handle can skip findViewById on each bind;
		 * title is the same TextView that getView clears.
		 */
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// Reads the nested "topic" object; a missing key throws, and the row keeps its
				// cleared text.
				final JSONObject topic = objectItem.getJSONObject("topic");
				// The topic id is kept as a tag on the TextView and read back in onClick, whose
				// widget argument is that same TextView.
				title.setTag(R.id.publisherId, topic.getString("id"));
				imgItemIcon.setImageResource(R.drawable.individual_center_topic);
				// Only the title is clickable. "发表了 " is 4 characters, so a 5-character title gets
				// the span from 4 to 9, and the time after it stays plain.
				final String one = "发表了 ";
				final String two = topic.getString("title");
				String time = " " + dateFormat(objectItem.getString("createDate"));
				final SpannableString ss = new SpannableString(one + two + time);
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, TopicDetailActivity.class);
						// The id is parsed at click time; a non-numeric id throws
						// NumberFormatException inside onClick.
						intent.putExtra("topicId", Integer.parseInt(widget.getTag(R.id.publisherId).toString()));
						mContext.startActivity(intent);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, one.length(), (one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				// Without LinkMovementMethod the TextView would not route taps to the
				// ClickableSpan.
				title.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	/** 注册成为约赛网会员 **/
	private class UserRegViewHolder implements Holder{
		
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// Plain, non-clickable text with the registration time appended.
				String time = " " + dateFormat(objectItem.getString("createDate"));
				// Throws when the item has no "user" object, which skips the icon and the text so
				// the row stays blank.
				objectItem.getJSONObject("user");
				imgItemIcon.setImageResource(R.drawable.individual_center_registapp);
				title.setText("注册成为约赛网会员"+time);
				title.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	/** 关注赛事 **/
	private class FollowViewHolder implements Holder{
		
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// Reads the "game" object; its id goes to the gameId tag and its name becomes the
				// link.
				final JSONObject followGame = objectItem.getJSONObject("game");
				title.setTag(R.id.gameId, followGame.getString("id"));
				imgItemIcon.setImageResource(R.drawable.individual_center_addfriends);
				final String one = "关注了 ";
				final String two = followGame.getString("name");
				String time = " " + dateFormat(objectItem.getString("createDate"));
				final SpannableString ss = new SpannableString(one + two + time);
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, GameDetailListActivity.class);
						intent.putExtra("gameId", Integer.parseInt(widget.getTag(R.id.gameId).toString()));
						mContext.startActivity(intent);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, one.length(), (one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				title.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	/** 加为赛友 **/
	private class AddFriendViewHolder implements Holder{

		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// The link text is the user's nickname, and a click opens that user's page.
				JSONObject userObject = objectItem.getJSONObject("user");
				final String one = "与 ";
				final String two = userObject.getString("nickName");
				final String three = " 成为赛友";
				String time = " " + dateFormat(objectItem.getString("createDate"));
				// The id, nickname and avatar URL are all stored as tags, so the click can pass
				// them to the friend page without reading the JSON again.
				title.setTag(R.id.key, userObject.getString("id"));
				title.setTag(R.id.name, two);
				title.setTag(R.id.data, userObject.getString("avatar"));//头像url
				// The avatar URL is rebuilt by imgSizeUpdate before loading into the row icon; the
				// callback body is empty.
				mImageLoader.displayImageResize(imgSizeUpdate(userObject.getString("avatar")),imgItemIcon, 0, 0, new MyImageLoader.IShowImage() {
					@Override
					public void show(ImageView View) {
					}
				});
				// The span covers only the nickname. "与 " is 2 characters, so a 3-character
				// nickname is clickable from 2 to 5, while " 成为赛友" and the time stay plain.
				final SpannableString ss = new SpannableString(one + two + three + time);
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View v) {
						String mUserId = v.getTag(R.id.key).toString();
						// An empty id opens nothing.
						if(!mUserId.equals("")){
							Intent intent = new Intent(mContext, FriendsCenterActivity.class);
							intent.putExtra("userId", mUserId);
							intent.putExtra("name", v.getTag(R.id.name).toString());
							intent.putExtra("url", v.getTag(R.id.data).toString());
							// Unlike the other holders, this start adds NEW_TASK, MULTIPLE_TASK
							// and EXCLUDE_FROM_RECENTS, so the friend page opens in its own task
							// and stays out of the recent-apps list.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							mContext.startActivity(intent);
						}
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, one.length(), (one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				title.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	/** 设置最赞  **/
	private class SetFavorViewHolder implements Holder{
		
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// The topic may name a game or a tag. If both keys exist the tag wins, because it
				// is checked second, and the type tag becomes 1. With neither key, gameName stays
				// empty and the second span covers no characters.
				final JSONObject setFavorObject = objectItem.getJSONObject("topic");
				String gameName="";
				if( setFavorObject.has("gameName") ){
					gameName = setFavorObject.getString("gameName");
					title.setTag(R.id.gameId, setFavorObject.getString("gameId"));
					title.setTag(R.id.type, 0);
				}
				if( setFavorObject.has("tagName") ){
					gameName = setFavorObject.getString("tagName");
					title.setTag(R.id.groupId, setFavorObject.getString("tagId"));
					title.setTag(R.id.type, 1);
				}
				title.setTag(R.id.publisherId, setFavorObject.getString("id"));
				title.setTag(R.id.name, gameName);
				imgItemIcon.setImageResource(R.drawable.individual_center_topicnice);
				final String time = " " + dateFormat(objectItem.getString("createDate"));
				final String one = "发表的 ";
				String two = setFavorObject.getString("title");
				// A title longer than 20 characters keeps its first 19 and gains "...", so a
				// 25-character title shows as 22 characters. Both spans are measured on this
				// shortened text.
				if( two.length() > 20){
					two = two.substring(0, 19)+"...";
				}
				final String three = " 话题被评为精华，来自";
				final String four = gameName;
				final String five = "赛友圈"+time;
				// Span 1 covers the title after "发表的 " (4 characters). Span 2 covers only
				// gameName, between " 话题被评为精华，来自" and "赛友圈".
				final SpannableString ss = new SpannableString(one + two + three + four + five);
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, TopicDetailActivity.class);
						intent.putExtra("topicId", Integer.parseInt(widget.getTag(R.id.publisherId).toString()));
						mContext.startActivity(intent);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, one.length(), (one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ClickableSpan() {//part 2
					@Override
					public void onClick(View widget) {
						// Type 0 opens the topic list by game id and adds a "type" extra of 1;
						// type 1 opens it by tag id. The two ifs are separate, but a row stores a
						// single type tag, so at most one branch runs.
						int type = Integer.parseInt(widget.getTag(R.id.type).toString());
						if( type == 0 ){
							Intent intent = new Intent(mContext, TagTopicListActivity.class);
							intent.putExtra("gameId", Integer.parseInt(widget.getTag(R.id.gameId).toString()));
							intent.putExtra("name", widget.getTag(R.id.name).toString());
							intent.putExtra("type", 1);
							mContext.startActivity(intent);
						}if( type == 1 ){
							Intent intent = new Intent(mContext, TagTopicListActivity.class);
							intent.putExtra("tagId", Integer.parseInt(widget.getTag(R.id.groupId).toString()));
							intent.putExtra("name", widget.getTag(R.id.name).toString());
							mContext.startActivity(intent);
						}
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, (one + two + three).length(), (one + two + three + four).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				title.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	/** 注册了赛事  **/
	private class RegisterGameViewHolder implements Holder{
		
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// The game sits two levels deep, under "register" and then "game"; its name
				// becomes the link.
				JSONObject registerGame = objectItem.getJSONObject("register");
				final JSONObject game = registerGame.getJSONObject("game");
				title.setTag(R.id.gameId, game.getString("id"));
				final String one = "报名参加 ";
				final String two = game.getString("name");
				final String time = " " + dateFormat(objectItem.getString("createDate"));
				final SpannableString ss = new SpannableString(one + two + time);
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, GameDetailListActivity.class);
						intent.putExtra("gameId", Integer.parseInt(widget.getTag(R.id.gameId).toString()));
						mContext.startActivity(intent);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, one.length(), (one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				title.setMovementMethod(LinkMovementMethod.getInstance());
				imgItemIcon.setImageResource(R.drawable.individual_center_news);
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	
	/** 获得比赛名次  **/
	private class GameScoreViewHolder implements Holder{
		
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// The rank comes from "score" and the game from within it. An optional top-level
				// "group" appends " —— " and the group name, so the clickable range grows to
				// include the group.
				final JSONObject score = objectItem.getJSONObject("score");
				final JSONObject game = score.getJSONObject("game");
				title.setTag(R.id.gameId, game.getString("id"));
				final String one = "恭喜您获得第";
				String two = score.getString("rank");
				final String three = "名，来自 ";
				String four = game.getString("name");
				if(objectItem.has("group")){
					JSONObject group = objectItem.getJSONObject("group");
					four = four + " —— " + group.getString("name");
				}
				final String time = " " + dateFormat(objectItem.getString("createDate"));
				final SpannableString ss = new SpannableString(one + two + three + four + time);
				// Opaque red on the rank only. "恭喜您获得第" is 6 characters, so a rank of "12" is
				// coloured from 6 to 8.
				ss.setSpan(new ForegroundColorSpan(0xffff0000), one.length(),(one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The link starts after "名，来自 " and ends just before the time.
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, GameDetailListActivity.class);
						intent.putExtra("gameId", Integer.parseInt(widget.getTag(R.id.gameId).toString()));
						mContext.startActivity(intent);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, (one + two +three).length(), (one + two +three+ four).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				title.setMovementMethod(LinkMovementMethod.getInstance());
				imgItemIcon.setImageResource(R.drawable.individual_center_winning);
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	/** 我参与的活动  **/
	private class RegisterActivityViewHolder implements Holder{
		
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				// The activity id is passed unparsed as the string extra "id", unlike the integer
				// game and topic ids.
				JSONObject activity = objectItem.getJSONObject("activity");
				title.setTag(R.id.key, activity.getString("id"));
				final String one = "参加了 ";
				final String two = activity.getString("name");
				final String time = " " + dateFormat(objectItem.getString("createDate"));
				final SpannableString ss = new SpannableString(one + two + time);
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, AppointmentGameDetailActivity.class);
						intent.putExtra("id", widget.getTag(R.id.key).toString());
						mContext.startActivity(intent);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, one.length(), (one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				title.setMovementMethod(LinkMovementMethod.getInstance());
				imgItemIcon.setImageResource(R.drawable.joinactivity_icon);
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	/** 我发布的活动  **/
	private class PublishActivityViewHolder implements Holder{
		
		TextView title;
		ImageView imgItemIcon;
		View convertView;
		
		@Override
		public void handle(JSONObject objectItem) {
			try {
				JSONObject activity = objectItem.getJSONObject("activity");
				title.setTag(R.id.key, activity.getString("id"));
				imgItemIcon.setImageResource(R.drawable.addactivity_icon);
				final String one = "发起了 ";
				final String two = activity.getString("name");
				final String three = "活动";
				final String time = " " + dateFormat(objectItem.getString("createDate"));
				// The span covers the activity name only; the trailing "活动" and the time stay
				// plain.
				final SpannableString ss = new SpannableString(one + two + three + time);
				ss.setSpan(new ClickableSpan() {//part 1
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(mContext, AppointmentGameDetailActivity.class);
						intent.putExtra("id", widget.getTag(R.id.key).toString());
						mContext.startActivity(intent);
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
					}
				}, one.length(), (one + two).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(ss);
				title.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.personalcenter_item, null);
			title = (TextView) convertView.findViewById(R.id.txtViewShow);
			imgItemIcon = (ImageView) convertView.findViewById(R.id.imgItemIcon);
			convertView.setTag(this);
			return convertView;
		}
	}
}
