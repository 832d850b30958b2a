/*
 * Feeds hand-written XML through android.util.Xml.parse into a ResponseHandler and checks the
 * Response it builds. The checks cover the click tracking URL, one Ad per section, and how each
 * value is cleaned.
 */
package com.fenmenix.android.api.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlerTest	{
	/**
	 * Wraps the given sections in a response that holds a click tracking URL, so each test only
	 * writes its sections.
	 */
	static Response parse(String sections) throws Exception	{
		ResponseHandler handler = new ResponseHandler();
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><track_click_url>http://t/c</track_click_url><sections>" + sections + "</sections></response>";
		Xml.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), Xml.Encoding.UTF_8, handler);
		return handler.response;
	}

	@Test
	public void textAdComesOutOfTheXml() throws Exception	{
		Response response = parse("<section><title>Cafe</title><body_text>Good coffee</body_text><target_url>http://cafe.example/</target_url></section>");
		assertEquals("http://t/c", response.trackClickUrl);
		assertEquals(1, response.ads.size());
		Ad ad = response.ads.get(0);
		assertEquals("Cafe", ad.title);
		assertEquals("Good coffee", ad.bodyText);
		assertEquals("http://cafe.example/", ad.targetUrl);
		assertNull(ad.imageSrc);
	}

	@Test
	public void everyAdIsKeptAndNoAdReadsAsNull() throws Exception	{
		Response response = parse("<section><title>One</title></section><section><title>Two</title></section>");
		assertEquals(2, response.ads.size());
		assertEquals("Two", response.ads.get(1).title);
		// A response with no section leaves ads null, not an empty list.
		assertNull(parse("").ads);
	}

	@Test
	public void valuesAreTrimmedDecodedAndEmptyReadsAsNull() throws Exception	{
		// After XML decoding, the body is &lt;b&gt;Bold&lt;/b&gt; &amp; co. The handler is
		// expected to decode those entities and drop the tags, giving Bold & co.
		Ad ad = parse("<section><title>\n  Pretty\n</title><body_text>&amp;lt;b&amp;gt;Bold&amp;lt;/b&amp;gt; &amp;amp; co</body_text><target_url></target_url><display_link> </display_link></section>").ads.get(0);
		assertEquals("Pretty", ad.title);
		assertEquals("Bold & co", ad.bodyText);
		assertNull(ad.targetUrl);
		assertNull(ad.displayLink);
	}
}
