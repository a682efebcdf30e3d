/*
 * Runs OAuth login with Sina Weibo or QQ through the Umeng social SDK and returns the user's
 * platform profile. Each login first authorizes and, on success, fetches the profile and passes it
 * to the callback with code 200. The failure, cancel and error paths dismiss the supplied dialog,
 * some with a toast, while the success path leaves the dialog open for the callback to handle. All
 * calls share one static service controller. The hosting Activity must forward its activity
 * results to onActivityResult so the single sign-on handler can finish authorization.
 */
package com.dalvatra.iyuesai.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Map;

public class UMLoginUtil{
    /**
     * One controller for the whole process, keyed by the "com.umeng.login" descriptor, so the
     * handlers registered by either login can be found again in onActivityResult.
     */
    static UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    public static void loginSinaWB(final Activity activity, final IHttpCallback callback,final Dialog MyDialog){
    	// Registers the Sina SSO handler on the controller's config before authorizing.
    	// onActivityResult later looks it up by request code.
    	mController.getConfig().setSsoHandler(new SinaSsoHandler());
        mController.doOauthVerify(activity, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
            
          @Override
          public void onError(SocializeException e, SHARE_MEDIA platform) {
        	  // An authorization error here closes the dialog without telling the user.
        	  MyDialog.dismiss();
          }
          
          @Override
          public void onComplete(Bundle value, SHARE_MEDIA platform) {
          	
              // Authorization counts as successful only when the returned bundle holds a non-empty
              // uid.
              if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                  //uid不为空，获取用户信息
            	  mController.getPlatformInfo(activity, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {
                      
                      @Override
                      public void onStart() {
                      }
                      
                      @Override
                      public void onComplete(int status, Map<String, Object> info) {
                          // Only status 200 with a non-null map reaches the callback. The callback
                          // may be null, and on this path the dialog stays open.
                          if(status == 200 && info != null){
                        	  if (callback != null)
              					callback.handle(200, info);
                          }else{
                        	  Toast.makeText(activity, "发生错误："+status , Toast.LENGTH_SHORT).show();
                        	  MyDialog.dismiss();
                          }
                      }
                  });
              }
              else {
              	// The toast text says authorization failed.
              	Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
              	MyDialog.dismiss();
              }
          }
          
          @Override
          public void onCancel(SHARE_MEDIA platform) {
              MyDialog.dismiss();
          }
              
          @Override
          public void onStart(SHARE_MEDIA platform) {
          }
      });

    	
    }
    
	public static void loginQQ(final Activity activity, final IHttpCallback callback,final Dialog MyDialog) {
		// Creates and registers a new QQ SSO handler each time loginQQ runs.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity,"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		
		 mController.doOauthVerify(activity, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
	            
	          @Override
	          public void onStart(SHARE_MEDIA platform) {
	          }
	          
	          @Override
	          public void onError(SocializeException e, SHARE_MEDIA platform) {
	        	  Toast.makeText(activity, "授权错误", Toast.LENGTH_SHORT).show();
	        	  MyDialog.dismiss();
	          }
	          
	          
	          // Unlike the Sina flow, no uid check is made here: any completion goes straight to
	          // fetching the profile.
	          @Override
	          public void onComplete(Bundle value, SHARE_MEDIA platform) {
	            
	                  //用户授权后，获取用户信息
	        	  mController.getPlatformInfo(activity, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
	                      
	                      @Override
	                      public void onStart() {
	                      }
	                      
	                      @Override
	                      public void onComplete(int status, Map<String, Object> info) {
	                              
	                          if(status == 200 && info != null){
	                        	  if (callback != null)
	              					callback.handle(200, info);
	                          }else{
	                        	  Toast.makeText(activity, "发生错误："+status , Toast.LENGTH_SHORT).show();
	                        	  MyDialog.dismiss();
	                          }
	                      }
	                  });
	         
	          }
	          
	          @Override
	          public void onCancel(SHARE_MEDIA platform) {
	              // Cancelling shows a toast and closes the dialog.
	              Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
	              MyDialog.dismiss();
	          }

	      });
	
	}


	/**
	 * Must be called from the Activity's own onActivityResult. A request code with no registered
	 * SSO handler is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data){
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}
}
