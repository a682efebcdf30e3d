/*
 * Lets the user pick between one and seven sport interests from a grid and saves them to the
 * profile. onCreate reads the "type" extra, builds the views, shows a loading dialog and requests
 * the sport type list. The reply is flattened to child entries, sorted by id and handed to
 * InterestAdapter. Selected names live in mIdMap: the adapter reads it to colour each tag, and
 * onClick adds or removes names. Saving joins the map values into one string, sends it with
 * updateProfile, and on a 200 reply copies it into MyPage.sUser and finishes with RESULT_OK.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyImageLoader;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "InterestActivity";
	private static final int LOGLEVEL = 4;
	private static final int CREATE = 0;
	/**
	 * Mode values for the "type" extra. CREATE is first-time setup with a preselected default;
	 * UPDATE edits the interests already stored on the cached user.
	 */
	public static final int UPDATE = 1;

	private GridView mGvMyInterest;
	private InterestAdapter mAdapter;
	private MyImageLoader mImageLoader;

	private Button mBtnHomePage;
	private View mLayShowAlert;
	private TextView mTxtAlertMsg;
	private TextView mTxtOkBtn;
	private ImageView mImgBack;
	private int myType;

	/**
	 * Selected interest names, with each name as both key and value, so a name can be selected
	 * only once. Its size is what onClick holds between 1 and 7.
	 */
	private Map<String, String> mIdMap = new HashMap<String, String>();
	private GamePage mGamePage = new GamePage();
	private TextView mTxtAction;

	final LoginNRegister login = new LoginNRegister();
	/**
	 * Stored interest string with a trailing comma added. It is filled only in UPDATE mode and is
	 * split in showData to preselect items.
	 */
	private String mInterest = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interest);

		// A missing extra falls back to 0, which is CREATE.
		myType = getIntent().getIntExtra("type", 0);

		mImageLoader = MyApplication.getImageLoader();

		__initView();
		__initEvent();

		// The dialog has to exist before __getData, which shows it straight away.
		MyDialog = DialogUtil.createLoadingDialog(this, "数据加载中...");

		__getData();
	}

	private void __initView() {
		mGvMyInterest = (GridView) findViewById(R.id.gvMyInterest);
		mBtnHomePage = (Button) findViewById(R.id.btnHomePage);

		mLayShowAlert = findViewById(R.id.layShowAlert);
		mTxtAlertMsg = (TextView) mLayShowAlert.findViewById(R.id.txtAlertMsg);
		mTxtOkBtn = (TextView) findViewById(R.id.txtOkBtn);

		// Header 继续按钮
		mImgBack = (ImageView) findViewById(R.id.imgBack);
		mTxtAction = (TextView) findViewById(R.id.txtAction);
		// In UPDATE mode the header back and action controls replace the bottom button. txtAction
		// and btnHomePage lead to the same save in onClick.
		if(myType == UPDATE){
			mImgBack.setVisibility(View.VISIBLE);
			mTxtAction.setVisibility(View.VISIBLE);
			mBtnHomePage.setVisibility(View.GONE);
		}
	}

	private void __initEvent() {
		mBtnHomePage.setOnClickListener(this);
		mLayShowAlert.setOnClickListener(this);
		mTxtOkBtn.setOnClickListener(this);
		
		mImgBack.setOnClickListener(this);
		mTxtAction.setOnClickListener(this);
	}

	/**
	 * Shared loading dialog. It is created in onCreate, shown when the request starts, and
	 * dismissed at the end of showData even if parsing failed, or at once when the reply has no
	 * sport types.
	 */
	Dialog MyDialog = null;

	private void __getData() {
		MyDialog.show();
		mGamePage.getSportTypeList(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean netError, JSONObject response) throws JSONException {
				// Flattens the tree: only entries under each type's "childs" become grid items. A
				// type without "childs" adds nothing. A reply without "sportTypes" closes the
				// dialog before the failure is passed on.
				if (!response.has("sportTypes")) {
					MyDialog.dismiss();
				}
				JSONArray sportTypes = response.getJSONArray("sportTypes");
				JSONArray result = new JSONArray();
				int sportTypeCount = sportTypes.length();
				// Example: two types with three and zero children give a three-item result array.
				for (int i = 0; i < sportTypeCount; i++) {
					JSONObject sportType = sportTypes.getJSONObject(i);
					if (sportType.has("childs")) {
						JSONArray childs = sportType.getJSONArray("childs");
						int childCount = childs.length();
						for (int j = 0; j < childCount; j++) {
							JSONObject child = childs.getJSONObject(j);
							result.put(child);
						}
					}
				}
				showData(result);
			}

		}), 0, 1, true);
	}

	/**
	 * Builds the preselected set from the mode, sorts the items and binds the adapter. The dialog
	 * is dismissed at the end whether or not the try block succeeded.
	 */
	private void showData(JSONArray mArray) {
		try {
			// 设置默认兴趣爱好
			if (myType == UPDATE) {
				JSONObject userObj = MyPage.sUser;
				if (userObj.has("interest")) {
					// Example: "跑步,游泳" becomes "跑步,游泳,". Split drops the trailing empty piece, so
					// two names remain.
					mInterest = userObj.getString("interest") + ",";
				}
			}

			// 排序
			class ComparatorUser implements java.util.Comparator {
				@Override
				public int compare(Object arg0, Object arg1) {
					int result;
					try {
						JSONObject user0 = ((JSONObject) arg0);
						JSONObject user1 = ((JSONObject) arg1);
						int id0 = user0.getInt("id");
						int id1 = user1.getInt("id");
						// Sorts ascending by integer id. An entry whose id is missing or not an
						// int compares as equal to any other entry.
						result = (id0 > id1) ? 1 : ((id0 < id1) ? -1 : 0);
					} catch (Exception e) {
						result = 0;
						Logger.error(LOGLEVEL, TAG, e);
					}
					return result;
				}
			}
			ComparatorUser comparator = new ComparatorUser();
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < mArray.length(); i++) {
				list.add(mArray.getJSONObject(i));
			}
			Collections.sort(list, comparator);

			// 设置一个开始Map
			String[] interest = mInterest.split(",");
			// CREATE starts with one entry, so the one-interest minimum already holds before any
			// tap.
			if (myType == CREATE) {
				mIdMap.put("路跑", "路跑");
			} else {
				// Blank pieces are skipped. Names are trimmed, which strips the space left by the
				// ", " separator that updateInterest writes.
				for (int i = 0; i < interest.length; i++) {
					if (interest[i].trim().length() > 0) {
						mIdMap.put(interest[i].trim(), interest[i].trim());
					}
				}
			}
			// The activity is passed as the click listener, so item taps reach onClick.
			mAdapter = new InterestAdapter(this, this);
			mAdapter.initData(list);
			mGvMyInterest.setAdapter(mAdapter);
		} catch (Exception e) {
			Logger.info(LOGLEVEL, TAG, e.getMessage());
		}
		MyDialog.dismiss();
	}

	private void updateInterest() {
		Map<String, String> map = new HashMap<String, String>();
		// Example: values {跑步, 游泳} print as "[跑步, 游泳]", and the replaces leave "跑步, 游泳". Order
		// follows the HashMap's iteration, not the grid.
		map.put("interest", mIdMap.values().toString().replace("[", "").replace("]", ""));
		login.updateProfile(getNetcallTag(), prepareCallBack(new ICallback() {
			@Override
			public void handle(int retCode, boolean netError, JSONObject response) throws JSONException {
				// On any other code nothing is shown and the screen stays open.
				if (retCode == 200) {
					Toast.makeText(InterestActivity.this, "设置成功！", Toast.LENGTH_SHORT)
							.show();

					// Updates the cached user so a later UPDATE visit preselects these names.
					MyPage.sUser.putOpt("interest", map.get("interest"));
					// Only first-time setup goes on to FragmentWrapperActivity.
					if (myType == CREATE) {
						Intent it = new Intent(InterestActivity.this, FragmentWrapperActivity.class);
						it.putExtra("fragmentClass", FragmentWrapperActivity.APPOINTMENT_GAME);
						startActivity(it);
					}
					setResult(RESULT_OK);
					finish();
				}
			}
		}), Setting.getUserId(), Setting.getPassport(), map);
	}

	/**
	 * Inner class, so getView can read mIdMap to choose each item's tag icon.
	 */
	class InterestAdapter extends BaseAdapter {

		private final static String TAG = "InterestAdapter";
		private final static int LOGLEVEL = 4;

		BaseActivity mContext;
		private LayoutInflater inflater;
		boolean isNull = false;
		View.OnClickListener mListener;

		public InterestAdapter(BaseActivity context, View.OnClickListener listener) {
			mContext = context;
			inflater = LayoutInflater.from(context);
			mListener = listener;
		}

		@Override
		public int getCount() {
			return (mArray != null) ? mArray.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			try {
				if (mArray.size() > i)
					return mArray.get(i);
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
			return null;
		}

		@Override
		public long getItemId(int i) {
			// Every item reports id 0. Selection is tracked by name through view tags.
			return 0;
		}

		List<JSONObject> mArray;

		public void initData(List<JSONObject> data) {
			mArray = data;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The holder and the click listener are set up only when a view is inflated. Recycled
			// views reuse both.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.interest_item, parent, false);
				holder = new ViewHolder();
				holder.imgInterestTag1 = (ImageView) convertView.findViewById(R.id.imgInterestTag1);
				holder.imgInterest1 = (ImageView) convertView.findViewById(R.id.imgInterest1);
				holder.layView1 = convertView.findViewById(R.id.layView1);
				holder.txtInterestType1 = (TextView) convertView.findViewById(R.id.txtInterestType1);

				holder.layView1.setOnClickListener(mListener);
				convertView.setTag(holder);
			}

			holder = (ViewHolder) convertView.getTag();
			final JSONObject objectItem = (JSONObject) getItem(position);
			try {
				String name = objectItem.getString("name");

				// The name and "true"/"false" selected tags on layView1 are what onClick reads and
				// toggles.
				holder.layView1.setTag(R.id.name, name);

				if (mIdMap.containsKey(name)) {
					holder.layView1.setTag(R.id.selected, "true");
					holder.imgInterestTag1.setImageResource(R.drawable.login_preference_orange);
				} else {
					holder.layView1.setTag(R.id.selected, "false");
					holder.imgInterestTag1.setImageResource(R.drawable.login_preference_grey);
				}

				holder.txtInterestType1.setText(name);

				String sourceUrl = objectItem.getString("icon");
				// The icon path is appended to the image server base URL.
				mImageLoader.displayImage(Setting.getServer(Setting.IMAGE_SERVER_KEY) + sourceUrl, holder.imgInterest1);
			} catch (Exception e) {
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView imgInterestTag1, imgInterest1;
			View layView1;
			TextView txtInterestType1;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layView1: // 偏好运动点击事件
			String selected = v.getTag(R.id.selected).toString();
			String choicedName = v.getTag(R.id.name).toString();
			// Both values come from the name tag, so the map stores name to name.
			String choicedId = v.getTag(R.id.name).toString();
			if (selected.equals("true")) {
				// Deselecting the last remaining interest is refused and the alert overlay shown
				// instead.
				if (mIdMap.size() <= 1) {
					mTxtAlertMsg.setText("至少要选择一个兴趣爱好！");
					mLayShowAlert.setVisibility(View.VISIBLE);
					return;
				} else {
					mIdMap.remove(choicedName);
				}
				// The tag and icon are changed on the tapped view directly, with no adapter
				// refresh.
				v.setTag(R.id.selected, "false");
				((ImageView) v.findViewById(R.id.imgInterestTag1)).setImageResource(R.drawable.login_preference_grey);
			} else {
				// With seven already selected, an eighth is refused.
				if (mIdMap.size() >= 7) {
					mTxtAlertMsg.setText("最多选择七个兴趣爱好！");
					mLayShowAlert.setVisibility(View.VISIBLE);
					return;
				} else {
					mIdMap.put(choicedName, choicedId);
				}

				v.setTag(R.id.selected, "true");
				((ImageView) v.findViewById(R.id.imgInterestTag1)).setImageResource(R.drawable.login_preference_orange);
			}
			break;

		case R.id.btnHomePage: // 完成
		case R.id.txtAction: // 继续
			updateInterest();
			break;
		case R.id.imgBack:
			finish();
			break;
		case R.id.layShowAlert:
		case R.id.txtOkBtn:
			// Tapping either the overlay or its OK text hides the alert.
			mLayShowAlert.setVisibility(View.GONE);
			break;

		}
	}

}
