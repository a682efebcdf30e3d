/*
 * Shows the title, time and body of a notice, a message or locally supplied text, chosen by the
 * "type" extra. NOTICE loads the notice by id through GamePage, and LOCAL fills the views from
 * Intent extras with no request. Any other type, including a missing one that defaults to 0, loads
 * a message through MyPage using the user's passport. For messages that carry a linkType, an
 * underlined link is shown whose click opens the related activity, game, friend or topic screen.
 * Both network paths show a loading dialog and dismiss it in a finally block once the callback
 * runs.
 */
package com.dalvatra.iyuesai.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailActivity extends BaseActivity {

	private GamePage mGame = new GamePage();

	private String mNoticeId;

	/**
	 * Read once in onCreate. Only NOTICE and LOCAL are tested; every other value falls to the
	 * message branch.
	 */
	private int mType;

	private String mMsgId;

	private TextView mTxtLinkToDetial;

	private int mMsgStatus;
	public static final String TAG = "NoticeDetailActivity";
	public static final int LOGLEVEL = 4;

	public static final int NOTICE = 1;
	public static final int MESSAGE = 2;
	public static final int LOCAL = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail);
		mType = this.getIntent().getIntExtra("type", 0);
		this.__initView();
		this.__initEvent();
		if (mType == NOTICE) {
			mNoticeId = this.getIntent().getStringExtra("noticeId");
			__getNoticeDetail(mNoticeId);
			setTopBarBack("公告详情");
		} else if (mType == LOCAL) {

			// LOCAL needs no network. Content, title and time come straight from extras whose
			// keys must match the sender's exactly.
			__getNoticeDetail(this.getIntent().getStringExtra("data"), this
					.getIntent().getStringExtra("title"), this.getIntent()
					.getStringExtra("time "));
			setTopBarBack("约赛详情");
		} else {
			mMsgId = this.getIntent().getStringExtra("msgId");
			__getMessageDetail(mMsgId);
			setTopBarBack("消息详情");
		}
	}

	/**
	 * On a 200 response the fields come from the nested "message" object, and its time comes from
	 * "createDate" rather than "time".
	 */
	private void __getMessageDetail(String msgId) {

		// Dismissed in the finally block below, so a JSONException from a missing field still
		// closes the dialog.
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");

		MyPage myPage = new MyPage();

		myPage.getMessageDetail(this.getNetcallTag(),
				this.prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean error, JSONObject jo)
							throws JSONException {
						try {
						if (retCode == 200) {

							JSONObject message = jo.getJSONObject("message");
							((TextView) NoticeDetailActivity.this
									.findViewById(R.id.txtNoticeContent))
									.setText(message.getString("content"));
							((TextView) NoticeDetailActivity.this
									.findViewById(R.id.txtNoticeTitle))
									.setText(message.getString("title"));
							((TextView) NoticeDetailActivity.this
									.findViewById(R.id.txtNoticeTime))
									.setText(RegexUtils.getTime2(message
											.getString("createDate")));
							// The link is made visible before its type is checked; an unknown type
							// hides it again at the end of this chain.
							if (message.has("linkType")) {
								mTxtLinkToDetial.setVisibility(View.VISIBLE);
								mTxtLinkToDetial.setText(Html
										.fromHtml("<u>点击进入 >>></u>"));
								String linkType1 = message.getString("linkType");
								if (linkType1.equals("ActivityInvitation")) {

									final String linkId1 = message
											.getString("linkId");
									mTxtLinkToDetial
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													__showActivityDetail(linkId1);
												}
											});

								} else if (linkType1
										.equals("GameInvitation")) {

									final String linkId1 = message
											.getString("linkId");
									mTxtLinkToDetial
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													__showGameDetail(linkId1);
												}
											});

								} else if (linkType1.equals("FriendAdd")) {
									final String linkId1 = message
											.getString("linkId");
									mTxtLinkToDetial
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													__showFriendDetail(linkId1);
												}
											});

								} else if (linkType1.equals("CommentTopic")
										|| linkType1.equals("ReplyTopic")
										|| linkType1.equals("LikeTopic")) {
									// For topic types linkId is optional. Without it the link
									// stays visible, but this callback binds no click handler to
									// it.
									if (message.has("linkId")) {
										final String linkId1 = message
												.getString("linkId");
										mTxtLinkToDetial
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														__showTopicDetail(linkId1);
													}
												});
									}

								} else {

									mTxtLinkToDetial.setVisibility(View.GONE);
								}

							}

						}
						} finally {
							MyDialog.dismiss();
						}

					}
				}), Setting.getPassport(), msgId);

	}

	/**
	 * Network variant of the notice view. Unlike the message path, its fields come from the top
	 * level of the response.
	 */
	private void __getNoticeDetail(String mId) {
		final Dialog MyDialog = DialogUtil.showLoadingDialog(this, "数据载入中...");

		mGame.getNoticeInfo(this.getNetcallTag(),
				this.prepareCallBack(new ICallback() {

					@Override
					public void handle(int retCode, boolean error, JSONObject jo)
							throws JSONException {
						try {
						if (retCode == 200) {
							((TextView) NoticeDetailActivity.this
									.findViewById(R.id.txtNoticeContent))
									.setText(jo.getString("content"));
							((TextView) NoticeDetailActivity.this
									.findViewById(R.id.txtNoticeTitle))
									.setText(jo.getString("title"));
							((TextView) NoticeDetailActivity.this
									.findViewById(R.id.txtNoticeTime))
									.setText(RegexUtils.getTime2(jo
											.getString("time")));
						}
						} finally {
							MyDialog.dismiss();
						}

					}
				}), mId, false);
	}

	/**
	 * Overload used by the LOCAL type. Null extras are passed straight to the views and to
	 * RegexUtils.getTime2.
	 */
	private void __getNoticeDetail(String content, String title, String time) {

		((TextView) NoticeDetailActivity.this
				.findViewById(R.id.txtNoticeContent)).setText(content);
		((TextView) NoticeDetailActivity.this
				.findViewById(R.id.txtNoticeTitle)).setText(title);
		((TextView) NoticeDetailActivity.this
				.findViewById(R.id.txtNoticeTime)).setText(RegexUtils
				.getTime2(time));

	}

	/**
	 * Forwards the id as a String under "id", unlike the game and topic screens, which receive
	 * ints.
	 */
	private void __showActivityDetail(String id) {
		Intent intent = new Intent(this, AppointmentGameDetailActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	/**
	 * The id must be a decimal integer string; otherwise Integer.parseInt throws
	 * NumberFormatException.
	 */
	private void __showGameDetail(String id) {
		Intent intent = new Intent(this, GameDetailListActivity.class);
		intent.putExtra("gameId", Integer.parseInt(id));
		startActivity(intent);
	}

	private void __showFriendDetail(String id) {
		Intent intent = new Intent(this, FriendsCenterActivity.class);
		intent.putExtra("userId", id);
		startActivity(intent);
	}

	/**
	 * As with games, a non-numeric id makes Integer.parseInt throw NumberFormatException.
	 */
	private void __showTopicDetail(String id) {
		Intent intent = new Intent(this, TopicDetailActivity.class);
		intent.putExtra("topicId", Integer.parseInt(id));
		startActivity(intent);
	}

	/**
	 * Looked up once here, because the message callback later shows, hides and binds this view.
	 */
	private void __initView() {
		mTxtLinkToDetial = (TextView) this
				.findViewById(R.id.txtLinkToDetial);

	}

	private void __initEvent() {

	}

}
