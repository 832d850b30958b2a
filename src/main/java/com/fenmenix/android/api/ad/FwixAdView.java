/*
 * Shows one ad as a self-loading banner: request() fetches ad XML on a background thread, and
 * handleAd() then lays out a text ad or an image ad on the UI thread. Image downloads run on
 * further threads that post their bitmaps back. The fetch and download threads share one
 * ThreadGroup, so a new request is refused while any of them is alive. A bitmask state records
 * which parts are ready; once a full set is present the view turns visible and sends one
 * impression ping, and clicks then open the ad's target URL.
 */
package com.fenmenix.android.api.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FwixAdView extends RelativeLayout implements View.OnClickListener	{
	/**
	 * Bit flags summed into mState: a text ad needs TEXT_AD, TEXT_SET and IMAGES_SET (1+2+4=7) and
	 * an image ad needs IMAGE_AD and IMAGE_SET (32+64=96) before the view is shown; IMPRESSION
	 * (256) marks that the impression ping was already sent.
	 */
	public static final int TEXT_AD = 1;
	public static final int TEXT_SET = 2;
	public static final int IMAGES_SET = 4;
	public static final int IMAGE_AD = 32;
	public static final int IMAGE_SET = 64;
	public static final int IMPRESSION = 256;
	
	private int mState;
	private Response mResponse;
	private Ad mAd;
	/**
	 * Groups the fetch and image-download threads so request() can tell whether any are still
	 * running.
	 */
	private ThreadGroup mGroup = new ThreadGroup("Fwix Ad Group");
		
	public FwixAdView(Context context)	{
		this(context, null);
	}
	
    public FwixAdView(Context context, AttributeSet attrs)	{
        this(context, attrs, 0);
    }

    public FwixAdView(Context context, AttributeSet attrs, int defStyle)	{
        super(context, attrs, defStyle);

    	// With density 0.75, 100 dp rounds to 75 px, which is under 100, so the constructor
    	// returns here without hiding the view, adding the click listener or setting its size;
    	// density 1.0 gives exactly 100 and passes.
    	if(Util.dpToPx(context, 100) < 100)   	{
    	    Log.v(FwixAd.DEBUG, "Low density screens are currently not supported.");
    	    return;
    	}
    	
        this.setVisibility(View.GONE);
        this.setOnClickListener(this);
        this.setMinimumWidth(Util.dpToPx(context, 320));
        this.setMinimumHeight(Util.dpToPx(context, 50));
        this.setBackgroundColor(Color.WHITE);
        this.setGravity(Gravity.CENTER);
    }
    
    public boolean request()	{
    	return request(null);
    }
    
    public boolean request(final String contextString)	{
    	//Don't start new thread if old one still running.
    	if(mGroup.activeCount() > 0) return false;
    	
	    // activeCount() also counts image-download threads, so a call made while a previous ad's
	    // images load returns false too; true only means a fetch thread was started, not that an
	    // ad will appear.
	    new Thread(mGroup, new Runnable()	{
			@Override
			public void run()	{
				try	{
					//Fetch ad data
				    Context context = getContext().getApplicationContext();
				    try {
				        // Runs the network fetch and XML parse off the UI thread; a missing API
				        // key is logged and ends the thread without touching the view.
				        mResponse = Util.fetch(context, FwixAd.getApiKey(context), contextString);
				    } catch (FwixAdError e) {
                        Log.v(FwixAd.DEBUG, e.getMessage());
                        return;
				    }
				    
   		    		// A null response means the fetch or parse failed, and null ads means no
   		    		// section was parsed, so get(0) below finds an element; only the first ad is
   		    		// used.
   		    		if(mResponse == null) return;
    		    	if(mResponse.ads == null) return;
	    	    	mAd =  mResponse.ads.get(0);	
				    
	    	    	//Handle returned ad and repost to FwixAdView's view
		    	    FwixAdView.this.post(new Runnable()	{
		    	    	@Override
		    	    	public void run()	{
		    	    		try	{
		    	    			handleAd();
		    	    		} catch(Throwable e)	{
		    	                Log.v(FwixAd.DEBUG, "Unhandled exception.");
		    	    			e.printStackTrace();
		    	    		}
		    	    	}
		    	    });
				} catch(Throwable e)	{
	                Log.v(FwixAd.DEBUG, "Unhandled exception.");
					e.printStackTrace();
				}
				
		        return;
			}
		}).start();

	    return true;
    }
    
    /**
     * Zero resets all flags; any other value is added to mState rather than OR-ed in, so each flag
     * is expected once per ad.
     */
    private synchronized void updateState(int newState)	{
    	if(newState == 0)	{
    		this.mState = newState;
    		return;
    	}
    	
    	this.mState += newState;

		// Example: a text ad without a background image adds TEXT_AD, IMAGES_SET, then TEXT_SET,
		// giving 1, 5, 7. At 7 the first test matches, the view shows and the impression URL is
		// requested, and 256 is added so later updates do not repeat the ping.
		if((this.mState & (TEXT_AD | TEXT_SET | IMAGES_SET)) == (TEXT_AD | TEXT_SET | IMAGES_SET) || (this.mState & (IMAGE_AD | IMAGE_SET)) == (IMAGE_AD | IMAGE_SET))	{
	    	this.setVisibility(View.VISIBLE);
	    	
	    	if((this.mState & IMPRESSION) == 0)	{
				Util.analRequest(this.mResponse.trackImpressionUrl);
		    	this.mState += IMPRESSION;
	    	}
    	}
    }
    
    /**
     * Builds a 320x50 dp background, an optional 23 dp partner logo at the left, and a title plus
     * two-line body to its right. TEXT_AD is marked first and TEXT_SET last, while IMAGES_SET is
     * marked at once when there is no background image, or later by the download thread.
     */
    private void styleText()	throws FwixAdError {
    	this.updateState(TEXT_AD);
    	
		Context context = this.getContext();
		
		//Background Image
		final ImageView background = new ImageView(context);
		background.setId(1);
		int height = Util.dpToPx(context, 50);
		background.setLayoutParams(new RelativeLayout.LayoutParams(Util.dpToPx(context,320), height));
		this.addView(background);
		
		//Partner Logo
		int margin = Util.dpToPx(context, 7);
		final ImageView partnerImage = new ImageView(context);
		partnerImage.setId(3);
		if(this.mResponse.partnerImage != null)	{
			int side = Util.dpToPx(context, 23);
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(side, side);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.setMargins(margin, 0, 0, 0);
			partnerImage.setLayoutParams(layoutParams);
			
			this.addView(partnerImage);
		}
		
		// The partner logo is downloaded only inside this branch, together with the background, so
		// both bitmaps are set in one posted runnable.
		if(this.mResponse.backgroundImage != null)	{
	    	new Thread(this.mGroup, new Runnable()	{
				@Override
				public void run()	{
					try	{
	    	    		final Bitmap image = Util.getImage(FwixAdView.this.mResponse.backgroundImage);
	    	    		final Bitmap partner = FwixAdView.this.mResponse.partnerImage == null ? null : Util.getImage(FwixAdView.this.mResponse.partnerImage);
	    	    		
	    	    		FwixAdView.this.post(new Runnable()	{
	    	    			@Override
	    	    			public void run()	{
	    	    				try	{
		    	    	    		background.setImageBitmap(image);
		    	    	    		// IMAGES_SET is marked only after both bitmaps are set, so an
		    	    	    		// exception between them leaves the view hidden.
		    	    	    		partnerImage.setImageBitmap(partner);
	    	    				
		    	    	    		FwixAdView.this.updateState(IMAGES_SET);
	    	    	        	} catch(Throwable g)   	{
	    	    	                Log.v(FwixAd.DEBUG, "Unhandled exception.");
	    	    	        		g.printStackTrace();
	    	    	        	}
	    	    			}
	    	    		});
					} catch(Throwable e)	{
						Log.v(FwixAd.DEBUG, "Unhandled exception.");
						e.printStackTrace();
					}
				}
			}).start();
		} else	{
			this.updateState(IMAGES_SET);
		}

		//Relative Text Layout
    	int textGap = Util.dpToPx(context, 36);
    	RelativeLayout textLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, partnerImage.getId());
		layoutParams.setMargins(margin, 0, textGap, 0);
		textLayout.setLayoutParams(layoutParams);
		this.addView(textLayout);
    	
    	//Title
    	final TextView title = new TextView(context);
		title.setId(2);
		title.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		title.setMaxLines(1);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		title.setTextColor(Color.argb(255, 0, 158, 186));
		title.setText(this.mAd.title);
		// The size is given in pixels computed from 8 dp, so it scales with density but not with
		// the user's font scale.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dpToPx(context, 8));
		textLayout.addView(title);
		
		//Body
		TextView body = new TextView(context);
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, title.getId());
		layoutParams.setMargins(0, Util.dpToPx(context, -4), 0, 0);
		body.setLayoutParams(layoutParams);
		body.setMaxLines(2);
		body.setEllipsize(TextUtils.TruncateAt.END);
		body.setTextColor(Color.BLACK);
		body.setText(this.mAd.bodyText);
		body.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dpToPx(this.getContext(), 8));
		textLayout.addView(body);
		
		this.updateState(TEXT_SET);
    }
    
    /**
     * Marks IMAGE_AD and adds the 320x50 dp image view before checking imageSrc. A missing source
     * throws, which handleAd catches by clearing the ad, so the view stays hidden. Otherwise the
     * bitmap downloads on a grouped thread, and IMAGE_SET is marked on the UI thread once it is
     * set.
     */
    private void styleImage()	throws FwixAdError	{
    	this.updateState(IMAGE_AD);
    	
    	Context context = this.getContext();
    	final ImageView image = new ImageView(context);
    	image.setId(1);
    	image.setLayoutParams(new RelativeLayout.LayoutParams(Util.dpToPx(context, 320), Util.dpToPx(context, 50)));
		this.addView(image);
    	
    	if(this.mAd.imageSrc == null)	{
    		throw new FwixAdError("No Ad image found");
    	}
    	
    	new Thread(this.mGroup, new Runnable()	{
    		@Override
    		public void run()	{
    			try	{
	    			final Bitmap bitmap = Util.getImage(FwixAdView.this.mAd.imageSrc);
	    			
	    			FwixAdView.this.post(new Runnable()	{
		    			@Override
		    			public void run()	{
		    				try	{
		    	    	    	image.setImageBitmap(bitmap);
		    	    	    	FwixAdView.this.updateState(IMAGE_SET);
		    	        	} catch(Throwable g)   	{
		    	                Log.v(FwixAd.DEBUG, "Unhandled exception.");
		    	        		g.printStackTrace();
		    	        	}
		    			}
	    			});
    			} catch(Throwable e)	{
    				Log.v(FwixAd.DEBUG, "Unhandled exception.");
    				e.printStackTrace();
    			}
    		}
    	}).start();
    }
    
    /**
     * Runs on the UI thread after each fetch. An ad without targetUrl is dropped and the old
     * layout stays as it was, though clicks are ignored because mAd becomes null. Otherwise old
     * children are removed, the view is hidden and state is reset before styling. A non-null title
     * selects the text layout, and anything else the image layout.
     */
    private void handleAd()	{
    	try	{
	    	//Check if returned ad is valid
	    	if(this.mAd.targetUrl == null)	{
	    		this.mAd = null;
	    		this.mResponse = null;
	    		return;
	    	}
	    	
	    	//Clean view
	    	this.removeViews(0, this.getChildCount());
	        this.setVisibility(View.GONE);
	        this.updateState(0);
	
	    	if(this.mAd.title != null)	{
	    		this.styleText();
	    	} else {
	    		this.styleImage();
	    	}
    	} catch(Throwable e)	{
    		// Clearing both fields makes onClick ignore taps on a partly built layout.
    		this.mAd = null;
    		this.mResponse = null;

            Log.v(FwixAd.DEBUG, "Unhandled exception.");
    		e.printStackTrace();
    	}
    }

	@Override
	public void onClick(View v)	{
		try	{
	    	// Taps are ignored until the ad is fully shown; the click ping then runs on its own
	    	// thread while the target URL opens through an ACTION_VIEW intent.
	    	if(this.mAd == null || this.mResponse == null) return;
	    	if(this.getVisibility() != View.VISIBLE) return;
	    	
	    	Util.analRequest(this.mResponse.trackClickUrl);
	    	
			Uri uri = Uri.parse(this.mAd.targetUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.getContext().startActivity(intent);
		} catch(Throwable e)	{
            Log.v(FwixAd.DEBUG, "Unhandled exception.");
			e.printStackTrace();
		}
	}
}
