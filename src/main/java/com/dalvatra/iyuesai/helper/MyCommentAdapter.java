/*
 * getView inflates a row once per recycled view and rebinds it for each position. It writes the
 * item's content and short time, and tags the delete button with the comment id, so that the
 * shared mListener can tell rows apart. A missing JSON field is logged, and the row is returned
 * only partly filled.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's own comments (message row layout): content and time, and a delete button that goes
 * to mListener as R.id.imgCommentDelete with the comment id under R.id.key.
 */
public class MyCommentAdapter extends CommonJsonAdapter {
	private static final String TAG = "MyCommentAdapter";
	private static final int LOGLEVEL = 4;

	public MyCommentAdapter(JSONArray array, Context context) {
		super(array, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.my_message_item, null);
			holder = new ViewHolder();
			holder.content = (TextView) convertView.findViewById(R.id.txtMessageTitle);
			holder.delete = (ImageView) convertView.findViewById(R.id.imgDeleteMessage);
			// The id is changed only when the row is created; recycled rows keep it.
			holder.delete.setId(R.id.imgCommentDelete);
			// The message layout's new-message marker does not apply to comments.
			convertView.findViewById(R.id.txtNewMsg).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject item = (JSONObject) getItem(position);
		try {
			// The time is shortened to month-day hour:minute; a time that cannot be read is shown
			// unchanged.
			holder.content.setText(item.getString("content") + "  " + RegexUtils.getTime(item.getString("time")));
			// This is set on every bind because the same button serves different positions as rows
			// are recycled.
			holder.delete.setTag(R.id.key, item.getString("id"));
			holder.delete.setOnClickListener(mListener);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView content;
		ImageView delete;
	}
}
