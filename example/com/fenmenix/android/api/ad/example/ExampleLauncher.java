// The example's host: starts ExampleActivity under Robolectric, as a phone would, against the stand-in
// ad server that example/run starts; prints what the ad view shows, clicks it and prints the Intent.
package com.fenmenix.android.api.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmenix.android.api.ad.FwixAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher	{
	@Test
	public void launch() throws Exception	{
		// setup() takes the activity through create, start and resume, so onCreate has already
		// asked for the ad when this returns.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The content frame's only child is the FwixAdView that onCreate passed to setContentView.
		View adView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds and stops early once the view turns visible. Idling the main
		// looper runs UI work the ad view has posted, and the sleep gives its network work time to
		// move.
		while(adView.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end)	{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		System.out.println("Ad view visible: " + (adView.getVisibility() == View.VISIBLE));
		show(adView);

		adView.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// getNextStartedActivity is null when the click started no activity, which prints as
		// nothing.
		System.out.println("Click started: " + (intent == null ? "nothing" : intent.getAction() + " " + intent.getDataString()));
		for(Thread thread : Thread.getAllStackTraces().keySet())	{
			// Waits up to five seconds for each thread named FwixAd.DEBUG, so its work can finish
			// before the test returns.
			if(thread.getName().equals(FwixAd.DEBUG)) thread.join(5000);
		}
	}

	/**
	 * Walks the view tree depth first, printing each TextView's text and each bitmap's size; other
	 * leaf views print nothing.
	 */
	private static void show(View view)	{
		if(view instanceof TextView)	{
			System.out.println("  text: " + ((TextView) view).getText());
		} else if(view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable)	{
			Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			System.out.println("  image: " + bitmap.getWidth() + "x" + bitmap.getHeight());
		} else if(view instanceof ViewGroup)	{
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
		}
	}
}
