/*
 * Base for the app's tabbed screens: a subclass supplies the main fragment and its own page code,
 * and this class shows that fragment, wires the five bottom menu buttons and keeps their icons in
 * step with the current tab. A menu click opens the chosen page in FragmentWrapperActivity unless
 * it is the page this activity already shows, in which case __filter turns it into a no-op. While
 * the activity is started, a timer asks the main fragment to refresh its message count every 500
 * ms on the UI thread. onStop cancels the timer, and a PERSON_INFO result triggers one extra
 * refresh.
 */
package com.dalvatra.iyuesai.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Setting;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MainActivity extends BaseActivity{
    private static final String TAG = "MainActivity";
    private static final int LOGLEVEL = 4;
    int mBackClick = 0;
    protected BaseFragment mMainFragment;
    public static final int CHANGE_AVATAR = 1;
    public static final int LOGOUT = 2;
    public static final int LOGIN = 3;
    public static final int GET_SITE_ID = 4;
    public static final int PERSON_INFO = 5;
    private Timer mTimer;
    /**
     * The fragment currently shown; each new show hides it first, so only one fragment is visible
     * in content_frame.
     */
    private Fragment mPrevFragment;
    
    /**
     * One bottom-menu icon: its view id, the drawables for its focused and unfocused states, and
     * whether it is currently drawn as focused.
     */
    class MenuStatus{
        int viewId;
        int imgFocus;
        int imgUnFocus;
        boolean isFocus;
        
        public MenuStatus(int _viewId,int _imgFocus,int _imgUnFocus){
            viewId = _viewId;
            imgFocus = _imgFocus;
            imgUnFocus = _imgUnFocus;
        }
    }
         
    /**
     * Tags of fragments shown through __addFragment, in order, with one push per call.
     */
    private Stack<String> mFragmentStack = new Stack<String>();  
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Created before super.onCreate, so mMainFragment is already set while the base class's
    	// onCreate runs.
    	mMainFragment = createMainFragment();
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);    
        initViewNEvent();
        
        showFragment(mMainFragment);
        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Order matters, because setMenuListener's numIndex is an index into this array: 0 is the
     * appointment-game tab and 4 the personal-center tab.
     */
    MenuStatus[] mMenuStatus ={new MenuStatus(R.id.imgAppointmentGame,R.drawable.icon_appointgame_orange,R.drawable.icon_appointgame_grey),
                 new MenuStatus(R.id.imgGamePage,R.drawable.icon_friend_orange,R.drawable.icon_friend_grey),
                 new MenuStatus(R.id.imgFriend,R.drawable.icon_chat_orange,R.drawable.icon_chat_grey),
                 new MenuStatus(R.id.imgDiscover,R.drawable.icon_finds_orange,R.drawable.icon_finds_grey),
                 new MenuStatus(R.id.imgMe,R.drawable.icon_mycenter_orange,R.drawable.icon_mycenter_grey)} ;

    /**
     * Returns the FragmentWrapperActivity page code this activity shows; __filter compares every
     * menu target against it.
     */
    abstract protected int getFragmentClass();

    abstract public BaseFragment createMainFragment();
    
    @Override
    public void onResume(){
        super.onResume();
    }
    
    private void initViewNEvent(){
        mPrevFragment = null;
    }

    // 显示指定的fragment
    protected void showFragment(BaseFragment fragment) {
        if(fragment != null){
            __addFragment(fragment,fragment.getClass().getSimpleName());
        }else{
            Logger.error(LOGLEVEL,TAG, new Exception("fail creating fragment"));
        }

    }

    // 添加并激活fragment
    private void __addFragment(final Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // 如果不存在定义过的fragment,则添加
        if (fm.findFragmentByTag(tag) == null) {
            ft.add(R.id.content_frame, fragment, tag);
        }
        // Hiding the previous fragment before showing the new one keeps a single page visible.
        if (mPrevFragment != null){
            ft.hide(mPrevFragment);
        }
        mPrevFragment = fragment;
        // The tag is pushed even when the fragment was already added, so showing the same fragment
        // twice leaves two entries.
        mFragmentStack.push(tag);
        Logger.info(LOGLEVEL,TAG, "push stack %s",tag);
        ft.show(fragment);
        ft.commit();
    }
    
    /**
     * Shows an already added fragment by its tag and does not touch mFragmentStack.
     */
    private void __showFragmentByTag(String tag){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        Fragment f = fm.findFragmentByTag(tag);
        if (mPrevFragment != null){
            ft.hide(mPrevFragment);
        }
        mPrevFragment = f;
        ft.show(f);
        ft.commit();
    }
    
    /**
     * menu_discover opens the discover page and menu_gamepage the GAMEFRIEND page; menu_friend
     * opens the GAME_FRIEND page only when signed in, and the login screen otherwise.
     */
    public View.OnClickListener mMenuListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent;
            switch(v.getId()){
            case R.id.menu_me:
                __showPersonalCenter();
                break;
            case R.id.menu_discover:
                __showHomePage();
                break;
            case R.id.menu_gamepage:
                showGameFriendPage();
                break;
            case R.id.menu_appointmentGame:
                __showAppointmentGame();
                break;
            case R.id.menu_friend:
            {
                if(Setting.isLoggined()){
                    __showGameFriendPage();
                }else{
                    intent = new Intent(MainActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
                break;
            }
            }
            
        }
        
    };
    
    /**
     * Looks up the five menu buttons through mMainFragment, so the fragment's views must already
     * exist; any failure here, including a missing icon view, is caught and logged.
     */
    protected void setMenuListener(int numIndex){
        try{
            if(mMainFragment != null){
                mMainFragment.getViewById(R.id.menu_appointmentGame).setOnClickListener(mMenuListener);
                mMainFragment.getViewById(R.id.menu_gamepage).setOnClickListener(mMenuListener);
                mMainFragment.getViewById(R.id.menu_friend).setOnClickListener(mMenuListener);
                mMainFragment.getViewById(R.id.menu_discover).setOnClickListener(mMenuListener);
                mMainFragment.getViewById(R.id.menu_me).setOnClickListener(mMenuListener);
            }else{
                Logger.info(LOGLEVEL,TAG, "mMainFragment == null");
            }
            
            // Only icons whose state changes are redrawn. For example, with numIndex 2 the chat
            // icon turns orange and any tab previously marked focused turns grey; an index outside
            // 0 to 4 clears all focus.
            for(int i = 0; i <mMenuStatus.length;i++){
                MenuStatus status = mMenuStatus[i];
                if(i == numIndex){
                    status.isFocus = true;
                    ((ImageView)findViewById(status.viewId)).setImageResource(status.imgFocus);
                }else{
                    if(status.isFocus){
                        status.isFocus = false;
                        ((ImageView)findViewById(status.viewId)).setImageResource(status.imgUnFocus);
                    }
                }
            }
        }catch(Exception e){
            Logger.error(LOGLEVEL,TAG, e);
        }
    }


    public void __showStadiumPage(){
        if(!__filter(FragmentWrapperActivity.STADIUM_PAGE)){
            Intent intent = new Intent(this, FragmentWrapperActivity.class);
            // STADIUM_PAGE and TOPIC_LIST have no tab in mMenuStatus.
            intent.putExtra("fragmentClass",FragmentWrapperActivity.STADIUM_PAGE);
            startActivity(intent);
        }
    }

    public void __showAppointmentGame(){
        if(!__filter(FragmentWrapperActivity.APPOINTMENT_GAME)){
            Intent intent = new Intent(this, FragmentWrapperActivity.class);
            intent.putExtra("fragmentClass",FragmentWrapperActivity.APPOINTMENT_GAME);
            startActivity(intent);
        }
    }

    private void __showGameFriendPage(){
        if(!__filter(FragmentWrapperActivity.GAME_FRIEND)){
            Intent it = new Intent(this,FragmentWrapperActivity.class);
            it.putExtra("fragmentClass",FragmentWrapperActivity.GAME_FRIEND);
            startActivity(it);
        }
    }
    
    private void __showPersonalCenter(){
        if(!__filter(FragmentWrapperActivity.P_CENTER)){
            Intent it = new Intent(this,FragmentWrapperActivity.class);
            it.putExtra("fragmentClass",FragmentWrapperActivity.P_CENTER);
            // Started for a result, so onActivityResult can refresh the message count when the
            // personal center closes.
            startActivityForResult(it,PERSON_INFO);
        }
        
    }

    public void __showTopicPage(){
        if(!__filter(FragmentWrapperActivity.TOPIC_LIST)){
            Intent it = new Intent(this,FragmentWrapperActivity.class);
            it.putExtra("fragmentClass",FragmentWrapperActivity.TOPIC_LIST);
            startActivity(it);
        }
    }
    
    public void showGameFriendPage(){
        if(!__filter(FragmentWrapperActivity.GAMEFRIEND)){
            Intent it = new Intent(this,FragmentWrapperActivity.class);
            it.putExtra("fragmentClass",FragmentWrapperActivity.GAMEFRIEND);
            startActivity(it);
        }
    }

    private void __showHomePage(){
        if(!__filter(FragmentWrapperActivity.DISCOVER_PAGE)){
            Intent it = new Intent(this,FragmentWrapperActivity.class);
            it.putExtra("fragmentClass",FragmentWrapperActivity.DISCOVER_PAGE);
            startActivity(it);
        }
    }
    
    private boolean __filter(int pageCode){
        // True when the target is the page this activity already shows; for example, if
        // getFragmentClass returns P_CENTER, tapping menu_me starts nothing.
        if(getFragmentClass() == pageCode)
            return true;
        else
            return false;
    }
    
    @Override
    public void onStart(){
        super.onStart();
        // A new Timer is made on each start because onStop cancels the old one, and a cancelled
        // Timer cannot schedule again.
        mTimer = new Timer();
        // The first run comes after 500 ms and then every 500 ms, on the timer's own thread.
        mTimer.schedule(new TimerTask(){

            @Override
            public void run() {
                __timerTask();
            }
            
        }, 500, 500);
    }
    
    private void __updateUserInfo(){
               // Views may only be touched on the UI thread, so the refresh is posted there;
               // errors from the fragment are logged and the timer keeps running.
               runOnUiThread(new Runnable(){
                   @Override
                   public void run(){
                       try{
                           mMainFragment.onMessageCount();
                       }catch(Exception e){
                           Logger.error(LOGLEVEL,TAG, e);
                       }
                   }
               });
    }
    
    private void __timerTask(){
        __updateUserInfo();
    }
    @Override
    public void onStop(){
        mTimer.cancel();
        super.onStop();
    }
    
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        switch(requestCode){
           case PERSON_INFO:
               // The count is refreshed whatever the resultCode, so a cancelled personal center
               // still updates it.
               __updateUserInfo();
               break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
