/*
 * Screen for writing a report: it takes "type" and "id" from the intent and, when the action text
 * is tapped, sends them with the passport and the typed text through FriendPage.reportIssue. Code
 * 200 sets RESULT_OK and shows a success toast, any other code shows a retry toast, and both paths
 * close the screen.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.FriendPage;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener{
	public static final int LOGLEVEL = 4;
	public static final String TAG = "CommentActivity";

	public static final int TYPE_TOPIC = 2;
	public static final int TYPE_COMMENT = 1;
	TextView mPublish;
	EditText mEdtContent;
	FriendPage mFriend = new FriendPage();
	String mType;
	String mId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_writer);
		// Read as a string extra and passed to reportIssue unchanged.
		mType = getIntent().getStringExtra("type");
		mId = getIntent().getStringExtra("id");
		__initView();
		__initEvent();
	}

	private void __initView() {
		mEdtContent = (EditText) findViewById(R.id.edtContent);
		mEdtContent.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mPublish = (TextView) findViewById(R.id.txtAction);
		mPublish.setText("发布");
		mPublish.setVisibility(View.VISIBLE);
	}

	private void __initEvent() {
		setTopBarBack("举报");
		mPublish.setOnClickListener(this);
		// Tag 1 marks that the field still holds its initial text. The focus listener clears it on
		// first focus and sets the tag to 0, so later focus changes keep what the user typed.
		mEdtContent.setTag(R.id.init, 1);
		// clear the initial text the first time the field gains focus
		View.OnFocusChangeListener listner = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus == true && (Integer) view.getTag(R.id.init) == 1) {
					EditText edt = (EditText) view;
					edt.setTag(R.id.init, 0);
					edt.setText("");
				}
			}
		};
		mEdtContent.setOnFocusChangeListener(listner);
	}
	
	private void __publish(){
		// The text is read when the tap happens, and empty text is sent as is.
		mFriend.reportIssue(getNetcallTag(), prepareCallBack(new ICallback() {
			
			@Override
			public void handle(int retCode, boolean error, JSONObject response)
					throws JSONException {
				// Only retCode is checked, not the error flag. Both paths end in finish(), so a
				// failed report also closes the screen, just without RESULT_OK.
				if (retCode == 200) {
					setResult(RESULT_OK);
					Logger.toast("举报成功");
					finish();
				}
				else {
					Logger.toast("举报失败,请重试");
				}
				finish();
			}
			
		}), Setting.getPassport(), mType, mId, mEdtContent.getText().toString());
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.txtAction:
			__publish();
			break;			
		}
		
	}
}
