/*
 * Renders the province list with an extra first row for the whole country, and shows a check image
 * on the row whose id equals Setting.getSiteId(). Each row's name view carries its id and name as
 * tags and forwards clicks to the context, which must implement View.OnClickListener.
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
import com.dalvatra.iyuesai.helper.Setting;

import org.json.JSONArray;
import org.json.JSONObject;

class SiteInfoAdapter extends CommonJsonAdapter {

	public SiteInfoAdapter(JSONArray array,Context context) {
		// The cast throws ClassCastException if the context does not implement
		// View.OnClickListener.
		super(array, context,(View.OnClickListener)context);
	}
	@Override
	public int getCount() {
		// One more than the array length, for the leading nationwide row; for example, 3 provinces
		// give 4 rows.
		return mArray.length()+1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder tag;
		if (convertView==null) {
			convertView=LayoutInflater.from(mContext).inflate(R.layout.siteinfoitem, null);
			tag=new ViewHolder();
			tag.txtName=(TextView)convertView.findViewById(R.id.txtLCTProvince);
			tag.imgSelected=(ImageView)convertView.findViewById(R.id.imgSelected);
			convertView.setTag(tag);
		}else{
			tag=(ViewHolder)convertView.getTag();
		}
		// Row 0 carries id 0, so it is marked when the stored site id is 0.
		if(position==0){
			tag.txtName.setText("全国");
			tag.txtName.setTag(R.id.key, 0);
            tag.txtName.setTag(R.id.name, "全国");
			tag.txtName.setOnClickListener(mListener);
			if(Setting.getSiteId()==0){
				tag.imgSelected.setVisibility(View.VISIBLE);
			}else{
				tag.imgSelected.setVisibility(View.GONE);
			}
		}else{
			try{
				// Data rows are shifted by one, so position 1 reads array index 0.
				JSONObject obj=(JSONObject)mArray.get(position-1);
				// Visibility is set in both branches because a recycled view may still show the
				// previous row's mark.
				if(obj.getInt("id")==Setting.getSiteId()){
					tag.imgSelected.setVisibility(View.VISIBLE);
				}else{
					tag.imgSelected.setVisibility(View.GONE);
				}
				tag.txtName.setText(obj.getString("name"));
				tag.txtName.setTag(R.id.key, obj.getInt("id"));
                tag.txtName.setTag(R.id.name, obj.getString("name"));
				tag.txtName.setOnClickListener(mListener);
			}catch(Exception e){
				
			}			
		}
		return convertView;
	}
	static class ViewHolder{
		TextView txtName;
		ImageView imgSelected;
	}
}
