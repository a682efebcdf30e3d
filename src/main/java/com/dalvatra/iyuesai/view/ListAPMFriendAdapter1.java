/*
 * Adapter for friend entries, each holding a "user" object with nickname, avatar, age, gender and
 * id. getView fills the row and falls back to local images when the avatar path is empty or short.
 * Taps on the avatar go to the shared listener. The id, nickname and raw avatar path are stored as
 * tags on the avatar so that listener can read them. _init swaps in a new array and refreshes the
 * list.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;

import org.json.JSONArray;
import org.json.JSONObject;

class ListAPMFriendAdapter1 extends CommonJsonAdapter {
	// 日志
	private final static String TAG = "ListAPMFriendAdapter1";
	private final static int LOGLEVEL = 4;
	private MyImageLoader mImageLoader;

	public ListAPMFriendAdapter1(JSONArray array, Context context, View.OnClickListener listener) {
		super(array, context, listener);
		mImageLoader = MyApplication.getImageLoader();
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		NameViewHolder viewHolder;
		try {
			// This read happens before any view is created. If it throws, the error is logged and
			// the passed convertView is returned as it is, possibly null.
			JSONObject obj = (JSONObject) this.mArray.get(i);
			if (convertView == null) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.appointmentdetailfriend_item, null);
				viewHolder = new NameViewHolder();
				viewHolder.txtFriendName = (TextView) convertView.findViewById(R.id.txtFriendName);
				viewHolder.imgFriendAvatar = (ImageView) convertView.findViewById(R.id.imgFriendAvatar);
				viewHolder.layFriendName = (RelativeLayout) convertView.findViewById(R.id.layFriendName);
				viewHolder.txtAge = (TextView) convertView.findViewById(R.id.txtAge);
				// The listener is attached only when a row is inflated. Recycled rows keep it.
				viewHolder.imgFriendAvatar.setOnClickListener(this.mListener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (NameViewHolder) convertView.getTag();
			}

			JSONObject user = obj.getJSONObject("user");

			viewHolder.txtFriendName.setText(user.getString("nickName"));
			String friendsAvatar = user.getString("avatar");
			// An avatar path of nine characters or fewer shows the plain portrait. Longer paths
			// get the size suffix applied and are loaded from the image server.
			if (friendsAvatar != "" && friendsAvatar.length() > 9) {
				String newAvatarUrl = RegexUtils.getImageNewUri(friendsAvatar, "_2_120x120");
				String url = Setting.getServer(Setting.IMAGE_SERVER_KEY) + newAvatarUrl;
				this.mImageLoader.displayImage(url, viewHolder.imgFriendAvatar);
			} else {
				viewHolder.imgFriendAvatar.setImageResource(R.drawable.portrait);
			}

			// The age text comes from "age" and is cleared when "age" is absent.
			if (user.has("age")) {
				viewHolder.txtAge.setText(user.getString("age"));
			} else {
				viewHolder.txtAge.setText("");
			}
			// Gender picks the background of the age text. The gender avatar replaces the portrait
			// only when the avatar string is empty. Example: "" shows avatar_man for "男", while a
			// short non-empty path such as "abc" keeps the portrait.
			if (user.getString("gender").equals("男")) {
				if (friendsAvatar.equals("")) {
					viewHolder.imgFriendAvatar.setImageResource(R.drawable.avatar_man);
				}
				viewHolder.txtAge.setBackgroundResource(R.drawable.chat_request_male);
			} else if (user.getString("gender").equals("女")) {
				if (friendsAvatar.equals("")) {
					viewHolder.imgFriendAvatar.setImageResource(R.drawable.avatar_woman);
				}
				viewHolder.txtAge.setBackgroundResource(R.drawable.chat_request_female);
			} else {
				if (friendsAvatar.equals("")) {
					viewHolder.imgFriendAvatar.setImageResource(R.drawable.avatar_default);
				}
				viewHolder.txtAge.setBackgroundResource(R.drawable.chat_request_default);
			}
			// These tags are what the avatar click listener reads to identify the friend.
			String id = user.getString("id");
			viewHolder.imgFriendAvatar.setTag(R.id.key, id);
			viewHolder.imgFriendAvatar.setTag(R.id.name, user.getString("nickName"));
			viewHolder.imgFriendAvatar.setTag(R.id.data, friendsAvatar);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return convertView;
	}

	class NameViewHolder {
		TextView txtFriendName, txtAge;
		ImageView imgFriendAvatar;
		RelativeLayout layFriendName;
	}

	/**
	 * Replaces the backing array and redraws. Rows are rebuilt from the new array on the next
	 * getView.
	 */
	public void _init(JSONArray array) {
		this.mArray = array;
		notifyDataSetChanged();
	}
}
