/*
 * Shows the details of one venue, whose id comes from the launching intent's "id" extra. onCreate
 * binds the views, wires the clicks, and loads the saved location. It then requests the venue info
 * and records a page view. The info callback fills the name, cost, distance, images, feature
 * chips, ratings and latest review. It also stores values in view tags that onClick reads later:
 * the image list, the phone number, the review and user ids, and whether to list reviews or open
 * the editor. Replies to a review, and new reviews returned from EditTextActivity, both reload the
 * info on success.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.LineFeedViewGroup;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.StadiumPage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for every wired view, and onClick dispatches on the view
 * id.
 */
public class StadiumDetailActivity extends BaseActivity implements View.OnClickListener  {
	
	private TextView mTxtStadiumName;
	
	private TextView mTxtStadiumType;
	
	private TextView mTxtAvgCost;
	
	private TextView mTxtReplyCount;
	
	private TextView mTxtImgCount;
	
	private TextView mTxtStadiumDistance;
	
	private TextView mTxtStadiumAdds;
	
	private TextView mTxtStadiumPriceDes;
	
	private ImageView mImgStadiumDetail;
	
	private TextView mTxtShowMoreTopic;
	
	private TextView mTxtTopicDate;
	
	private TextView mTxtTopicDes;
	
	private TextView mTxtGameFriendName;
	
	private ImageView mImgAvatar;
	
	private View mLayTopicMain;
	
	private View mLayToTel;
	
	private EditText mEdtAmGameTopic;
	
	private LinearLayout mLayToTopic;
	
	private TextView mTxtTopicCount;
	
	private TextView mTxtStadiumTel;
	
	private TextView mTxtStadiumPV;
	
	private TextView mTxtAmGameTopicAction;
	
	private TextView mTxtToTel;
	
	private Button mBtnCancel;
	
	
	
	private RatingBar mRatingItem1;
	
	private RatingBar mRatingItem2;

	private RatingBar mRatingItem3;
	
	private LineFeedViewGroup mLayStadiumFeature;
	
	private LinearLayout mLayStadiumCall;
	
	private LinearLayout mLayStadiumSite;
	
	private MyImageLoader mImageLoader;
	
	/**
	 * Issues the venue info, page view and reply-to-review requests.
	 */
	public StadiumPage stadiumPage = new StadiumPage();
	
	/**
	 * Venue id from the "id" extra. It is parsed with Integer.parseInt when posting a review or
	 * opening the review list, so it must be numeric there.
	 */
	private String mVenueId = "";
	
	/**
	 * User position from the "site_geo" setting, set by getLB and sent with the info request; it
	 * stays 0 when the setting holds no comma.
	 */
	private double mLatitude;
	
	private double mLongitude;
	
	/**
	 * Venue coordinates from the info response, passed on to the map screen.
	 */
	private double mLatitude2;
	
	private double mLongitude2;
	
	private double mAvgCost;
	
	private int mReplyCount;
	
	private double mScoreAvg;
	
