/*
 * Builds relative request paths for games: listings, search, details, notices, photos, scores,
 * groups, registration, menus, timelines and news. The paths go to the content server, except
 * registerGame, which uses its own prefix. Each method formats its query and passes it to getData,
 * or to postData when it has body fields. Results come back as a local broadcast to the caller
 * action, tagged with the callBackId.
 */
package com.dalvatra.iyuesai.logic;

import com.dalvatra.iyuesai.helper.Setting;

import java.util.HashMap;
import java.util.Map;

public class GamePage extends BaseLogic {
    public static final String TAG = "GamePage";
    public static final int LOGLEVEL = 4;

    public GamePage() {
        // The prefix URL is the content server address from Setting.
        mPrefixUrl = Setting.getServer(Setting.CONTENT_SERVER_KEY);
    }
    
    public void gamePage(String caller, int callBackId, int siteId, int pageNum, int pageSize, boolean forceUpdate) {
        // provinceId is always sent empty; only siteId and paging vary.
        String updateUrl = String.format("GamePage.json?provinceId=&pageNum=%d&pageSize=%d&siteId=%d", pageNum, pageSize,siteId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    public void getProvinceList(String caller, int callBackId, boolean forceUpdate) {
        String updateUrl = String.format("GetProvinceList.json");
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getSportTypeList(String caller, int callBackId, int parentId, int level, boolean forceUpdate) {
        String updateUrl = String.format("GetSportTypeList.json?parentId=%d&level=%d", parentId,level);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void searchGames(String caller, int callBackId, 
            String siteId, String sportTypeId,
            String gameSort, int statusReg, 
            int statusIn, int statusOver, 
            String keywords, int pageNum, int pageSize, boolean forceUpdate) { 
        // The three status flags and the paging go in the query as ints, while the optional text
        // filters go in the body.
        String updateUrl = String.format("SearchGame.json?statusReg=%d&statusIn=%d&statusOver=%d&pageNum=%d&pageSize=%d",
                statusReg,statusIn,statusOver, pageNum, pageSize);
        Map<String, String> postData = new HashMap<String, String>();
        // "".equals tolerates null, but a null argument is then put into the map as a null value
        // instead of being skipped.
        if (!"".equals(siteId)) postData.put("siteId", siteId);
        if (!"".equals(sportTypeId)) postData.put("sportTypeId", sportTypeId);
        if (!"".equals(gameSort)) postData.put("gameSort", gameSort);
        if (!"".equals(keywords)) postData.put("keywords", keywords);
        
        postData(caller, callBackId, updateUrl, postData);
    }
    
    public void getGameInfo(String caller, int callBackId, int gameId,String loginName, String passport, boolean forceUpdate) {
        String updateUrl = String.format("GetGameInfo.json?gameId=%d&loginName=%s&loginType=default&passport=%s", gameId, loginName, passport);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getGameNotice(String caller, int callBackId, int gameId, int pageNum, int pageSize, boolean forceUpdate) {
        String updateUrl = String.format("GetGameNotice.json?gameId=%d&pageNum=%d&pageSize=%d", gameId, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getNoticeInfo(String caller, int callBackId, String noticeId, boolean forceUpdate) {
        String updateUrl = String.format("GetNoticeInfo.json?noticeId=%s", noticeId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    public void getGamePhoto(String caller, int callBackId, int gameId, int pageNum, int pageSize, boolean forceUpdate) {
        String updateUrl = String.format("GetGamePhoto.json?gameId=%d&pageNum=%d&pageSize=%d", gameId, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    
    public void getGameScore(String caller, int callBackId, int gameId, int groupId, int pageNum, int pageSize, boolean forceUpdate) {
        String updateUrl = String.format("GetGameScore.json?gameId=%d&groupId=%d&pageNum=%d&pageSize=%d", gameId, groupId,pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void searchGameScore(String caller, int callBackId,
            int gameId, int groupId, String key,
            int pageNum, int pageSize, boolean forceUpdate) {
        // The search key is sent under the name gameNumber, inserted as given.
        String updateUrl = String.format("SearchGameScore.json?gameId=%d&groupId=%d&gameNumber=%s&pageNum=%d&pageSize=%d", gameId, groupId,key, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getGameGroup(String caller, int callBackId,
            int gameId ,  boolean forceUpdate) {
        String updateUrl = String.format("GetGameGroup.json?gameId=%d", gameId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    public void getGameRegisterInfo(String caller, int callBackId,
    		String loginName,
            String passport,
            int gameId ,
            int groupId ,
            boolean forceUpdate) {
        String updateUrl = String.format("GetGameRegisterInfo.json?loginName=%s&loginType=default&passport=%s&gameId=%d&groupId=%d", loginName, passport,gameId,groupId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void registerGame(String caller, int callBackId,
            String loginName,
            String passport,
            int gameId ,
            int groupId ,
            String server,
            int type ) {
        String updateUrl = String.format("?loginName=%s&loginType=default&passport=%s&gameId=%d&groupId=%d&server=%s&type=%d",
        		loginName, passport,gameId,groupId,server,type);
        // Unlike the other methods, this one passes its own prefix instead of mPrefixUrl, with a
        // relative part made only of a query string. It always forces an update and sends no body.
        fetchData("http://data.app.example/form/form.html",caller, callBackId, updateUrl, true, null);
    }
   
    public void followGame(String caller, int callBackId,
            String loginName,
            String passport,
            int gameId ,
            int action,
            boolean forceUpdate) {
        String updateUrl = String.format("FollowGame.json?loginName=%s&loginType=default&passport=%s&gameId=%d&action=%d", loginName, passport, gameId, action);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    

    /**
     * Builds the same request as getGameMenuInfo below.
     */
    public void GetGameMenuInfo(String caller, int callBackId,
            int menuId ,
            boolean forceUpdate) {
        String updateUrl = String.format("GetGameMenuInfo.json?menuId=%d", menuId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getGameTimeline(String caller, int callBackId,
    		int gameId ,
    		String loginName,
    		String passport,
    		int pageNum,
    		int pageSize,
    		boolean forceUpdate) {
        String updateUrl = String.format("GetGameTimeline.json?gameId=%d&loginName=%s&loginType=default&passport=%s&pageNum=%d&pageSize=%d", gameId, loginName, passport, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getRecommendGame(String caller, int callBackId,
            int siteId,
            int pageNum,
            int pageSize,
            boolean forceUpdate) {
        String updateUrl = String.format("GetRecommendGame.json?loginType=default&pageNum=%d&pageSize=%d&siteId=%d", pageNum, pageSize, siteId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getGameNews(String caller, int callBackId, int gameId, int pageNum, int pageSize, boolean forceUpdate) {
        String updateUrl = String.format("GetGameNews.json?gameId=%d&pageNum=%d&pageSize=%d", gameId, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getGameNewsInfo(String caller, int callBackId, String newsId, boolean forceUpdate) {
        String updateUrl = String.format("GetGameNewsInfo.json?newsId=%s", newsId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    /**
     * Sends only a sportTypeId, with no paging, unlike FriendPage.getTagList.
     */
    public void getTagList(String caller, int callBackId, int Id,  boolean forceUpdate) {
        String updateUrl = String.format("GetTagList.json?type=sportType&sportTypeId=%d", Id);
        getData(caller, callBackId, updateUrl, forceUpdate); 
    }
    
    public void getSiteInfo(String caller, int callBackId) {
        String updateUrl = String.format("GetSiteInfo.json");
        getData(caller, callBackId, updateUrl, true);
    }
    
    /**
     * Builds the same request as getProvinceList, except that forceUpdate is fixed at true.
     */
    public void GetProvinceList(String caller, int callBackId) {
        String updateUrl = String.format("GetProvinceList.json");
        getData(caller, callBackId, updateUrl, true);
    }
    
    public void getGameMenuInfo(String caller, int callBackId, int menuId, boolean forceUpdate) {
        String updateUrl = String.format("GetGameMenuInfo.json?menuId=%d", menuId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getSlideShow(String caller, int callBackId, boolean forceUpdate) {
        String updateUrl = String.format("GetSlideShow.json");
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void GetUserGamePhoto(String caller, int callBackId, String gameId, String playerId, int pageNum, int pageSize, boolean forceUpdate) {
        // playerId is not in the query; when it is present it travels in the post body.
        String updateUrl = String.format("GetUserGamePhoto.json?gameId=%s&pageNum=%d&pageSize=%d", gameId, pageNum, pageSize);
        // An empty playerId uses a plain request that respects forceUpdate. Any other value,
        // including null, posts the playerId, which always forces an update.
        if ("".equals(playerId)) {
        		getData(caller, callBackId, updateUrl, forceUpdate);
        } else {
        		Map<String,String> postData= new HashMap<String, String>();
        		postData.put("playerId", playerId);
        		postData(caller, callBackId, updateUrl, postData);
        }
        
    }
    
    public void CreateGamePhotoOrder(String caller, int callBackId, String gameId, String imagePath, String price) {
        // The passport comes from Setting, and imagePath and price are inserted into the query
        // exactly as given.
        String updateUrl = String.format("CreateGamePhotoOrder.json?gameId=%s&imagePath=%s&price=%s&passport=%s", gameId, imagePath, price, Setting.getPassport());
        getData(caller, callBackId, updateUrl, true);
    }
   
    
}
