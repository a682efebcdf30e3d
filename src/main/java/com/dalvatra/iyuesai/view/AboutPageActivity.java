/*
 * Shows the about screen: the app version, the distribution channel read from the application's
 * meta-data, and a top bar with a back button.
 */
package com.dalvatra.iyuesai.view;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;

public class AboutPageActivity  extends BaseActivity {
    private final static String TAG = "AboutFragment";
    private static final int LOGLEVEL = 4;

    private TextView mTxtVersion;
    private TextView mTxtBuildDate;

    private TextView layChangePwd;
    private Button layLogout;
    private String storeInfo ="";
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.about);

        mTxtVersion = (TextView) findViewById(R.id.txtVersion);

        mTxtVersion.setText(Setting.getVersion());
        try {
            ActivityInfo appInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            // Any failure here, including missing meta-data, is logged and leaves storeInfo as the
            // empty string, which the toast and label below then use.
            storeInfo = appInfo.applicationInfo.metaData.getString("UMENG_CHANNEL");
        }
        catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }

        mTxtVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the version shows the raw channel value read above.
                Toast.makeText(AboutPageActivity.this   , storeInfo, Toast.LENGTH_SHORT).show();
            }
        });

        TextView storeTxt = (TextView) findViewById(R.id.txtStore);
        // The raw channel value is used as a key into Setting.sStoreInfo to get the label text
        // shown after the prefix.
        storeTxt.setText("发行渠道:"+Setting.sStoreInfo.get(storeInfo));
        setTopBarBack("关于爱约赛");
    }
}