	/**
	 * True while a reply is being posted, so a second tap cannot send again until the callback
	 * clears it.
	 */
	private boolean isSendTo = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stadiumdetail);
        __initView();
        __initEvent();
        // Must run before __getData, which sends mLatitude and mLongitude with the request.
        getLB();
        mVenueId = this.getIntent().getStringExtra("id");
        mImageLoader = MyApplication.getImageLoader();
        __getData(mVenueId);
        __toPVVenue(mVenueId);
  
    }
	
	/**
	 * 初始化UI
	 */
	private void __initView(){
		setTopBarBack("场馆详情");
		mTxtStadiumName = (TextView)findViewById(R.id.txtStadiumName);
		mTxtStadiumType = (TextView)findViewById(R.id.txtStadiumType);
		mTxtAvgCost = (TextView)findViewById(R.id.txtAvgCost);
		mTxtReplyCount = (TextView)findViewById(R.id.txtReplyCount);
		mTxtImgCount = (TextView)findViewById(R.id.txtImgCount);
		mTxtStadiumDistance=(TextView)findViewById(R.id.txtStadiumDistance);
		mTxtStadiumAdds = (TextView)findViewById(R.id.txtStadiumAdds);
		mTxtStadiumPriceDes = (TextView)findViewById(R.id.txtStadiumPriceDes);
		mImgStadiumDetail = (ImageView)findViewById(R.id.imgStadiumDetail);
		mLayStadiumCall = (LinearLayout)findViewById(R.id.layStadiumCall);
		mLayStadiumSite = (LinearLayout)findViewById(R.id.layStadiumSite);
		mLayStadiumFeature = (LineFeedViewGroup)findViewById(R.id.layStadiumFeature);
		mTxtShowMoreTopic = (TextView)findViewById(R.id.txtShowMoreTopic);
		mTxtTopicDate = (TextView)findViewById(R.id.txtTopicDate);
		mTxtTopicDes = (TextView)findViewById(R.id.txtTopicDes);
		mTxtGameFriendName = (TextView)findViewById(R.id.txtGameFriendName);
		mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		mLayTopicMain = findViewById(R.id.layTopicMain);
		mTxtStadiumPV = (TextView)findViewById(R.id.txtStadiumPV);
		mTxtAmGameTopicAction = (TextView)findViewById(R.id.txtAmGameTopicAction);
		mEdtAmGameTopic = (EditText)findViewById(R.id.edtAmGameTopic);
		mLayToTopic = (LinearLayout)findViewById(R.id.layToTopic);
		mTxtTopicCount = (TextView)findViewById(R.id.txtTopicCount);
		mRatingItem1 = (RatingBar)findViewById(R.id.ratingItem1);
		mRatingItem2 = (RatingBar)findViewById(R.id.ratingItem2);
		mRatingItem3 = (RatingBar)findViewById(R.id.ratingItem3);
		mLayToTel = findViewById(R.id.layToTel);
		mTxtToTel = (TextView)findViewById(R.id.txtToTel);
		mBtnCancel = (Button)findViewById(R.id.btnCancel);
		mTxtStadiumTel = (TextView)findViewById(R.id.txtStadiumTel);
	}
	
	/**
	 * 初始化UI事件
	 */
	private void __initEvent(){
		mLayStadiumCall.setOnClickListener(this);
		mLayStadiumSite.setOnClickListener(this);
		mTxtShowMoreTopic.setTag(R.id.key, mVenueId);
		mTxtShowMoreTopic.setOnClickListener(this);
		mImgAvatar.setOnClickListener(this);
		mLayTopicMain.setOnClickListener(this);
		mTxtAmGameTopicAction.setOnClickListener(this);
		mLayToTel.setOnClickListener(this);
		mTxtToTel.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mImgStadiumDetail.setOnClickListener(this);
	}
	
	
	/**
	 * 获取场馆详情
	 * @param venueId 场馆ID
	 */
	private void __getData(String venueId) {
		stadiumPage.getVenueInfo(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						// Only a 200 code updates the views; any other code leaves the screen
						// unchanged.
						if (retCode == 200) {
							mTxtStadiumName.setText(response.getString("name"));
							mTxtStadiumType.setText(response.getString("venueTypeName"));
							//处理是否是免费的
							mAvgCost = response.getDouble("avgCost");
							// A cost of 0 or less shows the free label; otherwise the fraction is
							// dropped, e.g. 35.8 shows "35".
							if (mAvgCost > 0){
								mTxtAvgCost.setText((int)mAvgCost+"");
							}else{
								mTxtAvgCost.setText("免费");
							}
							mLatitude2 = response.getDouble("latitude");
							mLongitude2 = response.getDouble("longitude");
							
							// Distance is optional and given in km. Above 1 it shows two decimals
							// (2.345 gives "2.35km"); otherwise it shows truncated metres (0.456
							// gives "456m", and exactly 1 gives "1000m").
							if(response.has("distance")){
								double distanceD=response.getDouble("distance");
								if (distanceD > 1){
									mTxtStadiumDistance.setText(String.format("%.2fkm",distanceD));
								}else {
									mTxtStadiumDistance.setText(String.format("%dm",(int)(distanceD * 1000)));
								}
							}
							
							mReplyCount = response.getInt("replyCount");
							mTxtReplyCount.setText(mReplyCount+"条评价");
							ArrayList<String> listUrl =  new ArrayList<String>();
							int imgCount = 0;
							// Each non-blank image path becomes a full URL by prefixing the image
							// server, so imgCount always equals listUrl.size().
							if (!response.getString("image1Path").trim().equals("")){
								imgCount += 1;
								listUrl.add(Setting.getServer(Setting.IMAGE_SERVER_KEY) + response.getString("image1Path"));
							}
							if (!response.getString("image2Path").trim().equals("")){
								imgCount += 1;
								listUrl.add(Setting.getServer(Setting.IMAGE_SERVER_KEY) + response.getString("image2Path"));
							}
							if (!response.getString("image3Path").trim().equals("")){
								imgCount += 1;
								listUrl.add(Setting.getServer(Setting.IMAGE_SERVER_KEY) + response.getString("image3Path"));
							}
							// With no images, this falls back to the server prefix plus the raw
							// image1Path; otherwise it shows the first URL.
							mImageLoader.displayImage(listUrl.isEmpty() ? Setting.getServer(Setting.IMAGE_SERVER_KEY)+ response.getString("image1Path") : listUrl.get(0), mImgStadiumDetail);
							// These tags are read by onClick to open the slider at position 0 with
							// this URL list.
							mImgStadiumDetail.setTag(R.id.type, "image_list");
							mImgStadiumDetail.setTag(R.id.data, listUrl);
							mImgStadiumDetail.setTag(R.id.key, 0);
							// The count badge is only made visible for two or more images.
							if (imgCount > 1){
								mTxtImgCount.setVisibility(View.VISIBLE);
								mTxtImgCount.setText(imgCount+"");
							}
							
							
							
							String telStr = response.getString("tel");
							mTxtStadiumTel.setText(telStr);
							mTxtToTel.setText(telStr);
							// Kept in the tag so the txtToTel click can dial it.
							mTxtToTel.setTag(R.id.data,telStr);
							mTxtStadiumPriceDes.setText(response.getString("priceDesc"));
							mTxtStadiumAdds.setText(response.getString("place"));
							
							String feature = response.getString("feature");
							// Clears the old chips so that a reload after posting does not add
							// them twice.
							mLayStadiumFeature.removeAllViews();
							if (!feature.equals("")){
								// Features are separated by "|", so "A|B" gives two chips.
								// String.split drops trailing empty pieces.
								String[] featureItem = feature.split("\\|");
								for (int i=0,j = featureItem.length; i<j; i++) {
									TextView featureSpan = (TextView) LayoutInflater.from(StadiumDetailActivity.this).inflate(R.layout.stadiumdetail_feature, null); 
									featureSpan.setText(featureItem[i]);
									mLayStadiumFeature.addView(featureSpan);
								}
							}
							
							
							mTxtStadiumPV.setText(response.getInt("pv")+"次浏览");
							
							mScoreAvg = response.getDouble("scoreAvg");
							// Both summary bars show the same average; mRatingItem3 shows the
							// single review's own star value below.
							mRatingItem1.setRating((float)mScoreAvg);
							mRatingItem2.setRating((float)mScoreAvg);
							mTxtTopicCount.setText("("+mReplyCount+"条)");
							
							JSONObject replyobj = response.getJSONObject("reply");
							// The latest review block appears only when the reply has a user. The
							// review id and nickname are tagged for replying, and the user id,
							// nickname and avatar path for the profile screen.
							if (replyobj.has("user")){
								JSONObject userobj = replyobj.getJSONObject("user");
								mLayTopicMain.setVisibility(View.VISIBLE);
								mLayTopicMain.setTag(R.id.key, replyobj.getString("id"));
								mLayTopicMain.setTag(R.id.name, userobj.getString("nickName"));
								mImgAvatar.setOnClickListener(StadiumDetailActivity.this);
								mImgAvatar.setTag(R.id.key, userobj.getString("id"));
								mImgAvatar.setTag(R.id.name, userobj.getString("nickName"));
								mImgAvatar.setTag(R.id.data, userobj.getString("avatar"));
								mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY)+ userobj.getString("avatar"), mImgAvatar);
								mTxtGameFriendName.setText(userobj.getString("nickName"));
								mTxtTopicDate.setText(RegexUtils.getTime6(replyobj.getString("createDate")));
								mTxtTopicDes.setText(replyobj.getString("content"));
								mRatingItem3.setRating((float)replyobj.getDouble("star"));
							}
							
							// Type tag "0" makes onClick open the full review list; "1" opens the
							// review editor.
							if (mReplyCount > 0){
								mTxtShowMoreTopic.setText("查看更多评价");
								mTxtShowMoreTopic.setTag(R.id.type, "0");
							}else{
								mTxtShowMoreTopic.setText("发表评价");
								mTxtShowMoreTopic.setTag(R.id.type, "1");
							}
						}
					}
				}), venueId,mLongitude,mLatitude);
	}

	/**
	 * PV 场馆接口
	 * @param venueId 场馆ID
	 */
	private void __toPVVenue(String venueId) {
		// Records one view of the venue; the response is ignored.
		stadiumPage.PVVenue(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {

					}
				}), venueId);
	}
	
	/**
	 * Posts content as a reply to review replyId behind a loading dialog. On 200 it reloads the
	 * venue so the reply and counts refresh. In every case it dismisses the dialog and clears
	 * isSendTo.
	 */
	private void __toReplyTopic(String replyId,String content) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "发布中...");
		stadiumPage.publishVenueReplyToTopic(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						if (retCode == 200) {
							__getData(mVenueId);
							Toast.makeText(StadiumDetailActivity.this, "回复成功！", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(StadiumDetailActivity.this, "回复失败！", Toast.LENGTH_SHORT).show();
						}
						MyDialog.dismiss();
						isSendTo = false;
					}
				}), replyId,content);
	
	}
	
	
	/**
	 * Most branches read tags set by the info callback or __showTopicView rather than fields.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.imgAvatar:
			// Passes the user id, nickname and avatar path tagged on the avatar.
			__showFriendCenter(v.getTag(R.id.key).toString(),v.getTag(R.id.name).toString(),v.getTag(R.id.data).toString());
			break;
		case R.id.txtAmGameTopicAction:
			String content = mEdtAmGameTopic.getText().toString().trim();
			// Empty text, or a send already in progress, does nothing. The reply target is the
			// review id that __showTopicView put on the editor.
			if (!content.equals("") && !isSendTo){
				isSendTo = true;
				// The reply box is hidden before the request so the same text cannot be submitted
				// again from it.
				mLayToTopic.setVisibility(View.GONE);
				__toReplyTopic(mEdtAmGameTopic.getTag(R.id.key).toString(),content );
			}
			break;
		case R.id.layTopicMain:
			__showTopicView(v.getTag(R.id.name).toString(),v.getTag(R.id.key).toString());
			break;
		case R.id.imgStadiumDetail:
			// A null data tag means the info has not arrived yet, so no slider opens.
			if (v.getTag(R.id.data) == null) {
				break;
			}
			Intent intent = new Intent(this, ImageSliderActivity.class);
	        intent.putStringArrayListExtra("image_list", (ArrayList<String>) v.getTag(R.id.data));
	        intent.putExtra("init_pos", (Integer)v.getTag(R.id.key));
	        startActivity(intent);
			break;
		case R.id.layStadiumCall:
			// Only shows the phone panel; dialing happens from txtToTel.
			mLayToTel.setVisibility(View.VISIBLE);
			break;
		case R.id.layStadiumSite:
			__showStadiumSite();
			break;
		case R.id.txtShowMoreTopic:
			if (v.getTag(R.id.type) == null) {
				break;
			}
			if(v.getTag(R.id.type).toString().equals("0")){
				_showStadiumTopic(mVenueId);
			}else{
				__showEditor();
			}
			break;
		// Tapping the panel backdrop or the cancel button hides the phone panel.
		case R.id.layToTel:
		case R.id.btnCancel:
			mLayToTel.setVisibility(View.GONE);
			break;
		case R.id.txtToTel:
			if (v.getTag(R.id.data) == null) {
				break;
			}
			__showCallPage(v.getTag(R.id.data).toString());
			break;
		}
		
	}
	
	
	/**
	 * Opens the inline reply box for review id, with a hint naming its author. It clears old text,
	 * focuses the box and asks the input method to show the keyboard.
	 */
	private void __showTopicView(String name,String id){
		mLayToTopic.setVisibility(View.VISIBLE);
		mEdtAmGameTopic.setText("");
		mEdtAmGameTopic.setHint("回复"+name);
		mEdtAmGameTopic.setTag(R.id.key, id);
		mEdtAmGameTopic.setFocusable(true);
		mEdtAmGameTopic.setFocusableInTouchMode(true);
		mEdtAmGameTopic.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEdtAmGameTopic, 0);
	}
	
	/**
	 * 
	 * @param phoneNo 电话号码
	 */
	private void __showCallPage(String phoneNo){
		// Blank numbers are ignored. Otherwise ACTION_CALL dials at once, which Android allows
		// only with the CALL_PHONE permission.
		if (!phoneNo.trim().equals("")){
			Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNo));
			startActivity(phoneIntent);
		}
	}

	
	/**
	 * 显示场馆地图
	 */
	private void __showStadiumSite(){
		Intent intent = new Intent(this, StadiumMapActivity.class);

        ArrayList<String> list1 =  new ArrayList<String>();
        // Packs one map point as comma-joined id, latitude, longitude, cost, score, name and reply
        // count, e.g. "12,31.2,121.5,35.0,4.5,Name,3".
        String val = mVenueId + "," + mLatitude2 + "," + mLongitude2 + "," 
        			+ mAvgCost + "," + mScoreAvg + "," + mTxtStadiumName.getText()+ "," + mReplyCount;
        list1.add(val);
		intent.putExtra("zoom", 17);
        intent.putStringArrayListExtra("point_list", list1);
		startActivity(intent);
	}
	
	/**
	 * 显示评论编辑窗口
	 */
	private void __showEditor(){
		// Request code 1001 is matched in onActivityResult to post the review.
		Intent intent = new Intent(this, EditTextActivity.class);
		intent.putExtra("type",EditTextActivity.TYPE_STADIUM);
		intent.putExtra("hint", "写几句评价吧...");
		intent.putExtra("name", "场馆评价");
		startActivityForResult(intent, 1001);
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the editor posts a review. The text comes back under "name" and
        // the star count under "data".
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            String content = extras.getString("name");
            int star = extras.getInt("data");
            
            final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "发布中...");
            // A separate StadiumPage instance serves this request.
            StadiumPage stadiumPage = new StadiumPage();
            // Sends the star count, the passport from Setting, the numeric venue id and the text.
            // On 200 it reloads the venue so counts and the latest review refresh.
            stadiumPage.publishVenueReply(getNetcallTag(),
					prepareCallBack(new ICallback() {
						@Override
						public void handle(int retCode, boolean error,
								JSONObject response) throws JSONException {
							if (retCode == 200) {
								__getData(mVenueId);
								Toast.makeText(StadiumDetailActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(StadiumDetailActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
							}
							MyDialog.dismiss();
						}
					}), star,Setting.getPassport(),Integer.parseInt(mVenueId),content);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * 显示陌生人中心用户
	 */
	private void __showFriendCenter(String userid,String name,String url){
		// An empty user id opens nothing.
		if (!userid.equals("")){
			Intent intent = new Intent(this, FriendsCenterActivity.class);
			intent.putExtra("userId", userid);
			intent.putExtra("name", name);
			intent.putExtra("url", url );
			startActivity(intent);
		}
	}
	
	/**
	 * 显示场馆评价
	 */
	private void _showStadiumTopic(String stadiumId)
	{
		Intent intent = new Intent(this, StadiumCommentActivity.class);
		// The review list takes the venue id as an int, so a non-numeric id throws here.
		intent.putExtra("stadiumId", Integer.parseInt(stadiumId));
		intent.putExtra("title", "场馆评价");
		startActivity(intent);
	}
	
	/**
	 * Reads "site_geo" as "lat,lon": "31.2,121.5" sets mLatitude to 31.2 and mLongitude to 121.5.
	 * Without a comma both keep their previous values, and non-numeric parts throw
	 * NumberFormatException.
	 */
	public void getLB(){
		String curGeo = Setting.getItem("site_geo");
		if (curGeo.indexOf(",") != -1) {
			String[] items = curGeo.split(",");
			mLatitude = Double.valueOf(items[0]);
			mLongitude = Double.valueOf(items[1]);
		}
		
	}
}
