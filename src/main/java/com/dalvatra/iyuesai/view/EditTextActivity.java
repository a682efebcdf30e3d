/*
 * Text editor screen started for a result. The caller passes a type, title, hint and optional
 * existing text as extras. Tapping the orange confirm action returns the entered text, plus a star
 * rating when the type is TYPE_STADIUM; the rating bar is looked up and shown only for that type.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;

public class EditTextActivity extends BaseActivity implements View.OnClickListener {
    public static final int TYPE_STADIUM = 1;
    public static final int TYPE_NORMAL = 0;
    private static final String TAG = "ActivityItemActivity";
    private static final int LOGLEVEL = 4;
    private TextView mEdtContent, mAction;
    RatingBar mRatingStadium;
    String mHint;
    private int mType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mType = getIntent().getIntExtra("type", TYPE_NORMAL);

        setContentView(R.layout.comment_writer);
        mHint = getIntent().getStringExtra("hint");
        // A null or empty hint extra falls back to a fixed default prompt.
        if (mHint == null || mHint.isEmpty())
            mHint = "填写信息";
        __initView();
        __initEvent();
    }

    private void __initView() {
        setTopBarBack(getIntent().getStringExtra("name"));
        mAction = (TextView) findViewById(R.id.txtAction);
        mAction.setText("确定");
        mAction.setVisibility(View.VISIBLE);
        mAction.setTextColor(getResources().getColor(R.color.orange));
        mEdtContent = (TextView) findViewById(R.id.edtContent);
        mEdtContent.setHint(mHint);

        String txt = getIntent().getStringExtra("data");
        // Existing text is prefilled whenever it is not empty.
        if (txt != null && txt.length() > 0) {
            mEdtContent.setText(txt);
        }

        // mRatingStadium stays null for TYPE_NORMAL, which is why onClick reads it only under the
        // same type check.
        if (mType == TYPE_STADIUM) {
            mRatingStadium = (RatingBar) findViewById(R.id.ratingStadium);
            mRatingStadium.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化事件
     */
    private void __initEvent() {
        mAction.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.txtAction:
                bundle = new Bundle();
                bundle.putInt("type", mType);
                // The entered text is returned under the key name, not data.
                bundle.putString("name", mEdtContent.getText().toString());
                if (mType == TYPE_STADIUM) {
                    // The float rating is cast to int, so 3.5 stars comes back as 3.
                    bundle.putInt("data", (int) mRatingStadium.getRating());
                }
                // The extras go onto the launching intent, so the caller also gets back its own
                // extras. For TYPE_NORMAL the original data string is still there, while for
                // TYPE_STADIUM it is replaced by the int rating.
                setResult(RESULT_OK, getIntent().putExtras(bundle));
                finish();

                break;

            default:
                break;
        }
    }
}
