/*
 * check reads the active connection on the calling thread. getSite runs on the app pool, takes the
 * newest cached fix from the enabled providers without requesting a new one, and reverse-geocodes
 * it in a Chinese locale. It writes the results to Setting and then posts the callback to the main
 * thread with whatever site text Setting holds.
 */
package com.dalvatra.iyuesai.helper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvatra.iyuesai.MyApplication;

import java.util.List;
import java.util.Locale;

/**
 * Network state and the device's site (province and city).
 */
public class Network {
	private static final String TAG = "Network";
	private static final int LOGLEVEL = 4;

	/** 0 no connection, 1 mobile, 2 wifi or another network. */
	public static int check() {
		ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no connection.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than mobile, such as ethernet, gives 2.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
	}

	/**
	 * Locates the device from the last known position and stores the site text, "site_city" and
	 * "site_geo" ("lat,lng"). The callback runs once on the main thread: 200 when located, else
	 * 500 with the earlier values kept.
	 */
	public static void getSite(final IHttpCallback callback) {
		MyApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				int code = 500;
				try {
					Location loc = __lastLocation();
					if (loc != null) {
						Setting.setItem("site_geo", loc.getLatitude() + "," + loc.getLongitude());
						// The code is set before geocoding, so a geocoder failure, which is caught
						// below, still reports 200 with site_geo updated.
						code = 200;
						// Without a geocoder only site_geo changes, and the site text stays as it
						// was.
						if (Geocoder.isPresent()) {
							List<Address> list = new Geocoder(MyApplication.getInstance(), Locale.CHINA)
									.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
							if (list != null && !list.isEmpty()) {
								Address a = list.get(0);
								// A missing part becomes empty, so an address with only a province
								// stores just the province as the site.
								String province = a.getAdminArea() == null ? "" : a.getAdminArea();
								String city = a.getLocality() == null ? "" : a.getLocality();
								Setting.setSite(province + city);
								Setting.setItem("site_city", city);
							}
						}
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e);
				}
				final int retCode = code;
				MyApplication.runOnMain(new Runnable() {
					@Override
					public void run() {
						callback.handle(retCode, Setting.getSite());
					}
				});
			}
		});
	}

	private static Location __lastLocation() {
		LocationManager lm = (LocationManager) MyApplication.getInstance()
				.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		// Only enabled providers are asked, and the most recent fix wins regardless of accuracy.
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				Logger.error(LOGLEVEL, TAG, e);
			}
		}
		return best;
	}
}
