/*
 * Lets the user pick a tag for a sport and hands the choice back to the calling screen. onCreate
 * reads the sport id (0 if absent) and loads the tags through GamePage.getTagList. The reply fills
 * the list through ThemeChooseAdapter, and a tap on a row returns that tag's tagId, gameId and
 * name with RESULT_OK, then finishes.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeChooseActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "ThemeChooseActivity";
	private static final int LOGLEVEL = 4;

	private GamePage mGamePage = new GamePage();

	public int sportTypeId;
	public ListView mThemeList;
	public JSONArray mThemeArr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_theme);
		Intent intent = getIntent();
		// Defaults to 0 when the caller passes no sport id.
		sportTypeId = intent.getIntExtra("sportId", 0);
		__initView();
		__initEvent();
		__getList(sportTypeId);
	}

	private void __initView() {
		mThemeList = (ListView) findViewById(R.id.themeList);
	}

	private void __initEvent() {
		setTopBarBack("选择主题");
	}

	private void __getList(int id) {

		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");
		mGamePage.getTagList(getNetcallTag(), prepareCallBack(new ICallback() {

			@Override
			public void handle(int retCode, boolean error, JSONObject result) throws JSONException {
				mThemeArr = result.getJSONArray("tags");
				// Adapter errors are only logged, so the loading dialog below is still dismissed.
				try {
					// The adapter casts this activity to its click listener, so taps on rows come
					// to onClick.
					mThemeList.setAdapter(new ThemeChooseAdapter(mThemeArr, ThemeChooseActivity.this));
				} catch (Exception ex) {
					Logger.error(LOGLEVEL, TAG, ex);
				}
				MyDialog.dismiss();
			}
		}), id, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtThemeItem:
			Intent intent = new Intent();
			intent.putExtra("tagId", (Integer) v.getTag(R.id.key));
			// gameId is -1 when the tag had no gameId field, as set by the adapter.
			intent.putExtra("gameId", (Integer) v.getTag(R.id.gameId));
			intent.putExtra("name", (String) v.getTag(R.id.name));
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

}
