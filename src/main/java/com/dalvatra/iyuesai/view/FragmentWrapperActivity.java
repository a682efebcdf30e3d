/*
 * Hosts one of ten screens inside the MainActivity frame, chosen by the integer extra stored under
 * FRAGMENT_CLASS. createMainFragment reads that code, builds the matching fragment and records in
 * mIsMainMenu whether it is a main-menu screen. onResume and onKeyDown then read that flag.
 * Main-menu screens re-register the menu listener on resume and need two back presses to close the
 * app, while other screens leave back handling to MainActivity.
 */
package com.dalvatra.iyuesai.view;

import android.view.KeyEvent;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.helper.Logger;

public class FragmentWrapperActivity extends MainActivity {
    private static final String TAG = "FragWrap";
    private static final int LOGLEVEL = 4;
    public static final String FRAGMENT_CLASS = "fragmentClass";

    /**
     * Screen codes read from the FRAGMENT_CLASS extra: codes 0 to 4 are main-menu screens and 5 to
     * 9 are not.
     */
    public static final int APPOINTMENT_GAME = 0;
    public static final int GAMEFRIEND = 1;
    public static final int GAME_FRIEND = 2;
    public static final int DISCOVER_PAGE = 3;
    public static final int P_CENTER = 4;
    public static final int TOPIC_LIST = 5;
    public static final int ABOUT = 6;    
    public static final int MY_MESSAGE = 7;
    public static final int GAME_PAGE = 8;
    public static final int STADIUM_PAGE = 9;

    /**
     * Set only in createMainFragment, so it reads false until that method has run.
     */
    private boolean mIsMainMenu;
    private int mClass;

    @Override
    public void onResume() {
        super.onResume();
        if (mIsMainMenu) {
            setMenuListener(mClass);
        }
    }

    @Override
    public BaseFragment createMainFragment() {
        BaseFragment f = null;
        // A missing extra gives 0, the appointment screen. A code outside 0 to 9 matches no case,
        // so null is returned.
        mClass=getIntent().getIntExtra(FRAGMENT_CLASS, 0);
        mIsMainMenu = false;
        // Clears the back-press count so that the first back press on this screen shows the hint
        // instead of exiting.
        mBackClick=0;
        MyApplication.getInstance().__updateUserInfo();
        switch (mClass){
        case APPOINTMENT_GAME:
            f = AppointmentGameFragment.newInstance();
            mIsMainMenu = true;
            break;
        case GAMEFRIEND:
            f = GameFriendsFragment.newInstance();
            mIsMainMenu = true;
            break;
        case GAME_FRIEND:            
            f = GameFriendContactsFragment.newInstance();
            mIsMainMenu = true;
            break;
        case DISCOVER_PAGE:
            f = HomePageFragment.newInstance();
            mIsMainMenu = true;
            break;
        case P_CENTER:
            f = PersonalCenterFragment.newInstance();
            mIsMainMenu = true;
            break;
        case TOPIC_LIST:
            f = FriendPageFragment.newInstance();
            break;
        case ABOUT:
            f = AboutPageFragment.newInstance();
            break;            
        case MY_MESSAGE:
            f = MyMessageFragment.newInstance();
            break;
        case GAME_PAGE:
            f = GamePageFragment.newInstance();
            break;
        case STADIUM_PAGE:
            f = StadiumFragment.newInstance();
            break;
        }
        
        return f;
    }

    @Override
    protected int getFragmentClass() {
        return mClass;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // On a main-menu screen the first back press only raises the count and shows a toast, and
        // any later back press calls closeAll. Returning true consumes the key, so MainActivity
        // does not also handle it.
        if (mIsMainMenu) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mBackClick == 0) {
                    mBackClick++;
                    Logger.info(LOGLEVEL, TAG, "try exit");
                    Toast.makeText(this, "再按一次后退键退出爱约赛", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    MyApplication.getInstance().closeAll();
                }
                ret = true;
            } else {
                ret = super.onKeyDown(keyCode, event);
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
