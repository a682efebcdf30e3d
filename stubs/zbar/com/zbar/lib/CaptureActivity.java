package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the zbar QR scanner screen (a camera device): the QR text is typed into one field
 * (id android.R.id.edit) instead of scanned. OK (id android.R.id.button1) returns RESULT_OK with
 * the String extra "id" = the text; back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    private EditText mEdtCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mEdtCode = new EditText(this);
        mEdtCode.setId(android.R.id.edit);
        mEdtCode.setSingleLine(true);
        mEdtCode.setHint("二维码内容");
        layout.addView(mEdtCode);
        Button btnOk = new Button(this);
        btnOk.setId(android.R.id.button1);
        btnOk.setText("确定");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("id", mEdtCode.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(btnOk);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
