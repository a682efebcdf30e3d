/*
 * Renders a first-level category list from a JSON array. The row at selectedPosition gets a white
 * background and the others get the main background. Each name view carries the item's id, its
 * "childs" array, its position and its name as tags, and passes clicks to the listener given at
 * construction. setSelectedPosition changes only the field, so the highlight moves when getView
 * next runs.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

class StaSearchFListAdapter extends CommonJsonAdapter {
	/**
	 * Starts at 0, so the first row is highlighted until setSelectedPosition changes it.
	 */
	private int selectedPosition = 0;

	public StaSearchFListAdapter(JSONArray array, Context context,
			android.view.View.OnClickListener listener) {
		super(array, context, listener);
	}

	public void setSelectedPosition(int position) {
		// Takes effect only when getView next runs for the affected rows.
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder tag;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topicpageclasssub1, null);
			tag = new ViewHolder();
			tag.txtName = (TextView) convertView
					.findViewById(R.id.txtTopicPagecs1);
			convertView.setTag(tag);
		} else {
			tag = (ViewHolder) convertView.getTag();
		}
		// The background is set in both branches because converted views keep the color of the row
		// they last showed.
		if(position==selectedPosition){
			convertView.findViewById(R.id.layTopiccs1).setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}else{
			convertView.findViewById(R.id.layTopiccs1).setBackgroundColor(mContext.getResources().getColor(R.color.mainbg));
		}
		try {
			JSONObject obj = (JSONObject) mArray.get(position);
			tag.txtName.setText(obj.getString("name"));
			JSONArray children;
			// Items without "childs" get an empty array, so R.id.data never holds null for a row
			// that binds without error.
			if (obj.has("childs")) {
				children = obj.getJSONArray("childs");
			} else {
				children = new JSONArray();
			}
			tag.txtName.setTag(R.id.key, obj.getString("id"));
			tag.txtName.setTag(R.id.data, children);
			tag.txtName.setTag(R.id.position, position);
			tag.txtName.setTag(R.id.name, obj.getString("name"));
			tag.txtName.setOnClickListener(mListener);
		} catch (Exception e) {

		}
		return convertView;
	}

	static class ViewHolder {
		TextView txtName;
	}
}
