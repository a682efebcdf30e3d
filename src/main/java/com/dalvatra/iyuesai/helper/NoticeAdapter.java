package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notice list rows (the game detail's notice row layout) showing the title. A tap on the title
 * goes to mListener as R.id.txtNoticeTitle with the notice id under R.id.key.
 */
public class NoticeAdapter extends CommonJsonAdapter {
	private static final String TAG = "NoticeAdapter";
	private static final int LOGLEVEL = 4;

	public NoticeAdapter(JSONArray array, Context context) {
		super(array, context);
	}

	/** Same as initData; the game detail screen calls it by this name. */
	public void init(JSONArray array) {
		initData(array);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView title;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.gamedetail_list_notice, null);
			title = (TextView) convertView.findViewById(R.id.txtGDNoticeTitle);
			title.setId(R.id.txtNoticeTitle);
			convertView.setTag(title);
		} else {
			title = (TextView) convertView.getTag();
		}

		JSONObject item = (JSONObject) getItem(position);
		try {
			title.setText(item.getString("title"));
			title.setTag(R.id.key, item.getString("id"));
			title.setOnClickListener(mListener);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return convertView;
	}
}
