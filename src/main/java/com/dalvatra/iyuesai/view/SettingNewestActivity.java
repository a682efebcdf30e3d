/*
 * Shows the personal-center menu. onCreate inflates the layout, stores the preferences from
 * Setting.getSettings in the static field setting, and wires nine menu rows to this activity's
 * onClick. onClick maps the clicked view id to an Intent for the matching screen. The personal
 * info and interest screens are started for a result under INFO_UPDATE or CHANGE_INTEREST, and the
 * rest are started without one. onActivityResult receives those request codes and passes every
 * result on to the superclass.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;

/**
 * 个人中心
 */

public class SettingNewestActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int INFO_UPDATE=100;
	public static final int CHANGE_INTEREST=101;
	/**
	 * Static, so it is shared by every instance; it is reassigned in each onCreate before any
	 * click can read it.
	 */
	public static SharedPreferences setting;
	private View mMenu_myHome;
	private View mMenu_personInfo;
	private View mMenu_setting;
	private View mMenu_myTrack;
	private View mMenu_myQrCode;
	private LinearLayout mMenu_myGame;
	private LinearLayout mMenu_myActivity;
	private LinearLayout mMenu_myTopic;
	private View mMenu_myPrivacy; //我的隐私	
	private View mLayShowInterest;    // 选择关注
	private static ImageView mImgAvatar;
	private static ImageView mImgSetting;
	private View mLayAvatar;	
	
	private static final int LOGLEVEL=4;
	private static final String TAG="SettingNewestActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.person_center_newlast1);
		// Must be assigned before __initEvent, since the avatar case of onClick reads "profile"
		// from it.
		setting=Setting.getSettings();
		__initView();
		__initEvent();
		__initData();
	}

	private void __initView() {  //初始化ID
		setTopBarBack("设置");
		mMenu_personInfo=findViewById(R.id.layCenterSetting);
		mMenu_setting=findViewById(R.id.menu_mySetting);
		mMenu_myHome=findViewById(R.id.menu_myHome);
		mMenu_myTrack=findViewById(R.id.menu_myTrack);
		mMenu_myQrCode=findViewById(R.id.menu_myQrCode);
		mMenu_myGame=(LinearLayout)findViewById(R.id.menu_myGame);
		mMenu_myActivity=(LinearLayout)findViewById(R.id.menu_myActivity);
		mMenu_myTopic=(LinearLayout)findViewById(R.id.menu_myTopic);		
		mLayShowInterest=findViewById(R.id.layShowInterest);
	}
	
	private void __initEvent(){  //注册事件
		mMenu_personInfo.setOnClickListener(this);
		mMenu_setting.setOnClickListener(this);
		mMenu_myTrack.setOnClickListener(this);
		mMenu_myQrCode.setOnClickListener(this);
		mMenu_myGame.setOnClickListener(this);
		mMenu_myActivity.setOnClickListener(this);
		mMenu_myTopic.setOnClickListener(this);
		mLayShowInterest.setOnClickListener(this);	
		mMenu_myHome.setOnClickListener(this);
	}
	
	private void __initData(){

	}	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// 点击头像查看大图
		case R.id.imgAvatar:			
			ArrayList<String> imgUrlList=new ArrayList<String>();
			// An absent "profile" key yields the empty default, so the image viewer opens only
			// when a stored path exists.
			String profileUrl=setting.getString("profile", "");
			if(!profileUrl.isEmpty()&&profileUrl!=""){
				// The full URL is the image server address from Setting followed by the path that
				// RegexUtils.getImageNewUri returns for the "_1_0x0" argument.
				imgUrlList.add(Setting.getServer(Setting.IMAGE_SERVER_KEY)+RegexUtils.getImageNewUri(profileUrl, "_1_0x0"));
				Intent imageSliderIntent=new Intent(SettingNewestActivity.this,ImageSliderActivity.class);
				// The slider receives type 0 and a one-element list holding that URL.
				imageSliderIntent.putExtra("type", 0);
				imageSliderIntent.putExtra("image_list", imgUrlList);
				startActivity(imageSliderIntent);
			}			
			break;
		// 个人信息
		case R.id.layCenterSetting:			
			Intent mMyInfoIntent=new Intent(SettingNewestActivity.this,MyInfoActivity.class);
			// The info row and the avatar block both open MyInfoActivity under the same
			// INFO_UPDATE request code, so their results arrive in the same branch.
			startActivityForResult(mMyInfoIntent, INFO_UPDATE);
			break;
		case R.id.layAvatar:
			Intent mLayMyInfoIntent=new Intent(SettingNewestActivity.this,MyInfoActivity.class);
			startActivityForResult(mLayMyInfoIntent, INFO_UPDATE);
			break;
		// 我的主页
		case R.id.menu_myHome:
			Intent mMyHomeIntent=new Intent(SettingNewestActivity.this,MyHomeActivity.class);
			startActivity(mMyHomeIntent);
			break;
		// 我的足迹
		case R.id.menu_myTrack:
			Intent mMyTrackIntent=new Intent(SettingNewestActivity.this,MyTrackActivity.class);
			startActivity(mMyTrackIntent);
			break;
		// 我的游戏
		case R.id.menu_myGame:
			Intent mMyGameIntent=new Intent(SettingNewestActivity.this,MyGameActivity.class);
			startActivity(mMyGameIntent);
			break;
		// 我的活动
		case R.id.menu_myActivity:
			Intent mMyActivityIntent=new Intent(SettingNewestActivity.this,MyActivityActivity.class);
			startActivity(mMyActivityIntent);
			break;
		// 我的话题
		case R.id.menu_myTopic:
			Intent mMyTopicIntent=new Intent(SettingNewestActivity.this,MyTopicListActivity.class);
			startActivity(mMyTopicIntent);
			break;
		// 修改兴趣
		case R.id.layShowInterest:
			Intent interestIntent=new Intent(SettingNewestActivity.this,InterestActivity.class);
			// InterestActivity is opened with UPDATE. Its result returns under CHANGE_INTEREST
			// (101).
			interestIntent.putExtra("type", InterestActivity.UPDATE);
			startActivityForResult(interestIntent, CHANGE_INTEREST);
			break;
		// 我的二维码
		case R.id.menu_myQrCode:
			Intent mMyQrCodeIntent=new Intent(SettingNewestActivity.this,MyQRCodeActivity.class);
			startActivity(mMyQrCodeIntent);
			break;
			// 系统设置
		case R.id.menu_mySetting:
			Intent mSettingIntent=new Intent(SettingNewestActivity.this,SettingActivity.class);
			startActivity(mSettingIntent);
			break;
		//我的消息  消息中心
		case R.id.menu_myMessage:
			Intent mAllMessageIntent=new Intent(SettingNewestActivity.this,MyMessageActivity.class);
			startActivity(mAllMessageIntent);
			//清零未读消息数
			MyPage.sUnReadedMsgCount=0;
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results enter the switch on request code.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case 1024:
				break;
			//更新用户信息
			case INFO_UPDATE:
				break;
			//更改兴趣
			case CHANGE_INTEREST:
				break;			
			default:
				break;
			}
		}
		// Reached in every case, so the base class also sees each result.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
