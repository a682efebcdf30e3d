package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import org.json.JSONArray;

/**
 * Base of the list adapters that show a JSONArray. Subclasses build their rows in getView and wire
 * row widgets to mListener. A null array shows as an empty list.
 */
public abstract class CommonJsonAdapter extends BaseAdapter {
	protected JSONArray mArray;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected View.OnClickListener mListener;

	public CommonJsonAdapter(JSONArray array, Context context, View.OnClickListener listener) {
		mArray = array;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
	}

	/**
	 * Row clicks go to the context itself when it is a click listener (the screens that use this
	 * form all are).
	 */
	public CommonJsonAdapter(JSONArray array, Context context) {
		this(array, context, context instanceof View.OnClickListener ? (View.OnClickListener) context : null);
	}

	@Override
	public int getCount() {
		return mArray == null ? 0 : mArray.length();
	}

	@Override
	public Object getItem(int position) {
		return mArray == null ? null : mArray.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Replaces the data and redraws the list. */
	public void initData(JSONArray array) {
		mArray = array;
		notifyDataSetChanged();
	}

	/** Returns a copy of src without the element at index, order kept. */
	public static JSONArray RemoveJSONArray(JSONArray src, int index) {
		JSONArray ret = new JSONArray();
		if(src == null)
			return ret;
		int length = src.length();
		for(int i=0; i<length; i++) {
			if(i != index)
				ret.put(src.opt(i));
		}
		return ret;
	}
}
