/*
 * Binds each JSON city object to a row that shows its name, plus a check image that is visible
 * only on the row whose "name" equals the city passed in. The context is cast to
 * View.OnClickListener, so it must be an activity that implements that interface, as
 * StadiumCityActivity does. Each name view gets that listener and two tags, R.id.key (the integer
 * "id") and R.id.name, so the click handler can read the choice without looking up the array.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

class StadiumCityAdapter extends CommonJsonAdapter {
	String mCityName;
	public StadiumCityAdapter(JSONArray data, Context context,String cityName) {
		// The cast throws ClassCastException if the context does not implement
		// View.OnClickListener.
		super(data, context,(View.OnClickListener) context);
		this.mCityName=cityName;
	}

	@Override
	public int getCount() {
		return mArray.length();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are looked up only once, when a row is inflated, and recycled rows get their
		// holder back from the tag. The listener is attached at creation only because it is the
		// same for every row.
		if (convertView == null) {
			convertView=LayoutInflater.from(mContext).inflate(R.layout.stadiumcitylist_item, null);
			holder = new ViewHolder();
			holder.txtName = (TextView)convertView.findViewById(R.id.txtCityName);
			holder.imgSelected=(ImageView) convertView.findViewById(R.id.imgSelected);
			holder.txtName.setOnClickListener(mListener);
			convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		try {
			JSONObject item=(JSONObject) mArray.get(position);
			// mark the currently chosen city
			if(mCityName.equals(item.getString("name")))
			{
				holder.imgSelected.setVisibility(View.VISIBLE);
			}
			else
			{
				// GONE must be set explicitly, because a recycled row may still show the check
				// from a city it displayed before.
				holder.imgSelected.setVisibility(View.GONE);
			}
			holder.txtName.setText(item.getString("name"));
			holder.txtName.setTag(R.id.key, item.getInt("id"));
			holder.txtName.setTag(R.id.name, item.getString("name"));
		} 
		catch (Exception e) {
			// malformed items are left unfilled
		}
		return convertView;
	}
	static class ViewHolder  
    {      
		ImageView imgSelected;
    	TextView txtName; 
    }  
}
