package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * News list rows (the game detail's news row layout): thumbnail, title and an album marker when
 * the news has a second image. A tap on the row goes to mListener as R.id.layNewsItem with the
 * news id under R.id.key.
 */
public class NewsAdapter extends CommonJsonAdapter {
	private static final String TAG = "NewsAdapter";
	private static final int LOGLEVEL = 4;

	public NewsAdapter(JSONArray array, Context context) {
		super(array, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.gamedetail_list_news, null);
			convertView.setId(R.id.layNewsItem);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imgGDNewMain);
			holder.title = (TextView) convertView.findViewById(R.id.txtGDNewTitle);
			holder.album = (ImageView) convertView.findViewById(R.id.imgAlbum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject item = (JSONObject) getItem(position);
		try {
			holder.title.setText(item.getString("title"));
			holder.album.setVisibility(item.optString("image2Path").equals("") ? View.GONE : View.VISIBLE);
			MyApplication.getImageLoader().displayImage(
					Setting.getServer(Setting.IMAGE_SERVER_KEY) + item.getString("image1Path"), holder.image);
			convertView.setTag(R.id.key, item.getString("id"));
			convertView.setOnClickListener(mListener);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		ImageView album;
	}
}
