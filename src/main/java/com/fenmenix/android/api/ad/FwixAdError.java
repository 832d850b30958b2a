/*
 * Checked exception the ad library uses to report configuration and ad errors.
 */
package com.fenmenix.android.api.ad;

public class FwixAdError extends Exception	{

	public FwixAdError(String message)	{
		super(message);
	}

	public FwixAdError(Exception innerError)	{
		super(innerError);
	}
}
