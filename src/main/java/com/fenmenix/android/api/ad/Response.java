/*
 * Carries a parsed ad reply: the list of ads plus the tracking URLs and the shared background and
 * logo image URLs. It can be passed through an Android Parcel.
 */
package com.fenmenix.android.api.ad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Response implements Parcelable	{
	public ArrayList<Ad> ads;
	public String metadata;
	public String trackClickUrl;
	public String trackImpressionUrl;
	public String backgroundImage;
	public String partnerImage;
	
	public Response()	{
	}

	/**
	 * Reads the typed ad list first and then the five strings, matching writeToParcel's order, so
	 * any new field must be written and read at the same position.
	 */
	public Response(Parcel in)	{
		this.ads = new ArrayList<Ad>();
		in.readTypedList(this.ads, Ad.CREATOR);
		this.metadata = in.readString();
		this.trackClickUrl = in.readString();
		this.trackImpressionUrl = in.readString();
		this.backgroundImage = in.readString();
		this.partnerImage = in.readString();
	}

	@Override
	public int describeContents()	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)	{
		out.writeTypedList(this.ads);
		out.writeString(this.metadata);
		out.writeString(this.trackClickUrl);
		out.writeString(this.trackImpressionUrl);
		out.writeString(this.backgroundImage);
		out.writeString(this.partnerImage);
	}

	public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>()	{
		public Response createFromParcel(Parcel in) {
			return new Response(in);
		}

		public Response[] newArray(int size)	{
			return new Response[size];
		}
	};
}
