/*
 * Lists the picked local images followed by one extra "add" cell, using a single click listener
 * for all cells. The listener tells the cells apart by tags. On the image, R.id.key 1 means add
 * and 0 means view, with the index under R.id.position. On the delete icon, R.id.key holds the
 * photo's index. Once nine photos are listed, the add cell's image is hidden.
 */
package com.dalvatra.iyuesai.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;

import java.util.List;

class SelectedPicAdapter extends BaseAdapter
{

  static class ViewHolder
  {
    ImageView img;    
    ImageView imgDelete;
  }
  
  View.OnClickListener mListner;
  List<ImageUtil.ImageItem> mPhotos;
  Context mContext;
  private static final String TAG = "SelectedPicAdapter";
  
  private static final int LOGLEVEL = 4;
  private LayoutInflater mInflater;
  public SelectedPicAdapter(List<ImageUtil.ImageItem> photos, View.OnClickListener listener)
  {
    mInflater = (LayoutInflater) MyApplication.getInstance().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    mPhotos = photos;
    mListner = listener;
    // The listener doubles as the Context, so callers must pass an object that is both a Context
    // and an OnClickListener, or this cast throws ClassCastException.
    mContext = (Context)listener;
  }
  
  @Override
  public int getCount()
  {
    // One cell more than there are photos: with 3 photos there are 4 cells, and position 3 is the
    // add cell.
    return mPhotos.size() + 1;
  }

  @Override
  public Object getItem(int position)
  {
    // No item object is exposed; the rows read mPhotos by position directly.
    return null;
  }

  @Override
  public long getItemId(int position)
  {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    ViewHolder holder;
    if (convertView == null)
    {
      convertView = mInflater.inflate(R.layout.publish_pic_item2, null);
      holder = new ViewHolder();
      holder.img = (ImageView) convertView.findViewById(R.id.imgPhoto);
      holder.imgDelete = (ImageView) convertView.findViewById(R.id.imgCancel);
      // Listeners are attached once per inflated view; the per-position data goes into tags on
      // every bind, so recycled views stay correct.
      holder.imgDelete.setOnClickListener(mListner);
      holder.img.setOnClickListener(mListner);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }
    
    // The last position is the add cell; its delete icon is hidden and it has no photo of its own.
    if (position == mPhotos.size())
    {
      holder.imgDelete.setVisibility(View.GONE);
      // Position 9 or more here means at least nine photos are already picked, so the add image is
      // hidden.
      if (position >= 9)
      {
        holder.img.setVisibility(View.GONE);
      }
      else
      {
        holder.img.setVisibility(View.VISIBLE);
        holder.img.setImageResource(R.drawable.addimgsymbol);
        holder.img.setTag(R.id.key, 1);//add image       
      }
    }
    else
    {
      String path = mPhotos.get(position).imagePath;
      holder.img.setVisibility(View.VISIBLE);
      ImageUtil.showNativeLocalImage(path, holder.img);
      holder.imgDelete.setVisibility(View.VISIBLE);
      holder.imgDelete.setTag(R.id.key, position);
      // Key 0 marks a photo cell, and its index is stored under R.id.position for the listener.
      holder.img.setTag(R.id.key, 0);//image explore
      holder.img.setTag(R.id.position, position);
      holder.img.setTag(R.id.status, -1);
    }
    
    Logger.info(LOGLEVEL, TAG, "getView%d,size=%d", position, mPhotos.size() + 1);
    return convertView;
  }
  
}
