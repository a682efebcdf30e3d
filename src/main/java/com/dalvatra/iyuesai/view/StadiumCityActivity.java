/*
 * Shows the list of venue cities and returns the one the user taps to the activity that started
 * this screen. onCreate reads the current city from the "name" extra and binds the views. It then
 * requests the list behind a loading dialog. The response's "venueCitys" array feeds a
 * StadiumCityAdapter, which uses this activity as its click listener. A tap on a city name reads
 * the id and name tags the adapter stored on that view and finishes with RESULT_OK, carrying them
 * as "id" and "name".
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.StadiumPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StadiumCityActivity extends BaseActivity implements View.OnClickListener {
	private static final int LOGLEVEL = 4;
	public static final String TAG = "StadiumCityActivity";
	public ListView mListProvince;
	public JSONArray mProvinceArr;
	public StadiumPage stadiumPage = new StadiumPage();
	String cityName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siteinfolist);
		// The caller's current city is used both in the title and by the adapter, which compares
		// each row's name against it to decide where the check mark shows.
		cityName=this.getIntent().getStringExtra("name");
		__initView();
		__initEvent();
		__getList();
	}
    private void __initView() {
		mListProvince=(ListView) findViewById(R.id.listProvince);
		TextView txtLocation=(TextView) findViewById(R.id.txtLocation);
		txtLocation.setText(Setting.getSite());
	}	
	private void __initEvent(){
		setTopBarBack("当前城市-"+cityName);
	}
	private void __getList(){
		// The dialog is shown before the request starts and is dismissed inside the callback once
		// the adapter has been set.
		final Dialog MyDialog=DialogUtil.showLoadingDialog(this, "数据载入中...");
		stadiumPage.getVenueCityList(getNetcallTag(), prepareCallBack(new ICallback() {
			public void handle(int retCode, boolean remind,
					JSONObject response)throws JSONException {
				mProvinceArr=response.getJSONArray("venueCitys");
			try {
				mListProvince.setAdapter(new StadiumCityAdapter(mProvinceArr,StadiumCityActivity.this,cityName));
			} catch (Exception e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
				MyDialog.dismiss();
			}
		}),"-1", false);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtCityName:
			// Both tags are set by StadiumCityAdapter: R.id.key holds the integer "id" and
			// R.id.name the city name, so toString turns the id into the string sent back.
			__newSiteId(v.getTag(R.id.key).toString(),v.getTag(R.id.name).toString());
			break;
		default:
			break;
		}
	}
	private void __newSiteId(String id,String name){
		Intent intent=new Intent();
		intent.putExtra("name", name);
		intent.putExtra("id", id);
		// The result must be set before finish so the caller receives the chosen id and name in
		// its onActivityResult.
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
}
