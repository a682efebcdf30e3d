/*
 * Shows notices and messages on two pages of a ViewPager, with notices on page 0 and messages on
 * page 1, and keeps two tab labels in step with the selected page. Loading goes through MyPage,
 * whose shared sMessages array is split by each item's type into two lists, each bound to its own
 * MyMessageAdapter. The ids of unread items are kept in two maps that serve as sets. The new badge
 * on each tab stays visible until its set is emptied by opening or deleting those items. Row
 * clicks arrive through the tags the adapter stores on each row's title and delete icon.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.MyViewPagerAdapter;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.LoginNRegister;
import com.dalvatra.iyuesai.logic.MyPage;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageFragment extends BaseFragment implements
		View.OnClickListener {
	private static final int LOGLEVEL = 4;
	private static final String TAG = "MyMessageActivity";
	public static final int NOTICE = 0;
	public static final int MESSAGE = 1;
	/**
	 * The readStatus value of an unread item; the adapter treats 1 as read.
	 */
	private static final int UNREAD = 0;

	private TextView mTxtNotice;
	private TextView mTxtMessage;
	private ListView mListMessage;
	private ListView mListNotice;
	private MyMessageAdapter mMessageAdapter;
	private MyMessageAdapter mNoticeAdapter;
	private MyViewPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private TextView mTxtNewNoticeTag;
	private TextView mTxtNewMessageTag;
	private GamePage mGamePage = new GamePage();
	LoginNRegister mLoginNReg = new LoginNRegister();
	private MyPage mMyPage = new MyPage();

	private ArrayList<View> mListViews = new ArrayList<View>();

	private JSONArray mNotices = new JSONArray();
	private JSONArray mMessages = new JSONArray();

	/**
	 * Unread ids for each page; only the keys matter, and every value put is an empty string. A
	 * tab's new badge is hidden once its map becomes empty.
	 */
	private Map<String, String> mNoticesId = new HashMap<String, String>();
	private Map<String, String> mMessagesId = new HashMap<String, String>();
	/**
	 * Read from the launching intent's "type" extra; "notice" selects the notice page, and any
	 * other non-null value selects the message page.
	 */
	public String mType;

	public static MyMessageFragment newInstance() {
		MyMessageFragment myFragment = new MyMessageFragment();
		Bundle args = new Bundle();
		args.putInt("layout", R.layout.my_message);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void init() {
		mType = mActivity.getIntent().getStringExtra("type");

		// Views must exist before listeners attach to them, and both must exist before data is
		// bound into the lists.
		this.__initView();
		this.__initEvent();
		this.__initData();
	}

	private void __initView() {
		this.setTopBarBack("我的消息");

		mTxtNewNoticeTag = (TextView) mActivity.findViewById(R.id.txtNewNoticeTag);
		mTxtNewMessageTag = (TextView) mActivity.findViewById(R.id.txtNewMessageTag);

		mTxtNotice = (TextView) mActivity.findViewById(R.id.txtNotice);
		mTxtMessage = (TextView) mActivity.findViewById(R.id.txtSystemMsg);

		// The same layout is inflated twice so that each page gets its own ListView instance.
		mListMessage = (ListView) mActivity.getLayoutInflater()
				.inflate(R.layout.mymessage_list, null)
				.findViewById(R.id.listSample);
		mListNotice = (ListView) mActivity.getLayoutInflater()
				.inflate(R.layout.mymessage_list, null)
				.findViewById(R.id.listSample);

		// The insertion order fixes the page indexes, notices at 0 and messages at 1, which the
		// page listener and every setCurrentItem call rely on.
		mListViews.add(mListNotice);
		mListViews.add(mListMessage);
		mAdapter = new MyViewPagerAdapter(mListViews);
		mViewPager = (ViewPager) mActivity.findViewById(R.id.vpMyMessage);
		mViewPager.setAdapter(mAdapter);
	}

	private void __initEvent() {
		mTxtNotice.setOnClickListener(this);
		mTxtMessage.setOnClickListener(this);

		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				// Keeps the tab label colors in step when the user swipes between pages.
				if (index == 1) {
					__showMessage();
				} else {
					__showNotice();
				}
			}
		});
	}

	private void __initData() {
		__refreshData();

		// If __setData runs after this and either list has items, its own page choice replaces the
		// one made here.
		if (mType != null) {
			if (mType.equals("notice")) {
				__showNotice();
				mViewPager.setCurrentItem(0);
			} else {
				__showMessage();
				mViewPager.setCurrentItem(1);
			}
		}
	}

	private void __refreshData() {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(mActivity,
				"数据载入中...");

		// The loading dialog is dismissed on every response, but the lists are filled only on 200.
		mMyPage.updateMessage(
				mActivity,
				 new IHttpCallback() {

					@Override
					public void handle(int retCode, Object response) {
					if(retCode == 200){
						__setData();
					}
						MyDialog.dismiss();
					}
				});
	}

	private void __setData() {
		// Items of type 0 go to the message list and any other type goes to notices; this is the
		// reverse of the values of the NOTICE and MESSAGE constants.
		int size = MyPage.sMessages.length();

		try {
			for (int i = 0; i < size; i++) {
				JSONObject obj = MyPage.sMessages.getJSONObject(i);
				if (obj.getInt("type") == 0) {
					mMessages.put(obj);
					if (obj.getInt("readStatus") == UNREAD) {
						mMessagesId.put(obj.getString("id"), "");
					}
				} else {
					mNotices.put(obj);
					if (obj.getInt("readStatus") == UNREAD) {
						mNoticesId.put(obj.getString("id"), "");
					}
				}
			}
			// Badges are only ever turned on here; __removeNoticesId and __removeMessageId turn
			// them off.
			if (mNoticesId.size() > 0) {
				mTxtNewNoticeTag.setVisibility(View.VISIBLE);
			}
			if (mMessagesId.size() > 0) {
				mTxtNewMessageTag.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			Logger.error(LOGLEVEL, TAG, e);
		}

		// The adapters are built after the loop so they wrap the filled arrays; the message
		// adapter gets MESSAGE, which is 1, so its rows show the message icon.
		mMessageAdapter = new MyMessageAdapter(mMessages, mActivity,
				this, MESSAGE);
		mListMessage.setAdapter(mMessageAdapter);
		
		mNoticeAdapter = new MyMessageAdapter(mNotices,
				mActivity, this, NOTICE);
		mListNotice.setAdapter(mNoticeAdapter);
		
		// Notices win when both lists have items; when both are empty the pager stays where it is.
		if (mNotices.length() > 0) {
			this.__showNotice();
			mViewPager.setCurrentItem(0);
		} else if (mMessages.length() > 0) {
			mViewPager.setCurrentItem(1);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txtNotice:
			__showNotice();
			mViewPager.setCurrentItem(0);
			break;
		case R.id.txtSystemMsg:
			__showMessage();
			mViewPager.setCurrentItem(1);
			break;
		
		// The tags come from the adapter's bind of the tapped row, and status is the value at bind
		// time. An unread row tapped once has its marker hidden, the shared unread count lowered
		// by one and its JSON marked read, so a rebind keeps the marker hidden.
		case R.id.txtMessageTitle:
			int status = Integer.parseInt(view.getTag(R.id.status)
					.toString());
			if(status == UNREAD){
				((View) view.getTag(R.id.data)).setVisibility(View.GONE);
				MyPage.changeUnReadMsgCount(-1);
				int _type = Integer.parseInt(view.getTag(R.id.type)
						.toString());
				
				if (_type == NOTICE) {
					mNoticeAdapter.updateMessageStatus(Integer.parseInt(view.getTag(R.id.position).toString()));
				}
				else{
					mMessageAdapter.updateMessageStatus(Integer.parseInt(view.getTag(R.id.position).toString()));
				}
			}
			
			// Opening the detail also removes the id from both unread sets, which can hide a tab
			// badge.
			__showMessageDetail((String) view.getTag(R.id.key));
			break;
		case R.id.imgDeleteMessage:
			// On the delete icon, R.id.data holds the row index rather than a view.
			__deleteMessage((String) view.getTag(R.id.key),
					Integer.parseInt(view.getTag(R.id.type).toString()),
					Integer.parseInt(view.getTag(R.id.data).toString()),
					Integer.parseInt(view.getTag(R.id.status).toString()));
			break;
		default:
			break;
		}
	}

	private void __deleteMessage(final String id, final int type,
			final int index, final int status) {
		// The delete request runs inside the confirm callback; id, type, index and status are the
		// values captured when the row was bound.
		DialogUtil.confirm(mActivity, "删除", "确定是否删除信息？", new IHttpCallback() {

			@Override
			public void handle(int retCode, Object data) {
				final Dialog MyDialog = DialogUtil.showLoadingDialog(
						mActivity, "删除中...");

				mLoginNReg.deleteMessage(
						mActivity.getNetcallTag(),
						mActivity.prepareCallBack(new BaseActivity.ICallback() {

							@Override
							public void handle(int retCode, boolean obsolete,
									JSONObject response) throws JSONException {
								// The dialog is dismissed before the result is checked, so any
								// reply closes it.
								MyDialog.dismiss();
								if (retCode == HttpURLConnection.HTTP_OK) {
									// 影响消息条数
									if (type == NOTICE) {
										// Removes the item at its bound index and reloads the
										// adapter with the returned array; the id also leaves the
										// unread set, so the tab badge can clear.
										JSONArray _tempArr = MyMessageAdapter.RemoveJSONArray(mNoticeAdapter.getData(), index);
										__removeNoticesId(id);
										mNoticeAdapter.initData(_tempArr);
									} else {
										JSONArray _tempArr = MyMessageAdapter.RemoveJSONArray(mMessageAdapter.getData(), index);
										__removeMessageId(id);
										mMessageAdapter.initData(_tempArr);
									}
									// Deleting an unread item lowers the shared unread count by
									// one, the same as opening it.
									if(status == UNREAD){
										MyPage.changeUnReadMsgCount(-1);
									}
									
								}  else if (retCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
									// Only a 500 reply shows a retry toast; other failure codes
									// show nothing.
									Toast.makeText(mActivity, "删除不成功,请重试", Toast.LENGTH_SHORT).show();
								}
							}
						}), id, Setting.getPassport());
			}
		}, null);
	}

	/**
	 * 公告ID缓存删除 状态变化
	 * @param id
	 */
	private void __removeNoticesId(String id) {
		// An id that is not in the set changes nothing and leaves the badge as it is.
		if (mNoticesId.containsKey(id)) {
			mNoticesId.remove(id);
			if (mNoticesId.size() == 0) {
				mTxtNewNoticeTag.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 消息ID缓存删除 状态变化
	 * @param id
	 */
	private void __removeMessageId(String id) {
		if (mMessagesId.containsKey(id)) {
			mMessagesId.remove(id);
			if (mMessagesId.size() == 0) {
				mTxtNewMessageTag.setVisibility(View.GONE);
			}
		}
	}

	private void __showMessageDetail(String id) {
		// The id is removed from both sets because the caller does not say which list it came
		// from.
		__removeMessageId(id);
		__removeNoticesId(id);

		Intent intent = new Intent(mActivity, NoticeDetailActivity.class);
		// Notices and messages alike open the detail screen in its MESSAGE mode, with the item id.
		intent.putExtra("type", NoticeDetailActivity.MESSAGE);
		intent.putExtra("msgId", id);
		startActivity(intent);
	}

	private void __showMessage() {
		// The selected tab label is orange and the other is black; __showNotice does the mirror
		// image.
		mTxtMessage.setTextColor(getResources().getColor(R.color.orange));
		mTxtNotice.setTextColor(getResources().getColor(R.color.black));
	}

	private void __showNotice() {
		mTxtNotice.setTextColor(getResources().getColor(R.color.orange));
		mTxtMessage.setTextColor(getResources().getColor(R.color.black));
	}
}
