/*
 * Lets the user choose a site region. It shows the current site name from Setting, loads the
 * province list through GamePage behind a loading dialog, and hands it to SiteInfoAdapter, which
 * routes row clicks back to this activity. Choosing a row stores its id and name in Setting and
 * finishes with RESULT_OK, returning the name under "data".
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
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final int LOGLEVEL=4;
	public static final String TAG="LocationActivity";
	public ListView mListProvince;
	public JSONArray mProvinceArr;
	private GamePage mGamePage=new GamePage();
	
	private View layCountry;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.siteinfolist);
		__initView();
		__initEvent();
		__getList();
	}

	private void __initView() {		
		mListProvince=(ListView)findViewById(R.id.listProvince);	
		
		TextView txtLocation=(TextView)findViewById(R.id.txtLocation);
		txtLocation.setText(Setting.getSite());
	}
	
	private void __initEvent(){
		setTopBarBack("位置");
	}	
	
	private void __getList(){
		final Dialog MyDialog=DialogUtil.showLoadingDialog(this, "数据载入中...");
		mGamePage.GetProvinceList(this.getNetcallTag(), prepareCallBack(new ICallback() {			
			@Override
			public void handle(int retCode, boolean error, JSONObject object)
					throws JSONException {
				// The adapter places a nationwide row ahead of these provinces.
				mProvinceArr=object.getJSONArray("provinces");
				try{
					mListProvince.setAdapter(new SiteInfoAdapter(mProvinceArr,SiteInfoActivity.this));
				}catch(Exception e){
					Logger.error(LOGLEVEL, TAG, e);
				}
				MyDialog.dismiss();
			}
		}));
	}
	
	@Override
	public void onClick(View thisView) {
		switch(thisView.getId()){
			case R.id.txtLCTProvince:
				// These tags are set by SiteInfoAdapter: R.id.key holds the int id, which is 0 for
				// the nationwide row, and R.id.name holds the display name.
				int provinceId=(Integer)thisView.getTag(R.id.key);
				String name=thisView.getTag(R.id.name).toString();
				__newSiteId(provinceId,name);
				break;
		}
	}
	private void __newSiteId(int provinceId,String name){
		Intent it=new Intent();
		it.putExtra("data",name);
		// The id and the "game_site" name are both saved before finishing, so adapter views built
		// later mark the new selection.
		Setting.setSiteId(provinceId);
		Setting.setItem("game_site", name);
		// The caller receives the chosen name under the "data" extra.
		this.setResult(RESULT_OK, it);
		this.finish();
	}
}
