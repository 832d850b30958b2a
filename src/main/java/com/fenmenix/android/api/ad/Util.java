/*
 * Static helpers behind the ad view: reading the API key and a stored user id, building the
 * request URL, converting dp to pixels, and doing the HTTP work. fetch sends the ad request and
 * parses it into a Response, getImage downloads bitmaps, and analRequest fires tracking URLs on a
 * thread of its own; all three go through sendRequest.
 */
package com.fenmenix.android.api.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.SAXException;

public class Util	{
	/**
	 * Reads the key from the application's manifest meta-data under META_DATA_NAME; missing
	 * meta-data or an unknown package yields null, which FwixAd.getApiKey turns into an error.
	 */
	public static String getApiKey(Context context) throws FwixAdError	{
	    try {
	        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = ai.metaData;
	        if(bundle == null) return null;
	        return (String) bundle.get(FwixAd.META_DATA_NAME);
		} catch (PackageManager.NameNotFoundException e)	{
		}
	    
	    return null;
	}
	
	/**
	 * Returns the stored id when present. Otherwise it hashes ANDROID_ID joined with a time-seeded
	 * random long through MD5 and writes the digest as a signed decimal BigInteger, which may
	 * start with a minus sign. The result is stored so later calls return the same value.
	 */
	public static String getUserId(Context context)	throws FwixAdError	{
		//User Id
		SharedPreferences prefs = context.getSharedPreferences(FwixAd.PREFS, Context.MODE_PRIVATE);
    	String userId = prefs.getString(FwixAd.PREFS_USER_ID, null);
    	if(userId != null) return userId;
		
		//ANDROID_ID uniquely identifies the device
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String randomNumber = Long.toString(new Random(System.currentTimeMillis()).nextLong());
		
		String input = randomNumber;
		if(androidId != null)	{
			input = androidId + randomNumber;
		}
		
		try	{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input.getBytes());
			
			input = new BigInteger(md.digest()).toString();
		} catch(Exception e)	{
            throw new FwixAdError("There was an error digesting your uid.");
		}
		
		prefs.edit().putString(FwixAd.PREFS_USER_ID, input).commit();
		return input;
	}
	
	public static String getUrl(Context context, String apiKey, Location location, String contextString)	{
		// Example with key abc, a fix at 1.5, 2.5 and density 1.5: the query reads
		// ?api_key=abc&lat=1.5&lng=2.5&label=480x75, with referrer inserted before label and
		// context appended after it, each only when non-null.
		String url = FwixAd.BASE_URL + "?" + FwixAd.P_API_KEY + "=" + URLEncoder.encode(apiKey);
		
		if(location != null)	{ 
			url += "&" + FwixAd.P_LAT + "=" + location.getLatitude();
			url += "&" + FwixAd.P_LON + "=" + location.getLongitude();
		}
		
		if(FwixAd.getReferer() != null)	{
			url = url + "&" + FwixAd.P_REFERER + "=" + URLEncoder.encode(FwixAd.getReferer());
		}
		
		url = url + "&" + FwixAd.P_LABEL + "=" + Util.dpToPx(context, 320) + "x" + Util.dpToPx(context, 50);
		
		if(contextString != null)	{
			url = url + "&" + FwixAd.P_CONTEXT + "=" + URLEncoder.encode(contextString);
		}
		
		return url;
	}
	
	public static int dpToPx(Context context, int dp)	{
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    display.getMetrics(metrics);
	    float logicalDensity = metrics.density;
	    // Adding 0.5 before truncating rounds to the nearest pixel: 50 dp at density 0.75 is 37.5,
	    // which becomes 38.
	    return (int) (dp * logicalDensity + 0.5);
	}
	
	/**
	 * Uses the best enabled provider's last known fix without asking for a new one. Returns null
	 * when there is no provider, no fix, or a fix without accuracy, and the URL then omits lat and
	 * lng.
	 */
	public static Location getLocation(Context context)	{
		LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		String provider = locManager.getBestProvider(new Criteria(), true);
		if(provider == null) return null;

		Location location = locManager.getLastKnownLocation(provider);
		if(location == null || !location.hasAccuracy()) return null;
		
		return location;
	}
	
	/**
	 * Returns null when the request throws an IOException or the stream cannot be decoded as a
	 * bitmap.
	 */
	public static Bitmap getImage(String url)	{
		Bitmap bitmap = null;
		
		InputStream is = null;
		try	{
			is = Util.sendRequest(new HttpGet(url));
			bitmap = BitmapFactory.decodeStream(is);
		} catch(IOException e)	{
			Log.v(FwixAd.DEBUG, "There was an issue fetching image.");
		} finally	{
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Runs on a plain thread named after DEBUG, outside the view's ThreadGroup, so tracking never
	 * holds up a new ad request; the body is opened but not read, and failures are only logged.
	 */
	static void analRequest(final String url)	{
		new Thread(new Runnable()	{
			public void run()	{
				InputStream is = null;

				try	{
					HttpGet get = new HttpGet(url);
					get.setHeader("Referer", "http://adserver.example/");
					
					is = Util.sendRequest(get);
				} catch(Throwable e)	{
					Log.v(FwixAd.DEBUG, "Analytics Request failed.");
				} finally	{
					try	{
						is.close();
					} catch (Throwable e)	{
					}
				}
			}
		}, FwixAd.DEBUG).start();
	}
	
	/**
	 * Blocking call made from the view's worker thread. Builds the URL with the current location,
	 * parses the reply as UTF-8 XML, and returns null when the request or parse fails or when
	 * there is no response element.
	 */
	static Response fetch(Context context, String apiKey, String contextString)	{
	    String url = Util.getUrl(context, apiKey, Util.getLocation(context), contextString);
		HttpGet request = new HttpGet(url);
		
		InputStream is = null;
		Response response = null;
    	try	{
    		is = Util.sendRequest(request);
    		
    		ResponseHandler handler = new ResponseHandler();
    		Xml.parse(is, Xml.Encoding.UTF_8, handler);
    		response = handler.response;
    	} catch(IOException e)	{
    		Log.v(FwixAd.DEBUG, "Issue fetching request.");
    	} catch(SAXException e)	{
    		Log.v(FwixAd.DEBUG, "Issue parsing respone.");
    	} finally	{
        	try {
    			is.close();
    		} catch (Exception e)	{
    		}
        }
    	
    	return response;
	}
	
	/**
	 * Each call builds a new client with a 5 s connect and 10 s read timeout and returns the body
	 * stream, which the caller must close.
	 */
	public static InputStream sendRequest(HttpUriRequest request)	throws IOException	{
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		
		HttpClient client = new DefaultHttpClient(params);
		InputStream is = null;
		
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch(IOException e)	{
			throw e;
		}
		
		return is;
	}
}
