/*
 * Binds each JSON message object of a list to a reusable row that shows its title, an unread
 * marker and, for the message list type, a fixed icon. The row's title and delete icon both get
 * the item's id, read status, type and position as view tags, and both share the click listener
 * passed in. That listener reads the tags back to tell which item was tapped and what to do with
 * it. updateMessageStatus marks an item read in the backing array, so the next bind of that row
 * hides its marker.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.CommonJsonAdapter;
import com.dalvatra.iyuesai.helper.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class MyMessageAdapter extends CommonJsonAdapter {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "MyMessageAdapter";
	/**
	 * The list type this adapter feeds; 1 puts the message icon on each row, and any other value
	 * keeps the layout's own icon.
	 */
	private int mType;

	public MyMessageAdapter(JSONArray arr, Context context,
			View.OnClickListener listener, int type) {
		super(arr, context, listener);
		this.mType = type;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {

		ViewHolder holder;

		// A row is inflated only when there is no recycled view; its child views are looked up
		// once and cached in a ViewHolder tag for later reuse.
		if (view == null) {
			view = mInflater.inflate(R.layout.my_message_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.txtMessageTitle);
			holder.newMsg = (TextView) view.findViewById(R.id.txtNewMsg);
			holder.imgHead = (ImageView) view.findViewById(R.id.txtMessageIcon);
			holder.imgDelete = (ImageView) view
					.findViewById(R.id.imgDeleteMessage);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		JSONObject obj = (JSONObject) getItem(index);
		try {
			if (this.mType == 1) {
				holder.imgHead.setImageResource(R.drawable.icon_message);
			}

			// A readStatus of 1 means read and hides the new marker; any other value, such as 0,
			// shows it.
			int status = obj.getInt("readStatus");
			if (status == 1) {
				holder.newMsg.setVisibility(View.GONE);
			} else {
				holder.newMsg.setVisibility(View.VISIBLE);
			}
			

			holder.title.setText(obj.getString("title"));

			holder.title.setOnClickListener(mListener);
			holder.title.setTag(R.id.key, obj.getString("id"));
			holder.title.setTag(R.id.status, status);
			// R.id.data holds the marker view here but the row index on the delete icon, so the
			// listener must read it according to which view was clicked.
			holder.title.setTag(R.id.data, holder.newMsg);
			holder.title.setTag(R.id.position, index);
			holder.title.setTag(R.id.type, mType);

			holder.imgDelete.setTag(R.id.key, obj.getString("id"));
			holder.imgDelete.setTag(R.id.type, mType);
			holder.imgDelete.setTag(R.id.data, index);
			holder.imgDelete.setTag(R.id.status, status);
			holder.imgDelete.setOnClickListener(mListener);

		} catch (Exception e) {
			// A missing key stops binding partway; the error is logged and the row is returned as
			// it stands.
			Logger.error(LOGLEVEL, TAG, e);
		}

		return view;
	}

	public JSONArray getData() {
		return mArray;
	}

	static class ViewHolder {
		TextView title;
		TextView content;
		TextView newMsg;
		ImageView imgHead;
		ImageView imgDelete;
	}

	/**
	 * Sets readStatus to 1 on the item at position in the backing array, so the row shows no
	 * unread marker when it is bound again; a bad position is only printed.
	 */
	public void updateMessageStatus(int position) {
		JSONObject item;
		try {
			item = (JSONObject) mArray.get(position);
			item.putOpt("readStatus", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
