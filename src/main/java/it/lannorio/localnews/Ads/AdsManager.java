/*
 * Runs one interstitial slot and two news ad slots (portrait and landscape) across an ordered
 * array of AdsAdapter objects, picking which slots are active from an ad model read from resources
 * or preferences. Adapters report back through the onXLoaded, onXError and onInterstitialClosed
 * callbacks, which move each slot's state between 0, 1 and 2. On error a slot retries its adapter
 * once, then steps to the next adapter; after the last one it resets to 0 and posts a full reload
 * after 5 s unless paused. initialize hands each adapter this manager, and startAds supplies the
 * flippers and containers that the place methods write into. How often interstitials appear is
 * counted per day of the year in shared preferences.
 */
package it.lannorio.localnews.Ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import it.lannorio.localnews.Interfaces.AdsAdapter;
import it.lannorio.localnews.Interfaces.LifeCycleListener;
import it.lannorio.localnews.R;
import it.lannorio.localnews.utils.MyLog;

import java.util.Calendar;
import java.util.Date;

/**
 * Decides which ad is shown and drives the interstitial and the news ad views
 * through a waterfall of ad adapters.
 */
public class AdsManager implements LifeCycleListener {
	
	private static final String TAG = "AdsManager";
	
	/**
	 * Error count at which a slot gives up on its current adapter: the first error (count 1)
	 * retries, the second (count 2) advances.
	 */
	private static final int LIMITER = 2;

	/**
	 * 1000 * 60 * 60 * 23 = 82,800,000 ms, i.e. 23 hours; the minimum gap used by
	 * shouldShowOneADayInterstitial.
	 */
	private static final long MILLIS_DAY = 1000 * 60 * 60 * 23;
	
	/**
	 * Index of the adapter currently used for the interstitial.
	 */
	public int interstitialAdapterId;

	/*
	 * the state
	 */

	/*
	 * ad model: 1 = "B", 2 = "I", 3 = "BI", 4 = "N", 5 = "BX"
	 */
	public int adModel;
	
	/**
	 * Consecutive failures on the current interstitial adapter; cleared on a successful load, when
	 * stepping to the next adapter, and by loadInterstitial.
	 */
	public int interstitialErrorCount;
	
	/*
	 * load states: 0 = none, 1 = loading, 2 = loaded
	 */
	public int interstitialState;
	
	/**
	 * Consecutive failures on the current landscape adapter; loadLandscapeAdView and
	 * onLandscapeAdLoaded clear it.
	 */
	public int landscapeErrorCount;

	public int landscapeState;
	
	/**
	 * Wall-clock milliseconds of the last landscape load; ensureLandscapeAdView measures the
	 * reload interval from it, and 0 disables that timed reload.
	 */
	public long landscapeLoadedTime;
	
	/**
	 * Read by ensureLandscapeAdViewLoaded to choose between re-placing the already loaded view and
	 * starting a fresh load.
	 */
	public boolean landscapeAdShown = false;
	
	public int portraitErrorCount;
	
	public int portraitState;
	
	public long portraitLoadedTime;
	
	public boolean portraitAdShown = false;

	/**
	 * Adapters are listed from top to bottom. 
	 * If an ad fails to load we move to the next one.
	 * If they end we move back to the first one.
	 */
	public final AdsAdapter[] adapters;
	
	/**
	 * The activity is paused.
	 * 
	 * Don't move on due to waterfall.
	 */
	public boolean paused;

	/**
	 * Value 2 enables the tracking URL handling in the constructor and in setTrackingUrl; the
	 * value is also passed to the adapters when they build news ad views.
	 */
	public final int adType;
	public final Activity activity;
	public final Handler handler;
	public String trackingUrl;
	public RelativeLayout portraitContainer;
	public RelativeLayout landscapeContainer;
	public View portraitAdView;
	public ViewFlipper newsAdFlipper;
	public View landscapeAdView;
	public ViewFlipper bannerFlipper;

