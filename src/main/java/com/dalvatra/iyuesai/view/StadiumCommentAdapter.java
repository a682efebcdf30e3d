/*
 * Renders each comment object as a row: an avatar loaded from the image server base plus the
 * user's avatar path, the nickname, the formatted creation date, and either a star rating or a "回复
 * name:" prefix for replies. The row and avatar views get the listener held by CommonJsonAdapter
 * and carry tags with the comment id, the author's id, nickname and avatar path.
 * StadiumCommentActivity's onClick reads these tags to open a profile or the reply box.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;

import org.json.JSONArray;
import org.json.JSONObject;

class StadiumCommentAdapter extends CommonJsonAdapter {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "StadiumCommentAdapter";

	public StadiumCommentAdapter(JSONArray data, Context context) {
		super(data, context);
	}

	@Override
	public int getCount() {
		return mArray.length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.stadium_comment_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
			holder.star = (RatingBar) convertView.findViewById(R.id.ratingItem);
			holder.content = (TextView) convertView.findViewById(R.id.txtContent);
			holder.name = (TextView) convertView.findViewById(R.id.txtNickName);
			holder.time = (TextView) convertView.findViewById(R.id.txtTime);
			holder.layTopicMain = convertView.findViewById(R.id.layTopicMain);
			// Listeners are attached only when a row is inflated, and everything that varies per
			// row travels in the tags set further down.
			holder.layTopicMain.setOnClickListener(mListener);
			holder.avatar.setOnClickListener(mListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject item = (JSONObject) getItem(position);
		try {
			JSONObject user = item.getJSONObject("createUser");
			String url = Setting.getServer(Setting.IMAGE_SERVER_KEY)
					+ user.getString("avatar");
			MyApplication.getImageLoader().displayImage(url, holder.avatar);
			String name = user.getString("nickName");
			String content = "";
			// replies to another comment carry no rating
			if (item.has("replyTo")&&!item.getString("parentId").equals("")) {
				holder.star.setVisibility(View.GONE);
				JSONObject replyTo = item.getJSONObject("replyTo").getJSONObject(
						"user");
				content = "回复 " + replyTo.getString("nickName") + ":"
						+ item.getString("content");
			} else {
				// The rating is made visible again because a recycled row may last have shown a
				// reply, which hides it.
				holder.star.setVisibility(View.VISIBLE);
				holder.star.setRating((float) item.getDouble("star"));
				content = item.getString("content");
			}
			holder.name.setText(name);
			holder.content.setText(content);
			holder.time.setText(RegexUtils.getTime6(item
					.getString("createDate")));

			holder.layTopicMain.setTag(R.id.key, item.getString("id"));
			holder.layTopicMain.setTag(R.id.name, user.getString("nickName"));
			holder.avatar.setTag(R.id.key, user.getString("id"));
			holder.avatar.setTag(R.id.name, user.getString("nickName"));
			holder.avatar.setTag(R.id.data, user.getString("avatar"));
			// Both views are re-enabled because a recycled row may have been disabled by the catch
			// below.
			holder.layTopicMain.setEnabled(true);
			holder.avatar.setEnabled(true);
		} catch (Exception e) {
			// When any field is missing, the texts are cleared and both clickable views are
			// disabled, so the stale tags left from a previously shown comment cannot be acted on.
			Logger.error(LOGLEVEL, TAG, e);
			holder.name.setText("");
			holder.content.setText("");
			holder.time.setText("");
			holder.layTopicMain.setEnabled(false);
			holder.avatar.setEnabled(false);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView content, name, time;
		View layTopicMain;
		RatingBar star;
		int id;
	}
}
