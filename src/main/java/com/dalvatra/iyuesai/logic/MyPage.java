/*
 * Builds relative request paths for the content server's JSON endpoints and sends each one with
 * the inherited getData or, when the fields travel in a map, with postData. It also keeps the
 * signed-in user's data in static fields. Each update method pairs a request with a
 * BaseActivity-prepared callback. That callback parses the reply into static arrays, id sets and
 * counters, then passes retCode and the JSON on to an optional IHttpCallback. Because the state is
 * static, all instances and the static helpers read and change the same sets. updateUserData sets
 * the readiness flag that userDataNotReady reads, and updateGame runs the followed-games request
 * before the signed-up one so that both lists merge into sGamesId.
 */
package com.dalvatra.iyuesai.logic;

import android.os.Build;

import com.dalvatra.iyuesai.helper.IHttpCallback;
import com.dalvatra.iyuesai.helper.Logger;
import com.dalvatra.iyuesai.helper.Network;
import com.dalvatra.iyuesai.helper.Setting;
import com.dalvatra.iyuesai.view.BaseActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPage extends BaseLogic {
	public final static String TAG = "MyPage";
	/**
	 * Verbosity level handed to every Logger call in this class, including the error logs in the
	 * response handlers.
	 */
	public final static int LOGLEVEL = 4;
	public MyPage() {
		super();
		// Sets the inherited mPrefixUrl to the server Setting returns for CONTENT_SERVER_KEY, read
		// when each instance is constructed; the request strings built below are paths with no
		// host.
		mPrefixUrl = Setting.getServer(Setting.CONTENT_SERVER_KEY);
	}

	/**
	 * Used as the indexPage argument by updateMessage.
	 */
	public final static int INIT_DATA = 0;
	/**
	 * Page size the update methods request, so one call asks for up to 3650 entries rather than
	 * paging.
	 */
	public final static int MAX_COUNT = 3650;
	
	/**
	 * Followed-game array from updateFollowGame; it is replaced only when a reply carries a games
	 * key, so it stays null until the first such reply.
	 */
	public static JSONArray sGames;
	/**
	 * Signed-up game array stored by __updateGameReg.
	 */
	public static JSONArray sRegisteredGames;

	/**
	 * sMessages and sTopics hold the latest arrays from updateMessage and updateTopic; sSignups is
	 * stored from the user-data reply.
	 */
	public static JSONArray sMessages;
	public static JSONArray sTopics;
	public static JSONArray sSignups;
	/**
	 * updateActivity resets these four activity arrays to null, and each of its four requests
	 * fills one of them, so null means that list has not arrived yet.
	 */
	public static JSONArray sCreatedActivities;
	public static JSONArray sCreatedActivitiesFinished;
	public static JSONArray sJoinedActivities;
	public static JSONArray sJoinedActivitiesFinished;
	
	/**
	 * Ids of followed and signed-up games together: updateFollowGame clears and refills it,
	 * __updateGameReg adds to it, and the add/remove helpers keep sGameCount in step with it.
	 */
	public static Set<Integer>  sGamesId = new HashSet<Integer> ();
	/**
	 * Message ids are kept as strings, read with getString, unlike the integer game and topic ids.
	 */
	public static Set<String>   sMessagesId = new HashSet<String> ();
	public static Set<Integer>  sTopicsId = new HashSet<Integer> ();
	/**
	 * Like and follow ids come as bare integers in the user-data reply's likes and follows arrays.
	 */
	public static Set<Integer>  sLikesId = new HashSet<Integer> ();
	public static Set<Integer>  sFollowsId = new HashSet<Integer> ();
	
	/**
	 * Friend user ids, filled by setMyFriends and edited one at a time by addMyFriends and
	 * removeMyFriends.
	 */
	public static Set<String> sMyFriendId = new HashSet<String> ();
	
	/**
	 * Ids of activities the user created, and a map from each signed-up activityId to its status
	 * string, both taken from the user-data reply.
	 */
	public static Set<String> sMyActivityId = new HashSet<String>();
	public static Map<String, String> mapMyRegActivity = new HashMap<String, String>();
	
	/**
	 * User object from the last user-data reply, also handed to Setting.updateUserInfo2.
	 */
	public static JSONObject sUser;

	/**
	 * Stays 0 until a user-data reply with retCode 200 has been parsed past the signups step;
	 * userDataNotReady reads it.
	 */
	public static int sUpdateCount = 0;
	public static int sGameCount = 0;
	public static int sTopicCount = 0;
	public static int sMessageCount = 0;
	public static int sFollowCount = 0;
	public static int sSignupCount = 0;

	/**
	 * Unread message, follower and followed counts from the user-data reply; changeUnReadMsgCount
	 * adjusts the unread one locally.
	 */
	public static int sUnReadedMsgCount = 0;
	public static int sFollowerCount = 0;
	public static int sFollowedCount = 0;


	public void getUserGame(
		final String caller,
		final int callbackId, 
		final String loginName, 
		final String passport ,
		final String type)
	{
		// The type value selects which game list comes back; the update methods pass follow or
		// signup, and every value is inserted into the query as given.
		String request = String.format(
			"GetUserGame.json?loginName=%s&loginType=default&passport=%s&type=%s"
				,loginName
				,passport
				,type
		);
		
		// The fourth getData argument is true here as in most requests; only listFriend,
		// GetHotActivity, the two searches and GetRecommendCount let the caller choose it.
		getData(caller,callbackId,request,true);
	}

	public void getUserTopic(
		final String caller,
		final int callbackId, 
		final String loginName, 
		final String passport ,
		final int pageNum,
		final int pageSize )
	{
		String request = String.format(
			"GetUserTopic.json?loginName=%s&loginType=default&passport=%s&pageNum=%d&pageSize=%d"
				,loginName
				,passport
				,pageNum 
				,pageSize
		);
		
		getData(caller,callbackId,request,true);
	}
	
	public void getUserActivity(
		final String caller,
		final int callbackId,
		final String type,
		final String status,
		final String passport,
		final int pageNum,
		final int pageSize )
	{
		// site_geo is read as a latitude,longitude pair; without a comma both coordinates stay
		// empty and the request still carries empty L and B parameters.
		String curGeo = Setting.getItem("site_geo");
		String mLatitude = "";
		String mLongitude = ""; 
		if (curGeo.indexOf(",") != -1) {
			String[] items = curGeo.split(",");
			// Double.valueOf normalises each part, so "31.20,121.50" gives latitude "31.2" and
			// longitude "121.5"; a part that is not a number throws NumberFormatException out of
			// this method.
			mLatitude = Double.valueOf(items[0]).toString();
			mLongitude = Double.valueOf(items[1]).toString();
		}
		
		// L gets the longitude and B the latitude, so the example above sends L=121.5&B=31.2.
		String request = String.format(
				"GetUserActivity.json?type=%s&status=%s&passport=%s&L=%s&B=%s&pageNum=%d&pageSize=%d",
				type, 
				status,
				passport,
				mLongitude,
				mLatitude,
				pageNum,
				pageSize
				);
		
		getData(caller, callbackId, request, true);
	}

	public void getUserData(
		final String caller,
		final int callbackId,
		final String loginName, 
		final String passport )
	{
		// Same site_geo parsing as getUserActivity, again with L as longitude and B as latitude.
		String curGeo = Setting.getItem("site_geo");
		String mLatitude = "";
		String mLongitude = ""; 
		if (curGeo.indexOf(",") != -1) {
			String[] items = curGeo.split(",");
			mLatitude = Double.valueOf(items[0]).toString();
			mLongitude = Double.valueOf(items[1]).toString();
		}
		
		// Besides the login values, the device token from Setting goes out as deviceToken with
		// this request.
		String request = String.format(
			"GetUserData.json?loginName=%s&loginType=default&passport=%s&deviceToken=%s&L=%s&B=%s"
				,loginName
				,passport
				,Setting.getDeviceToken() 
				,mLongitude
				,mLatitude
		);
		
		getData(caller,callbackId,request,true);
	}
	
	public void getMessageDetail(
			final String caller,
			final int callBackId,
			final String passport,
			final String messageId
			)
	{
		// Fetches a single message by id through the same GetMessage.json endpoint that getMessage
		// pages through.
		String request = String.format(
			"GetMessage.json?passport=%s&messageId=%s"
				,passport
				,messageId
		);
		getData(caller,callBackId,request,true);
	}
	
	public void getMessage(
		final String caller,
		final int callBackId,
		final String loginName,
		final String passport,
		final int type,
		final int indexPage,
		final int pageSize)
	{
		// updateMessage calls this with type 0, indexPage INIT_DATA and pageSize MAX_COUNT.
		String request = String.format(
			"GetMessage.json?loginName=%s&loginType=default&passport=%s&type=%d&indexPage=%d&pageSize=%d"
				,loginName
				,passport
				,type
				,indexPage 
				,pageSize
			);
		getData(caller,callBackId,request,true);
	}

	public void getProvinceList(
		final String caller,
		final int callBackId,
		final String provinceId
	)
	{
		// showAll=true is always sent; provinceId is the only value that varies.
		String request = String.format(
			"GetProvinceList.json?showAll=true&provinceId=%s"
				,provinceId
			);
		
		getData(caller,callBackId,request,true);
	}

    public void getUserTimeline(
	    final String caller,
	    final int callbackId, 
	    final String userId, 
	    final String passport ,
	    final int pageNum,
	    final int pageSize )
    {
	    // Keyed by userId rather than loginName, unlike the other user queries here.
	    String request = String.format(
		    "GetUserTimeline.json?userId=%s&loginType=default&passport=%s&pageNum=%d&pageSize=%d"
			    ,userId
			    ,passport
			    ,pageNum 
			    ,pageSize
	    );
	
	    getData(caller,callbackId,request,true);
    }
	
	public void listFriend(
		final String caller,
		final int callBackId,
		final String passport,
		final boolean forceUpdate)
	{
		String request = String.format(
			"ListFriend.json?passport=%s"
				,passport
			);
		// forceUpdate goes straight to getData; updateMyFriends passes true.
		getData(caller,callBackId,request,forceUpdate);
	}

	public void searchFriend(
		final String 	caller,
		final int 		callBackId,
		final String 	keyword,
		final int 		pageNum,
		final int 		pageSize
	)
	{
		// The path carries no query; the search fields travel in the POST map, with the page
		// numbers turned into strings.
		final String request = String.format("SearchFriend.json");
		Map<String, String> map = new HashMap<String,String> ();
		map.put("keyword", keyword);
		map.put("pageNum", String.valueOf(pageNum));
		map.put("pageSize", String.valueOf(pageSize));
		postData(caller, callBackId, request, map);		
	}
	
	public void addFriend(
		final String 	caller,
		final int 		callBackId,
		final String 	passport,
		final String 	userId
	)
	{
		// Friend changes are sent as GET requests; the local sMyFriendId set is not touched here
		// but through addMyFriends and removeMyFriends.
		String request = String.format(
			"AddFriend.json?passport=%s&userId=%s"
				,passport
				,userId
		);
		getData(caller,callBackId,request,true);

	}
	
	public void deleteFriend(
		final String 	caller,
		final int 		callBackId,
		final String 	passport,
		final String 	userId
	)
	{
		String request = String.format(
				"DeleteFriend.json?passport=%s&userId=%s"
						,passport
						,userId
				);
		getData(caller,callBackId,request,true);
	}
	
	public void getUserComment(
		final String 	caller,
		final int 		callbackId,
		final String 	passport,
		final int 		pageNum,
		final int 		pageSize
	)
	{
		final String request = String.format(
				"GetUserComment.json?loginType=default&passport=%s&pageNum=%d&pageSize=%d",
				passport,
				pageNum,
				pageSize
				);
		getData(caller, callbackId, request, true);
	}

	public void feedBack(
			final String 	caller,
			final int 		callBackId,
			final String	contact,
			final String 	content 		
			)
	{
		final String request = String.format("FeedBack.json");
		Map<String, String> map = new HashMap<String,String> ();
		// contact and passport are left out when empty; contact must not be null, since equals is
		// called on it.
		if (!contact.equals("")) {
			map.put("contact", contact);
		}
		map.put("content", content);
		// platform is fixed to androidPhone, and the system edition comes from
		// Build.VERSION.RELEASE.
		map.put("platform","androidPhone");
		map.put("appEdition", Setting.getVersion());
		map.put("systemEdition",Build.VERSION.RELEASE);
		if (!Setting.getPassport().equals("")) {
			map.put("passport", Setting.getPassport());
		}
		map.put("location", Setting.getSite());
		// A Network.check() result of 1 is reported as 3G; every other return value is reported as
		// WIFI.
		map.put("networkType", Network.check() == 1 ? "3G" : "WIFI");
		postData(caller, callBackId, request, map);		
	}
	
	//打开app热门
	public void GetHotActivity(
			final String 	caller,
			final int 		callbackId,
			final int 		pageNum,
			final int 		pageSize,
			boolean			forceUpdate
			)
	{
		// The caller decides the getData flag here instead of it being fixed to true.
		final String request = String.format(
				"GetHotActivity.json?pageNum=%d&pageSize=%d",
				pageNum,
				pageSize
				);
		getData(caller, callbackId, request, forceUpdate);
	}
	
	//搜索活动
	public void SearchActivity(
			final String 	caller,
			final int 		callBackId,
			final String	area,
			final String 	sports,
			int 		   statusReg,
			final String    criteria,
			final Double	L,
			final Double	B,
			final int 		pageNum,
			final int       pageSize,
			boolean			forceUpdate
			)
	{
		// The fixed part holds the numeric filters; the optional parameters are appended after it.
		String request = String.format(
				"SearchActivity.json?statusReg=%d&pageNum=%d&pageSize=%d",
				statusReg,
				pageNum,
				pageSize
			);

		// area, sports and criteria must be non-null because equals is called on each; an empty
		// string leaves that filter out, so area "" with sports "3" adds only &sportTypeId=3.
		if (!area.equals(""))
			request += "&regionId=" + area;
		if (!sports.equals(""))
			request += "&sportTypeId=" + sports;
		if (!criteria.equals(""))
			request += "&criteria=" + criteria;
		// L and B are appended only when above zero, so zero or negative coordinates are left off.
		// A null Double (no location fix) is left off as well.
		if (L != null && L > 0)
			request += "&L=" + L.toString();
		if (B != null && B > 0)
			request += "&B=" + B.toString();
		// passport is always appended last, even when it is empty.
		request += "&passport=" + Setting.getPassport();
		Logger.info(LOGLEVEL, "SearchActivity", "forceUpdate===" + forceUpdate);
		getData(caller, callBackId, request, forceUpdate);
	}

	public void SearchSport(
			final String 	caller,
			final int 		callBackId,
			final int	 	area,
			final String 	sports,
			int 		   statusReg,
			final String 	type,
			final String    keyword,
			final Double	L,
			final Double	B,
			final int 		pageNum,
			final int       pageSize,
			boolean			forceUpdate
			)
	{
		// Unlike SearchActivity, the region is an int and is always sent, so 0 goes out as
		// regionId=0.
		String request = String.format(
					"SearchSport.json?regionId=%d&statusReg=%d&pageNum=%d&pageSize=%d",
					area,
					statusReg,
					pageNum,
					pageSize
				);

		if (!sports.equals(""))
			request += "&sportTypeId=" + sports;
		if ( !type.equals(""))
			request += "&type=" + type;
		// Coordinates are added only when known (no location fix leaves them null) and positive.
		if (L != null && L > 0)
			request += "&L=" + L.toString();
		if (B != null && B > 0)
			request += "&B=" + B.toString();
		
		request += "&passport=" + Setting.getPassport();
		
		// With a non-empty keyword, the keyword goes in the body and the extra r_a_b parameter is
		// added, and forceUpdate is not used; an empty keyword gives a plain GET that honours
		// forceUpdate.
		if ( !keyword.equals("") ) {
			// keyword search is sent as a POST
			request += "&r_a_b=365";
			Map<String, String> map = new HashMap<String,String> ();
			map.put("keyword", keyword);
			postData(caller, callBackId, request, map);
		} else {
			getData(caller,callBackId,request,forceUpdate);
		}
	}
	
	//发布活动
	public void PublishActivity(
			final String 	caller,
			final int 		callBackId,
			final Map<String,String>	map
			)
	{
		// passport is put into the caller's own map, replacing any passport entry already there,
		// so the caller sees the map changed after the call.
		String request = String.format("PublishActivity.json");
		map.put("passport", Setting.getPassport());
		postData(caller, callBackId, request, map);		
	}

	//获取活动详情
	public void GetActivityInfo(
			final String 	caller,
			final int 		callbackId,
			final String	activityId,
			final Double	Lng,
			final Double	Lat
			)
	{
		// Lng and Lat must be non-null because toString is called on them; L is the longitude and
		// B the latitude, as in the other methods.
		String request = String.format(
				"GetActivityInfo.json?activityId=%s&L=%s&B=%s",
				activityId,
				Lng.toString(),
				Lat.toString());
		
		getData(caller, callbackId, request, true);
	}
	
	//修改活动
	public void modifyActivity(
			final String 	caller,
			final int 		callBackId,
			final Map<String,String>	map
			)
	{
		// Same as PublishActivity but aimed at UpdateActivity.json; the caller's map likewise
		// gains or overwrites passport.
		String request = String.format("UpdateActivity.json");
		map.put("passport", Setting.getPassport());
		postData(caller, callBackId, request, map);		
	}

	//报名参加
	public void RegisterActivity(
			final String 	caller,
			final int 		callbackId,
			final String	activityId
			)
	{
		// Takes the passport from Setting rather than from a parameter.
		String request = String.format("RegisterActivity.json?activityId=%s&passport=%s",
				activityId,
				Setting.getPassport());
		
		getData(caller, callbackId, request, true);
	}
	//发布活动留言
	public void PublishActivityReply(
			final String 	caller,
			final int 		callBackId, 
			final String 	activityId,
			final String	replyId,
			final String 	content 
			)
	{
		final String request = String.format("PublishActivityReply.json");
		Map<String, String> map = new HashMap<String,String> ();
		// activityId takes precedence: when it is non-empty replyId is ignored, otherwise replyId
		// is sent even if it is empty as well.
		if (!activityId.equals(""))
			map.put("activityId", activityId);
		else
			map.put("replyId", replyId);
		map.put("content", content);
		map.put("passport", Setting.getPassport());
		postData(caller, callBackId, request, map);
	}
	
	//取消活动
	public void CancelActivity(
			final String 	caller,
			final int 		callbackId,
			final String	activityId
			)
	{
		String request = String.format(
				"CancelActivity.json?activityId=%s&passport=%s",
				activityId,
				Setting.getPassport()
				);
		
		getData(caller,callbackId,request,true);
	}

	//获取活动留言
	public void GetActivityReply(
			final String 	caller,
			final int 		callbackId,
			final String	activityId,
			final int		pageNum,
			final int       pageSize
			)
	{
		String request = String.format(
				"GetActivityReply.json?activityId=%s&pageNum=%d&pageSize=%d",
				activityId,
				pageNum,
				pageSize
				);
		
		getData(caller,callbackId,request,true);
	}
	
	public void GetActivityTypeList(
			final String 	caller,
			final int 		callbackId)
	{
		String request = String.format(
				"GetActivityTypeList.json"
				);
		
		getData(caller, callbackId, request, true);
	}
	
	public void PVActivity(
			final String 	caller,
			final int 		callbackId,
			final String	activityId 
			)
	{
		// Sends only the activity id, with no passport.
		String request = String.format(
				"PVActivity.json?activityId=%s",
				activityId
				);
		
		getData(caller,callbackId,request,true);
	}

	public void SendActivityInvitation(
			final String 	caller,
			final int 		callBackId,
			final String	activityId, 
			final String 	title,
			final String 	users,
			final String	content 		
			)
	{
		// users goes out as one string field alongside title, content and the stored passport.
		final String request = String.format("SendActivityInvitation.json");
		Map<String, String> map = new HashMap<String,String> ();
		map.put("title", title);
		map.put("activityId", activityId);
		map.put("users", users);
		map.put("content", content);
		map.put("passport", Setting.getPassport());
		postData(caller, callBackId, request, map);
	}

	public void SendGameInvitation(
			final String 	caller,
			final int 		callBackId,
			final String	gameId, 
			final String 	title,
			final String 	users,
			final String	content 		
			)
	{
		// Same field layout as SendActivityInvitation, with gameId in place of activityId.
		final String request = String.format("SendGameInvitation.json");
		Map<String, String> map = new HashMap<String,String> ();
		map.put("title", title);
		map.put("gameId", gameId);
		map.put("users", users);
		map.put("content", content);
		map.put("passport", Setting.getPassport());
		postData(caller, callBackId, request, map);
	}
	
	public void getLaunchInfo(
			final String 	caller,
			final int 		callbackId)
	{
		String request = String.format(
				"GetLauncherInfo.json"
				);
		
		getData(caller, callbackId, request, true);
	}
	public void GetActivityUser(
			final String 	caller,
			final int 		callbackId,
			final String 	activityId,
			final String	types,
			final int		pageNum,
			final int       pageSize
			)
	{
		// types fills the type parameter as given.
		String request = String.format(
				"GetActivityUser.json?activityId=%s&type=%s&pageNum=%d&pageSize=%d",
				activityId,
				types,
				pageNum,
				pageSize
				);
		
		getData(caller,callbackId,request,true);
	}
	
	public void UpdateActivitySignStatus(
			final String 	caller,
			final int 		callbackId,
			final String	activityId,
			final String	userId,
			final String	action
			)
	{
		// action is passed into the query as plain text together with the target userId.
		String request = String.format(
					"UpdateActivitySignStatus.json?passport=%s&activityId=%s&userId=%s&action=%s",
					Setting.getPassport(),
					activityId,
					userId,
					action
				);
		getData(caller,callbackId,request,true);
	}

	public void GetRecommendCount(
			final String 	caller,
			final int 		callbackId,
			final boolean	istrue
			)
	{
		String request = String.format(
					"GetRecommendCount.json?passport=%s",
					Setting.getPassport()
				);
		// istrue fills the same getData slot that listFriend fills with forceUpdate.
		getData(caller,callbackId,request,istrue);
	}
	public void GetUserPreference(
			final String 	caller,
			final int 		callbackId
			)
	{
		String request = String.format(
					"GetUserPreference.json?passport=%s",
					Setting.getPassport()
				);
		getData(caller,callbackId,request,true);
	}
	public void UpdateUserPreference(
			final String 	caller,
			final int 		callbackId,
			final String	type,
			final String	val
			)
	{
		// type becomes the parameter name and val its value, so type "x" with val "1" ends the
		// query with &x=1.
		String request = String.format(
					"UpdateUserPreference.json?passport=%s&%s=%s",
					Setting.getPassport(),
					type,
					val
				);
		getData(caller,callbackId,request,true);
	}
	/////////////////////////////////数据更新///////////////////////

	public void updateFollowGame(
			final BaseActivity activity,
			final IHttpCallback callback) 
	{
		// On a reply carrying games the id set is cleared and refilled; otherwise the previous ids
		// stay. The handler passes the reply on whatever the retCode.
		getUserGame(
			activity.getNetcallTag(),
			activity.prepareCallBack(new BaseActivity.ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
					try {
						if (object.has("games")) {
							sGames = object.getJSONArray("games");
							int 	length = sGames.length();
							sGamesId.clear();
							for (int i = 0; i < length; i++)
								sGamesId.add(sGames.getJSONObject(i).getInt("id"));
						}
						if (callback != null)
							callback.handle(retCode, object);
					} catch (Exception e) {
						// A parse error, such as a game entry without an integer id, is logged
						// here and the caller's callback is skipped.
						Logger.error(LOGLEVEL,TAG,e);
					}
				}
    }), Setting.getLoginName(),Setting.getPassport(),"follow");
	
	}
	

	public void updateGame(
			final BaseActivity activity,
			final IHttpCallback callback)
	{
		// Chains the two game requests: the follow reply's handler starts __updateGameReg, so the
		// caller's callback receives the signup reply, not the follow one. If the follow handler
		// fails, the signup request is never sent.
		updateFollowGame(activity, new IHttpCallback()
		{
			@Override
			public void handle(int retCode, Object response) 
			{
				__updateGameReg(activity,callback);
			}
			
		});
	}
	
	private void __updateGameReg(
		final BaseActivity activity,
		final IHttpCallback callback)
	{
		getUserGame(
		activity.getNetcallTag(),
			activity.prepareCallBack(new BaseActivity.ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
					try {
						if (object.has("games")) {
							// sGamesId is not cleared here, so signed-up ids join the followed
							// ones; followed {1,2} and signed-up {2,3} give {1,2,3} and an
							// sGameCount of 3.
							sRegisteredGames = object.getJSONArray("games");
							int 	length = sRegisteredGames.length();
							for (int i = 0; i < length; i++)
								sGamesId.add(sRegisteredGames.getJSONObject(i).getInt("id"));
							sGameCount = sGamesId.size();
						}

						
						if (callback != null)
							callback.handle(retCode, object);
					} catch (Exception e) {
						Logger.error(LOGLEVEL,TAG,e);
					}
				}
    }), Setting.getLoginName(),Setting.getPassport(),"signup");
	}
	
	
	
	public void updateMessage(
			final BaseActivity activity,
			final IHttpCallback callback) 
	{
		// 0 is the message type, INIT_DATA the first page and MAX_COUNT the page size.
		getMessage(
			activity.getNetcallTag(),
			activity.prepareCallBack(new BaseActivity.ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
					try {
						if (object.has("messages")) {
							sMessages = object.getJSONArray("messages");
							int 	length = sMessages.length();
							sMessagesId.clear();
							for (int i = 0; i < length; i++)
								sMessagesId.add(sMessages.getJSONObject(i).getString("id"));
						}
						if (callback != null)
							callback.handle(retCode, object);
					} catch (Exception e) {
						Logger.error(LOGLEVEL,TAG,e);
					}
				}
    }), Setting.getLoginName(),Setting.getPassport(),0,INIT_DATA,MAX_COUNT);
		
	}
	
	
	public void updateTopic(
		final BaseActivity activity,
		final IHttpCallback callback) 
	{
		getUserTopic(
			activity.getNetcallTag(),
			activity.prepareCallBack(new BaseActivity.ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
					try {
						if (object.has("topics")) {
							sTopics = object.getJSONArray("topics");
							int 	length = sTopics.length();
							// sTopicCount becomes the number of topics returned, replacing the
							// topicCount value from updateUserData.
							sTopicCount = length;
							sTopicsId.clear();
							for (int i = 0; i < length; i++)
								sTopicsId.add(sTopics.getJSONObject(i).getInt("id"));
						}
						if (callback != null)
							callback.handle(retCode, object);
					} catch (Exception e) {
						Logger.error(LOGLEVEL,TAG,e);
					}
				}
    }), Setting.getLoginName(),Setting.getPassport(),1,MAX_COUNT);
	
	}
	
	
	public void updateUserData(
		final BaseActivity activity,
		final IHttpCallback callback) 
	{
		// Reset first so userDataNotReady reports true until this reply is parsed; a failed or
		// non-200 reply leaves it at 0.
		sUpdateCount = 0;
		
		getUserData(
			activity.getNetcallTag(),
			activity.prepareCallBack(new BaseActivity.ICallback() {
				@Override
				public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
					// A non-200 reply is dropped without calling the callback, so a caller waiting
					// on it gets no signal.
					if (retCode == 200) {
						try {
							// Each count falls back to 0 when its key is missing.
							sMessageCount  = object.has("msgCount")      ? object.getInt("msgCount")     : 0;
							sGameCount     = object.has("gameCount")     ? object.getInt("gameCount")    : 0;
							sTopicCount    = object.has("topicCount")    ? object.getInt("topicCount")   : 0;
							sFollowCount   = object.has("followCount")   ? object.getInt("followCount")  : 0;
							sSignupCount   = object.has("signupCount")   ? object.getInt("signupCount")  : 0;

							sUnReadedMsgCount  = object.has("unReadedMsgCount")  ? object.getInt("unReadedMsgCount") : 0;
							sFollowerCount  = object.has("followerCount")  ? object.getInt("followerCount") : 0;
							sFollowedCount  = object.has("followedCount")  ? object.getInt("followedCount") : 0;

							if (object.has("user")) {
								sUser = object.getJSONObject("user");
								Setting.updateUserInfo2(sUser);
							}
							
							// The likes and follows sets are cleared only when the reply has that
							// key; otherwise the old ids are kept.
							if(object.has("likes")) {
								sLikesId.clear();
								JSONArray data = object.getJSONArray("likes");
								for (int i = 0 ; i< data.length();i++) {
									sLikesId.add(data.getInt(i));
								}
							}
							
							if(object.has("follows")) {
								sFollowsId.clear();
								JSONArray data = object.getJSONArray("follows");
								for (int i = 0 ; i< data.length();i++) {
									sFollowsId.add(data.getInt(i));
								}
							}
							
							if(object.has("signups")) {
								sSignups = object.getJSONArray("signups");
							}
							// Marked ready after the signups step. An exception earlier leaves it
							// at 0, while one in the later activity parsing leaves it at 1 and
							// still skips the callback.
							sUpdateCount = 1;
							
							if (object.has("createActivitys")) {
								sMyActivityId.clear();
								JSONArray acts = object.getJSONArray("createActivitys");
								for (int i = 0, l = acts.length(); i < l; i++) {
									sMyActivityId.add(acts.getString(i));
								}
							}
							
							if (object.has("signupActivitys")) {
								mapMyRegActivity.clear();
								JSONArray acts = object.getJSONArray("signupActivitys");
								for (int i = 0, l = acts.length(); i < l; i++) {
									// Each signupActivitys entry needs activityId and status
									// strings; when an activityId repeats, the status of the later
									// entry wins.
									mapMyRegActivity.put(acts.getJSONObject(i).getString("activityId"), acts.getJSONObject(i).getString("status"));
								}
							}
							// Once Setting.isHxLoggined() is true, later replies no longer
							// overwrite the stored huanxin_pwd.
							if (!Setting.isHxLoggined() && object.has("huanxinPassword")) {
								Setting.setItem("huanxin_pwd", object.getString("huanxinPassword"));
							}

							if (callback != null)
								callback.handle(retCode, object);
						} catch (Exception e) {
							Logger.error(LOGLEVEL,TAG,e);
						}
					}
				}
			}), Setting.getLoginName(),Setting.getPassport());
	}
	
	public void updateMyFriends(final BaseActivity activity, final IHttpCallback callback)
	{
		// Sends with forceUpdate true, and replaces sMyFriendId through setMyFriends only when the
		// reply has a friends array.
		listFriend(
			activity.getNetcallTag(),
			activity.prepareCallBack(new BaseActivity.ICallback() {
				
				@Override
				public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
					try {
						if (object.has("friends")) {
							setMyFriends(object.getJSONArray("friends"));
						}
						if (callback != null)
							callback.handle(retCode, object);
					} catch (Exception e) {
						Logger.error(LOGLEVEL,TAG,e);
					}
				}
			}), Setting.getPassport(),true);
	}
	
	///////////////////////// 
	
	// 用户信息是否可用
	static public boolean userDataNotReady()
	{
		// True until updateUserData has parsed a 200 reply at least up to its readiness step.
		return sUpdateCount == 0;
	}

	
	public void checkUserdata(final BaseActivity activity)
	{
		// Asks for user data only when logged in and not yet loaded, with no callback, so the
		// result shows up only in the static fields.
		if (Setting.isLoggined() && userDataNotReady()) {
			
			updateUserData(activity,null);
		}
	}
	
	///////////////////////////////////////////
	//
	//	功能收藏关注
	//
	//////////////////////////////////////////

	static public boolean myGameNotReady()
	{
		// An empty set counts as not ready, so a user with no followed or signed-up games also
		// reports not ready.
		return sGamesId.size() == 0;
	}


	static public void changeUnReadMsgCount(int val)
	{
		// Clamped at zero: with the count at 1, a change of -3 gives -2, which is then set to 0.
		sUnReadedMsgCount += val;
		if (sUnReadedMsgCount < 0)
			sUnReadedMsgCount = 0;
	}
	
	static public void changeGameCount(int val)
	{
		sGameCount += val;
		if (sGameCount < 0)
			sGameCount = 0;
	}


	static public void changeTopicCount(int val)
	{
		sTopicCount += val;
		if (sTopicCount < 0)
			sTopicCount = 0;
	}

	static public void removeFollowedGame(int gameId) 
	{
		// The count moves only when the set actually changes, so removing an absent id, or adding
		// one already there, leaves sGameCount as it is.
		if (sGamesId.contains(gameId)) {
			sGamesId.remove(gameId);
			changeGameCount(-1);
		}
	}

	static public void addFollowedGame(int gameId) 
	{
		if (!sGamesId.contains(gameId)) {
			sGamesId.add(gameId);
			changeGameCount(1);
		}
	}
	
	public static void setMyFriends(JSONArray obj) {
		// The set is cleared before parsing. If an entry is not an object with a user object
		// holding an id, the error is logged and the set keeps only the ids read before it.
		sMyFriendId.clear();
		try{
			for (int i = 0, l = obj.length(); i < l; i++) {
				JSONObject obj2 = (JSONObject) obj.get(i);
				sMyFriendId.add(obj2.getJSONObject("user").getString("id"));
			}
		} catch (Exception e) {
			Logger.error(LOGLEVEL,TAG,e);
		}
	}
	
	public static void removeMyFriends(String friendPId) {
		// Friend ids are strings here, matching the user id read in setMyFriends.
		if (sMyFriendId.contains(friendPId))
			sMyFriendId.remove(friendPId);
	}
	
	public static void addMyFriends(String friendPId) {
		if (!sMyFriendId.contains(friendPId))
			sMyFriendId.add(friendPId);
	}
	
	public void updateActivity(final BaseActivity activity,
			final IHttpCallback callback)
	{
		// The nested loops send four requests, one for each type and status pair: signup/register,
		// signup/finished, create/register and create/finished.
		final String[] type = {"signup", "create"};
        final String[] status = {"register", "finished"};
        // Nulling the four arrays first makes the completeness check below wait for this round's
        // replies rather than older ones.
        sJoinedActivities = null;
        sCreatedActivitiesFinished = null;
        sJoinedActivitiesFinished = null;
        sCreatedActivities = null;
		for (int i = 0; i < 2; i++) {
			// Final copies of the loop indexes let each anonymous handler remember which pair it
			// was sent for.
			final int typeId = i;
			for (int j = 0; j < 2; j++) {
				final int statusId = j;
				getUserActivity(activity.getNetcallTag(), activity.prepareCallBack(new BaseActivity.ICallback() {
					@Override
					public void handle(int retCode, boolean error, JSONObject object) throws JSONException {
						try {
							// A reply without activitys leaves its array null, so the completeness
							// check never passes and the callback is not called for this round.
							if (object.has("activitys")) {
								final JSONArray activitys = object.has("activitys") ?
										object.getJSONArray("activitys") : null;
							
								// typeId 0 is signup, which fills the joined lists, and typeId 1
								// is create; statusId 0 is register and 1 is finished.
								if (typeId == 0) {
									if (statusId == 0) {
										sJoinedActivities = activitys == null ? new JSONArray() : activitys;
									} else {
										sJoinedActivitiesFinished = activitys == null ? new JSONArray() : activitys;
									}
								} else {
									if (statusId == 0) {
										sCreatedActivities = activitys == null ? new JSONArray() : activitys;
									} else {
										sCreatedActivitiesFinished = activitys == null ? new JSONArray() : activitys;
									}
								}
							}
					
							// report only once all four lists have arrived
							if (callback != null
								&& sCreatedActivitiesFinished != null
								&& sCreatedActivities != null
								&& sJoinedActivities != null
								&& sJoinedActivitiesFinished != null)
							{
								// The callback receives the retCode and JSON of whichever of the
								// four replies arrives last.
								callback.handle(retCode, object);
							}
							
						} catch(Exception e) {
							Logger.error(LOGLEVEL,TAG,e);
						}
					}
				}), type[i], status[j], Setting.getPassport(), 1, MAX_COUNT);
			}
		}
	};
	
	
	
}
