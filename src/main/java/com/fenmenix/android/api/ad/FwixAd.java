/*
 * Keeps process-wide static settings for the ad library: request parameter names, preference keys
 * and a cached referer, API key and user id. The key and id are loaded lazily on first use, from
 * the manifest and from shared preferences, and then reused for every later request.
 */
package com.fenmenix.android.api.ad;

import android.content.Context;

public class FwixAd	{
	public static final String DEBUG = "FwixAd";
	public static final String PREFS = "com.fenmenix.android.api.ad"; 
	public static final String PREFS_USER_ID = "userId";
	public static final String BASE_URL = "http://ads.adserver.example/ad.xml";
	public static final String P_API_KEY = "api_key";
	public static final String P_LAT = "lat";
	public static final String P_LON = "lng";
	public static final String P_LABEL = "label";
	public static final String P_REFERER = "referrer";
	public static final String P_CONTEXT = "context";
	public static final String META_DATA_NAME = "com.fenmenix.android.apiKey";
	
	private static String referer = null;
	private static String apiKey = null;
	private static String userId = null;

	public static void setReferer(String referer)	{
		FwixAd.referer = referer;
	}
	
	public static String getReferer()	{
		return FwixAd.referer;
	}
	
	public static void setApiKey(String apiKey)	{
		FwixAd.apiKey = apiKey;
	}
	
	/**
	 * A key set through setApiKey wins; otherwise the manifest meta-data value is read once and
	 * cached, and if both are absent the call fails.
	 */
	static String getApiKey(Context context) throws FwixAdError	{
		if(FwixAd.apiKey == null)	{
			FwixAd.apiKey = Util.getApiKey(context);
		}
		
		if(FwixAd.apiKey == null)	{
			throw new FwixAdError("You must set your ApiKey or specify your api key in AndroidManifest");
		}
		
		return FwixAd.apiKey;
	}
	
	static String getUserId(Context context) throws FwixAdError	{
		if(FwixAd.userId == null) FwixAd.userId = Util.getUserId(context);
		
		return FwixAd.userId;
	}
}
