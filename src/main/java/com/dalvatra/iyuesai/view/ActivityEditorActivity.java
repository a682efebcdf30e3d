/*
 * Lets the user fill in an event form (name, sport type, place, dates, price, head count, sign-up
 * options) and either publish a new event or send the changed fields of an existing one. The mode
 * comes from the "type" extra: add, modify, or add with a friend preselected from the "data"
 * extra. onCreate binds the views, then wires the listeners, then seeds the invite strip. In
 * modify mode the binding step also starts a server fetch that fills the form. Dates, place and
 * invited friends come back from other activities through onActivityResult. Toggle states live as
 * "0"/"1" tags under R.id.key, and in modify mode edits are recorded into updateMap, which is what
 * gets sent.
 */
package com.dalvatra.iyuesai.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DateTimeUtil;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener: onClick dispatches on view id for every control registered in
 * __initEvent and for the removable friend avatars added by showInviteFriend.
 */
public class ActivityEditorActivity extends BaseActivity implements
		View.OnClickListener {
	private final static String TAG = "ActivityEditorActivity";
	private final static int LOGLEVEL = 4;
	/**
	 * Mode from the "type" extra, one of TYPE_ADD, TYPE_MODIFY or TYPE_ADDBYFRIEND; a missing
	 * extra gives 0, which is TYPE_ADD. It is read in onCreate before any init step, because
	 * __initView, __initEvent, __initData and __updateActivityMap all branch on it.
	 */
	private int mType;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on CREATEDATE, CREATEADS
	 * and INVITEFRIEND to decide how to read the returned extras.
	 */
	public final static int CREATETITLE = 0;
	public final static int CREATEDATE = 1;
	public final static int CREATEADS = 2;
	public final static int CREATE_REG_OPTION = 3;
	public final static int INVITEFRIEND = 4;
	
	/**
	 * Values expected in the "type" extra.
	 */
	public static final int TYPE_ADD = 0;
	public static final int TYPE_MODIFY = 1;
	public static final int TYPE_ADDBYFRIEND = 2;
	private MyImageLoader mImageLoader;

	private EditText mEditGameTitle, mEditGameDes, mEditPeopleNum;
	private HorizontalScrollView mHorizontalScrollView1;
	private View mLayInviteFriendAvatar, mLayInviteFriend, mLayAppoinmentFriend;
	private ViewGroup mLayShowInviteFriend;
    private TextView mTxtGameStartDate, mTxtGameEndDate, mTxtGameAds,
            mTxtGamePrice, mTxtPeopleNumMinus, mTxtPeopleNumAdd, mTxtSportType,
            mTxtTitlePrs, mTxtGameRegStartDate, mTxtGameRegEndDate;
	private RelativeLayout mLayGameAds;
	private ImageView mImgIsChecked, mImgSubmitMsg, mImgCheckName,
			mImgCheckGender, mImgCheckPhone, mImgCheckCard;

	/**
	 * Display rows (avatar, nickName, passport) for the latest batch handed to showInviteFriend.
	 * The list is replaced on each invite result, while the avatar views on screen keep
	 * accumulating.
	 */
	private ArrayList<Map<String, String>> mInviteArray = new ArrayList<Map<String, String>>();
	MyPage myPage = new MyPage();
	// 地点的id
	String mDistrictId = "1";
	/**
	 * Maps each sport type name to its server id and is filled by __getGameType. If a name
	 * repeats, the id of the last occurrence is kept.
	 */
	private Map<String, String> mySprotsType = new HashMap<String, String>();
	/**
	 * Stays empty until a type is confirmed in the spinner dialog, and __createActivity refuses to
	 * publish while it is empty.
	 */
	private String mSportTypeId = "";
	private String mActivityInfo = "";
	private int mRegTrueName = 1;// 报名时是否填写真实姓名（0：不需要 1：必填）
	/**
	 * These flags only carry server values inside __setData long enough to set the toggle tags.
	 * The tags, not these fields, are what gets sent.
	 */
	private int mRegGender = 1;
	private int mRegMobile = 1;
	private int mRegCertificateNum = 1;
	private int mRegNeedCheck=1;//报名是否需要审核(1-需要,0-不需要)
	/**
	 * Coordinates of the chosen place. They are 0.0 until set by the address picker result or by
	 * the fetched record in modify mode, and they are sent as decimal strings.
	 */
	double mLatitude, mLongitude;
	/**
	 * Invited friend ids, each stored as both key and value. Its values become the recipient list
	 * after publishing, and setMyMap uses its keys to skip friends already invited. The current
	 * user's own avatar is shown with bchange false, so that id is not added here.
	 */
	private Map<String, String> mInviteMap = new HashMap<String, String>();
	/**
	 * Set only in modify mode, from the int "id" extra; a missing extra gives "0".
	 */
	private String mActivityId;
	/**
	 * Fields changed during a modify session, keyed by server field name. __updateActivityMap
	 * writes here only in TYPE_MODIFY, and __updateActivity sends this map.
	 */
	Map<String,String> updateMap=new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_activitypage);
		mType = getIntent().getIntExtra("type", 0);
		mImageLoader=MyApplication.getImageLoader();
		// The order matters: __initView must bind the views before __initEvent attaches listeners
		// to them. In modify mode __initView also starts the fetch. If its response lands after
		// __initEvent, the setText calls on title and description fire the watchers and put those
		// keys into updateMap.
		__initView();
		__initEvent();
		__initData();
	}

	private void __initView() {
		mHorizontalScrollView1 = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
		mLayInviteFriendAvatar = findViewById(R.id.layInviteFriendAvatar);
		mLayShowInviteFriend = (ViewGroup) findViewById(R.id.layShowInviteFriend);
		mLayInviteFriend = findViewById(R.id.layInviteFriend);
		mLayAppoinmentFriend=findViewById(R.id.layAppoinmentFriend);
		mEditPeopleNum = (EditText) findViewById(R.id.editPeopleNum);
		mTxtPeopleNumMinus = (TextView) findViewById(R.id.txtPeopleNumMinus);
		mTxtPeopleNumAdd = (TextView) findViewById(R.id.txtPeopleNumAdd);
		mTxtSportType = (TextView) findViewById(R.id.txtSportType);
		mEditGameTitle = (EditText) findViewById(R.id.editGameTitle);
		mTxtTitlePrs = (TextView) findViewById(R.id.txtTitlePrs);
		mEditGameDes = (EditText) findViewById(R.id.editGameDes);
		mTxtGameAds = (TextView) findViewById(R.id.txtGameAds);
		mTxtGameStartDate = (TextView) findViewById(R.id.txtGameStartDate);
		mTxtGameEndDate = (TextView) findViewById(R.id.txtGameEndDate);
		mTxtGameRegStartDate = (TextView) findViewById(R.id.txtGameRegStartDate);//报名开始时间
		mTxtGameRegEndDate = (TextView) findViewById(R.id.txtGameRegEndDate);//报名截至时间
		mTxtGamePrice = (TextView) findViewById(R.id.txtGamePrice);
		mLayGameAds = (RelativeLayout) findViewById(R.id.layGameAds);
		mImgIsChecked = (ImageView) findViewById(R.id.imgIsChecked);
		// Tags under R.id.key hold "0"/"1" toggle states and start at "0". onClick,
		// __createActivity and __updateActivity read them as strings, so each tag must be set
		// before any of those run.
		mImgIsChecked.setTag(R.id.key, "0");
		mImgSubmitMsg = (ImageView) findViewById(R.id.imgSubmitMsg);
		mImgCheckName = (ImageView) findViewById(R.id.imgCheckName);
		mImgCheckName.setTag(R.id.key, "0");
		mImgCheckGender = (ImageView) findViewById(R.id.imgCheckGender);
		mImgCheckGender.setTag(R.id.key, "0");
		mImgCheckPhone = (ImageView) findViewById(R.id.imgCheckPhone);
		mImgCheckPhone.setTag(R.id.key, "0");
		mImgCheckCard = (ImageView) findViewById(R.id.imgCheckCard);
		mImgCheckCard.setTag(R.id.key, "0");
		
		// Modify mode hides the invite strip and loads the stored record; the other modes start
		// with the form as laid out.
		if (mType==TYPE_MODIFY) {
			setTopBarBack("修改约赛");
			mLayInviteFriendAvatar.setVisibility(View.GONE);
			mActivityId=String.valueOf(getIntent().getIntExtra("id", 0));
			__setData();
		}else {
			setTopBarBack("发起约赛");
		}
	}

	private void __initEvent() {
		mLayGameAds.setOnClickListener(this);
		mTxtGameStartDate.setOnClickListener(this);
		mTxtGameEndDate.setOnClickListener(this);
		mTxtGameRegStartDate.setOnClickListener(this);
		mTxtGameRegEndDate.setOnClickListener(this);
		mTxtGamePrice.setOnClickListener(this);
		mImgIsChecked.setOnClickListener(this);
		mTxtPeopleNumMinus.setOnClickListener(this);
		mTxtPeopleNumAdd.setOnClickListener(this);
		mTxtSportType.setOnClickListener(this);
		mImgSubmitMsg.setOnClickListener(this);
		mImgCheckName.setOnClickListener(this);
		mImgCheckGender.setOnClickListener(this);
		mImgCheckPhone.setOnClickListener(this);
		mImgCheckCard.setOnClickListener(this);
		mLayInviteFriend.setOnClickListener(this);
		mEditGameTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the character count out of 20; for example, typing 7 characters shows
				// "7/20". The name is recorded into updateMap only in modify mode.
				mTxtTitlePrs.setText(s.length() +"/20");
				__updateActivityMap("name", s.toString());
			}
		});
		// The description watcher is attached only in modify mode. In create mode the description
		// is read straight from the field at publish time.
		if (mType==TYPE_MODIFY) {
			mEditGameDes.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					__updateActivityMap("description", s.toString());
				}
			});
		}
		
	}

	private void __initData() {
		// 显示当前用户
		mInviteArray.add(setMyMap(MyPage.sUser));
		showInviteFriend(mInviteArray, false);
		// 从好友那里获取数据
		if (mType == TYPE_ADDBYFRIEND) {
			try {
				mInviteArray = new ArrayList<Map<String, String>>();
				String paramJsonString = getIntent().getStringExtra("data");
				JSONObject paramJsonObject = new JSONObject(paramJsonString);
				mInviteArray.add(setMyMap(paramJsonObject));
				showInviteFriend(mInviteArray, true);
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
	}

	/**
	 * Builds a display row from a user JSON object, taking avatar and nickName and storing "id" as
	 * passport. It returns null when that id is already in mInviteMap, so repeat picks are
	 * dropped. If a key is missing, the JSONException is logged and the map is returned with
	 * whatever was put before the failure.
	 */
	private Map<String, String> setMyMap(JSONObject myInfo) {
		Map<String, String> _map = new HashMap<String, String>();
		try {
			if (mInviteMap.containsKey(myInfo.getString("id"))) {
				_map=null;
			}else {
				_map.put("avatar", myInfo.getString("avatar"));
				_map.put("nickName", myInfo.getString("nickName"));
				_map.put("passport", myInfo.getString("id"));
			}
		} catch (Exception e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return _map;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. The four date fields share one branch, and the four
		// sign-up toggles share another.
		int temp = v.getId();
		switch (temp) {
		case R.id.layInviteFriend:
			Intent intent = new Intent(this, InviteGameFriendActivity.class);
			intent.putExtra("type", InviteGameFriendActivity.CREATE_INVITE);
			intent.putExtra("userId", Setting.getUserId());
			startActivityForResult(intent, INVITEFRIEND);
			break;
		case R.id.txtPeopleNumMinus:
			// Decrementing stops at 1: for example, "3" becomes "2", while "1", or anything
			// __peopleNum reads as 0, gives the alert. Whatever was typed is overwritten by the
			// new number.
			int _minusNum = __peopleNum();
			if (_minusNum > 1) {
				mEditPeopleNum.setText(String.valueOf(_minusNum -1));
				__updateActivityMap("limitCount", String.valueOf(_minusNum -1));
			} else {
				DialogUtil.alert(this, "提示", "目标人数应大于0!");
			}
			break;
		case R.id.txtPeopleNumAdd:
			int _addNum = __peopleNum();
			// Incrementing stops at 99, so "99" stays as it is; this matches __validate, which
			// rejects counts longer than two digits.
			if (_addNum<99) {
				mEditPeopleNum.setText(String.valueOf(_addNum + 1));
				__updateActivityMap("limitCount", String.valueOf(_addNum + 1));
			}
			break;
		case R.id.txtSportType:
			__getGameType();
			break;
		case R.id.layGameAds:
			// Passes the current place text and coordinates to the picker; the picked place comes
			// back under CREATEADS.
			Intent addressIntent = new Intent(this, AddressActivity.class);
			addressIntent.putExtra("type", AddressActivity.MAPADS);
			addressIntent.putExtra("address", mTxtGameAds.getText().toString());
			addressIntent.putExtra("latitude", mLatitude);
			addressIntent.putExtra("longitude", mLongitude);
			
			startActivityForResult(addressIntent, CREATEADS);
			break;
		case R.id.txtGameStartDate:
		case R.id.txtGameRegStartDate:
		case R.id.txtGameRegEndDate:
		case R.id.txtGameEndDate:
			// The picker title is chosen by which of the four date fields was tapped.
			String title = "";
			 if(temp == R.id.txtGameStartDate) {
				 title = "开始时间";
			 }else if(temp == R.id.txtGameEndDate) {
				 title = "结束时间";
			 } else if(temp == R.id.txtGameRegEndDate) {
				 title = "报名截至时间";
			 }else if(temp == R.id.txtGameRegStartDate) {
				 title = "报名开始时间";
			 }
			Intent dateIntent = new Intent(this, GetDateTimeActivity.class);
			// The tapped view's id goes out as "id". onActivityResult reads an "id" extra from the
			// result to choose which field to fill.
			dateIntent.putExtra("id", v.getId());
			String value = ((TextView) v).getText().toString();
			String[] date = { "", "" };
			// Text longer than five characters is split at spaces, with the first part sent as the
			// date and the second as the time. Shorter text, such as an empty field, sends both as
			// empty strings.
			if (value.length() > 5) {
				date = value.split(" ");
			}
			dateIntent.putExtra("date", date[0]);
			dateIntent.putExtra("time", date[1]);
			// All four current date values are sent as well, whichever field is being edited.
			dateIntent.putExtra("begin_time", mTxtGameStartDate.getText().toString().trim());
			dateIntent.putExtra("end_time", mTxtGameEndDate.getText().toString().trim());
			dateIntent.putExtra("reg_begin_time", mTxtGameRegStartDate.getText().toString().trim());
			dateIntent.putExtra("reg_end_time", mTxtGameRegEndDate.getText().toString().trim());
			dateIntent.putExtra("title", title);
			dateIntent.putExtra("type", GetDateTimeActivity.ACTIVITY);
			startActivityForResult(dateIntent, CREATEDATE);
			break;
		case R.id.txtGamePrice:
			// Price is edited in an inline text dialog, and "price" is the key that
			// __updateActivityMap records.
			__textView("人均费用", R.id.layGamePrice, "price", mTxtGamePrice);
			break;
		case R.id.imgIsChecked:
			// Flips the needs-approval toggle between "1" and "0" and swaps its switch image; the
			// tag value is what gets sent.
			if (mImgIsChecked.getTag(R.id.key).toString().equals("1")) {
				mImgIsChecked.setTag(R.id.key, "0");
				mImgIsChecked.setImageResource(R.drawable.personal_myswitchoff);
				__updateActivityMap("needCheck", "0");
			} else {
				mImgIsChecked.setTag(R.id.key, "1");
				mImgIsChecked.setImageResource(R.drawable.personal_myswitch);
				__updateActivityMap("needCheck", "1");
			}
			break;
		case R.id.imgCheckName:
		case R.id.imgCheckGender:
		case R.id.imgCheckPhone:
		case R.id.imgCheckCard:
			// Each sign-up field toggle flips its own tag and image. The branch below maps the
			// view to its server field name, so modify mode records only that one field.
			if (v.getTag(R.id.key).toString().equals("1")) {
				v.setTag(R.id.key, "0");
				((ImageView) v)
						.setImageResource(R.drawable.lanuch_appoint_press_grey);
			} else {
				v.setTag(R.id.key, "1");
				((ImageView) v)
						.setImageResource(R.drawable.lanuch_appoint_press_orange);
			}
			if (temp==R.id.imgCheckName) {
				__updateActivityMap("field_trueName", v.getTag(R.id.key).toString());
			}else if (temp==R.id.imgCheckGender) {
				__updateActivityMap("field_gender", v.getTag(R.id.key).toString());
			}else if (temp==R.id.imgCheckPhone) {
				__updateActivityMap("field_mobile", v.getTag(R.id.key).toString());
			}else if (temp==R.id.imgCheckCard) {
				__updateActivityMap("field_certificateNum", v.getTag(R.id.key).toString());
			}
			break;
		case R.id.imgSubmitMsg:
			if (mType==TYPE_ADD || mType == TYPE_ADDBYFRIEND) {
				// Submit is hidden during create so a second tap cannot publish twice. Every
				// failing path shows it again: an empty field in __setMapValue, a count outside 1..99, or
				// a server error. In modify mode it stays visible.
				v.setVisibility(View.INVISIBLE);
				__createActivity();
			}else if (mType==TYPE_MODIFY) {
				__updateActivity(updateMap);
			}
			
			break;
		case R.id.layAppoinmentFriend://删除好友
			// Removes a friend from the invite: the avatar view is hidden and its id, stored in
			// the view tag by showInviteFriend, is dropped from mInviteMap, so that friend is left
			// out of the invitation. mInviteArray keeps the row.
			v.setVisibility(View.GONE);
			mInviteMap.remove(v.getTag(R.id.key).toString());
			break;
		default:
			break;
		}
	}
    /**
     * 将好友头像等信息 显示在 layout上
     * @param arry 要显示的好友头像等信息的 map 数组
     * @param bchange 是否可以删除
     */
	private void showInviteFriend(
			ArrayList<Map<String, String>> arry, boolean bchange) {
		// Inflates one avatar item per row and appends it to the strip. Existing items are not
		// cleared, so repeated calls add to what is already shown.
		int i = 0, _l = arry.size();
		Map<String, String> _itemMap;
		String userid;
		while (i < _l) {
			_itemMap = arry.get(i);
			userid = _itemMap.get("passport");
			RelativeLayout _viewItem = (RelativeLayout) View.inflate(this,
					R.layout.create_activitypage_avataritem, null);
			ImageView cancelFrend = (ImageView) _viewItem
					.findViewById(R.id.imgCancelFriend);
			View _layAppoinmentFriend=_viewItem.findViewById(R.id.layAppoinmentFriend);
			// The avatar URL is the image server base from Setting joined to the row's avatar
			// path.
			mImageLoader
					.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY)
							+ _itemMap.get("avatar"),
							(ImageView) _viewItem.findViewById(R.id.imgFriendAvatar));
			((TextView) _viewItem.findViewById(R.id.txtFriendName))
					.setText(_itemMap.get("nickName"));
			mLayShowInviteFriend.addView(_viewItem);
			// Only removable rows register their id in mInviteMap and get a click handler. The
			// handler sits on the item's layAppoinmentFriend view, which is tagged with the id
			// that onClick's delete branch reads.
			if (!bchange) {
				cancelFrend.setVisibility(View.GONE);
			}else {
				mInviteMap.put(userid, userid);
				_layAppoinmentFriend.setTag(R.id.key, userid);
				_layAppoinmentFriend.setOnClickListener(this);
			}
			i++;
		}
	}

    /**
     * Builds the publish request from the form and stops at the first problem, checking in this
     * order: count present, count valid from 1 to 99, sport type, name, place, start date, price.
     * Each failed __setMapValue has already shown its alert and made the submit button visible
     * again.
     */
    private void __createActivity() {
        Map<String, String> map = new HashMap<String, String>();
        if (__setMapValue(map, "limitCount", mEditPeopleNum.getText().toString()
                .trim(), "请填写报名最大人数！")) {
            if (!__checkCount(mEditPeopleNum.getText().toString().trim())) {
                mImgSubmitMsg.setVisibility(View.VISIBLE);
                return;
            }
            if (__setMapValue(map, "sportTypeId", mSportTypeId, "请选择运动类型！")) {
                if (__setMapValue(map, "name", mEditGameTitle.getText().toString()
                        .trim(), "请输入约赛名称！")
                        && __setMapValue(map, "place",
                        mTxtGameAds.getText().toString().trim(), "请选择约赛地点！")) {
                    // Region, longitude and latitude are sent without checks. They come from the
                    // last address picker result or keep their defaults, "1" and "0.0".
                    map.put("regionId", mDistrictId);
                    map.put("longitude", mLongitude+"");
                    map.put("latitude", mLatitude+"");
                    if (__setMapValue(map, "startDate", mTxtGameStartDate
                            .getText().toString().trim(), "请选择约赛开始时间！")
                            && __setMapValue(map, "price", mTxtGamePrice.getText()
                            .toString().trim(), "请填写人均消费！")) {
                        // Description, end date and registration end are not checked here and may
                        // be sent empty.
                        map.put("description", mEditGameDes.getText().toString()
                                .trim());
                        map.put("endDate", mTxtGameEndDate.getText().toString()
                                .trim());
                        //报名开始时间
                        String _regBeginDate = mTxtGameRegStartDate.getText()
                                .toString().trim();
                        // A registration start shorter than five characters, such as an empty
                        // field, is replaced with the current time as formatted by
                        // DateTimeUtil.getYMDHMByTime.
                        if (_regBeginDate.length() < 5) {
                            _regBeginDate = DateTimeUtil
                                    .getYMDHMByTime(System
                                            .currentTimeMillis());
                        }
                        map.put("regBeginDate",_regBeginDate );
                        map.put("regEndDate", mTxtGameRegEndDate.getText()
                                .toString().trim());
                        // Each toggle tag is sent as "0" or "1".
                        map.put("needCheck", mImgIsChecked.getTag(R.id.key).toString());
                        map.put("field_trueName", mImgCheckName.getTag(R.id.key)
                                .toString());
                        map.put("field_gender", mImgCheckGender.getTag(R.id.key)
                                .toString());
                        map.put("field_mobile", mImgCheckPhone.getTag(R.id.key)
                                .toString());
                        map.put("field_certificateNum", mImgCheckCard
                                .getTag(R.id.key).toString());
                        // The callback dismisses the loading dialog on both success and failure.
                        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "处理中...");
                        myPage.PublishActivity(getNetcallTag(), prepareCallBack(new ICallback() {

							@Override
							public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
								if (retCode == 200) {
									// Invitations go out only after publishing succeeds, because
									// they need the new id from the response. The recipient list
									// is the map's values joined: for ids 12 and 34, toString
									// gives "[12, 34]", which becomes "12, 34" once the brackets
									// are removed. The order follows the HashMap and is not fixed.
									if (mInviteMap.size() > 0) {
										String activityid = response.getString("id");
										String mGameName = response.getString("name");
										String sid = mInviteMap.values().toString().replace("[", "")
												.replace("]", "");
										sendToInvite(activityid, "赛友\"" + Setting.getLoginName()
												+ "\"邀请您参加约赛--\"" + mGameName + "\"",
												"一起去参加这个约赛吧......", sid);
									}
									Toast.makeText(ActivityEditorActivity.this, "约赛发布成功！", Toast.LENGTH_SHORT)
											.show();
									// Returns RESULT_OK to the starting activity before closing.
									setResult(Activity.RESULT_OK);
									finish();
								} else {
									String err = ErrorUtil.getNetError(response, "约赛发布失败");
									Toast.makeText(ActivityEditorActivity.this, err,
											Toast.LENGTH_SHORT).show();
									mImgSubmitMsg.setVisibility(View.VISIBLE);
								}
								MyDialog.dismiss();

							}
						}), map);
                    }
                }
            }
        }
    }

    /**
     * 发送邀请好友的信息
     *
     * @param activityId 约赛的id
     * @param title     邀请的字符串
     * @param content   邀请的字符串
     * @param users     要邀请的用户
     */
    private void sendToInvite(String activityId, String title, String content, String users) {
        // Shows a loading dialog and dismisses it when the call returns, whatever the result code.
        // The call's argument order puts users before content, unlike this method's own
        // parameters.
        final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中..."); //$NON-NLS-1$
        myPage.SendActivityInvitation(getNetcallTag(), prepareCallBack(new ICallback() {

            @Override
            public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
                MyDialog.dismiss();
            }
        }), activityId, title, users, content);
    }
    /**
     * 给 key 赋值 value 如果value的值是空的，就提示 msg 
     * @param map
     * @param key
     * @param value
     * @param msg
     * @return
     */
    private boolean __setMapValue(Map<String, String> map,String key,String value,String msg){
    	boolean result=true;
    	// Only an exactly empty string fails; callers pass trimmed text, so blank input fails too.
    	// On failure the submit button is shown again, so the user can retry after the alert.
    	if (!value.equals("")) {
			map.put(key, value);
		}else {
			mImgSubmitMsg.setVisibility(View.VISIBLE);
			result=false;
			DialogUtil.alert(this, "提示", msg);
		}
    	
    	return result;
    }

	/**
	 * Opens a dialog with a free-text field. On confirm, the text is checked by __validate for the
	 * given layout id and, only if it passes, written to result and recorded under key. Cancel
	 * leaves the field unchanged.
	 */
	private void __textView(String title, final int type, final String key,
			final TextView result) {
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		/** 软键盘的完成键 */
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		builder.setTitle(title).setView(input);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString();
				// An empty price is taken as "0", so a blank entry confirms as zero rather than
				// failing validation.
				if ((R.id.layGamePrice == type) && value.trim().equals("")) {
					value = "0";
				}
				if (__validate(type, value)) {
					result.setText(value);
					__updateActivityMap(key, value);
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		final Dialog dialog = builder.create();
		// Forces the soft keyboard to show once the input gains focus.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Shows a dialog holding a spinner preselected at firstPos. On confirm, the chosen name is
	 * mapped back to its id through mySprotsType, stored in mSportTypeId and recorded under key.
	 * Because it writes mSportTypeId directly, it only fits the sport type list.
	 */
	private void __spinnerView(String title,final String key,
			ArrayAdapter<String> adapter,final TextView result,int firstPos) {
		final Spinner input=new Spinner(this);
		input.setAdapter(adapter);
		input.setSelection(firstPos, true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setView(input);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getSelectedItem().toString();
				result.setText(value);
				mSportTypeId=mySprotsType.get(value);
				__updateActivityMap(key, mSportTypeId);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Checks a value for the field identified by a layout id; ids other than the two handled here
	 * pass. A count must be digits, at most two characters long and not negative: "0" and "7"
	 * pass, while "100" and an empty string fail with an alert. The lower bound of 1 is left to
	 * __checkCount.
	 */
	@SuppressLint("NewApi")
	private boolean __validate(int type, String value) {
		String s = value.trim();
		if (R.id.layGameMaxNum == type) {
			boolean result = false;
			if (!s.isEmpty()) {
				result = RegexUtils.checkDigit(s);
			}
			// The length check returns before parseInt is reached, so a long digit string cannot
			// overflow it.
			if (s.length() > 2) {
				DialogUtil.alert(this, "限定人数格式不正确", "请输入正确的限定人数(数字),不得超过2位数",
						null);
				return false;
			}
			if (!result || Integer.parseInt(s) < 0) {
				DialogUtil.alert(this, "限定人数格式不正确", "请输入正确的限定人数(数字)",
						null);
				return false;
			}
		}
		// A price must pass RegexUtils.checkDecimals and lie between 0 and 100000 inclusive; an
		// empty value fails.
		if (R.id.layGamePrice == type) {
			boolean result = true;
			if (!s.isEmpty() && !s.equals("")) {
				result = RegexUtils.checkDecimals(s);
			} else {
				result = false;
			}
			// A price that fails the pattern returns false without an alert, so the value is not
			// written.
			if (!result) {
				return false;
			} else {
				if (Double.parseDouble(s) < 0) {
					DialogUtil.alert(this, "人均消费格式不正确", "请输入正确的人均消费(数字)",
							null);
					return false;
				}
				if (Double.parseDouble(s) > 100000) {
					DialogUtil.alert(this, "人均消费不正确", "请输入正确的人均消费",
							null);
					return false;
				}
			}
		}
		return true;
	}

	/** The count typed so far; 0 when the field is empty (or too long to be a count). */
	private int __peopleNum() {
		String s = mEditPeopleNum.getText().toString().trim();
		// Requiring a length under five keeps parseInt within int range: "12" gives 12, and
		// "12345" gives 0.
		return RegexUtils.checkDigit(s) && s.length() < 5 ? Integer.parseInt(s) : 0;
	}

	/** The target count must be a number from 1 to 99; an alert tells what is wrong. */
	private boolean __checkCount(String count) {
		// Runs before both publish and update. "0" passes __validate but stops here, while "05"
		// parses to 5 and passes.
		if (!__validate(R.id.layGameMaxNum, count))
			return false;
		if (Integer.parseInt(count) < 1) {
			DialogUtil.alert(this, "提示", "目标人数应大于0！");
			return false;
		}
		return true;
	}

	/**
	 * Fetches the type list on every tap and opens the spinner dialog when the response arrives.
	 * Names appear in response order, with the first one preselected.
	 */
	private void __getGameType() {
		myPage.GetActivityTypeList(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						JSONArray sportTypes = response
								.getJSONArray("sportTypes");
						List<String> data = new ArrayList<String>();
						int _l = sportTypes.length();
						for (int i = 0; i < _l; i++) {
							JSONObject item = (JSONObject) sportTypes.get(i);
							// Each name is both shown in the list and mapped to its id, for
							// __spinnerView to look up.
							data.add(item.getString("name"));
							mySprotsType.put(item.getString("name"),
									item.getString("id"));
						}
						// 适配器
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								ActivityEditorActivity.this,
								android.R.layout.simple_spinner_item, data);
						__spinnerView("运动类型", "sportTypeId", adapter, mTxtSportType, 0);
					}
				}));
	}
	/**
	 * 更新需要修改的约赛
	 * @param key
	 * @param value
	 */
	private void __updateActivityMap(String key,String value){
		// Records a change only in modify mode. A later edit to the same key replaces the earlier
		// value, so only the latest one is sent.
		if (mType==TYPE_MODIFY) {
			if (updateMap.containsKey(key)) {
				updateMap.remove(key);
			}
			updateMap.put(key, value);
		}
	}
	
	/**
	 * Completes the update request. limitCount always comes from the field, because typing a count
	 * does not go through __updateActivityMap. Sign-up toggles not touched this session are filled
	 * from their current tags, and activityId names the record. needCheck and the other fields are
	 * sent only if they changed.
	 */
	private void __updateActivity(Map<String, String> map){
		if (mType==TYPE_MODIFY) {
			// The count check runs before the loading dialog, so an early return leaves no dialog
			// open.
			if (!__checkCount(mEditPeopleNum.getText().toString().trim())) {
				return;
			}
			final Dialog MyDialog= DialogUtil.showLoadingDialog(this, "更新中...");
			// The map is updateMap itself, so these additions stay in it after a failed attempt
			// and are overwritten on the next one.
			map.put("limitCount", mEditPeopleNum.getText().toString()
					.trim());
			if (!map.containsKey("field_trueName")) {
				map.put("field_trueName", mImgCheckName.getTag(R.id.key)
						.toString());
			}
			if (!map.containsKey("field_gender")) {
				map.put("field_gender", mImgCheckGender.getTag(R.id.key)
						.toString());
			}
			if (!map.containsKey("field_mobile")) {
				map.put("field_mobile", mImgCheckPhone.getTag(R.id.key)
						.toString());
			}
			if (!map.containsKey("field_certificateNum")) {
				map.put("field_certificateNum", mImgCheckCard
						.getTag(R.id.key).toString());
			}
			map.put("activityId", mActivityId);
			myPage.modifyActivity(getNetcallTag(), prepareCallBack(new ICallback() {
				
				@Override
				public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
					if (retCode==200) {
						Toast.makeText(ActivityEditorActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
						// Finishes without setting a result, unlike the publish path.
						finish();
					}else {
						String err=ErrorUtil.getNetError(response, "更新失败");
						Logger.info(LOGLEVEL, TAG, "error:%s", err);
						Logger.toast(err);
					}
					MyDialog.dismiss();
				}
			}), map);
		}
	}
	/*
	 * 根据 mActivityId 获取约赛的信息并显示
	 */
	private void __setData(){
		// site_geo is expected as "lat,lng". For example, "1.5,2.5" gives latitude 1.5 and
		// longitude 2.5. Without a comma, both stay 0 (GetActivityInfo cannot take null).
		String curGeo = Setting.getItem("site_geo");
		Double longitude = 0.0;
		Double latitude = 0.0;
		if (curGeo.indexOf(",") != -1) {
			String[] items = curGeo.split(",");
			latitude = Double.valueOf(items[0]);
			longitude = Double.valueOf(items[1]) ;
		}
		// Loads the stored record. On success every field and toggle is filled from the response,
		// and the tags set here are what __updateActivity sends for sign-up fields left unchanged.
		// On failure the error is logged and toasted, and the form stays as laid out.
		final Dialog MyDialog =DialogUtil.showLoadingDialog(this, "数据载入中...");
		myPage.GetActivityInfo(getNetcallTag(), prepareCallBack(new ICallback() {
			
			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				if (retCode == 200) {
					mEditGameTitle.setText(response.getString("name"));
					// Date strings pass through RegexUtils.standardTime before they are shown.
					mTxtGameStartDate.setText(RegexUtils.standardTime(response.getString("startDate")));
					mTxtGameEndDate.setText(RegexUtils.standardTime(response.getString("endDate")));
					mTxtGameAds.setText(response.getString("place"));
					mActivityInfo = response.getString("description");
					mEditGameDes.setText(mActivityInfo);
					mEditPeopleNum.setText(response.getString("limitCount"));
					mTxtGamePrice.setText(response.getString("price"));
					mTxtSportType.setText(response.getString("sportTypeName"));
					mTxtGameRegStartDate.setText(RegexUtils.standardTime(response.getString("regBeginDate")));
					mTxtGameRegEndDate.setText(RegexUtils.standardTime(response.getString("regEndDate")));
					// Each of the five int flags equal to 1 sets tag "1" and the on image; any
					// other value, such as 0, sets "0" and the off image.
					mRegNeedCheck=response.getInt("needCheck");
					mRegTrueName=response.getInt("field_trueName");
					mRegGender=response.getInt("field_gender");
					mRegMobile=response.getInt("field_mobile");
					mRegCertificateNum=response.getInt("field_certificateNum");
					// Coordinates and region are kept in fields and passed to the address picker
					// on the next tap.
					mLatitude=response.getDouble("latitude");
					mLongitude=response.getDouble("longitude");
					mDistrictId=response.getString("regionId");
					//needCheck,1:需要审核，0：不需要
					if (mRegNeedCheck==1) {
						mImgIsChecked.setTag(R.id.key, "1");
						mImgIsChecked.setImageResource(R.drawable.personal_myswitch);
					}else {
						mImgIsChecked.setTag(R.id.key, "0");
						mImgIsChecked.setImageResource(R.drawable.personal_myswitchoff);
					}
					//field_trueName	报名时是否填写真实姓名（0：不需要 1：必填）
					if (mRegTrueName==1) {
						mImgCheckName.setTag(R.id.key, "1");
						mImgCheckName.setImageResource(R.drawable.lanuch_appoint_press_orange);
					}else {
						mImgCheckName.setTag(R.id.key, "0");
						mImgCheckName.setImageResource(R.drawable.lanuch_appoint_press_grey);
					}
					//field_gender	报名时是否填写性别（0：不需要 1：必填）
					if (mRegGender==1) {
						mImgCheckGender.setTag(R.id.key, "1");
						mImgCheckGender.setImageResource(R.drawable.lanuch_appoint_press_orange);
					}else {
						mImgCheckGender.setTag(R.id.key, "0");
						mImgCheckGender.setImageResource(R.drawable.lanuch_appoint_press_grey);
					}
					//field_mobile	报名时是否填写联系方式（0：不需要 1：必填）
					if (mRegMobile==1) {
						mImgCheckPhone.setTag(R.id.key, "1");
						mImgCheckPhone.setImageResource(R.drawable.lanuch_appoint_press_orange);
					}else {
						mImgCheckPhone.setTag(R.id.key, "0");
						mImgCheckPhone.setImageResource(R.drawable.lanuch_appoint_press_grey);
					}
					//field_certificateNum	报名时是否填写证件信息（0：不需要 1：必填）
					if (mRegCertificateNum==1) {
						mImgCheckCard.setTag(R.id.key, "1");
						mImgCheckCard.setImageResource(R.drawable.lanuch_appoint_press_orange);
					}else {
						mImgCheckCard.setTag(R.id.key, "0");
						mImgCheckCard.setImageResource(R.drawable.lanuch_appoint_press_grey);
					}
				}else {
					String err=ErrorUtil.getNetError(response, "载入失败");
					Logger.info(LOGLEVEL, TAG, "error:%s", err);
					Logger.toast(err);
				}
				MyDialog.dismiss();
			}
		}), mActivityId, longitude, latitude);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Results other than RESULT_OK, such as a back press, leave the form unchanged.
		if (Activity.RESULT_OK == resultCode) {
			Bundle extras = intent.getExtras();
			switch (requestCode) {
			case CREATEDATE:
				// The "id" extra is the view id that onClick sent. The matching field shows the
				// returned text, and modify mode records it under the server field name.
				int id = extras.getInt("id");
				String data = extras.getString("data");
				if (id == R.id.txtGameStartDate) {
					mTxtGameStartDate.setText(data);
					__updateActivityMap("startDate", data);
				} else if (id == R.id.txtGameEndDate) {
					mTxtGameEndDate.setText(data);
					__updateActivityMap("endDate", data);
				}else if (id == R.id.txtGameRegStartDate) {
					mTxtGameRegStartDate.setText(data);
					__updateActivityMap("regBeginDate", data);
				}else if (id == R.id.txtGameRegEndDate) {
					mTxtGameRegEndDate.setText(data);
					__updateActivityMap("regEndDate", data);
				}
				break;
			case CREATEADS:
				// The picked place supplies its name, coordinates and region id; in modify mode
				// all four are recorded together.
				String _name = extras.getString("name");
				mLongitude = extras.getDouble("longitude");
				mLatitude = extras.getDouble("latitude");
				String _id=extras.getString("id");
				mDistrictId = _id;
				mTxtGameAds.setText(_name);
				if (mType==TYPE_MODIFY) {
					__updateActivityMap("place", _name);
					__updateActivityMap("regionId",mDistrictId );
					__updateActivityMap("latitude", mLatitude+"");
					__updateActivityMap("longitude", mLongitude+"");
				}
				break;
			case INVITEFRIEND:
				// The friend picker returns one string of JSON objects joined by a separator
				// literal. Each piece is parsed in turn; a parse failure is logged and stops at
				// that piece, keeping the ones parsed before it.
				String[] _arryString = extras.getString("mapUser").split(
						",spppp0,");
				ArrayList<JSONObject> _userArray = new ArrayList<JSONObject>();
				int i = 0, _l = _userArray.size();
				try {
					_l = _arryString.length;
					while (i < _l) {
						_userArray.add(new JSONObject(_arryString[i]));
						i++;
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				}
				// Rows are rebuilt from this result only, and setMyMap drops ids already in
				// mInviteMap. For example, if friend 7 is already invited and the result holds 7
				// and 9, only 9 is added, and showInviteFriend appends that one avatar to the
				// strip.
				mInviteArray = new ArrayList<Map<String, String>>();
				i = 0;
				_l = _userArray.size();
				Map<String, String> _map;
				while (i < _l) {
					_map = setMyMap(_userArray.get(i));
					if (_map!=null) {
						mInviteArray.add(_map);
					}
					i++;
				}
				showInviteFriend(mInviteArray, true);
				break;
			default:
				break;
			}
		}

	}
}
