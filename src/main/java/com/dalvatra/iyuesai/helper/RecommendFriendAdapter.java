/*
 * Shows recommended users as list rows with avatar, nickname, age badge, interest tags, an
 * optional place name and a follow toggle. Rows come from a JSON array set by initData or filled
 * page by page by getRecommendFriend, and each fill ends with notifyDataSetChanged. getView takes
 * each row's follow state from the static friend-id set in MyPage, which the constructor loads
 * from the server when it is empty. The shared click listener opens a user's profile or follows or
 * unfollows them, and on success updates that set and the button's tag, so later binds agree with
 * the server.
 */
package com.dalvatra.iyuesai.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.logic.FriendPage;
import com.dalvatra.iyuesai.logic.MyPage;
import com.dalvatra.iyuesai.view.BaseActivity;
import com.dalvatra.iyuesai.view.FriendsCenterActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFriendAdapter extends BaseAdapter {
    private FriendPage mFriendPage = new FriendPage();
    private MyPage    mMyPage      = new MyPage();
    /**
     * Each element is one user object, and getView reads its id, nickName, avatar, gender, age,
     * interest and location fields; null counts as zero rows.
     */
    protected JSONArray    mArray;
    protected final BaseActivity mActivity;
    protected IHttpCallback mFollowCallback;
    
    private MyImageLoader imageLoader;
    private LayoutInflater mInflater;
    private static final String TAG = "RecommendFriendAdapter";
    private static final int LOGLEVEL = 4;
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_YUESAI = 1;
	/**
	 * Picks the row layout and how many interest tags show: two for TYPE_NORMAL, three for any
	 * other value, which also shows the address line.
	 */
	private int mType;
	
    /**
     * The friend-list request is asynchronous, so rows drawn before it answers show every user as
     * not followed.
     */
    public RecommendFriendAdapter(BaseActivity context,int type) {
        mActivity = context;
        mType = type;
        imageLoader = MyApplication.getImageLoader();
        mInflater = (LayoutInflater) MyApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Load the current user's friend list once if it is not cached yet
		if(MyPage.sMyFriendId.size()==0)
		{
			MyPage newfriend=new MyPage();
			newfriend.listFriend(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
					// When count is 0 nothing is stored, so the set stays empty and the next
					// adapter created requests the list again.
					int count=response.getInt("count");
					if(count!=0)
					{
						JSONArray friends =response.getJSONArray("friends");
						MyPage.setMyFriends(friends);
					}
				}
			}), Setting.getPassport(),true);
		}
    }

    @Override
    public int getCount() {
        return mArray == null ? 0 : mArray.length();
    }

    @Override
    public Object getItem(int i) {
        // Rows are reached only by position in mArray, so no item object or stable id is given.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int pos, View v, ViewGroup viewGroup) {
        ViewHolder holder;
        // A view is inflated and wired only once; the single mListener works for every row because
        // it reads the user from tags that are rewritten on each bind.
        if (v == null) {
            holder = new ViewHolder();
            if(mType == TYPE_NORMAL){
                v = mInflater.inflate(R.layout.friend_recommend_item, null);	
            } else {
            	v = mInflater.inflate(R.layout.friend_recommend_item2, null);
            }

            holder.layer = v.findViewById(R.id.layRecommendFriend);
            holder.name = (TextView) v.findViewById(R.id.txtFriendName);
            holder.txt0 = (TextView) v.findViewById(R.id.txt0);
            holder.txt1 = (TextView) v.findViewById(R.id.txt1);
            holder.txt2 = (TextView) v.findViewById(R.id.txt2);
            holder.txt3 = (TextView) v.findViewById(R.id.txt3);
            holder.txt4 = (TextView) v.findViewById(R.id.txt4);
            holder.txt5 = (TextView) v.findViewById(R.id.txt5);
            holder.avatar = (ImageView) v.findViewById(R.id.imgFriendAvatar);
            holder.addFriend = (ImageView) v.findViewById(R.id.imgAddFriend);
            
            // Only the second layout has txtAddress, so holder.address stays null for TYPE_NORMAL
            // and the address is only set under the same type check.
            if(mType != TYPE_NORMAL){
                holder.address = (TextView) v.findViewById(R.id.txtAddress);
            }
            
            holder.layer.setOnClickListener(mListener);
            holder.addFriend.setOnClickListener(mListener);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        
        try {
            JSONObject game = mArray.getJSONObject(pos);
            String _avatar = game.getString("avatar");

            // The id, nickname and avatar go on the row view because a recycled view shows
            // different users over time, and the click handler needs the current one.
            holder.layer.setTag(R.id.key, game.getString("id"));
            holder.layer.setTag(R.id.name, game.getString("nickName"));
            holder.layer.setTag(R.id.data, _avatar);
            
            holder.name.setText(game.getString("nickName"));
            holder.addFriend.setTag(R.id.key, game.getString("id"));
            if(mType != TYPE_NORMAL){
                String location = game.getString("location").trim();
                holder.address.setText(getLocation(location));	
            }
            
            
            JSONObject user = game;
            // An avatar string shorter than 10 characters counts as none and gets a gender default
            // picture; a longer one gets the "_2_120x120" size suffix and loads from the image
            // server.
            boolean bNoAvatar = _avatar.length() < 10;

            // The gender text picks both the default avatar and the background of txt0, the age
            // badge.
            if (game.getString("gender").equals("男")) {
                if( bNoAvatar )	holder.avatar.setImageResource(R.drawable.avatar_man);
                holder.txt0.setBackgroundResource(R.drawable.chat_request_male);
            } else if (game.getString("gender").equals("女")) {
            	if( bNoAvatar )	holder.avatar.setImageResource(R.drawable.avatar_woman);
                holder.txt0.setBackgroundResource(R.drawable.chat_request_female);
            } else {
            	if( bNoAvatar )	holder.avatar.setImageResource(R.drawable.avatar_default);
                holder.txt0.setBackgroundResource(R.drawable.chat_request_default);
            }
            if (!bNoAvatar) {
            	String _newAvatarUrl = RegexUtils.getImageNewUri(game.getString("avatar"),"_2_120x120");
            	imageLoader.displayImage(
                		Setting.getServer(Setting.IMAGE_SERVER_KEY) + _newAvatarUrl,holder.avatar);
            }
            
            if(user.has("age")){
            	holder.txt0.setText(user.getString("age"));
            }

            final TextView[] txtList = new TextView[]{holder.txt1,holder.txt2,holder.txt3,holder.txt4,holder.txt5};
            // The R.id.type tag is 1 for followed and 0 for not; the click handler uses it to
            // choose between follow and unfollow.
            boolean followed = MyPage.sMyFriendId.contains(game.getString("id"));
            if (followed) {
                holder.addFriend.setTag(R.id.type, 1);
                holder.addFriend.setImageResource(R.drawable.find_addfriends_success);
            } else {
                holder.addFriend.setTag(R.id.type, 0);
                holder.addFriend.setImageResource(R.drawable.find_addfriends);
            }

            // optString gives an empty string when age is missing, so a recycled row does not keep
            // the previous user's age.
            holder.txt0.setText(user.optString("age"));

            String _interests = "";
            if(user.has("interest")){
            	_interests = user.getString("interest");
            }
            if(!_interests.equals("")) {
            	
            	// split drops trailing empty strings, so "," yields no elements, and ",a" yields
            	// an empty first element; both hide all five tags and return at once.
            	String[] tags = _interests.split(",");

            	if(tags==null||tags.length<1|| tags[0].isEmpty()) {
            		for (int i = 0; i < txtList.length; i++) {
            			txtList[i].setVisibility(View.INVISIBLE);
            		}
            		return v;
            	}

            	// The starting 5 is always replaced; for example four interests in a non-normal
            	// row give min(4, 3) = 3, showing txt1 to txt3 and hiding txt4 and txt5.
            	int len = 5;
            	if(mType == TYPE_NORMAL){
            		len = 2;
            	}else {
            		len = 3;
				}
            	len = Math.min(tags.length, len);
            	
            	for (int i = 0; i < txtList.length; i++) {
            		if(i < len){
            			String name = tags[i].trim();
            			LinearLayout.LayoutParams  _params = new LinearLayout.LayoutParams(txtList[i].getLayoutParams());
            			// Width is the character count plus 0.4, times the text size in pixels. A
            			// 2-character tag gets 2.4 text-size units.
            			_params.width = (int) ((name.length() + 0.4 ) * txtList[i].getTextSize());
            			
            			// Every tag after the first gets a 4 dp gap on its left.
            			if(i>0){
            				_params.leftMargin = DensityUtil.dip2px(4);
            			}
            			txtList[i].setLayoutParams(_params);
            			txtList[i].setText(name);
            			txtList[i].setVisibility(View.VISIBLE);
            		} else {
            			txtList[i].setVisibility(View.INVISIBLE);
            		}
				}
            } else {
            	for (int i = 0; i < txtList.length; i++) {
            		txtList[i].setVisibility(View.INVISIBLE);
				}
            }
        } catch (Exception e) {
            // A missing string field throws here, and the view is returned with only the fields
            // bound so far.
            Logger.error(LOGLEVEL, TAG, e);
        }
        return v;
    }

    protected View.OnClickListener mListener = new View.OnClickListener() {

        @Override
    	public void onClick(final View v) {
            switch (v.getId()) {
                // Opens the profile screen using the tags set on the row in getView.
                case R.id.layRecommendFriend:
                    __showFriendsCenter(
                    		v.getTag(R.id.key).toString(),
                    		v.getTag(R.id.name).toString(),
                    		v.getTag(R.id.data).toString());
                    break;
                case R.id.imgAddFriend:
                {
                    // When getView did not reach the follow state, the shared friend set decides.
                    Object typeTag = v.getTag(R.id.type);
                    int type = typeTag != null ? (Integer) typeTag
                            : (MyPage.sMyFriendId.contains(String.valueOf(v.getTag(R.id.key))) ? 1 : 0);
                    // Type 0 sends a follow request and any other value an unfollow request.
                    if (type == 0) {
                        __addFriends(v);
                    } else {
                        __deleteFriends(v);
                    }
                }

                break;
            }
        }
    };

	/**
	 * Replaces the whole row set instead of appending, unlike later pages in getRecommendFriend.
	 */
	public void initData(JSONArray array) {
		mArray = array;
		notifyDataSetChanged();
	}
	
	/**
	 * Inputs of three characters or fewer give an empty string. Longer ones keep three characters
	 * when those hold 省 or 市 or are one of the two named regions, else two: "广东省广州" gives "广东省",
	 * "浙江杭州" gives "浙江".
	 */
	public String getLocation(String location){
		String _loca = "";
		if(location.length() > 3){
			_loca = location.substring(0, 3);
			if(_loca.indexOf("省") == -1 && _loca.indexOf("市") == -1 && !_loca.equals("内蒙古") && !_loca.equals("黑龙江")){
				_loca = _loca.substring(0, 2);
			}
		}
		return _loca;
	}

	static class ViewHolder{
		TextView name;
		ImageView avatar;
		TextView address;
		TextView txt0;
		TextView txt1;
		TextView txt2;
		TextView txt3;
		TextView txt4;
		TextView txt5;
		ImageView addFriend;
		
		View layer;
	}
	
	/**
	 * The hosting activity gets the profile screen's result under request code 999.
	 */
	private void __showFriendsCenter(final String userid,final String name,final String url){
    	Intent intent = new Intent(mActivity,
    			FriendsCenterActivity.class);
    	intent.putExtra("userId", userid);
    	intent.putExtra("name", name);
    	intent.putExtra("url", url);
    	mActivity.startActivityForResult(intent, 999);
	}
	
    /**
     * Shows a blocking loading dialog until the server answers, and dismisses it on both success
     * and failure.
     */
    private void __addFriends(final View v)
    {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "关注中，请稍候...");
        final String userId = v.getTag(R.id.key).toString();
        mMyPage.addFriend(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {

            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                if (retCode == 200) {
                    // Setting the tag, the shared set and the icon together keeps this button and
                    // any later rebind showing the user as followed; the "myfriendchange" setting
                    // records that the friend list changed.
                    v.setTag(R.id.type, 1);
                    MyPage.addMyFriends(userId);
                    Toast.makeText(mActivity, "关注成功！", Toast.LENGTH_SHORT).show();
                    ((ImageView) v).setImageResource(R.drawable.find_addfriends_success);
                    Setting.setItem("myfriendchange", "ok");
                } else {
                    Toast.makeText(mActivity, "关注出错！", Toast.LENGTH_LONG).show();
                }
                MyDialog.dismiss();
            }
        }),
            Setting.getPassport(), userId);
    }
    /**
     * Mirrors __addFriends: on a 200 reply it sets the tag to 0, removes the id from the shared
     * set and restores the follow icon.
     */
    private void __deleteFriends(final View v)
    {
        final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "取消关注中，请稍候...");
        final String userId = v.getTag(R.id.key).toString();
        mMyPage.deleteFriend(mActivity.getNetcallTag(), mActivity.prepareCallBack(new BaseActivity.ICallback() {

            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                if (retCode == 200) {
                	v.setTag(R.id.type, 0);
                    MyPage.removeMyFriends(userId);
                    Toast.makeText(mActivity, "已取消关注！", Toast.LENGTH_SHORT).show();
                    ((ImageView) v).setImageResource(R.drawable.find_addfriends);
                    Setting.setItem("myfriendchange", "ok");
                } else {
                    Toast.makeText(mActivity, "取消关注出错！", Toast.LENGTH_LONG).show();
                }
                MyDialog.dismiss();
            }
        }),
            Setting.getPassport(), userId);
    }
	
	/**
	 * Page 1 starts a new row list and later pages append to it, so pages must be asked for in
	 * order from 1.
	 */
	public void getRecommendFriend(final int pageNum,final int pageSize, boolean forceUpdate,final IHttpCallback callback) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity, "数据载入中...");

       	mFriendPage.getRecommendUser(mActivity.getNetcallTag(),mActivity.prepareCallBack(new BaseActivity.ICallback() {

               @Override
               public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				try {
					JSONArray games = response.getJSONArray("users");
					double numPage = 1.0;
					if (response.has("count")) {
						// With count 45 and pageSize 20 this gives 2.25, which rounds up to 3
						// pages; with no count the page total is 1.
						numPage = (double) response.getInt("count") / pageSize;
					}
					int TotalPage =  (int) Math.ceil(numPage);
					
					int count = games.length();
					if (pageNum == 1)  mArray = new JSONArray();
					
					for (int i = 0; i < count; i++) {
						mArray.put(games.getJSONObject(i));
					}
					notifyDataSetChanged();

					if (callback != null) {
						// The callback gets the number of users in this page, not the total in
						// mArray.
						callback.handle(count, null);
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				} finally {
					// The dialog is dismissed even when reading the response throws, so a bad
					// reply cannot leave the screen blocked.
					MyDialog.dismiss();
				}
               }
			}),
           Setting.getUserId(),pageNum, pageSize, forceUpdate);
	}
}
