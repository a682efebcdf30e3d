/*
 * Fragment form of the about screen. newInstance puts the about layout id in the arguments. Once
 * the hosting activity exists, the version and channel are filled into mLayout, which BaseFragment
 * provides.
 */
package com.dalvatra.iyuesai.view;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;

public class AboutPageFragment extends BaseFragment {
    private final static String TAG = "AboutFragment";
    private static final int LOGLEVEL = 4;

    private TextView mTxtVersion;
    private TextView mTxtBuildDate;

    public static AboutPageFragment newInstance()
    {
        AboutPageFragment myFragment = new AboutPageFragment();

        Bundle args = new Bundle();

        args.putInt("layout", R.layout.about);
        myFragment.setArguments(args);

        return myFragment;
    }

    public AboutPageFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mTxtVersion = (TextView) mLayout.findViewById(R.id.txtVersion);

        mTxtVersion.setText(Setting.getVersion());
        String storeInfo = "";
        try {
            ActivityInfo appInfo = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);
            // Reads the hosting activity's own meta-data, not the application's as
            // AboutPageActivity does. On any exception, storeInfo stays empty.
            storeInfo = appInfo.metaData.getString("UMENG_CHANNEL");
        }
        catch (Exception e) {
            Logger.error(LOGLEVEL, TAG, e);
        }

        TextView statusCodeTxt = (TextView) mLayout.findViewById(R.id.txtStore);
        // Shows the channel followed by ":universal", e.g. just ":universal" when no channel was
        // read.
        statusCodeTxt.setText(storeInfo+":"+"universal");

        setTopBarMain("关于爱约赛");
    }
}
