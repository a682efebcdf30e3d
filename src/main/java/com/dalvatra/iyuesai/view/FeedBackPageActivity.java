/*
 * Collects a contact string and feedback text and sends them through MyPage.feedBack. Two submit
 * buttons share one spot. A text watcher on the content field shows mBtnSubmit, the only one wired
 * to submitFeedBack, whenever the content is non-empty, and shows the other button otherwise. On a
 * 200 reply an alert is shown, and the activity closes once the alert's callback fires.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.DialogUtil;
import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.logic.MyPage;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackPageActivity extends BaseActivity {
    /**
     * Each activity gets its own MyPage, used here only for the feedback request.
     */
    private MyPage myPage = new MyPage();
    private static final String TAG = "FeedBackPageActivity";
    private static final int LOGLEVEL = 4;
    private EditText mTxtFeedBackTitle;
    private EditText mTxtFeedBackContent;
    private Button mBtnSubmit;
    private Button mBtnSubmit01;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        mTxtFeedBackTitle = (EditText) findViewById(R.id.txtFeedBackTitle);
        mTxtFeedBackContent = (EditText) findViewById(R.id.txtFeedBackContent);
        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);
        mBtnSubmit01 = (Button) findViewById(R.id.btnSubmit01);
        setTopBarBack("意见反馈");
        __initEvent();
    }

    public void __initEvent() {
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                submitFeedBack();
            }
        });

        mTxtFeedBackContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is checked untrimmed, so whitespace-only content shows the active
                // button even though submitFeedBack then sends nothing.
                if (s.length() > 0) {
                    mBtnSubmit01.setVisibility(View.GONE);
                    mBtnSubmit.setVisibility(View.VISIBLE);
                } else {
                    mBtnSubmit01.setVisibility(View.VISIBLE);
                    mBtnSubmit.setVisibility(View.GONE);
                }
            }
        });
    }

    private void submitFeedBack() {
        String contact = mTxtFeedBackTitle.getText().toString().trim();
        String content = mTxtFeedBackContent.getText().toString().trim();
        // Content that is empty after trimming skips the request with no message. The contact
        // field may be empty.
        if (!content.equals("")) {
            myPage.feedBack(getNetcallTag(),
                    prepareCallBack(new ICallback() {
                        @Override
                        public void handle(int retCode, boolean isJsonArray,
                                           JSONObject response) throws JSONException {
                            // Any other return code leaves the screen open with no message from
                            // this handler.
                            if (retCode == 200) {
                                DialogUtil.alertCallback(FeedBackPageActivity.this, "反馈信息", "你的意见已经提交，谢谢！", new IHttpCallback() {
                                    @Override
                                    public void handle(int retCode, Object response) {
                                        // Closing happens in the alert's callback, so the user
                                        // sees the confirmation before the screen goes away.
                                        FeedBackPageActivity.this.finish();
                                    }
                                });
                            }
                        }
                    }), contact, content);
        }
    }
}
