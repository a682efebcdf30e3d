/*
 * Shows the signed-in user's profile and lets each field be edited in place. onCreate finds the
 * views, wires a click listener on every row, then calls getProfile and fills the text views,
 * keeping the raw location string for the address screen. Tapping a row opens a text, spinner or
 * date dialog, and confirming it goes through __updateProfile, which sends one field and, on
 * status 200, stores it with Setting and updates the row. The address row and the avatar picker
 * return through onActivityResult. The avatar flow in AvatarChanger ends by saving the new profile
 * path and calling drawAvatar.
 */
package com.dalvatra.iyuesai.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DensityUtil;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.ErrorUtil;
import com.dalvatra.iyuesai.helper.FileUtil;
import com.dalvatra.iyuesai.helper.ImageUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.helper.UploadUtil;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every profile row and the avatar, so onClick dispatches on the clicked
 * view's id.
 */
public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTxtNickName, mTxtBirthday, mTxtSex, mTxtWeight, mTxtMobile, mTxtAddress, mTxtEmail;
	private ImageView mImgAvatar;
	/**
	 * Used for both the initial getProfile call and every single-field updateProfile call.
	 */
	private LoginNRegister mLoginReg = new LoginNRegister();
	/**
	 * Created on each avatar tap, or in onActivityResult when a picture result arrives while it is
	 * still null.
	 */
	private AvatarChanger mAvatarChanger;
	private static final int LOGLEVEL = 4;
	private TextView mAction;
	private MyPage mMyPage = new MyPage();
	private View mRootView;
	/**
	 * Request code for AddressActivity; onActivityResult tells it apart from the picture request
	 * codes 10231 to 10233.
	 */
	private static final int SET_ADDRESS = 1;
	private static final String TAG = "MyInfoActivity";
	/**
	 * Static, assigned in onCreate and read by drawAvatar, so drawAvatar must not run before
	 * onCreate.
	 */
	public static SharedPreferences setting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_infomation);
		// Must come before __getData, because __getData ends by calling drawAvatar, which reads
		// this preference object.
		setting = Setting.getSettings();
		__initView();
		__initEvent();
		__getData();
	}

	private void __initView() {
		setTopBarBack("个人信息");

		mRootView = findViewById(R.id.layRoot);

		mTxtNickName = (TextView) findViewById(R.id.txtNickName);
		mTxtSex = (TextView) findViewById(R.id.txtSex);
		mTxtBirthday = (TextView) findViewById(R.id.txtBirthday);
		mTxtWeight = (TextView) findViewById(R.id.txtWeight);
		mTxtMobile = (TextView) findViewById(R.id.txtMobile);
		mTxtAddress = (TextView) findViewById(R.id.txtAddress);
		mTxtEmail = (TextView) findViewById(R.id.txtEmail);
		mImgAvatar = (ImageView) findViewById(R.id.imgAvatar);
	}

	private void __initEvent() {
		findViewById(R.id.layNickName).setOnClickListener(this);
		findViewById(R.id.laySex).setOnClickListener(this);
		findViewById(R.id.layBirthday).setOnClickListener(this);
		findViewById(R.id.layWeight).setOnClickListener(this);
		findViewById(R.id.layMobile).setOnClickListener(this);
		findViewById(R.id.layEmail).setOnClickListener(this);
		findViewById(R.id.layAddress).setOnClickListener(this);

		mImgAvatar.setOnClickListener(this);
	}

	private void __getData() {
		// The loading dialog is dismissed on both the normal path and the exception path of the
		// callback, so a malformed response cannot leave it on screen.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mLoginReg.getProfile(getNetcallTag(), prepareCallBack(new ICallback() {

			@Override
			public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
				try {
					JSONObject user = object.getJSONObject("user");
					mTxtNickName.setText(user.has("nickName") ? user.getString("nickName") : "");
					mTxtSex.setText(user.has("gender") ? user.getString("gender") : "");
					mTxtEmail.setText(user.has("email") ? user.getString("email") : "");
					// Strips a trailing zero fraction for display, e.g. "55.00" becomes "55" while
					// "55.50" is kept.
					mTxtWeight.setText(user.has("weight") ? user.getString("weight").replace(".00", "") : "");
					mTxtBirthday.setText(user.has("birthDay") ? user.getString("birthDay") : "");
					mTxtMobile.setText(user.has("mobile") ? user.getString("mobile") : "");
					
					// The raw value is kept for __showAddress. split takes a regex, so the pipe is
					// escaped. A value of 3 characters or fewer leaves the address text unchanged,
					// and "X|Y|Z" displays as "XY".
					mLocationOri = user.has("location") ? user.getString("location") : "";
					if (mLocationOri.length() > 3) {
						mLocation = mLocationOri.split("\\|");
						mTxtAddress.setText(mLocation[0] + mLocation[1]);
					}
					MyDialog.dismiss();
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
					MyDialog.dismiss();
				}
			}
		}), Setting.getLoginName(), Setting.getPassport());

		// Runs straight away from the cached "profile" preference, without waiting for the network
		// response.
		drawAvatar();
	}

	/**
	 * Pipe-separated parts of the location; only the first two are ever displayed.
	 */
	private String[] mLocation;
	private String mLocationOri="";

	/**
	 * Wraps a string-array resource in a simple spinner adapter for __spinnerView.
	 */
	private ArrayAdapter<String> __getAdapter(int array) {
		String[] data = getResources().getStringArray(array);
		return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.imgAvatar:
			mAvatarChanger = new AvatarChanger(this);
			mAvatarChanger.showChooser();
			break;
		case R.id.layAddress:
			__showAddress();

			break;
		case R.id.layNickName:
			__textView("昵称", R.id.layNickName, mTxtNickName);
			break;
		case R.id.laySex:
			// The last argument is the initial spinner index (0 here and 30 for weight), chosen
			// regardless of the value currently shown.
			__spinnerView("性别", R.id.laySex, __getAdapter(R.array.sex), mTxtSex, 0);
			break;
		case R.id.layWeight:
			__spinnerView("体重(公斤)", R.id.layWeight, __getAdapter(R.array.weight), mTxtWeight, 30);
			break;
		case R.id.layEmail:
			__textView("电子邮箱", R.id.layEmail, mTxtEmail);
			break;
		case R.id.layBirthday:
			__datePicker("生日", R.id.layBirthday, mTxtBirthday);
			break;
		case R.id.layMobile:
			__textView("手机", R.id.layMobile, mTxtMobile);
			break;

		}
	}

	private void __showQRCode() {
		Intent intent = new Intent(this, MyQRCodeActivity.class);
		startActivity(intent);
	}

	private void __showAddress() {

		Intent intent = new Intent(this, AddressActivity.class);
		// Hands over the raw pipe-separated location under the "address" extra; the result comes
		// back as SET_ADDRESS.
		intent.putExtra("address",mLocationOri);
		startActivityForResult(intent, SET_ADDRESS);
	}

	/**
	 * Maps the row id to its server field name, so an id not listed sends an empty map. On success
	 * it saves the field through Setting and, when view is non-null, shows the submitted value.
	 */
	private void __updateProfile(int type, String value, final TextView view) {
		Map<String, String> map = new HashMap<String, String>();
		switch (type) {
		case R.id.layNickName:
			map.put("nickName", value);
			break;
		case R.id.laySex:
			map.put("gender", value);
			break;
		case R.id.layWeight:
			map.put("weight", value);
			break;
		case R.id.layEmail:
			map.put("email", value);
			break;
		case R.id.layBirthday:
			map.put("birthDay", value);
			break;
		case R.id.layMobile:
			map.put("mobile", value);
			break;
		}
		// A final copy so the anonymous callback can pass the same map to Setting.updateUserInfo.
		final Map<String, String> fields = map;
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "更新中...");
		mLoginReg.updateProfile(getNetcallTag(), prepareCallBack(new ICallback() {

			@Override
			public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
				// Only status 200 counts as success. Any other code shows the server's error text,
				// falling back to the generic failure message.
				if (retCode == 200) {
					Logger.toast("更新成功");
					Setting.updateUserInfo(fields);
					if (view != null) {
						view.setText(value);
					}
				} else {
					String err = ErrorUtil.getNetError(response, "更新失败");
					Logger.info(LOGLEVEL, TAG, "error:%s", err);
					Logger.toast(err);
				}
				// Dismissed on both branches, so the loading dialog closes whatever the outcome.
				MyDialog.dismiss();
			}
		}), Setting.getUserId(), Setting.getPassport(), map);
	}

	/**
	 * Nickname and email must be non-empty and pass their regex. Mobile may be empty, which allows
	 * clearing it, but is otherwise checked. Other row types always pass. A failure shows an
	 * alert, returns false, and no update is sent.
	 */
	private boolean __validate(int type, String value) {
		if (R.id.layNickName == type) {
			boolean result = !value.isEmpty() && RegexUtils.checkNickName(value);
			if (!result) {
				DialogUtil.alert(this, "昵称格式不正确", getString(R.string.register_nickname_hint2), null);
				return false;
			}
		}
		if (R.id.layEmail == type) {
			boolean result = !value.isEmpty() && RegexUtils.checkEmail(value);
			if (!result) {
				DialogUtil.alert(this, "邮箱格式不正确", "请输入正确的邮箱格式", null);
				return false;
			}
		}
		if (R.id.layMobile == type) {
			if (!value.isEmpty()) {
				boolean result = RegexUtils.checkMobile(value);
				if (!result) {
					DialogUtil.alert(this, "手机格式不正确", "请输入正确的手机格式", null);
					return false;
				}
			}
		}
		return true;
	}

	private void __datePicker(String title, final int type, final TextView result) {
		try {

			DatePicker input = new DatePicker(this);

			String mDate = result.getText().toString();
			int year, month, date;
			// Text shorter than 3 characters, such as an empty field, starts the picker at today's
			// date. Otherwise the text is read as year-month-day, and the month is made zero-based
			// for DatePicker, e.g. "1990-03-07" gives month 2.
			if (mDate.length() < 3) {
				Calendar calendar = Calendar.getInstance();
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH);
				date = calendar.get(Calendar.DATE);
			} else {
				String[] dates = mDate.split("-");
				year = Integer.valueOf(dates[0]);
				month = Integer.valueOf(dates[1]) - 1;
				date = Integer.valueOf(dates[2]);
			}
			// the tag holds the chosen date as yyyy-MM-dd (month and day zero-padded)
			result.setTag(year + "-" + String.valueOf(month + 1 + 100).substring(1, 3) + "-" + String.valueOf(date + 100).substring(1, 3));

			// The listener rewrites the tag on every change, so the confirm button always reads
			// the latest selection.
			input.init(year, month, date, new DatePicker.OnDateChangedListener() {

				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// Adding 100 and taking two characters zero-pads the value, e.g. monthOfYear 2
					// gives 2+1+100=103, and "103".substring(1,3) is "03".
					result.setTag(year + "-" + String.valueOf(monthOfYear + 1 + 100).substring(1, 3) + "-" + String.valueOf(dayOfMonth + 100).substring(1, 3));
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setView(input);

			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The tag string is sent without going through __validate.
					__updateProfile(type, result.getTag().toString(), result);
					dialog.dismiss();
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			Dialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			// Any failure, such as non-numeric date parts, is logged and no dialog appears.
			Logger.error(LOGLEVEL, TAG, e);
		}
	}

	/**
	 * The input starts empty rather than holding the current value.
	 */
	private void __textView(String title, final int type, final TextView result) {
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		builder.setTitle(title).setView(input);

		// The confirm handler sits in the negative-button slot and cancel in the positive one.
		// Only the confirm handler validates and sends.
		builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (__validate(type, input.getText().toString())) {
					__updateProfile(type, input.getText().toString(), result);
					dialog.dismiss();
				}
			}
		});

		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final Dialog dialog = builder.create();

		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forces the soft keyboard open once the field gains focus, since the dialog
					// would not show it otherwise.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		input.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true on Enter key-down consumes it, so Enter does not insert a line
				// break into the field.
				return KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN;
			}
		});

		dialog.show();
	}

	private void __spinnerView(String title, final int type, final ArrayAdapter<String> adapter, final TextView result, int firstPos) {
		final Spinner input = new Spinner(this);
		input.setAdapter(adapter);
		// The second argument asks the spinner to animate the jump to the initial position.
		input.setSelection(firstPos, true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setView(input);

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The selected item's text is sent exactly as it appears in the resource array.
				__updateProfile(type, input.getSelectedItem().toString(), result);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Drives avatar replacement: a chooser dialog starts a pick or a capture, handleResult crops
	 * the image and uploads the JPEG, and onUploadDone saves the uploaded path as the profile,
	 * re-reads the user and redraws.
	 */
	public class AvatarChanger implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
		final Dialog mdialog;
		private PicturePicker mPicker;
		private Activity mActivity;

		private ImageUtil mImgUtil;
		private View dialogLayout;
		private String mUrl;
		/**
		 * Passed to cropPhoto as the crop size.
		 */
		public static final int AVATA_SIZE = 160;

		public AvatarChanger(Activity activity) {
			mActivity = activity;
			mImgUtil = new ImageUtil();
			mdialog = new AlertDialog.Builder(activity).create();
			dialogLayout = View.inflate(activity, R.layout.pick_picture, null);
			__initEvent();
		}

		public void __initEvent() {

			dialogLayout.findViewById(R.id.layAlbum).setOnClickListener(this);
			dialogLayout.findViewById(R.id.txtCamera).setOnClickListener(this);
			dialogLayout.findViewById(R.id.txtCancel).setOnClickListener(this);
			dialogLayout.findViewById(R.id.txtAlbum).setOnClickListener(this);
		}

		public void showChooser() {
			mdialog.show();

			// The dialog is shown first and only then given the custom layout, sized from the
			// screen dimensions through dip2px.
			dialogLayout.setMinimumWidth(DensityUtil.dip2px(Setting.sScreenWidth));
			dialogLayout.setMinimumHeight(DensityUtil.dip2px(Setting.sScreenHeight));
			mdialog.setContentView(dialogLayout);
		}

		public void handleResult(int requestCode, int resultCode, Intent data) {
			// Codes 10231 and 10232 yield a photo path, which is cropped. Code 10233 yields the
			// cropped bitmap in the "data" extra, which is saved as a JPEG at quality 90 and
			// uploaded as "avatar" with no extra fields. Non-OK results are ignored.
			switch (requestCode) {
			case 10231:
			case 10232:
				if (resultCode == Activity.RESULT_OK) {
					mUrl = mImgUtil.getPhotoPath(mActivity, requestCode, data);
					if (mUrl != null) {
						ImageUtil.cropPhoto(mActivity, Uri.parse("file://" + mUrl), AVATA_SIZE);

					}
				}
				break;
			case 10233:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						ImageUtil.bitmapSave2Jpeg(FileUtil.getRoot() + "files/avatar.jpg", photo, 90);
						String url = FileUtil.getAvatar();
						UploadUtil up = UploadUtil.getInstance();
						up.setOnUploadProcessListener(this);
						up.uploadFile(url, "avatar", new HashMap<String, String>());
					}
				}
				break;
			}

		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// These two ids only close the chooser.
			case R.id.layAlbum:
			case R.id.txtCancel:
				mdialog.dismiss();
				break;
			case R.id.txtAlbum:
				mImgUtil.pickPhoto(mActivity);
				mdialog.dismiss();
				break;
			case R.id.txtCamera:
				mImgUtil.takePhoto(mActivity);
				mdialog.dismiss();
				break;
			}
		}

		@Override
		public void onUploadDone(int responseCode, final String message) {
			// Any code other than UPLOAD_SUCCESS stops here with a failure toast, and the profile
			// is left unchanged.
			if (responseCode != UploadUtil.UPLOAD_SUCCESS) {
				Logger.toast("头像上传失败");
				return;
			}
			Map<String, String> map = new HashMap<String, String>();
			// The upload's returned message becomes the new "profile" field.
			map.put("profile", message);
			final LoginNRegister login = new LoginNRegister();
			login.updateProfile(getNetcallTag(), prepareCallBack(new ICallback() {

				@Override
				public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
					if (retCode == 200) {
						// After the update, checkSSO fetches the user again, and its "profile"
						// value is what gets stored and drawn.
						login.checkSSO(getNetcallTag(), prepareCallBack(new ICallback() {

							@Override
							public void handle(int retCode, boolean error, JSONObject response) throws JSONException {
								Logger.toast("头像上传成功");
								Logger.info(LOGLEVEL, TAG, "upload avatar done %s", message);
								String newAvatar = response.getJSONObject("user").getString("profile");
								Setting.setAvatar(newAvatar);
								// drawAvatar touches the ImageView, so it is posted to the
								// activity's UI thread.
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {

										drawAvatar();
									}
								});
							}
						}), Setting.getPassport());

					} else {
						Logger.toast("头像上传失败");
					}
				}
			}), Setting.getUserId(), Setting.getPassport(), map);
		}

		@Override
		public void onUploadProcess(int uploadSize) {
			Logger.info(LOGLEVEL, TAG, "uploadSize=" + uploadSize);
		}

		@Override
		public void initUpload(int fileSize) {
			Logger.info(LOGLEVEL, TAG, "totalSize=" + fileSize);
		}

		/**
		 * A popup alternative to the dialog, inflating the same pick_picture layout and showing it
		 * centred and shifted 60 pixels left.
		 */
		class PicturePicker {
			private PopupWindow mPopupWindow;
			private View mParent;

			public PicturePicker(View parent, View.OnClickListener listener, int width, int height) {
				View view = LayoutInflater.from(MyApplication.getInstance()).inflate(R.layout.pick_picture, null);
				view.findViewById(R.id.txtCamera).setOnClickListener(listener);
				view.findViewById(R.id.txtCancel).setOnClickListener(listener);
				view.findViewById(R.id.txtAlbum).setOnClickListener(listener);
				mPopupWindow = new PopupWindow(view, width, height);

				mParent = parent;
			}

			public void showModel() {
				mPopupWindow.showAtLocation(mParent, Gravity.CENTER, -60, 0);
			}

			public void hide() {
				mPopupWindow.dismiss();
			}
		}
	}

	/**
	 * Builds the image URL from the cached "profile" preference, swaps ".jpg" for ".png", and
	 * prefixes the image server when the result contains no "http". An empty preference draws
	 * nothing and leaves the current image.
	 */
	public void drawAvatar() {
		String url = setting.getString("profile", "");
		if (!(url.isEmpty())) {
			url = RegexUtils.getImageNewUri(url, "_3_80");
			url = url.replace(".jpg", ".png");
			if (url.indexOf("http") == -1) {
				url = Setting.getServer(Setting.IMAGE_SERVER_KEY) + url;
			}

			MyApplication.getImageLoader().displayImage(url, mImgAvatar);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SET_ADDRESS:
			if (resultCode == RESULT_OK) {
				// Replaces the stored raw location so that the next address edit starts from the
				// new value.
				mLocationOri = data.getStringExtra("address");
				mLocation = mLocationOri.split("\\|");
				mTxtAddress.setText(mLocation[0] + mLocation[1]);
			}
			break;
		case 10231:
		case 10232:
		case 10233:
			// Recreated when null so that picture results can still be handled.
			if (mAvatarChanger == null) {
				mAvatarChanger = new AvatarChanger(this);
			}
			mAvatarChanger.handleResult(requestCode, resultCode, data);
			break;
		}
		// Called after the switch for every request code, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
