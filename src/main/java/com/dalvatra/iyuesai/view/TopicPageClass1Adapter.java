/*
 * Binds the first level of a topic category list: each row shows the item's "name" and is
 * highlighted white when its index equals selectedPosition, with the other rows in the mainbg
 * color. The name view carries the row index and the item's "childs" array as tags, and clicks go
 * to the listener given to the constructor, which can read those tags.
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

class TopicPageClass1Adapter extends CommonJsonAdapter {

    public TopicPageClass1Adapter(JSONArray array, Context context,
                                  View.OnClickListener clickListener) {
        super(array, context, clickListener);
    }

    /**
     * Only stores the index; the highlight changes on the next getView, so the caller has to
     * refresh the list after calling this.
     */
    public void setSelectedPosition(int pos)
    {
        selectedPosition = pos;
    }

    /**
     * Defaults to 0, so the first row starts highlighted.
     */
    private int selectedPosition = 0;
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.topicpageclasssub1, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) view
                    .findViewById(R.id.txtTopicPagecs1);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The background is set on every bind, not just on inflation, because a recycled view
        // keeps the color of the row it last showed.
        if(i==selectedPosition) {
            view.findViewById(R.id.layTopiccs1).setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        else
            view.findViewById(R.id.layTopiccs1).setBackgroundColor(mContext.getResources().getColor(R.color.mainbg));
        JSONObject obj = null;
        try {
            obj = (JSONObject) mArray.get(i);
            holder.txtName.setText(obj.getString("name"));

            JSONArray challArr = null;

            if(obj.has("childs"))
            {
                challArr = obj.getJSONArray("childs");
            }
            else
            {
               // A missing "childs" becomes an empty array, so the data tag is never null.
               challArr = new JSONArray();
            }

            holder.txtName.setTag(R.id.data, challArr);
            holder.txtName.setTag(R.id.key,i);
            holder.txtName.setOnClickListener(mListener);

        } catch (Exception e) {
        }
        return view;
    }

    static class ViewHolder {
        TextView txtName;

    }
}
