/*
 * Supplies grid cells for ImageGridActivity's album list, each a photo plus a selection icon. The
 * activity owns selection and scroll state: getView asks it whether scrolling is in progress to
 * choose between the real image and a placeholder, and has it draw the selection icon. Clicks on
 * both views go to the activity, which reads the position from the R.id.key tag.
 */
package com.dalvatra.iyuesai.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.ImageUtil;

import java.util.List;

class ImageGridAdapter extends BaseAdapter {
    private static final int LOGLEVEL = 4;
    private static final String TAG = "ImageGridAdapter";
    List<ImageUtil.ImageItem> mDataList;
    private ImageGridActivity mActivity;
    private SelectCallback mSelector = null;
    private View.OnClickListener mListener;
    private int mSelectTotal = 0;

    public ImageGridAdapter(ImageGridActivity context, List<ImageUtil.ImageItem> list, int seleted) {
        this.mActivity = context;
        this.mDataList = list;
        mSelectTotal = seleted;
        // Both views in every cell report clicks to the activity's onClick.
        mListener = mActivity;
    }

    public void setTextCallback(SelectCallback listener) {
        mSelector = listener;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflated cells keep their two views in a Holder so recycled cells skip the lookups.
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(mActivity, R.layout.album_image_grid_item, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.imgPhoto);
            holder.selected = (ImageView) convertView.findViewById(R.id.imgSelect);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ImageUtil.ImageItem item = mDataList.get(position);
        // During a scroll only a placeholder is set, keeping loads off fast-moving cells until the
        // idle redraw.
        if (!mActivity.getScrollState()) {
            ImageUtil.showItemImage(item, holder.iv);
        } else {
            ImageUtil.showPlaceholder(R.drawable.default_pic, holder.iv);
        }
        // Tags and the icon are reset on every bind because a recycled cell may now stand for
        // another position.
        holder.iv.setTag(R.id.key, position);
        holder.iv.setOnClickListener(mListener);
        holder.selected.setOnClickListener(mListener);
        holder.selected.setTag(R.id.key, position);
        mActivity.showSelIcon(holder.selected, position);
        return convertView;
    }

    class Holder {
        private ImageView iv;
        private ImageView selected;
    }

    public static interface SelectCallback {
        boolean isSelected(int position);
    }
}
