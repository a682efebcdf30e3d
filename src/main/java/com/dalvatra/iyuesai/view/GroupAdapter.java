/*
 * Renders each group JSON object held by CommonJsonAdapter as a row with its name and content,
 * reusing row views through a ViewHolder stored in the view's tag.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class GroupAdapter extends CommonJsonAdapter {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "GroupAdapter";
	public GroupAdapter(JSONArray data, Context context) {
		super(data, context);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.game_group_item, null);
            holder = new ViewHolder();
            holder.lay=convertView.findViewById(R.id.layGroupItem);
            holder.name=(TextView) convertView.findViewById(R.id.txtName);
            holder.content=(TextView) convertView.findViewById(R.id.txtContent);
            convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder) convertView.getTag();
		}
        JSONObject obj=(JSONObject) getItem(position);
        try {
			// Position, type and id are stored on the row layout under resource-id keys so the
			// shared mListener can tell which group was tapped.
			holder.lay.setTag(R.id.key, position);
			holder.lay.setTag(R.id.type, obj.getInt("type"));
			holder.lay.setTag(R.id.groupId, obj.getInt("id"));
	        holder.lay.setOnClickListener(mListener);
	        holder.name.setText(obj.getString("name"));
			holder.content.setText(obj.getString("content"));
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return convertView;
	}

	static class ViewHolder {
		View lay;
		TextView name;
		TextView content;
		
	}

}
