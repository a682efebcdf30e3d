/*
 * Turns a JSON array of tags into list rows that show only the tag name. Each row's TextView keeps
 * the id, gameId and name as view tags and sends clicks to the context. The context given to the
 * constructor must therefore implement View.OnClickListener.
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

class ThemeChooseAdapter extends CommonJsonAdapter {

	static class ViewHolder {
		TextView txtName;
	}

	public ThemeChooseAdapter(JSONArray arr, Context context) {
		// The context is cast to a click listener, so passing one that does not implement it
		// throws ClassCastException.
		super(arr, context, (View.OnClickListener) context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows are inflated once and keep a ViewHolder; reused rows skip the findViewById
		// lookup.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.choose_theme_item, null);
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView.findViewById(R.id.txtThemeItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONObject json;

		try {
			json = (JSONObject) mArray.get(position);
			holder.txtName.setText(json.getString("name"));
			holder.txtName.setTag(R.id.key, json.getInt("id"));
			// Tags without a gameId store -1, which the choosing screen returns as is.
			holder.txtName.setTag(R.id.gameId, json.has("gameId") ? json.getInt("gameId") : -1);
			holder.txtName.setTag(R.id.name, json.getString("name"));
			holder.txtName.setOnClickListener(mListener);

		} catch (Exception ex) {
		}
		return convertView;
	}
}
