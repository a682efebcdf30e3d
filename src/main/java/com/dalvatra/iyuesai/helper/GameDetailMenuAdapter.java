/*
 * Fills menu rows with an HTML-rendered title, a content snippet and an action button, reading
 * entries from the inherited JSON array.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameDetailMenuAdapter extends CommonJsonAdapter {
	private static final String TAG = "GameDetailMenuAdapter";
    private static final int LOGLEVEL = 4;
	
	public GameDetailMenuAdapter(JSONArray array, Context context, View.OnClickListener l) {
		super(array, context, l);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gamedetail_menus_item, null);
			holder = new ViewHolder();
			holder.txtGameMenuTitle = (TextView) convertView
					.findViewById(R.id.txtGameMenuTitle);
			holder.txtGameMenuContent = (TextView) convertView
					.findViewById(R.id.txtGameMenuContent);
			holder.txtGameAction = (TextView) convertView
					.findViewById(R.id.txtGameAction);

			// The listener is attached once per inflated row; only the id tag changes on each
			// bind.
			holder.txtGameAction.setOnClickListener(mListener);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject obj = (JSONObject) getItem(position);
		try {
			String id = obj.getString("id");
			holder.txtGameMenuTitle.setText(Html.fromHtml(obj.getString("title")));
			
			String _content = "";
			if (obj.has("content")) {
				
				_content = obj.getString("content").trim();

				// Trimmed content of four characters or fewer, empty included, is replaced by a
				// fixed prompt. "abc" gets the prompt and "hello" is kept. An entry without
				// "content" shows blank.
				if (_content.equals("") || _content.length() <= 4) {
					_content = "　　请点击‘查看全部’了解详细信息！";
				}
			}
			holder.txtGameMenuContent.setText(_content);
			
			
			// The action button carries the entry id for the listener under R.id.key.
			holder.txtGameAction.setTag(R.id.key, id);
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		
		return convertView;
	}
	
	/**
	 * Replaces the array without filtering and refreshes the list.
	 */
	public void init(JSONArray array) {
		mArray = array;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView txtGameMenuTitle;
		TextView txtGameMenuContent;
		TextView txtGameAction;
	}
}
