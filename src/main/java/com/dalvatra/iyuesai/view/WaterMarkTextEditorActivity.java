/*
 * Lets the user edit the two watermark lines passed in as intent extras and returns them with
 * RESULT_OK. The incoming text is cut to 10 and 20 characters, and each field shows a live
 * length/max counter through TextWatcher2. The done action puts the fields' current text back
 * under the same extra keys.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

public class WaterMarkTextEditorActivity extends BaseActivity {
	
	public static final String LINE1_TEXT = "line1";
	public static final String LINE2_TEXT = "line2";
	
	public static final int MAX_LINE1 = 10;
	public static final int MAX_LINE2 = 20;
	
	private static final int LOGLEVEL = 4;
	private static final String TAG = "WaterMarkTextEditorActivity";

	TextView mAction;
	
	TextView mTxtLine1;
	TextView mTxtLine2;
	EditText mEdtLine1;
	EditText mEdtLine2;
	String mLine1;
	String mLine2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.water_mark_textediting);
		
		// Both extras must be present, since length() is called on them with no null check.
		mLine1 = getIntent().getStringExtra(LINE1_TEXT);
		if(mLine1.length() > MAX_LINE1) {
			mLine1 = mLine1.substring(0, MAX_LINE1);
		}
		mLine2 = getIntent().getStringExtra(LINE2_TEXT);
		if(mLine2.length() > MAX_LINE2) {
			mLine2 = mLine2.substring(0, MAX_LINE2);
		}

		__initView();
		__initEvent();
	}
	
	private void __initView() {
		setTopBarBack("水印文字编辑");
		
		mAction = (TextView)findViewById(R.id.txtAction);
		mAction.setText("完成");
		mAction.setVisibility(View.VISIBLE);

		mTxtLine1 = (TextView) findViewById(R.id.txtLine1);
		mTxtLine2 = (TextView) findViewById(R.id.txtLine2);
		
		mEdtLine1 = (EditText) findViewById(R.id.edtLine1);
		mEdtLine2 = (EditText) findViewById(R.id.edtLine2);
		// The counters start from the truncated lengths, set before the text goes into the fields.
		__updateTxtLine(mTxtLine1, mLine1.length(), MAX_LINE1);
		__updateTxtLine(mTxtLine2, mLine2.length(), MAX_LINE2);
		mEdtLine1.setText(mLine1);
		mEdtLine2.setText(mLine2);
	}
	
	private void __initEvent() {
		mEdtLine1.addTextChangedListener(new TextWatcher2(MAX_LINE1, mTxtLine1));
		mEdtLine2.addTextChangedListener(new TextWatcher2(MAX_LINE2, mTxtLine2));
		
		mAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				__finish();
			}
		});
	}
	
	private void __finish() {
		// return the edited lines to the caller
		Intent intent = new Intent();
		// The text is returned as typed, with no truncation applied here.
		intent.putExtra(LINE1_TEXT, mEdtLine1.getText().toString());
		intent.putExtra(LINE2_TEXT, mEdtLine2.getText().toString());

		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	private void __updateTxtLine(TextView tv, int len, int max) {
		// For example, len 3 and max 10 give the text 3/10.
		tv.setText(String.format("%d/%d", len, max));
	}
	
	/**
	 * A watcher for one field that refreshes that field's counter on each text change; its before
	 * and after callbacks do nothing.
	 */
	class TextWatcher2 implements TextWatcher {
		
		int mMaxLength;
		TextView mTxtHint;

		public TextWatcher2(int maxLength, TextView txtHint) {
			mMaxLength = maxLength;
			mTxtHint = txtHint;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Clamped for display only: 12 characters with a max of 10 still show 10/10.
			int len = s.length();
			if(len > mMaxLength) {
				len = mMaxLength;
			}
			__updateTxtLine(mTxtHint, len, mMaxLength);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
	
}
