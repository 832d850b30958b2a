/*
 * Shows one FwixAdView as the whole screen, sets the referer, then asks that view for an ad about
 * "coffee" while the activity is being created.
 */
package com.fenmenix.android.api.ad.example;

import android.app.Activity;
import android.os.Bundle;

import com.fenmenix.android.api.ad.FwixAd;
import com.fenmenix.android.api.ad.FwixAdView;

public class ExampleActivity extends Activity	{
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);

		FwixAdView adView = new FwixAdView(this);
		this.setContentView(adView);

		FwixAd.setReferer("http://example.app/news");
		adView.request("coffee");
	}
}
