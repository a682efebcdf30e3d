/*
 * Builds relative JSON request paths for topics, comments, users, tags and friend search, all
 * against the content server. Each method formats its query string and hands it to getData, or to
 * postData when it has form fields. Answers arrive as a broadcast to the caller action, tagged
 * with the callBackId. String arguments are inserted into the query as given, so they must already
 * be valid in a URL.
 */
package com.dalvatra.iyuesai.logic;

import com.dalvatra.iyuesai.helper.Setting;

import java.util.HashMap;
import java.util.Map;

public class FriendPage extends BaseLogic {
    public static final String TAG = "FriendPage";
    public static final int LOGLEVEL = 4;

    public FriendPage() {
        // Every request from this class is relative to the content server address taken from
        // Setting.
        mPrefixUrl = Setting.getServer(Setting.CONTENT_SERVER_KEY);
    }

    public void getGameTopic(String caller, int callBackId, int gameId, String order, int pageNum, int pageSize, boolean forceUpdate) {
        // order is inserted with %s, so a null order becomes the literal text "null".
        String updateUrl = String.format("GetGameTopic.json?gameId=%d&order=%s&pageNum=%d&pageSize=%d", gameId, order, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }

    public void getUserInfo(String caller, int callBackId, String passport, String userId, boolean forceUpdate) {
        String updateUrl = String.format("GetUserInfo.json?passport=%s&userId=%s", passport, userId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }

    public void getTopicInfo(String caller, int callBackId, int topicId, int pageNum, int pageSize, boolean forceUpdate) {
        String updateUrl = String.format("GetTopicInfo.json?topicId=%d&pageNum=%d&pageSize=%d", topicId, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }

    public void getTopicComment(String caller, int callBackId, int topicId, int pageNum, int pageSize, boolean forceUpdate) {
        String updateUrl = String.format("GetTopicComment.json?topicId=%d&pageNum=%d&pageSize=%d", topicId, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getTopicList(String caller, int callBackId, boolean forceUpdate, String tagId,
            String sportId, String order, int pageNum, int pageSize) {
        // Optional filters are appended only when not null. For example, tagId "5", sportId null,
        // order "favor", page 1, size 20 gives
        // "GetTopicList.json?pageNum=1&pageSize=20&tagId=5&order=favor&isFavor=true".
        String updateUrl = String.format("GetTopicList.json?pageNum=%d&pageSize=%d", pageNum, pageSize);
        if (tagId != null) {
            updateUrl+="&tagId="+tagId;
        }
        if (sportId != null) {
            updateUrl+="&sportTypeId="+sportId;
        }
        if (order != null) {
            updateUrl += "&order="+order;
        }
        // Any order value containing "favor" anywhere also adds isFavor=true.
        if (order != null && order.indexOf("favor") != -1) {
            updateUrl+="&isFavor=true";
        }
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getTopicListMain(String caller, int callBackId, boolean forceUpdate, int pageNum, int pageSize) {
        // Same endpoint as getTopicList, but always filtered with isFavor=true and with no tag,
        // sport or order.
        String updateUrl = String.format("GetTopicList.json?isFavor=true&pageNum=%d&pageSize=%d", pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    public void getTagTopic(String caller, int callBackId, boolean forceUpdate, String tagId, String orderBy, int pageNum, int pageSize) {
        // tagId goes in through %s, so null would be sent as "null"; orderBy follows the same
        // favor rule as getTopicList.
        String updateUrl = String.format("GetTagTopic.json?tagId=%s&pageNum=%d&pageSize=%d", tagId, pageNum, pageSize);
        if (orderBy != null) {
            updateUrl += "&order="+orderBy;
        }
        if (orderBy != null && orderBy.indexOf("favor") != -1) {
            updateUrl+="&isFavor=true";
        }
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    public void getTagList(String caller, int callBackId, boolean forceUpdate, int sportTypeId, int pageNum, int pageSize) {
        // sportTypeId and paging are always present here, while GamePage.getTagList sends no
        // paging.
        String updateUrl = String.format("GetTagList.json?type=sportType&sportTypeId=%d&pageNum=%d&pageSize=%d", sportTypeId, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getRecommendUser(String caller, int callBackId,  String userid,int pageNum,
            int pageSize, boolean forceUpdate) {
        String updateUrl = String.format("GetRecommendUser.json?userId=%s&pageNum=%d&pageSize=%d", userid, pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void searchFriend(String caller, int callBackId,
            String keyword, String interests,
            String gender, int pageNum, int pageSize) {
        // Paging travels in the query, while the search filters go in the post body.
        String updateUrl = String.format("SearchFriend.json?pageNum=%d&pageSize=%d", pageNum, pageSize);
        Map<String, String> postData = new HashMap<String, String>();
        // An empty string leaves a filter out; a null argument throws NullPointerException from
        // equals.
        if (!keyword.equals("")) postData.put("keyword", keyword);
        if (!interests.equals("")) postData.put("interests", interests);
        if (!gender.equals("")) postData.put("gender", gender);
        postData(caller, callBackId, updateUrl, postData);
    }
    
    public void getRecommendTag(String caller, int callBackId, int siteId, boolean forceUpdate) {
        String updateUrl = String.format("GetRecommendTag.json?siteId=%d", siteId);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void getFriendTimeline(String caller, int callBackId, int pageNum, int pageSize, boolean forceUpdate) {
        // The passport comes from Setting rather than from the caller.
        String updateUrl = String.format("GetFriendTimeline.json?&passport=%s&pageNum=%d&pageSize=%d", Setting.getPassport(), pageNum, pageSize);
        getData(caller, callBackId, updateUrl, forceUpdate);
    }
    
    public void likeTopic(String caller, int callBackId, String loginName, String passport, int topicId, int action) {
        // action is passed through as an int whose meaning is set by the server.
        String updateUrl = String.format("LikeTopic.json?loginName=%s&loginType=default&passport=%s&topicId=%d&action=%d", loginName, passport, topicId, action);
        // Changes like this one pass true for forceUpdate instead of taking it from the caller.
        getData(caller, callBackId, updateUrl, true);
    }
    
    public void commentTopic(String caller, int callBackId, String loginName, String passport, int topicId, String content) {
        // commentTopic and commentComment both post to PublishComment.json; they differ only in
        // whether topicId or commentId is in the query.
        String updateUrl = String.format("PublishComment.json?loginName=%s&loginType=default&passport=%s&topicId=%d", loginName, passport, topicId);
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("content", content);
        postData(caller, callBackId, updateUrl, postData);
    }
    
    public void getWaterMark(String caller, int callBackId) {
        String updateUrl = "GetWaterMark.json";
        getData(caller, callBackId, updateUrl, true);
    }
    
    public void deleteUserTopic(String caller, int callBackId, String loginName, String passport, int topicId) {
        String updateUrl = String.format("DeleteUserTopic.json?loginName=%s&loginType=default&passport=%s&topicId=%d", loginName, passport, topicId);
        getData(caller, callBackId, updateUrl, true);
    }
    
    public void commentComment(String caller, int callBackId, String loginName, String passport, int commentId, String content) {
        String updateUrl = String.format("PublishComment.json?loginName=%s&loginType=default&passport=%s&commentId=%d", loginName, passport, commentId);
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("content", content);
        postData(caller, callBackId, updateUrl, postData);
    }
    
    public void publishTopic(String caller, int callBackId, String loginName, String passport, int gameId, int tagId, String title, String mainData, String photos) {
        // The format string has no slot for gameId, so String.format ignores the extra argument
        // and gameId reaches the server only through the body below.
        String updateUrl = String.format("PublishTopic.json?loginName=%s&loginType=default&passport=%s", loginName, passport, gameId);
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("content", mainData);
        postData.put("title", title);
        postData.put("photos", photos);
        // A negative gameId or tagId leaves that field out of the body, so -1 means "none".
        if (gameId>=0) postData.put("gameId", gameId+"");
        if (tagId>=0) postData.put("tagId", tagId+"");
        postData(caller, callBackId, updateUrl, postData);
    }
    
    public void deleteUserReply(String caller, int callBackId, String replyId, String passport) {
        // This endpoint ends in .do rather than .json, like the rest.
        String updateUrl = String.format("DeleteUserReply.do?replyId=%s&passport=%s", replyId, passport);
        getData(caller, callBackId, updateUrl, true);
    }
    
    public void reportIssue(String caller, int callBackId, String passport, String type, String objId, String content) {
        // Only the passport is in the query; the report itself goes in the post body.
        String updateUrl = String.format("ReportIssue.json?passport=%s", passport);
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("content", content);
        postData.put("type", type);
        postData.put("objId", objId);
        postData(caller, callBackId, updateUrl, postData);
    }
}
