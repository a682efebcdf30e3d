/*
 * Lets the user pick a date and a time for one field and returns them to the caller joined by a
 * space. The starting values arrive as intent extras, and for the ACTIVITY type so do the related
 * begin, end and registration times. Tapping either text box opens a picker dialog that stages the
 * choice in the box's tag and writes it into the box on confirm. The confirm action in the top bar
 * runs __verify, and for ACTIVITY __verify_activity checks the choice against the other times,
 * with rules chosen by the field id passed as "id".
 */
package com.dalvatra.iyuesai.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.RegexUtils;

import java.util.Calendar;

public class GetDateTimeActivity extends BaseActivity {

	private Calendar calendar;
	private EditText mEdtDate;
	private EditText mEdtTime;
	/**
	 * These "" defaults are replaced in onCreate by getStringExtra, which yields null for an
	 * absent extra, so the length checks below rely on callers supplying these extras.
	 */
	private String mDate = "";
	private String mTime = "";
	private String mBeginTime = "";
	private String mEndTime = "";
	private String mTitle="";
	public static final int ACTIVITY=0;
	private int mType;
	/**
	 * View id of the caller's field being edited; it selects the rule set in __verify_activity and
	 * is sent back as "type".
	 */
	private int mId;
	private String mRegBeginTime = "";
	private String mRegEndTime = "";
	public static final String DATE = "date";
	public static final String REG_BEGIN_TIME = "reg_begin_time";
	public static final String REG_END_TIME = "reg_end_time";
	public static final String TIME = "time";
	public static final String BEGIN_TIME = "begin_time";
	public static final String END_TIME = "end_time";
	private TextView mAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetime);
		Intent intent=getIntent();
		mType = intent.getIntExtra("type",0);
		mId=intent.getIntExtra("id", 0);
		mTitle = intent.getStringExtra("title");
		mDate = intent.getStringExtra(DATE);
		mTime = intent.getStringExtra(TIME);
		// Only ACTIVITY callers pass the surrounding times; for other types they stay "" and no
		// cross-check runs.
		if(mType==ACTIVITY){
		mBeginTime = intent.getStringExtra(BEGIN_TIME);
		mEndTime = intent.getStringExtra(END_TIME);
		mRegBeginTime = intent.getStringExtra(REG_BEGIN_TIME);
		mRegEndTime = intent.getStringExtra(REG_END_TIME);
		}
		__initView();
		__initEvent();
	}

	private void __initView() {
		setTopBarBack(mTitle);
		mEdtDate = (EditText) findViewById(R.id.edtDate);
		mEdtTime = (EditText) findViewById(R.id.edtTime);
		mAction = (TextView) findViewById(R.id.txtAction);
		mAction.setText("确定");
		mAction.setVisibility(View.VISIBLE);
		mAction.setTextColor(getResources().getColor(R.color.orange));
		mEdtDate.setText(mDate);
		mEdtTime.setText(mTime);
	}

	private void __initEvent() {
		mAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(__verify()){
				Bundle b = new Bundle();
				// The field id goes back under "type" so the caller can tell which field the
				// "data" string belongs to.
				b.putInt("type", mId);
				b.putString("data", mEdtDate.getText() + " " + mEdtTime.getText());
				// The launching intent is returned, so the caller gets
				// its own extras back along with "type" and "data".
				setResult(RESULT_OK, getIntent().putExtras(b));
				finish();}
			}
		});
		mEdtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText result = (EditText) v;
				__datePicker("选择日期", result);
			}
		});
		mEdtTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText result = (EditText) v;
				__timePicker("选择时间", result);
			}
		});
	}
	/*
	 * 参数验证
	 */
	private boolean __verify() {
		boolean b=true;
		// Fewer than three characters counts as not chosen; both boxes are checked, so each empty
		// one raises its own alert.
		if(mEdtDate.getText().toString().length()<3){
			DialogUtil.alert(this,"错误", "请选择日期"); 
			b=false;
		}
		if(mEdtTime.getText().toString().length()<3){
			DialogUtil.alert(this,"错误", "请选择时间");
			b=false;
		}
		if(b)
		{
			// Cross-field checks run only for ACTIVITY and only once both boxes are filled.
			if(mType==ACTIVITY)
				return __verify_activity();
		}
		return b;
	}
	
	private boolean __verify_activity() {
		boolean b=true;
		String msg="";
		String format="yyyy-MM-dd HH:mm";
		// 0 marks a reference time that was not supplied (five characters or fewer), and every
		// comparison below skips it.
		long beginDate=0;
		long endDate=0;
		long regbeginDate=0;
		long regendDate=0;
		// The chosen value goes through RegexUtils.getTimeValue with the same pattern as the
		// reference times, so the resulting longs can be compared.
		long curTime=RegexUtils.getTimeValue(mEdtDate.getText().toString()+" "+mEdtTime.getText().toString(), format);
		if(mBeginTime.length()>5)
			beginDate=RegexUtils.getTimeValue(mBeginTime, format);
		if(mEndTime.length()>5)
			endDate=RegexUtils.getTimeValue(mEndTime, format);
		if(mRegBeginTime.length()>5)
			regbeginDate=RegexUtils.getTimeValue(mRegBeginTime, format);
		if(mRegEndTime.length()>5)
			regendDate=RegexUtils.getTimeValue(mRegEndTime, format);
		// Within each field the checks stop at the first failure because later ones need b still
		// true, so only one message is shown; all comparisons are strict, so equal times pass.
		// Example for the start field: an end time earlier than the chosen value fails the first
		// check and the deadline check is skipped.
		if(mId==R.id.txtGameStartDate){
			if(endDate>0&&endDate<curTime)
			{
				msg="开始时间不能大于结束时间!";
				b=false;
			}
			if(b&&regendDate>0&&regendDate>curTime)
			{
				msg="开始时间不能小于报名截止时间!";
				b=false;
			}
		}else if(mId==R.id.txtGameEndDate){
			if(beginDate>0&&beginDate>curTime)
			{
				msg="约赛截止时间不能小于开始时间!";
				b=false;
			}
			if(b&&regendDate>0&&regendDate>curTime)
			{
				msg="约赛截止时间不能小于报名截止时间!";
				b=false;
			}
			if(b&&regbeginDate>0&&regbeginDate>curTime)
			{
				msg="约赛截止时间不能小于报名开始时间!";
				b=false;
			}
		}else if(mId==R.id.txtGameRegStartDate){
			if(regendDate>0&&regendDate<curTime)
			{
				msg="报名开始时间不能大于报名截止时间!";
				b=false;
			}
		}else if(mId==R.id.txtGameRegEndDate){
			if(regbeginDate>0&&regbeginDate>curTime)
			{
				msg="报名截止时间不能小于报名开始时间!";
				b=false;
			}
			if(b&&beginDate>0&&beginDate<curTime)
			{
				msg="报名截止时间不能大于开始时间!";
				b=false;
			}
		}
		if(!b){
			DialogUtil.alert(this,"错误", msg);
		}
		return b;
	}



	private void __datePicker(String title, final EditText result) {
		final DatePicker datePicker = new DatePicker(this);
		int year, month, day;
		// With no date yet the picker starts at today; otherwise mDate must be year-month-day
		// separated by "-", and the month is made zero-based for DatePicker.
		if (mDate.length() < 3) {
			calendar = Calendar.getInstance();
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		} else {
			String[] dates = mDate.split("-");
			year = Integer.valueOf(dates[0]);
			month = Integer.valueOf(dates[1]) - 1;
			day = Integer.valueOf(dates[2]);
		}
		// The tag is seeded so that confirming without touching the picker still writes the start
		// date; adding 100 and keeping characters 1 to 2 pads to two digits, e.g. zero-based month
		// 2 becomes 3, then "103", then "03".
		result.setTag("" + year + "-"
				+ String.valueOf(month + 1 + 100).substring(1, 3) + "-"
				+ String.valueOf(day + 100).substring(1, 3));
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				// Also updates mDate, so reopening the picker starts from the last date turned to,
				// even if that dialog was cancelled.
				mDate = year + "-"
						+ String.valueOf(monthOfYear + 1 + 100).substring(1, 3)
						+ "-" + String.valueOf(dayOfMonth + 100).substring(1, 3);
				result.setTag(mDate);

			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setView(datePicker);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only confirm copies the staged tag into the box; cancel leaves the box as it
				// was.
				String date = result.getTag().toString();
				result.setText(date);
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

	private void __timePicker(String title, final EditText result) {
		int hour, minute;
		// With no time yet the current time is used; the hour is not padded (e.g. 9:05) while the
		// minute is, and a stored mTime must be "hour:minute".
		if (mTime.length() < 3) {
			calendar = Calendar.getInstance();
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			result.setTag("" + hour + ":"
					+ String.valueOf(calendar.get(Calendar.MINUTE) + 100).substring(1, 3));
		} else {
			String[] times = mTime.split(":");
			hour = Integer.valueOf(times[0]);
			minute = Integer.valueOf(times[1]);
			result.setTag(mTime);
		}

		TimePicker timePicker = new TimePicker(this);
		// 24-hour mode matches the HOUR_OF_DAY value used to seed the picker.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				// Like the date listener, this also updates mTime, so a later reopen starts from
				// the last time turned to.
				mTime = hourOfDay + ":"
						+ String.valueOf(minute + 100).substring(1, 3);
				result.setTag(mTime);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setView(timePicker);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				String time = result.getTag().toString();
				result.setText(time);
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}

}
