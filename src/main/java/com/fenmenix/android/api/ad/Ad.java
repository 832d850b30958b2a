/*
 * Holds one ad's text, link and image URL strings and moves them through an Android Parcel, with
 * CREATOR rebuilding an Ad from the stream.
 */
package com.fenmenix.android.api.ad;

import android.os.Parcel;
import android.os.Parcelable;

public class Ad implements Parcelable	{
	public String imageTarget;
	public String targetUrl;
	public String bodyText;
	public String title;
	public String displayLink;
	public String imageSrc;

	public Ad()	{
	}
	
	/**
	 * Reads the six strings in the same order writeToParcel writes them; since every field is a
	 * String, a mismatch would swap values without any error.
	 */
	public Ad(Parcel in)	{
		imageTarget = in.readString();
		targetUrl = in.readString();
		bodyText = in.readString();
		title = in.readString();
		displayLink = in.readString();
		imageSrc = in.readString();
	}

	@Override
	public int describeContents()	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)	{
		out.writeString(imageTarget);
		out.writeString(targetUrl);
		out.writeString(bodyText);
		out.writeString(title);
		out.writeString(displayLink);
		out.writeString(imageSrc);
	}

	public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>()	{
		public Ad createFromParcel(Parcel in)	{
			return new Ad(in);
		}

		public Ad[] newArray(int size)	{
			return new Ad[size];
		}
	};
}
