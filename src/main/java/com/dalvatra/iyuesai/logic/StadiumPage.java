/*
 * Builds request paths for the content server's venue endpoints, covering listing, search, detail
 * and reply requests. Each method formats a relative .json path and passes it to the inherited
 * getData or postData. Free text such as comments and search filters goes through a POST map.
 * Unlike LoginNRegister, values are formatted into the query as given, with no URL encoding step.
 * Some methods also read stored location or passport state from Setting.
 */
package com.dalvatra.iyuesai.logic;

import com.dalvatra.iyuesai.helper.Setting;

import java.util.HashMap;
import java.util.Map;

public class StadiumPage extends BaseLogic {
	public final static String TAG = "StadiumPage";
	public final static int LOGLEVEL = 4;
	public StadiumPage() {

		mPrefixUrl = Setting.getServer(Setting.CONTENT_SERVER_KEY);
	}

	public void getCommentList(final String caller, final int callBackId,int venueId,int pageNum,int pageSize, boolean forceUpdate) {
		String params = String.format("GetVenueReply.json?venueId=%d&pageNum=%d&pageSize=%d",venueId, pageNum,pageSize);
		// forceUpdate is forwarded in the same argument slot that the passport methods fill with
		// true.
		getData(caller, callBackId, params, forceUpdate);
	}

	public void publishVenueReply(final String caller,final int callBackId,int star,String passport,int venueId, String content) {
		String params;
		// star and venueId are ints formatted with %d, and the comment text itself goes in the
		// POST body.
		params =String.format("PublishVenueReply.json?&passport=%s&venueId=%d&star=%d",passport,venueId, star);
		Map<String,String> param = new HashMap<String,String>();
		param.put("content",content);
		postData(caller, callBackId, params,param);
	}
	public void getVenueTypeList(final String caller, final int callbackId,boolean forceUpdate) {
		// The format string has no specifiers, so this simply yields the fixed path.
		String params = String.format("GetVenueTypeList.json");
		getData(caller, callbackId, params, forceUpdate);
	}

	public void getHotVenue(final String caller, final int callbackId,String regionId,int pageNum,int pageSize) {
		String mLatitude = "";
		String mLongitude = "";
		String curGeo = Setting.getItem("site_geo");
		// site_geo is read as "latitude,longitude". Re-parsing through Double normalises each
		// part, e.g. "31.20,121.47" gives B=31.2 and L=121.47. Without a comma, both coordinates
		// stay empty strings in the query.
		if (curGeo.indexOf(",")!=-1) {
			String[] items = curGeo.split(",");
			mLatitude = Double.valueOf(items[0]).toString();
			mLongitude = Double.valueOf(items[1]).toString();
		}

		String params = String.format("GetHotVenue.json?regionId=%s&L=%s&B=%s&pageNum=%d&pageSize=%d",regionId, mLongitude,mLatitude,pageNum, pageSize);

		getData(caller, callbackId, params, true);
	}

	public void getVenueCityList(final String caller, final int callbackId,String provinceId,boolean forceUpdate) {
		String params = String.format("GetVenueCityList.json?provinceId=%s",provinceId);
		getData(caller, callbackId, params, forceUpdate);
	}
	public void getRecommendVenue(final String caller, final int callbackId,String regionId) {
		String params = String.format("GetRecommendVenue.json?regionId=%s",regionId);
		getData(caller, callbackId, params, true);
	}

	public void SearchVenue(final String caller, final int callBackId ,String keyword,String area,String sports,
							String orderBy, Double L, Double B, String distance,
							int pageNum, int pageSize) {

		// Only paging goes in the query. Each filter is added to the POST map only when it is
		// non-null and non-empty, so unset filters are left out entirely.
		String params = String.format("SearchVenue.json?pageNum=%d&pageSize=%d",pageNum, pageSize);

		Map<String,String> param = new HashMap<String,String>();
		if (keyword !=null && !keyword.equals("")) {
			param.put("keyword",keyword);
		}
		// An area of "99999999" is handled like no area and omits regionId.
		if (area != null && !area.equals("") && !area.equals("99999999")) {
			param.put("regionId",area);
		}
		if (sports !=null && !sports.equals("")) {

			param.put("venueTypeId",sports);
		}
		if (orderBy !=null && !orderBy.equals("")) {

			param.put("orderBy",orderBy);
		}
		if (distance !=null && !distance.equals(""))
			param.put("distance",distance);

		// Coordinates are sent only when greater than zero, so a value of zero or below is
		// dropped.
		if (L != null && L>0) {
			param.put("L",L.toString());
		}
		if(B != null && B>0) {
			param.put("B", B.toString());
		}

		postData(caller, callBackId, params,param);
	}


	public void getVenueInfo(final String caller, final int callbackId,String venueId, Double L, Double B) {
		// %f prints each coordinate with six decimals, e.g. 121.47 becomes 121.470000.
		String params = String.format("GetVenueInfo.json?venueId=%s&L=%f&B=%f",venueId,L, B);
		getData(caller, callbackId, params, true);
	}

	public void PVVenue(final String caller, final int callbackId,String venueId) {
		String params = String.format("PVVenue.json?venueId=%s",venueId);
		getData(caller, callbackId, params, true);
	}

	/*
	请求方式： post
	post参数：  content
	* */
    public void publishVenueReplyToTopic(final String caller,final int callBackId,String topicId, String content) {
        String params;
        // The passport comes from Setting rather than from a parameter, and topicId is sent as
        // replyId instead of a venueId.
        params =String.format("PublishVenueReply.json?&passport=%s&replyId=%s",Setting.getPassport(), topicId);
        Map<String,String> param = new HashMap<String,String>();
        param.put("content",content);
        postData(caller, callBackId, params,param);
    }
}
