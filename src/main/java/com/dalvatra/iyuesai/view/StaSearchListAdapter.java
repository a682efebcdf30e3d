/*
 * Renders a second-level list from a JSON array and shows a tick image only on the row at
 * selectedPosition. The whole item layout carries the item's group id, name, id and position as
 * tags, and sends clicks to the listener given at construction.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

class StaSearchListAdapter extends CommonJsonAdapter {
	/**
	 * -1 matches no position, so no row is ticked until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;

	public StaSearchListAdapter(JSONArray array, Context context,
			android.view.View.OnClickListener listener) {
		super(array, context, listener);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder tag;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.topicpageclasssub2, null);
			tag = new ViewHolder();
			tag.txtName = (TextView) convertView
					.findViewById(R.id.txtTopicPagecs2);
			tag.layMessageItem = (LinearLayout) convertView
					.findViewById(R.id.layMessageItem);
			convertView.setTag(tag);
		} else {
			tag = (ViewHolder) convertView.getTag();
		}
		try {
			JSONObject obj = (JSONObject) mArray.get(position);
			tag.txtName.setText(obj.getString("name"));

			// 选中项显示勾选标记
			if (position == selectedPosition) {
				// Both branches run on every bind, since a recycled row would otherwise keep a
				// stale tick.
				convertView.findViewById(R.id.imgMakingTick).setVisibility(View.VISIBLE);
			}else{
				convertView.findViewById(R.id.imgMakingTick).setVisibility(View.GONE);
			}
			
			// 需要保存gid字符串
			if (obj.has("gid")) {
				tag.layMessageItem.setTag(R.id.groupId, obj.getString("gid"));
			}else{
				// Items without "gid" store an empty string, so the R.id.groupId tag is never null
				// for a row that binds.
				tag.layMessageItem.setTag(R.id.groupId, "");
			}
			tag.layMessageItem.setTag(R.id.name, obj.getString("name"));
			tag.layMessageItem.setTag(R.id.key, obj.getString("id"));
			// The tags and listener sit on the row layout, so the click handler reads them from
			// the layout view it receives.
			tag.layMessageItem.setTag(R.id.position, position);
			tag.layMessageItem.setOnClickListener(mListener);
		} catch (Exception e) {

		}
		return convertView;
	}

	static class ViewHolder {
		TextView txtName;
		LinearLayout layMessageItem;
	}
}
