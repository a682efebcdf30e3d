/*
 * Groups direct references to one event row's child views (avatar, name, time, distance, fee,
 * status, progress bar and action buttons) so each is looked up once per inflated row.
 */
package com.dalvatra.iyuesai.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * just reuse the Views for performance
 * 
 */
class ViewHolder {

	ImageView imgFriendAvatar;
	TextView activityName;

	TextView activityTime;

	TextView distance;

	TextView status;
	View action;
	View viewLineAction;

	TextView left;

	TextView signuped;
	TextView activityFee;

	TextView target;
	TextView txtStateDesc;

	TextView sportTypeName;
	View invite;

	ProgressBar proBar;

	ImageView done;

	View info;

	View detail;
	View cancel;
	View share;
	View modify;
	View registered;

	TextView viewCount;
	TextView txtAppGameAds;
}
