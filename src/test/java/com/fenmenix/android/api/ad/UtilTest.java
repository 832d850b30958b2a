/*
 * Checks two Util helpers under Robolectric. One is the user id, made once and kept in
 * FwixAd.PREFS; the other is the ad URL's query, built from the key, referer and location.
 */
package com.fenmenix.android.api.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest	{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void userIdIsMadeOnceAndKept() throws Exception	{
		String userId = Util.getUserId(context);
		// The first call stores the id under PREFS_USER_ID; later calls and FwixAd.getUserId
		// return that same value.
		assertEquals(userId, context.getSharedPreferences(FwixAd.PREFS, Context.MODE_PRIVATE).getString(FwixAd.PREFS_USER_ID, null));
		assertEquals(userId, Util.getUserId(context));
		assertEquals(userId, FwixAd.getUserId(context));
	}

	@Test
	public void locationGoesInTheQueryOnlyWithAnAccuracy()	{
		FwixAd.setReferer(null);
		// With no location and no referer, the query carries only api_key and label.
		assertEquals("http://ads.adserver.example/ad.xml?api_key=k&label=320x50", Util.getUrl(context, "k", Util.getLocation(context), null));

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5);
		location.setLongitude(-122.25);
		shadowOf(locationManager).simulateLocation(location);
		// A fix without an accuracy is not used.
		assertNull(Util.getLocation(context));

		location.setAccuracy(10);
		shadowOf(locationManager).simulateLocation(location);
		// lat and lng go between api_key and label, written as 37.5 and -122.25.
		assertEquals("http://ads.adserver.example/ad.xml?api_key=k&lat=37.5&lng=-122.25&label=320x50", Util.getUrl(context, "k", Util.getLocation(context), null));
	}
}
