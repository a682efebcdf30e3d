/*
 * Binds each stadium JSON object in the inherited array to a recycled list row, filling in its
 * name, cost, distance, venue type, review count, rating and a cover image. getView inflates the
 * row layout once and caches its child views in a ViewHolder stored as the row's tag, then rebinds
 * the data on every call. Clicks on the main row layout go to the listener passed to the
 * constructor, which can read the stadium id from the R.id.key tag. The image view carries its URL
 * list in tags for the same shared click handling.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StadiumListAdapter extends CommonJsonAdapter{
    private static final int LOGLEVEL = 4;
    private static final String TAG = "StadiumListAdapter";
 
    /**
     * Shared loader taken from the application in the constructor and used to put the cover image
     * into each row.
     */
    private MyImageLoader  mImageLoader ;
    
    public StadiumListAdapter(JSONArray arr, Context ctx, View.OnClickListener listener) {
        super(arr,ctx,listener);
        mImageLoader = MyApplication.getImageLoader();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A null convertView means there is no row to reuse, so the layout is inflated and the
        // listener is wired only here. Reused rows keep their holder and their listener.
        if(convertView==null){
        	   convertView = LayoutInflater.from(mContext).inflate(R.layout.stadiumpagelist_item, null);
        	   vh = new ViewHolder();
        	   vh.txtStadiumName = (TextView) convertView.findViewById(R.id.txtStadiumName);
           	vh.txtAvgCost = (TextView) convertView.findViewById(R.id.txtAvgCost);
           	vh.txtStadiumDistance = (TextView) convertView.findViewById(R.id.txtStadiumDistance);
           	vh.txtStadiumDes = (TextView) convertView.findViewById(R.id.txtStadiumDes);
           	vh.txtReplyCount = (TextView) convertView.findViewById(R.id.txtReplyCount);
           	vh.imgStadium = (ImageView) convertView.findViewById(R.id.imgStadium);
           	vh.star = (RatingBar) convertView.findViewById(R.id.ratingItem);
           	vh.layStadiumMain = (LinearLayout) convertView.findViewById(R.id.layStadiumMain);
           	
           	vh.layStadiumMain.setOnClickListener(mListener);
           	
           	convertView.setTag(vh);
           	
        }else{
        		vh = (ViewHolder) convertView.getTag();
        }
        
        
        // A missing key or a type mismatch is caught below and logged. The row is then returned
        // partly filled, possibly with values from an earlier item.
        try {
            JSONObject stadium = (JSONObject) mArray.get(i);
            vh.txtStadiumName.setText(stadium.getString("name"));
            double avgCost = stadium.getDouble("avgCost");
            // Positive costs are shown truncated to whole units, so 35.8 becomes "35". Zero or a
            // negative cost shows the free label instead.
            if(avgCost>0){
            	vh.txtAvgCost.setText((int) avgCost+"");
            }else{
            	 vh.txtAvgCost.setText("免费");
            }
            if(stadium.has("distance")){
                double distanceD = stadium.getDouble("distance");
                // Distance is read as kilometres. Above 1 it is printed with two decimals (1.234
                // gives "1.23km"); otherwise it is converted to whole metres with truncation
                // (0.4567 gives "456m").
                if(distanceD > 1){
                    vh.txtStadiumDistance.setText(String.format("%.2fkm", distanceD));
                }else{
                    vh.txtStadiumDistance.setText(String.format("%dm", (int)(distanceD*1000)));
                }
            }else{
                // Cleared explicitly because a recycled row may still show the previous stadium's
                // distance.
                vh.txtStadiumDistance.setText("");
            }
            vh.txtStadiumDes.setText(stadium.getString("venueTypeName"));
            vh.txtReplyCount.setText(stadium.getString("replyCount")+"人评价");
            vh.star.setRating((float) stadium.getDouble("scoreAvg"));
            
            // Only non-blank image paths are collected, each prefixed with the image server
            // address. listUrl therefore holds zero to three full URLs, in image1 to image3 order.
            ArrayList<String> listUrl = new ArrayList<String>();
            int imgCount = 0;
            if(!stadium.getString("image1Path").trim().equals("")){
            	imgCount++;
            	listUrl.add(Setting.getServer(Setting.IMAGE_SERVER_KEY)+stadium.getString("image1Path"));
            	
            }
            if(!stadium.getString("image2Path").trim().equals("")){
            	imgCount++;
            	listUrl.add(Setting.getServer(Setting.IMAGE_SERVER_KEY)+stadium.getString("image2Path"));
            
            }
            if(!stadium.getString("image3Path").trim().equals("")){
            	imgCount++;
            	listUrl.add(Setting.getServer(Setting.IMAGE_SERVER_KEY)+stadium.getString("image3Path"));
            	
            }
            // These tags tell the click handler that this view is an image list, hand it the URLs
            // and set the starting index to 0.
            vh.imgStadium.setTag(R.id.type, "image_list");
            vh.imgStadium.setTag(R.id.data, listUrl);
            vh.imgStadium.setTag(R.id.key, 0);
            if(imgCount<=0){
            	vh.imgStadium.setOnClickListener(null); //此处用自定义types，勿设置setOnClickListener(mListener)，否则将与主listener重叠导致点击不能触发
            }
            
		
			// When no path was usable, the loader still receives the image server address plus the
			// raw image1Path. Otherwise the first collected URL is shown.
			mImageLoader.displayImage(listUrl.isEmpty() ? Setting.getServer(Setting.IMAGE_SERVER_KEY)+stadium.getString("image1Path") : listUrl.get(0), vh.imgStadium);
			// Stored on the clickable main layout so the shared listener knows which stadium was
			// tapped.
			vh.layStadiumMain.setTag(R.id.key, stadium.getString("id"));
			
        } catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
        }
        return convertView;
    }

    // ViewHolder 的设计是为了提高ListView的加载效率
    static class ViewHolder {
        TextView txtStadiumName;
        TextView txtAvgCost;
        TextView txtStadiumDistance;
        TextView txtStadiumDes;
        TextView txtReplyCount;
        ImageView imgStadium;
        RatingBar star;
        LinearLayout layStadiumMain;
    }


}
