/*
 * Writes a Response holding one Ad into a Parcel and reads it back with CREATOR, checking that
 * every Response and Ad field survives.
 */
package com.fenmenix.android.api.ad;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseTest	{
	@Test
	public void responseComesBackWholeThroughAParcel()	{
		Ad ad = new Ad();
		// Each field gets a distinct value, so a read order that swaps two strings fails an
		// assert.
		ad.imageTarget = "image target";
		ad.targetUrl = "http://target/";
		ad.bodyText = "body";
		ad.title = "title";
		ad.displayLink = "link";
		ad.imageSrc = "http://image/";
		Response response = new Response();
		response.ads = new ArrayList<Ad>();
		response.ads.add(ad);
		response.metadata = "meta";
		response.trackClickUrl = "http://click/";
		response.trackImpressionUrl = "http://impression/";
		response.backgroundImage = "http://background/";
		response.partnerImage = "http://partner/";

		Parcel parcel = Parcel.obtain();
		response.writeToParcel(parcel, 0);
		// Rewinds the parcel; reading from where writing stopped would find no data.
		parcel.setDataPosition(0);
		// CREATOR must read the fields, the ads list included, in the same order writeToParcel
		// wrote them.
		Response back = Response.CREATOR.createFromParcel(parcel);

		Ad backAd = back.ads.get(0);
		assertEquals(1, back.ads.size());
		assertEquals("image target", backAd.imageTarget);
		assertEquals("http://target/", backAd.targetUrl);
		assertEquals("body", backAd.bodyText);
		assertEquals("title", backAd.title);
		assertEquals("link", backAd.displayLink);
		assertEquals("http://image/", backAd.imageSrc);
		assertEquals("meta", back.metadata);
		assertEquals("http://click/", back.trackClickUrl);
		assertEquals("http://impression/", back.trackImpressionUrl);
		assertEquals("http://background/", back.backgroundImage);
		assertEquals("http://partner/", back.partnerImage);
	}
}
