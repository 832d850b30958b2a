/*
 * Drives FwixAdView under Robolectric against a local AdServer that answers a chosen ad file and
 * records every request path. Each test builds a fresh view through serve and calls request. It
 * then pumps the main looper with idle until the view turns visible or a time limit passes.
 * Finally it checks the views built, the activity a click starts and the exact list of requests.
 */
package com.fenmenix.android.api.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class FwixAdViewTest	{
	private Activity activity;
	private AdServer server;

	@Before
	public void setUp()	{
		// The key and referer are set through static calls, so they are cleared before each test
		// to keep one test's values out of the next.
		FwixAd.setApiKey(null);
		FwixAd.setReferer(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()	{
		if(server != null) server.stop();
	}

	private FwixAdView serve(String adFile) throws Exception	{
		// Each AdServer binds port 80, so the old one must be stopped before a new one can start.
		if(server != null) server.stop();
		server = new AdServer(adFile);
		FwixAdView view = new FwixAdView(activity);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/**
	 * Writes a response with a click tracking URL, the given top-level elements and a single
	 * section to a temp file, then returns its path for AdServer.
	 */
	private static String adFile(String head, String section) throws Exception	{
		Path file = Files.createTempFile("ad", ".xml");
		file.toFile().deleteOnExit();
		Files.writeString(file, "<response><track_click_url>http://ads.adserver.example/click</track_click_url>"
				+ head + "<sections><section>" + section + "</section></sections></response>");
		return file.toString();
	}

	/**
	 * Pumps the main looper every 20 ms until the condition holds or millis pass. A timeout
	 * returns quietly, leaving the asserts that follow to fail. Passing () -> false waits the
	 * whole time.
	 */
	private static void idle(long millis, BooleanSupplier until) throws Exception	{
		long end = System.currentTimeMillis() + millis;
		while(!until.getAsBoolean() && System.currentTimeMillis() < end)	{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void assertImage(int width, int height, View view)	{
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		// Compares WxH strings, so a failure shows both sizes at once. The cast fails unless the
		// view is an ImageView holding a BitmapDrawable.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void textAdShowsThenReportsImpressionAndClick() throws Exception	{
		FwixAdView view = serve("stubs/text-ad.xml");
		FwixAd.setReferer("http://app.example/page");
		assertTrue(view.request("coffee shops"));
		// A second request made while the first is still pending is expected to be refused.
		assertFalse(view.request());

		//Fetched but not yet shown: a click does nothing
		idle(10000, () -> !shadowOf(Looper.getMainLooper()).isIdle());
		view.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		idle(10000, () -> view.getVisibility() == View.VISIBLE);
		// Id 2 is the title and ids 1 and 3 hold the 320x50 and 23x23 images. The body text is the
		// title parent's second child.
		TextView title = view.findViewById(2);
		assertEquals("Joe's Coffee", title.getText().toString());
		assertEquals("Fresh roasted beans, two blocks away.", ((TextView) ((ViewGroup) title.getParent()).getChildAt(1)).getText().toString());
		assertImage(320, 50, view.findViewById(1));
		assertImage(23, 23, view.findViewById(3));

		view.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://coffee.example/", intent.getDataString());
		// The tracking hits can arrive after the click returns, so the test waits for all five.
		// Since setUp cleared the key, the api_key in the query comes from the manifest meta-data.
		idle(5000, () -> server.requests.size() == 5);
		assertEquals(Arrays.asList("/ad.xml?api_key=example-key-123&referrer=http%3A%2F%2Fapp.example%2Fpage&label=320x50&context=coffee+shops",
				"/background.png", "/partner-logo.png", "/track/impression?ad=1", "/track/click?ad=1"), server.requests);
	}

	@Test
	public void imageAdShowsItsImage() throws Exception	{
		FwixAdView view = serve("stubs/image-ad.xml");
		FwixAd.setApiKey("set key");
		view.request();

		idle(10000, () -> view.getVisibility() == View.VISIBLE);
		assertEquals(1, view.getChildCount());
		assertImage(320, 50, view.findViewById(1));
		idle(5000, () -> server.requests.size() == 3);
		// The space in the key is form-encoded as +. With no referer and no context word, only
		// api_key and label appear.
		assertEquals(Arrays.asList("/ad.xml?api_key=set+key&label=320x50", "/image-ad.png", "/track/impression?ad=2"), server.requests);
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void textAdShowsWithoutLogoOrBackgroundWithTextInDp() throws Exception	{
		FwixAdView view = serve(adFile("<background_image>http://ads.adserver.example/background.png</background_image>", "<title>No logo</title><target_url>http://target.example/</target_url>"));
		view.request();
		idle(10000, () -> view.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view.getVisibility());
		// hdpi scales dp by 1.5, so 12 px here is 8 dp.
		assertEquals(12f, ((TextView) view.findViewById(2)).getTextSize(), 0);

		FwixAdView plain = serve(adFile("", "<title>No background</title><target_url>http://target.example/</target_url>"));
		plain.request();
		idle(10000, () -> plain.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, plain.getVisibility());
	}

	@Test
	public void adsThatCannotShowAreDropped() throws Exception	{
		//No target_url: ignored, nothing more is fetched
		FwixAdView view = serve(adFile("", "<title>No target</title>"));
		view.request();
		// Waits the full 1.5 seconds, giving any follow-up fetch time to show up before the
		// request count is checked.
		idle(1500, () -> false);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(1, server.requests.size());

		//Image ad with no image_src: dropped, so even a shown view opens nothing
		view = serve(adFile("", "<target_url>http://target.example/</target_url>"));
		view.request();
		idle(1500, () -> false);
		// The view is forced visible so the click reaches it, yet the dropped ad must still start
		// nothing.
		view.setVisibility(View.VISIBLE);
		view.performClick();
		idle(500, () -> false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(1, server.requests.size());
	}

	@Test
	public void noApiKeyGivesErrorAndSendsNoRequest() throws Exception	{
		FwixAdView view = serve("stubs/text-ad.xml");
		// Clears the app's manifest meta-data, so together with setApiKey(null) from setUp no key
		// can be found.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
		try	{
			FwixAd.getApiKey(activity);
			fail();
		} catch(FwixAdError e)	{
			assertEquals("You must set your ApiKey or specify your api key in AndroidManifest", e.getMessage());
		}

		view.request();
		idle(1500, () -> false);
		assertTrue(server.requests.isEmpty());
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void lowDensityScreenLeavesViewUnset()	{
		// Built without serve or request, so only the constructor's effect under ldpi is checked.
		FwixAdView view = new FwixAdView(activity);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertFalse(view.hasOnClickListeners());
		assertTrue(ShadowLog.getLogsForTag(FwixAd.DEBUG).stream().anyMatch(log -> log.msg.equals("Low density screens are currently not supported.")));
	}
}