    /**
     * The adapters get no reference to this manager here; initialize must be called for that.
     */
    public AdsManager(Activity activity, Handler handler, int adType, AdsAdapter[] adapters) {
        this.activity = activity;
        this.handler = handler;
        this.adType = adType;
        this.adapters = adapters;

        // Restores the URL persisted by setTrackingUrl under "tUrl"; when it is non-null, later
        // calls to setTrackingUrl do not trigger startAdapters.
        if(adType == 2)
            trackingUrl = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("tUrl", null);

		// Resolving the model here reads activity resources, so the activity must already have
		// them available.
		updateAdModel();

        /**
         * start with no interstitial
         */
		interstitialState = 0;

        /**
         * start with no news ad
         */
		portraitState = 0;
		landscapeState = 0;
	}

	/**
	 * The first error retries the same adapter, but only if isEnabled() reports true; otherwise
	 * nothing more happens for this error. The second error moves to the next adapter. After the
	 * last one, the state goes back to 0 and a full reload is posted after 5 s.
	 */
	public void onPortraitAdError(final int adapterId, final Configuration configuration, final int orientation) {
		MyLog.info(TAG, "onNewsAdViewPortraitError adapterID: " + adapterId);
		
		portraitErrorCount++;
        if (portraitErrorCount < LIMITER) {
            // adapterId is used as an index without a bounds check, so callers must pass a valid
            // position in adapters.
            AdsAdapter adapter = adapters[adapterId];
            if (adapter.isEnabled())
                loadPortraitAdAdapter(adapterId, configuration, orientation);
        } else {
            /**
             * move to the next adapter
             */
            int nextAdapterId = adapterId + 1;
            // Cleared before advancing so the next adapter gets its own retry.
            portraitErrorCount = 0;
            if (nextAdapterId < adapters.length)
                loadPortraitAdAdapter(nextAdapterId, configuration, orientation);
            else {
                /**
                 * waterfall: start over
                 */
                MyLog.info(TAG, "onNewsAdViewPortraitError end of waterfall");
                portraitState = 0;
                // The delayed reload checks paused when it runs, not when it is posted. If paused
                // at that moment the slot stays at state 0, and a later ensurePortraitAdView call
                // starts it again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            loadPortraitAdView(configuration, orientation);
                        }
                    }
                }, 5000);
            }
        }
    }

	/**
	 * Matching is exact and case sensitive; null and any unknown string such as "bi" fall back to
	 * 1 ("B").
	 */
	public final int parseAdModel(String adModel) {
		if ("B".equals(adModel))
			return 1;
		else if ("I".equals(adModel))
			return 2;
		else if ("BI".equals(adModel))
			return 3;
		else if ("N".equals(adModel))
			return 4;
		else if ("BX".equals(adModel))
			return 5;
		else
			return 1;
	}

	public void updateAdModel() {
		adModel = resolveAdModel();
	}

	/**
	 * In both flippers, child 0 is the portrait view and child 1 the landscape view. A null
	 * flipper is skipped. The banner flipper is only shown and switched, never loaded.
	 */
	public void updateVisibility(Configuration configuration, boolean newsAdEnabled, boolean bannerEnabled) {	
		
		/*
		 * News Ad
		 */
        if(newsAdFlipper != null) {
            if(newsAdEnabled) {
                newsAdFlipper.setVisibility(View.VISIBLE);
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    newsAdFlipper.setDisplayedChild(0);
                    ensurePortraitAdView(configuration, Configuration.ORIENTATION_PORTRAIT);
                } else {
                    newsAdFlipper.setDisplayedChild(1);
                    ensureLandscapeAdView(configuration, Configuration.ORIENTATION_LANDSCAPE);
                }
            } else
                newsAdFlipper.setVisibility(View.GONE);
        }
        
		/*
		 * Banner for Hybrid
		 */
		if(bannerFlipper != null) {
			if(bannerEnabled) {
				bannerFlipper.setVisibility(View.VISIBLE);
				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)  
					bannerFlipper.setDisplayedChild(0);
				else
					bannerFlipper.setDisplayedChild(1);
			} else
				bannerFlipper.setVisibility(View.GONE);
		}				
	}		

	/**
	 * Models 1 and 5 return false and model 2 returns true without touching the counter. Model 3
	 * or 4 goes through the daily article counter.
	 */
	public boolean shouldShowInterstitial() {
		MyLog.info(TAG, "shouldShowInterstitial");
		
		/*
		 * refresh ad model if needed
		 */
		if(adModel <= 0)
			updateAdModel();
		
		// "B" and "BX" never show it, "I" always does
		if (adModel == 1 || adModel == 5)
			return false;
		else if(adModel == 2)
			return true;
		
		/*
		 * generic interstitial rules
		 */
		SharedPreferences preferencesManager = PreferenceManager.getDefaultSharedPreferences(activity);
		
		/*
		 * get the day of the year
		 */
		final Calendar calendar = Calendar.getInstance();
		final int dayNumber = calendar.get(Calendar.DAY_OF_YEAR);
		
		/*
		 * if dayNumber has changed reset the counter
		 */
		final int dayNumberLast = preferencesManager.getInt("prefDateLastInterstitialShown", -1);

        // The first call on a new day of the year stores that day, sets the counter to 1 and
        // shows. The same day number in another year counts as the same day.
        if (dayNumber != dayNumberLast) {
            preferencesManager.edit().putInt("prefDateLastInterstitialShown", dayNumber).putInt("prefNumArticleRead", 1).commit();
            return true;
        } else {
            /*
             * same day
             */
            int articleCount = preferencesManager.getInt("prefNumArticleRead", 0);
            // A negative stored count restarts at 1, which shows.
            articleCount = articleCount < 0 ? 1 : articleCount + 1;

            MyLog.debugWithTimestamp(TAG, "interstitial numArt " + articleCount);
            preferencesManager.edit().putInt("prefNumArticleRead", articleCount).commit();

            /*
             * first and fourth
             */
            if (articleCount == 1)
                return true;
            // Same-day trace: counts 2 and 3 return false, 4 returns true, 5 to 7 return false,
            // and 8, 12, 16 and so on return true because (count - 4) % 4 == 0.
            if (articleCount == 4)
                return true;

            /*
             * from the 8th let's show one every 4
             */
            if (articleCount > 4)
                if ((((articleCount - 4) % 4) == 0))
                    return true;
        }

		MyLog.debugWithTimestamp(TAG, "shouldShowInterstitial return false");
		
		return false;
	}   

	/**
	 * Checks run in order: resource switch, ad model, then readiness. When no ad is ready it only
	 * starts a load and shows nothing, and shouldShowInterstitial is not called, so the article
	 * counter does not advance on that call.
	 */
	public void showInterstitial() {
		MyLog.info(TAG, "showInterstitial");

		if(!activity.getResources().getBoolean(R.bool.enableInterstitial))
			return;
		
		if(!isInterstitialModel())
			return;

        if (!isInterstitialReady()) {
            ensureInterstitialLoading();
        } else {
            if (shouldShowInterstitial()) {
				MyLog.info(TAG, "Showing Interstitial ");
				showInterstitialImpl();
			} else
				shouldShowOneADayInterstitial();
        }
    }

	public void showInterstitialImpl() {
        MyLog.info(TAG, "showInterstitialImpl");
        // Checking readiness again also drops a stale state 2 back to 0 when the adapter no longer
        // holds an ad.
        if (isInterstitialReady()) {
            adapters[interstitialAdapterId].showInterstitialImpl();
        }
    }

	/**
	 * landscapeContainer must be set (via startAds) whenever landscapeAdView is non-null.
	 */
	public void placeLandscapeAdView() {

        if (landscapeAdView != null) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            /*
			 * container
			 */
            landscapeContainer.removeAllViews();

            // An Android view can have only one parent, so the view is detached from any previous
            // parent before being added here; adding it while still attached would throw.
            ViewGroup vg = (ViewGroup) landscapeAdView.getParent();
            if (vg != null)
                vg.removeView(landscapeAdView);

            landscapeContainer.addView(landscapeAdView, layoutParams);

            landscapeAdView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * portraitContainer must be set (via startAds) whenever portraitAdView is non-null.
	 */
	public void placePortraitAdView() {
        if (portraitAdView != null) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            /*
			 * add to the container
			 */
            portraitContainer.removeAllViews();

            // Detached first for the same single-parent rule as in placeLandscapeAdView.
            ViewGroup vg = (ViewGroup) portraitAdView.getParent();
            if (vg != null)
                vg.removeView(portraitAdView);

            portraitContainer.addView(portraitAdView, layoutParams);

            portraitAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-null flipper is treated as enabled, so passing newsAdFlipper starts a news ad load for
     * the current orientation right away.
     */
    public void startAds(Configuration configuration, ViewFlipper newsAdFlipper, ViewFlipper bannerFlipper, RelativeLayout portraitContainer, RelativeLayout landscapeContainer, 
			RelativeLayout portraitContainerRates, RelativeLayout landscapeContainerRates) {

        MyLog.info(TAG, "startAds2");

		this.newsAdFlipper = newsAdFlipper;
		this.portraitContainer = portraitContainer;
		this.landscapeContainer = landscapeContainer;
		this.bannerFlipper = bannerFlipper;

		updateVisibility(configuration, newsAdFlipper != null, bannerFlipper != null);
	}

	public void setTrackingUrl(String trackingUrl, Date trackDate) {
		
		/*
		 * only for ad type 2
		 */
		if(this.adType != 2)
			return;
		
		// Only the first URL that arrives while the field is still null starts the adapters. Later
		// calls only replace and persist the value.
		if(this.trackingUrl == null) {
			this.trackingUrl = trackingUrl;
			startAdapters();
		}
		
		this.trackingUrl = trackingUrl;		
		// apply() writes the preference asynchronously, so the constructor of the next instance
		// reads the latest value.
		PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString("tUrl", this.trackingUrl).apply();
	}

	/**
     * A check is made to avoid showing it when interstitials are enabled.
     */
	public boolean shouldShowOneADayInterstitial() {
		
		/*
		 * enable / disable via resources
		 */
		if(!activity.getResources().getBoolean(R.bool.OneADayInterstitial))
			return false;
		
		/*
		 * not when the ad model already shows interstitials
		 */
		if(isInterstitialModel())
			return false;
		
		final Context context = activity.getApplicationContext();
		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);

		/*
		 * preference to disable the one a day interstitial
		 */
		if(!pm.getBoolean("allowOneadayInterstitial", true)) {
			MyLog.debugWithTimestamp(TAG, "allowOneAdayInterstitial disabled in preferences");
			return false;
		} 
		
		// With no stored timestamp the default 0 makes the difference far larger than a day, so
		// the result is true.
		final long previousAdTs = pm.getLong("ads_one_a_day_interstitial_ts", 0);
		final long currentAdTs = System.currentTimeMillis();
		
		// For example, a stored value 82,800,001 ms or more before now passes. Exactly 23 hours
		// does not, because the comparison is strict.
		if ((currentAdTs - previousAdTs) > MILLIS_DAY)
			return true;

        return false;
    }

	public void ensureInterstitialLoading() {
        MyLog.info(TAG, "ensureInterstitialLoading interstitialState " + interstitialState);
        // Only starts from state 0, so an interstitial that is loading (1) or loaded (2) is not
        // restarted.
        if (interstitialState == 0) {
            loadInterstitial();
        }
    }

	public void ensureNewsAdView(Configuration configuration, int orientation) {
		MyLog.info(TAG, "ensureNewsAdView");
		
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			ensurePortraitAdView(configuration, orientation);
		else
			ensureLandscapeAdView(configuration, orientation);
	}

	/**
	 * This method checks the state and starts a new ad view load if needed.
	 */
	public void ensureLandscapeAdView(Configuration configuration, int orientation) {
		final Resources res = activity.getResources();
		long adReloadTime = res.getInteger(R.integer.RemoteConfigDefault_ad_reload_after);

        // Reloads when nothing is loaded, or when a loaded ad has passed the configured interval,
        // compared in milliseconds against Date.getTime. With an interval of 60000 and a load at
        // T, the reload happens at the first call at or after T + 60000. An interval of 1 or less
        // turns the timed reload off, and state 1 never triggers a reload here.
        if (landscapeState == 0 || (landscapeState == 2 && landscapeLoadedTime > 0 && adReloadTime > 1 && new Date().getTime() >= landscapeLoadedTime + adReloadTime)) {
            loadLandscapeAdView(configuration, orientation);
        }
    }

	public void ensureLandscapeAdViewLoaded(Configuration configuration) {
		MyLog.info(TAG, "ensureNewsAdViewLandscapeLoaded");

		/*
		 * the ad is already loaded and never shown - move it to the container
		 */
		if(!landscapeAdShown && landscapeState != 0)
			placeLandscapeAdView();
		else
			loadLandscapeAdView(configuration, configuration.orientation);
	}

	public void ensurePortraitAdView(Configuration configuration, int orientation) {
		final Resources res = activity.getResources();
        long adReloadTime = res.getInteger(R.integer.RemoteConfigDefault_ad_reload_after);

        // Same rule as ensureLandscapeAdView, applied to the portrait slot.
        if (portraitState == 0 || (portraitState == 2 && portraitLoadedTime > 0 && adReloadTime > 1 && new Date().getTime() >= portraitLoadedTime + adReloadTime)) {
            loadPortraitAdView(configuration, orientation);
        }
    }

	public void ensurePortraitAdViewLoaded(Configuration configuration) {
		MyLog.info(TAG, "ensureNewsAdViewPortraitLoaded");
		
		/**
		 * the ad is already loaded and never shown - move it to the container
		 */
		if(!portraitAdShown && portraitState != 0)
			placePortraitAdView();
		else
			loadPortraitAdView(configuration, configuration.orientation);
	}

	public int resolveAdModel() {
        // The "AdModel" preference is honoured only when the canChangeAdModel resource flag is
        // true; otherwise the default from resources is always used.
        if (activity.getResources().getBoolean(R.bool.canChangeAdModel)) {
            final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity);
            String adModelStr = pm.getString("AdModel", null);
            if (adModelStr == null)
                return defaultAdModel();
            else
                return parseAdModel(adModelStr);
        }

        return defaultAdModel();
    }

    public final int defaultAdModel() {
        return parseAdModel(activity.getString(R.string.defaultAdModel));
    }

    public void initialize() {
        MyLog.info(TAG, "initialize");
        
        // A null array throws, while an empty array passes and leaves no adapter to call.
        if(adapters == null)
        	throw new IllegalStateException("Empty adapters list");
        
        for(AdsAdapter adapter : adapters) {        	
        	adapter.setAdsManager(this);
        	adapter.initialize();        	
        }
    }

	/**
	 * Ask the ad model.
	 */
	public boolean isInterstitialModel() {
		
		// A value of 0 or less is treated as unset and resolved again.
		if(adModel <= 0)
			updateAdModel();
		
		// Models 1 ("B") and 5 ("BX") have no interstitial.
		return adModel == 2 ||
			   adModel == 3 ||
		       adModel == 4;
	}
   
	/**
	 * Is interstitial ready to be shown.
	 */
	public boolean isInterstitialReady() {
		
		// The bounds check keeps a stale interstitialAdapterId from indexing past the array.
		boolean ready = interstitialAdapterId < adapters.length && adapters[interstitialAdapterId].isInterstitialLoaded();
		
		 /*
		  * in case the ad is not ready but the state says loaded then fix the state
		  */
		 if(!ready && interstitialState == 2)
			 interstitialState = 0; 		
		
		MyLog.info(TAG, "isInterstitialReady: " + ready + " interstitialState " + interstitialState);		
		return ready;
	}

	/**
	 * This method just resets state and goes back to the first adapter.
	 */
	public void loadInterstitial() {
        MyLog.info(TAG, "loadInterstitial");
        interstitialAdapterId = 0;
        interstitialErrorCount = 0;
        loadInterstitialAt(interstitialAdapterId);
    }

	public final void loadInterstitialAt(int interstitialAdapterId) {
        MyLog.info(TAG, "loadInterstitial adapterID: " + interstitialAdapterId);
        this.interstitialAdapterId = interstitialAdapterId;
        // State becomes 1 before the adapter is asked, and the adapter's later
        // onInterstitialLoaded or onInterstitialError callback moves it on. The index is not
        // bounds checked.
        interstitialState = 1;
        adapters[interstitialAdapterId].loadInterstitial();        
    }

	@Override
	public void onConfigurationChanged(Configuration configuration) {		
		MyLog.info(TAG, "onConfigurationChanged");
		
		/*
		 * News Ad
		 */
        boolean showNewsAd = adModel == 1 || adModel == 3 || adModel == 5;
        
		if(newsAdFlipper != null) {
			if(showNewsAd) {
				newsAdFlipper.setVisibility(View.VISIBLE);
				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {  
					newsAdFlipper.setDisplayedChild(0);
					ensurePortraitAdViewLoaded(configuration);
				} else {
					newsAdFlipper.setDisplayedChild(1);
					ensureLandscapeAdViewLoaded(configuration);
				}
			} else
				newsAdFlipper.setVisibility(View.GONE);
		}
		/*
		 * Banner
		 */
		if(bannerFlipper != null) {
			// The banner is always hidden here, whatever the ad model.
			bannerFlipper.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onPause() {
		MyLog.info(TAG, "");
		// Checked only by the delayed waterfall reloads; nothing else in this class reads it.
		paused = true;
	}

	@Override
	public void onResume() {
		MyLog.info(TAG, "");
		paused = false;
	}

	public void loadLandscapeAdAdapter(final int adapterId, final Configuration configuration, final int orientation) {
		MyLog.info(TAG, "loadNewsAdViewLandscape adapterID: " + adapterId);
		
		// An out-of-range adapterId does nothing, and the slot state stays as the caller left it.
		if (adapters != null && adapters.length > adapterId) {
			AdsAdapter adapter = adapters[adapterId];
			
			// The order is to size the container, build the adapter's view, place it, and only
			// then ask the adapter to load into it.
			adapter.resizeNewsAdContainerView(configuration, orientation, landscapeContainer);			
			
			landscapeAdView = adapter.getNewsAdViewLandscape(adType, configuration, orientation);
			
			placeLandscapeAdView();
			
			adapter.loadNewsAdViewLandscape(landscapeAdView);			
		}
	}

	/**
	 * News Ad for Landscape
	 */
	public void loadLandscapeAdView(Configuration configuration, int orientation) {
		MyLog.info(TAG, "loadNewsAdViewLandscape");
		
		// Starting a fresh load resets the retry count and marks the slot as loading.
		landscapeErrorCount = 0;
		landscapeState = 1;
		
		/*
		 * start from the first adapter
		 */
		loadLandscapeAdAdapter(0, configuration, orientation);
	}

	/**
	 * Portrait counterpart of loadLandscapeAdAdapter, with the same order and the same silent skip
	 * for an out-of-range id.
	 */
	public void loadPortraitAdAdapter(final int adapterId, final Configuration configuration, final int orientation) {
		
		MyLog.info(TAG, "loadNewsAdViewPortrait adapterID: " + adapterId);
		
		if (adapters != null && adapters.length > adapterId) {
			AdsAdapter adapter = adapters[adapterId];

			adapter.resizeNewsAdContainerView(configuration, orientation, portraitContainer);
				
			portraitAdView = adapter.getNewsAdViewPortrait(adType, configuration, orientation);
			placePortraitAdView();
			adapter.loadNewsAdViewPortrait(portraitAdView);
		}
	}
	
	/*
	 * News Ad for Portrait
	 */
	public void loadPortraitAdView(Configuration configuration, int orientation) {
		MyLog.info(TAG, "loadNewsAdViewPortrait");
		
		// Resets retries and marks the slot as loading before starting at adapter 0.
		portraitErrorCount = 0;
		portraitState = 1;
		
		/*
		 * start from the first adapter
		 */
		loadPortraitAdAdapter(0, configuration, orientation);
	}

	/**
	 * Asks every adapter to load its ad.
	 */
    public void startAdapters() {
        if (adapters == null)
            throw new IllegalStateException("Empty adapters list");

        // Each adapter is notified with notifyPersonalizedAdsUrl; setTrackingUrl calls this when
        // the first tracking URL arrives.
        for (AdsAdapter adapter : adapters) {
            adapter.notifyPersonalizedAdsUrl();
        }
    }

	/**
	 * Error handling for interstitial - need to move to the next supported ad provider
	 */
	public void onInterstitialError(final int adapterId) {
		MyLog.info(TAG, "onInterstitialError adapterID: " + adapterId);
		
		interstitialErrorCount ++;
		
		// Trace with two adapters. Error on 0 sets the count to 1 and retries 0. A second error
		// sets it to 2, resets it and tries 1. Two more errors on 1 reach the end. Unlike the news
		// ad slots, the retry does not check isEnabled.
		if(interstitialErrorCount < LIMITER) {
			loadInterstitialAt(adapterId);			
		} else {
			/*
			 * move to the next adapter
			 */
			int nextAdapterId = adapterId + 1;
			
			if(nextAdapterId < adapters.length) {
				interstitialErrorCount = 0;
				loadInterstitialAt(nextAdapterId);
			} else {
				/*
				 * waterfall: start over
				 */
				MyLog.info(TAG, "onInterstitialError end of waterfall");
				
				// State 0 lets ensureInterstitialLoading restart the waterfall before the 5 s
				// reload runs.
				interstitialState = 0;
				
				/*
				 * delay the load
				 */
				handler.postDelayed(new Runnable() {	
					@Override
					public void run() {
						if(!paused)
							loadInterstitial();
					}
				}, 5000);
			}
		}
	}
	
	/**
	 * Interstitial successfully loaded.
	 */
	public void onInterstitialLoaded(final int adapterId) {
		MyLog.info(TAG, "onInterstitialLoaded adapterID: " + adapterId);
		
		// Records which adapter holds the ad, so isInterstitialReady and showInterstitialImpl
		// query that one.
		interstitialAdapterId = adapterId;
		interstitialErrorCount = 0;
		interstitialState = 2;		
	}
	
	/**
	 * Interstitial is closed.
	 */
	public void onInterstitialClosed(final int adapterId) {
		MyLog.info(TAG, "onInterstitialLoaded adapterID: " + adapterId);
		
		interstitialAdapterId = 0;
		interstitialErrorCount = 0;
		interstitialState = 0;
		
		// Immediately preloads the next interstitial, starting from adapter 0.
		loadInterstitial();		
	}	
	
	/*
	 * Listeners for landscape plus error handling
	 */
	public void onLandscapeAdLoaded(final int adapterId, final Configuration configuration, final int orientation) {
		MyLog.info(TAG, "onNewsAdViewLandscapeAdLoaded");
		landscapeErrorCount = 0;
		landscapeState = 2;
		
		// Timestamp that ensureLandscapeAdView measures the reload interval from.
		landscapeLoadedTime = new Date().getTime();
		
		/*
		 * resize
		 */
		if(landscapeAdView.getHeight() < landscapeContainer.getMinimumHeight()) {
			MyLog.debugWithTimestamp("Ads", "NewsAdView Landscape adjusting height");
			landscapeContainer.setMinimumHeight(landscapeAdView.getHeight());
		}
	}

	
	public void onLandscapeAdError(final int adapterId, final Configuration configuration, final int orientation) {
		MyLog.info(TAG, "onNewsAdViewLandscapeError adapterID: " + adapterId);
		
		landscapeErrorCount ++;
		
		// As in the portrait handler, a first error on a disabled adapter leads to no further
		// action.
		if(landscapeErrorCount < LIMITER) {
			AdsAdapter ad = adapters[adapterId];
			if(ad.isEnabled()) {
	        	loadLandscapeAdAdapter(adapterId, configuration, orientation);
	        }				
		} else {
			/*
			 * move to the next adapter
			 */
			int nextAdapterId = adapterId + 1;
			// Cleared before advancing so the next adapter gets its own retry.
			landscapeErrorCount = 0;
			
			if(nextAdapterId < adapters.length)
				loadLandscapeAdAdapter(nextAdapterId, configuration, orientation);
			else {
				/*
				 * waterfall: start over
				 */				
				MyLog.info(TAG, "onNewsAdViewLandscapeError end of waterfall");
				
				// State 0 lets ensureLandscapeAdView start a new load even before the delayed
				// reload fires.
				landscapeState = 0;
				
				/*
				 * delay the load
				 */
				handler.postDelayed(new Runnable() {	
					@Override
					public void run() {
						if(!paused) 
							loadLandscapeAdView(configuration, orientation);
					}
				}, 5000);
			}
		}
	}
		
	
	/*
	 * Listeners for portrait
	 */
	public void onPortraitAdLoaded(final int adapterId, final Configuration configuration, final int orientation) {
		MyLog.info(TAG, "onNewsAdViewPortraitAdLoaded adapterID: " + adapterId);
		portraitErrorCount = 0;
		portraitState = 2;
		
		// Timestamp that ensurePortraitAdView measures the reload interval from.
		portraitLoadedTime = new Date().getTime();
		
		/*
		 * resize
		 */
		if(portraitAdView.getHeight() < portraitContainer.getMinimumHeight()) {
			MyLog.debugWithTimestamp(TAG, "NewsAdView Portrait adjusting height");
			portraitContainer.setMinimumHeight(portraitAdView.getHeight());
		}
	}
	
}
