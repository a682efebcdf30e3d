/*
 * Fills one comment_item row per JSON comment, reusing rows through ViewHolder. Each row gets an
 * avatar image and one styled line built from the author name, an optional reply target, the
 * content and the formatted time. Tags on the avatar and the row layout carry the author and
 * comment ids for mListener, inherited from CommonJsonAdapter, to handle clicks. If parsing fails
 * the row is blanked and its listeners removed, so a recycled row keeps no old click targets.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentAdapter extends CommonJsonAdapter {
	public CommentAdapter(JSONArray data, Context context) {
		super(data, context);
	}

	private static final int LOGLEVEL = 4;
	private static final String TAG = "CommentAdapter";

	@Override
	public int getCount() {
		return mArray.length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate and look up child views only for a new row; recycled rows take them from the
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_item, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
			holder.commentCount = (TextView) convertView
					.findViewById(R.id.txtCommentCount);
			holder.title = (TextView) convertView.findViewById(R.id.txtCommentTitle);
			holder.name = (TextView) convertView.findViewById(R.id.txtUserName);
			holder.time = (TextView) convertView.findViewById(R.id.txtCommentTime);
			holder.layTopicItemEvent = convertView
					.findViewById(R.id.layTopicItemEvent);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject obj = (JSONObject) getItem(position);
		try {
			JSONObject user = obj.getJSONObject("createUser");

			// The avatar path is appended directly to the image server prefix, with no separator
			// added.
			String imgUrl = new StringBuilder(
					Setting.getServer(Setting.IMAGE_SERVER_KEY)).append(
					user.getString("avatar")).toString();
			MyApplication.getImageLoader().displayImage(imgUrl, holder.avatar);

			String name = user.getString("nickName");

			String title = obj.getString("content");
			String time = obj.getString("time");

			time = RegexUtils.getTime(time);
			// title becomes content, two spaces, then the time formatted by RegexUtils.
			title += "  " + time;

			// Stays empty without replyTo, so the span offsets below add 0 for it.
			String reply = "";
			if (obj.has("replyTo")) {
				JSONObject replyTo = obj.getJSONObject("replyTo");
				// With a reply the name gets no colon, because the grey reply part ends in one.
				reply += " 回复 " + replyTo.getString("nickName") + ":  ";
				title = reply + title;
			} else {
				name += ":  ";
			}
			// Example: name "Ann", reply to "Bob", content "hi". Blue covers "Ann" (0 to 3), grey
			// covers " 回复 Bob:  ", and dark grey covers the rest. title already includes reply, so
			// name length plus title length is the end of the text. Without a reply, name is "Ann:
			// " and blue covers the colon too.
			SpannableString text = new SpannableString(name + title);
			ForegroundColorSpan color = new ForegroundColorSpan(
					Color.parseColor("#00bbff"));
			text.setSpan(color, 0, name.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (obj.has("replyTo")) {
				color = new ForegroundColorSpan(Color.parseColor("#9c9c9e"));
				text.setSpan(color, name.length(),
						name.length() + reply.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			color = new ForegroundColorSpan(Color.parseColor("#555555"));
			text.setSpan(color, name.length() + reply.length(),
					name.length() + title.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.name.setText(text);

			holder.id = obj.getInt("id");
			holder.avatar.setTag(R.id.key, user.getString("id"));
			holder.avatar.setTag(R.id.name, user.getString("nickName"));
			holder.avatar.setTag(R.id.data, user.getString("avatar"));
			holder.avatar.setOnClickListener(mListener);
			// The row layout carries the comment id as key plus the author's id and nickname for
			// the click listener.
			holder.layTopicItemEvent.setTag(R.id.key, obj.getInt("id"));
			holder.layTopicItemEvent.setTag(R.id.publisherId,
					user.getString("id"));
			holder.layTopicItemEvent.setTag(R.id.publisherName,
					user.getString("nickName"));
			holder.layTopicItemEvent.setOnClickListener(mListener);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
			holder.name.setText("");
			holder.avatar.setOnClickListener(null);
			holder.layTopicItemEvent.setOnClickListener(null);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView avatar;
		int id;
		TextView commentCount;
		TextView title;
		TextView name;
		TextView time;
		TextView likeCount;
		ImageView imgComment;
		View layTopicItemEvent;
	}
}
