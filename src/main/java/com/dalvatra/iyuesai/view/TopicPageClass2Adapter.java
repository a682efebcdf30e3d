/*
 * Binds the second level of a topic category list: each row shows the item's "name" and tags its
 * view with the item's id, its "childs" array and its name before handing clicks to the shared
 * listener.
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

class TopicPageClass2Adapter extends CommonJsonAdapter {

    public TopicPageClass2Adapter(JSONArray array, Context context,
                                  View.OnClickListener clickListener) {
        super(array, context, clickListener);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.topicpageclasssub2, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) view
                    .findViewById(R.id.txtTopicPagecs2);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        JSONObject obj = null;
        try {
            obj = (JSONObject) mArray.get(i);
            holder.txtName.setText(obj.getString("name"));

            JSONArray challArr = null;
            // Unlike the first-level adapter, a missing "childs" leaves the data tag null.
            if(obj.has("childs"))
            {
                challArr = obj.getJSONArray("childs");
            }
            // An exception while reading the item is caught below, so tags after a failing read
            // are not set and the view is returned as bound so far.
            holder.txtName.setTag(R.id.key,obj.getInt("id"));
            holder.txtName.setTag(R.id.data,challArr);
            holder.txtName.setTag(R.id.name,obj.getString("name"));
            holder.txtName.setOnClickListener(mListener);

        } catch (Exception e) {
        }
        return view;
    }

    static class ViewHolder {
        TextView txtName;

    }
}
