/*
 * Binds a JSON array of feed entries to list rows of three kinds: news, topic and notice. Each
 * entry names its kind in "type" and keeps its data under a key of that same name. getItemViewType
 * and getView both read that type. getView builds a matching holder for a fresh row, the holder
 * stores itself as the row's tag, and later binds reuse it. Clickable views share one listener,
 * which reads ids and data from view tags.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailAdapter extends BaseAdapter {
	private static final String TAG = "GameDetailAdapter";
	private static final int LOGLEVEL = 4;
	
	private MyImageLoader mImageLoader;
	/**
	 * Row kinds must stay within 0 to TYPE_COUNT-1, because ListView uses them to choose which
	 * recycled view it passes back.
	 */
	final int TYPE_NEWS = 0;
	final int TYPE_TOPIC = 1;
	final int TYPE_NOTICE = 2;
	private final int TYPE_COUNT = 3;
	
	/**
	 * Maps each "type" string to its row kind and also serves as the filter initData applies.
	 */
	private HashMap<String, Integer> mTypes = new HashMap<String, Integer>();
	
    private LayoutInflater mInflater;
    private JSONArray mArray;
    private String mGameId;
    private final Context mContext;
    private View.OnClickListener mListener;
	
	public GameDetailAdapter(JSONArray array, Context context, String gameid ,View.OnClickListener l) {
		this.mImageLoader = MyApplication.getImageLoader();
		this.mInflater = (LayoutInflater)MyApplication.getInstance().getSystemService("layout_inflater");
		this.mArray = array;
		this.mGameId = gameid;
		this.mContext = context;
		this.mListener = l;
		
		mTypes.put("news", TYPE_NEWS);
		mTypes.put("topic", TYPE_TOPIC);
		mTypes.put("notice", TYPE_NOTICE);
	}
	
	@Override
	public int getItemViewType(int position) {
		// Unknown or missing types fall back to the topic layout. For "video", mTypes.get returns
		// null, unboxing it throws, and the catch keeps TYPE_TOPIC.
		int ret = TYPE_TOPIC;
		
		try {
			JSONObject obj = (JSONObject) getItem(position);
			String type = obj.getString("type");
			ret = mTypes.get(type);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		
		return ret;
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
		JSONObject ret = null;
		try {
			// Yields null for a non-object element or an out-of-range index. Callers then fail on
			// the null inside their own catch.
			ret = mArray.getJSONObject(position);
		} catch (JSONException e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject obj = (JSONObject) getItem(position);
		
		try {
			String type = obj.getString("type");
			// The data sits under a key equal to the type, e.g. {"type":"news","news":{...}}.
			JSONObject item = obj.getJSONObject(type);
			// Only a fresh row builds a holder. A recycled convertView comes from a row of the
			// same reported type, so its stored holder fits.
			if(convertView == null) {
				Holder holder = null;
				if(type.equals("news"))
					holder = new NewsViewHolder();
				else if(type.equals("topic"))
					holder = new TopicViewHolder();
				else if(type.equals("notice"))
					holder = new NoticeViewHolder();
				
				// For a type outside the three, holder is still null and this throws. The catch
				// swallows it, leaving convertView null.
				convertView = holder.createView();
			}
			Holder holder = (Holder) convertView.getTag();
			
			holder.handle(item);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		// Ensures a non-null row, so any failure before a view existed yields an unbound topic
		// row.
		if(convertView == null) convertView = new TopicViewHolder().createView();
		return convertView;
	}
	
	public void initData(JSONArray array) throws JSONException {
		if(array != null) {
			// Builds a new filtered array so unrecognised types never reach the list. A non-object
			// element or a missing "type" throws out of this method before mArray is replaced.
			JSONArray _mArray = new JSONArray();
			int _l = array.length();
			for(int i=0; i<_l; i++) {
				JSONObject _obj = array.getJSONObject(i);
				String _type = _obj.getString("type");
				if(mTypes.containsKey(_type))
					_mArray.put(array.getJSONObject(i));
			}
			mArray = _mArray;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * createView inflates the layout once, caches the child views and sets the holder as the row
	 * tag. handle then binds an entry on every display.
	 */
	interface Holder {
		public void handle(JSONObject item);
		public View createView();
	}
	
	private class NoticeViewHolder implements Holder {
		TextView txtTitle;
		LinearLayout layGDNotice;
		View convertView;
		
		@Override
		public void handle(JSONObject item) {
			try {
				txtTitle.setText(item.getString("title"));
				layGDNotice.setTag(R.id.key, item.getString("id"));
				layGDNotice.setOnClickListener(mListener);
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}

		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.gamedetail_list_notice, null);
			txtTitle = (TextView)convertView.findViewById(R.id.txtGDNoticeTitle);
			layGDNotice = (LinearLayout)convertView.findViewById(R.id.layGDNotice);
			convertView.setTag(this);
			return convertView;
		}
	}
	
	private class NewsViewHolder implements Holder {
		ImageView image1Path;
		TextView title;
		ImageView imgAlbum;
		View convertView;
		
		@Override
		public void handle(JSONObject item) {
			try {
				// The album marker shows only when the second image path is non-empty.
				if(!item.getString("image2Path").equals(""))
					imgAlbum.setVisibility(View.VISIBLE);
				else
					imgAlbum.setVisibility(View.GONE);
				
				mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY)+item.getString("image1Path"), image1Path);
				title.setText(item.getString("title"));
				image1Path.setTag(R.id.key, item.getString("id"));
				image1Path.setOnClickListener(mListener);
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		
		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.gamedetail_list_news, null);
			image1Path = (ImageView)convertView.findViewById(R.id.imgGDNewMain);
			title = (TextView)convertView.findViewById(R.id.txtGDNewTitle);
			imgAlbum = (ImageView)convertView.findViewById(R.id.imgAlbum);
			
			convertView.setTag(this);
			return convertView;
		}
	}
	
	private class TopicViewHolder implements Holder {
		LinearLayout topicLay;
		ImageView imgAvatar;
		TextView topicTitleTxt;
		LinearLayout imgTopicLay;
		TextView txtGDLikeCount;
		TextView txtGDCommentCount;
		TextView txtGDdatetime;
		View convertView;
		
		@Override
		public void handle(JSONObject item) {
			try {
				// Topic ids are stored as Integer, unlike the String ids on the news, notice and
				// avatar tags.
				topicLay.setTag(R.id.key, Integer.parseInt(item.getString("id")));
				topicLay.setOnClickListener(mListener);
				//title
				topicTitleTxt.setText(item.getString("title"));
				txtGDLikeCount.setText(item.getInt("likeCount")+"");
				txtGDCommentCount.setText(item.getInt("commentCount")+"");
				txtGDdatetime.setText(RegexUtils.getTime2(item.getString("time")));
				
				JSONArray photos = null;
				if(item.has("photos")) {
					photos = item.getJSONArray("photos");
				}
				// With no photos the strip is cleared, so a recycled row doesn't keep the previous
				// topic's pictures.
				if(photos != null && photos.length() > 0) {
					final int size = photos.length();
					
					ImageUtil.NinePicResult c = ImageUtil.getInstance().handleNinePic(photos, imgTopicLay);
					// One list is shared by all thumbnails and filled during the loop. Afterwards
					// each image holds the full URL list plus its own index: three photos get keys
					// 0, 1 and 2, all pointing at a three-URL list.
					ArrayList<String> arr = new ArrayList<String>();
					for(int i=0;i<size; i++) {
						String url2 = c.urlList.get(i);
						ImageView imgV = c.imgList.get(i);
						imgV.setOnClickListener(mListener);
						imgV.setTag(R.id.type, "image_list");
						imgV.setTag(R.id.data, arr);
						imgV.setTag(R.id.key, i);
						arr.add(url2);
					}
				} else {
					imgTopicLay.removeAllViews();
				}
				
				
				// Both branches set every avatar tag and the listener, so a recycled row never
				// keeps another user's id, name or image.
				if(item.has("createUser")) {
					JSONObject objectCreateUser = item.getJSONObject("createUser");
					mImageLoader .displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY)+objectCreateUser.getString("avatar"), imgAvatar);
					imgAvatar.setTag(R.id.key, objectCreateUser.getString("id"));
					imgAvatar.setTag(R.id.name, objectCreateUser.getString("nickName"));
					imgAvatar.setTag(R.id.data, objectCreateUser.getString("avatar"));
					imgAvatar.setOnClickListener(mListener);
				} else {
					// Clears the avatar left over from a recycled row.
					mImageLoader.displayImage(null, imgAvatar);
					imgAvatar.setImageDrawable(null);
					imgAvatar.setTag(R.id.key, null);
					imgAvatar.setTag(R.id.name, null);
					imgAvatar.setTag(R.id.data, null);
					imgAvatar.setOnClickListener(null);
				}
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}

		@Override
		public View createView() {
			convertView = mInflater.inflate(R.layout.gamedetail_list_topic, null);
			topicLay = (LinearLayout)convertView.findViewById(R.id.topicLay);
			imgAvatar = (ImageView)convertView.findViewById(R.id.imgAvatar);
			topicTitleTxt = (TextView)convertView.findViewById(R.id.topicTitleTxt);
			txtGDLikeCount = (TextView)convertView.findViewById(R.id.txtGDLikeCount);
			txtGDCommentCount = (TextView)convertView.findViewById(R.id.txtGDCommentCount);
			
			txtGDdatetime = (TextView)convertView.findViewById(R.id.txtGDdatetime);
			
			imgTopicLay = (LinearLayout)convertView.findViewById(R.id.imgTopicLay);
			
			convertView.setTag(this);
			return convertView;
		}
	}
}
