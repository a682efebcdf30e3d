/*
 * Shows three privacy switches as ImageViews whose tag holds "1" for on and "0" for off, and keeps
 * them in step with the server's user preferences. onCreate sets every tag to "0". getPrivacy then
 * loads the preferences through MyPage behind a loading dialog and sets each switch from the
 * returned "user" object. A tap flips the switch at once and sends the new value under that
 * switch's preference key. If the call reports an error, the switch is put back to its earlier
 * tag.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPrivacyActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String TAG = "SettingPrivacyActivity";
	public static final int LOGLEVEL = 4;
	private ImageView mImgPHistory; // '隐藏个人赛事拟合'开关按钮
	private ImageView mImgPAge; // '隐藏个人年龄'开关按钮
	private ImageView mImgPCharCheck; // '聊天需关注'开关按钮
	private MyPage mMyPage = new MyPage();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_setting_privacy);
		__initView();
		__initEvent();
		getPrivacy();
	}

	private void __initView() {
		setTopBarBack("隐私设置"); // 隐私设置, 切换状态默认为0关闭
		mImgPHistory = (ImageView) findViewById(R.id.imgPHistory);
		mImgPHistory.setTag("0");
		mImgPAge = (ImageView) findViewById(R.id.imgPAge);
		mImgPAge.setTag("0");
		mImgPCharCheck = (ImageView) findViewById(R.id.imgPCharCheck);
		mImgPCharCheck.setTag("0");
	}

	private void __initEvent() {
		mImgPHistory.setOnClickListener(this);
		mImgPAge.setOnClickListener(this);
		mImgPCharCheck.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgPAge:
			// Each switch maps to one server preference key, and all three share updatePHistory.
			updatePHistory(v, "hideAge");
			break;
		case R.id.imgPHistory:
			updatePHistory(v, "hidePrivacy");
			break;
		case R.id.imgPCharCheck:
			updatePHistory(v, "needFollowBeforeChat");
			break;
		}
	}

	/**
	 * 初始化，判断是否开启隐私设置
	 */
	private void getPrivacy() {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据加载中...");
		mMyPage.GetUserPreference(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						try {
							// A missing "user" object or key throws; the catch logs it and the
							// switches keep their "0" defaults, while finally still closes the
							// dialog.
							JSONObject obj = response.getJSONObject("user");
							switchImg(mImgPAge, obj.getString("hideAge")); // 是否隐藏年龄
							switchImg(mImgPHistory,
									obj.getString("hidePrivacy")); // 是否隐藏个人赛事拟合
							switchImg(mImgPCharCheck,
									obj.getString("needFollowBeforeChat")); // 是否聊天需要关注
						} catch (Exception e) {
							Logger.error(SettingPrivacyActivity.LOGLEVEL,
									SettingPrivacyActivity.TAG, e);
						} finally {
							MyDialog.dismiss();
						}
					}
				}));
	}

	/**
	 * 设置原始状态
	 * 
	 * @param thisView
	 * @param preference
	 */
	private void switchImg(ImageView thisView, String preference) {
		// Only the exact string "1" means on; any other value, such as "0" or "true", shows the
		// off image.
		if (preference.equals("1")) {
			thisView.setTag("1");
			thisView.setImageResource(R.drawable.personal_myswitch);
		} else {
			thisView.setTag("0");
			thisView.setImageResource(R.drawable.personal_myswitchoff);
		}
	}

	/**
	 * 设置用户隐私
	 * 
	 * @param thisView
	 * @param op
	 */
	private void updatePHistory(View thisView, final String op) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据更新中...");
		final ImageView switchView = (ImageView) thisView;
		// The tag from before the flip is kept so that an error can restore it through switchImg.
		final String previous = thisView.getTag().toString();
		// The switch flips before the request, so the screen shows the new state while the call is
		// pending; for example a tag of "0" becomes "1", and "1" is sent.
		if (thisView.getTag().toString().equals("0")) {
			thisView.setTag("1");
			((ImageView) thisView).setImageResource(R.drawable.personal_myswitch);
		} else {
			thisView.setTag("0");
			((ImageView) thisView).setImageResource(R.drawable.personal_myswitchoff);
		}
		// The last two arguments are the preference key and the tag, read after the flip above.
		mMyPage.UpdateUserPreference(getNetcallTag(),
				prepareCallBack(new ICallback() {
					@Override
					public void handle(int retCode, boolean error,
							JSONObject response) throws JSONException {
						// The callback closes the dialog, and on an error the switch returns to
						// its previous state.
						if (error) {
							switchImg(switchView, previous);
						}
						MyDialog.dismiss();
					}
				}), op, thisView.getTag().toString());
	}
}
