/*
 * Shows rich text or a web page in a WebView, chosen by the type extra. GAME_INFO and MENU_INFO
 * fetch HTML through GamePage and also fill a title line and a time line. REGISTER_INFO and
 * ANY_WEB hide those two lines and load a URL directly. The id extra names the game or menu item
 * to fetch.
 */
package com.dalvatra.iyuesai.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.helper.RegexUtils;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.logic.GamePage;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuDetailActivity extends BaseActivity{
    int mId;
    int mType;
    private WebView mWebView;
    GamePage mGame = new GamePage();
    public static final int LOGLEVEL = 4;
    public static final String TAG = "MenuDetailActivity";
    
    public static final int MENU_INFO = 0;
    public static final int GAME_INFO = 1;
    public static final int REGISTER_INFO = 2;
    public static final int ANY_WEB = 3;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.menu_detail);
        // Both extras default to 0, so an intent without a type is handled as MENU_INFO.
        mId = getIntent().getIntExtra("id", 0);
        mType = getIntent().getIntExtra("type", 0);
        
        __initView();
        __initEvent();
        __getDetail(mId,mType);
    }
    
    private void __initEvent(){
        
    }
    
    private void __initView(){
        mWebView = (WebView) findViewById(R.id.webView);
    }
    
    private void __getDetail(int mId,int mType){
        

        
        WebSettings ws = mWebView.getSettings();
        // Zoom and the single-column layout are set before any content loads, whatever the type.
        ws.setSupportZoom(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Only these four type values load anything; any other value leaves the WebView empty.
        if(mType == GAME_INFO){
            mGame.getGameInfo(getNetcallTag(), prepareCallBack(new ICallback(){

                @Override
                public void handle(int retCode, boolean error,
                        JSONObject response) throws JSONException {
                    if(retCode == 200){
                        // The style rule scales every image to the WebView's width with its aspect
                        // ratio kept, so wide pictures do not force horizontal scrolling.
                        final String menuContent = "<style type=\"text/css\"> img {width: 100%; height: auto} </style>"+response.getString("content");
                        runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                // With a null base URL, the HTML is loaded as data against
                                // about:blank.
                                mWebView.loadDataWithBaseURL(null,menuContent , "text/html", "utf-8", null);
                            }
                            
                        });
                        ((TextView) findViewById(R.id.txtNoticeTitle)).setText("赛事介绍");
                        ((TextView) findViewById(R.id.txtNoticeTime)).setText(RegexUtils.getTime2(response.getString("updateDate")));
                        
                        setTopBarBack("赛事介绍");
                    }
                }
            
            }),mId,Setting.getLoginName(),Setting.getPassport(),false);
            
            
        }else if(mType == MENU_INFO){
                mGame.GetGameMenuInfo(getNetcallTag(), prepareCallBack(new ICallback(){

                    @Override
                    public void handle(int retCode, boolean error,
                            JSONObject response) throws JSONException {
                        if(retCode == 200){
                            // Menu content is loaded as sent, without the image-width style added
                            // for game info.
                            final String menuContent = response.getString("content");
                            runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    mWebView.loadDataWithBaseURL(null,menuContent , "text/html", "utf-8", null);
                                }
                                
                            });
                            String title = response.getString("title");
                            ((TextView) findViewById(R.id.txtNoticeTitle)).setText(title);
                            ((TextView) findViewById(R.id.txtNoticeTime)).setText(RegexUtils.getTime2(response.getString("time")));
                            
                            setTopBarBack("详情");
                        }
                    }
                
                }),mId,false);
        }else if(mType == REGISTER_INFO){
            // The agreement page has no title or time line, so both are hidden and the top bar
            // carries the title instead.
            findViewById(R.id.txtNoticeTitle).setVisibility(View.GONE);
            findViewById(R.id.txtNoticeTime).setVisibility(View.GONE);
            setTopBarBack("用户协议");
            mWebView.loadUrl("http://static.sports-app.example/apps/agreement.html?v=20140819");
        }else if(mType == ANY_WEB){
            findViewById(R.id.txtNoticeTitle).setVisibility(View.GONE);
            findViewById(R.id.txtNoticeTime).setVisibility(View.GONE);
            // ANY_WEB takes both its top-bar title and its URL from the intent extras title and
            // url.
            setTopBarBack(getIntent().getStringExtra("title"));
            mWebView.loadUrl(getIntent().getStringExtra("url"));
        }
    }
    
    

}
