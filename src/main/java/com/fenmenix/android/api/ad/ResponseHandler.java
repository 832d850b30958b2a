/*
 * Turns the ad server's XML into a Response as SAX events arrive. Element starts create the
 * Response, its ad list and each Ad; text is buffered for each element, and element ends copy the
 * buffered text into the matching field. The handler serves one parse, and startDocument must run
 * first because it creates both buffers.
 */
package com.fenmenix.android.api.ad;

import android.text.Html;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ResponseHandler implements ContentHandler	{
	public Response response;
	public Ad cAd;
	/**
	 * cNames holds the names of the open elements run together, and cValue holds the text seen
	 * since the last element start.
	 */
	public StringBuffer cNames;
	public StringBuffer cValue;
	
	public ResponseHandler()	{
	}

	/**
	 * Trims the buffer and returns null when nothing is left. Otherwise the five XML entities are
	 * unescaped, ampersand last, and Html.fromHtml turns any markup into plain text:
	 * "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>" and then "Hi".
	 */
	public String getValue()	{
		String val = this.cValue.toString();
		val = val.trim();
		if(val.length() == 0) return null;
		
		val = Html.fromHtml(val.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")).toString();
				
		return val;
	}
	
	@Override
	public void startDocument()	{
		this.cNames = new StringBuffer();
		this.cValue = new StringBuffer();
	}

	@Override
	public void characters(char[] ch, int start, int length)	{
		this.cValue.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)	{
		this.cNames.append(localName);
		// Clearing here means the value read at an end tag is only the text after the latest start
		// tag, which for a leaf element is its own content.
		this.cValue.delete(0, this.cValue.length());
		this.cValue.trimToSize();
		
		if(localName == "response")	{
			this.response = new Response();
		} else if(localName == "sections")	{
			response.ads = new ArrayList<Ad>();
		} else if(localName == "section")	{
			this.cAd = new Ad();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)	throws SAXException	{
		int end = this.cNames.length();
		int start = end - localName.length();
		// Cuts the closing name off the end of cNames, undoing the append in startElement.
		this.cNames.delete(start, end);		
		
		if(localName == "sections")	{
			// An empty sections element leaves ads null, which FwixAdView.request checks before
			// taking the first ad.
			if(response.ads.size() < 1)	{
				response.ads = null;
			}
		} else if(localName == "section")	{
			response.ads.add(cAd);
		} else if(localName == "image_target")	{
			cAd.imageTarget = this.getValue();
		} else if(localName == "target_url")	{
			cAd.targetUrl = this.getValue();
		} else if(localName == "body_text")	{
			cAd.bodyText = this.getValue();
		} else if(localName == "title")	{
			cAd.title = this.getValue();
		} else if(localName == "display_link")	{
			cAd.displayLink = this.getValue();
		} else if(localName == "image_src")	{
			cAd.imageSrc = this.getValue();
		} else if(localName == "track_click_url")	{
			response.trackClickUrl = this.getValue();
		} else if(localName == "track_impression_url")	{
			response.trackImpressionUrl = this.getValue();
		} else if(localName == "background_image")	{
			response.backgroundImage = this.getValue();
		} else if(localName == "partner_logo")	{
			response.partnerImage = this.getValue();
		}
	}
	
	//Unneeded overrides...
	@Override
	public void endDocument()	{
	}

	@Override
	public void endPrefixMapping(String prefix)	{
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)	{
	}

	@Override
	public void processingInstruction(String target, String data)	{
	}

	@Override
	public void setDocumentLocator(Locator locator)	{
	}

	@Override
	public void skippedEntity(String name)	{
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)	{
	}
}
