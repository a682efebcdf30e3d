/*
 * Feeds a list view of image albums, one row per bucket, showing the bucket's first image and its
 * name. Rows are inflated through the application instance and recycled through ViewHolder tags.
 * The listener passed in must also be a Context, because the constructor casts it.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.ImageUtil;

import java.util.List;

class AlbumAdapter extends BaseAdapter{
	List<ImageUtil.ImageBucket> mAlbums;
	public AlbumAdapter(List<ImageUtil.ImageBucket> albums,View.OnClickListener listener){
		mAlbums=albums;
		mListner=listener;	
		// The cast succeeds only when the listener is itself a Context, such as an activity.
		mContext=(Context)listener;
	}

	@Override
	public int getCount() {
		return mAlbums.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	Context mContext;
	View.OnClickListener mListner;
    private LayoutInflater mInflater = (LayoutInflater)MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows keep their holder in the tag, so inflation and view lookups happen once
		// per row view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.album_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.imgAlbum);
			holder.title = (TextView) convertView.findViewById(R.id.txtAlbumTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageUtil.ImageBucket album = mAlbums.get(position);
		// Each bucket needs at least one image, because the first one is used as the album cover.
		ImageUtil.ImageItem img=album.imageList.get(0);
		ImageUtil.showItemImage(img, holder.img);
		holder.title.setText(album.bucketName);
		
		return convertView;
	}
	
	static class ViewHolder {
		ImageView img;
		TextView title;
	}
}
