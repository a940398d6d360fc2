/*
 * Adapts the Audience Network SDK to the AdsAdapter contract used by AdsManager. It builds 50 dp
 * banner views for landscape and portrait news lists and loads a full-screen interstitial. Each
 * get...View call creates a fresh AdView and stores a listener in a field, and the matching
 * load...View call later attaches that stored listener, so get must run before load for the same
 * orientation. SDK callbacks write a state code into landscapeState, portraitState or
 * interstitialState and report to adsManager with the position field, so setAdsManager must have
 * run first.
 */
package it.lannorio.localnews;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import it.lannorio.localnews.Ads.AdsManager;
import it.lannorio.localnews.Interfaces.AdsAdapter;
import it.lannorio.localnews.utils.MyLog;

public class AdsFANAdapter implements AdsAdapter {
    /**
     * Used to create views, read ad unit IDs from resources and initialize the SDK; it must be set
     * before any ad method runs.
     */
    public Activity activity;
    public InterstitialAd interstitialAd;
    public com.facebook.ads.InterstitialAdListener interstitialListener;
    public AdListener landscapeListener;
    public AdListener portraitListener;
    /**
     * State codes as the listeners write them: 0 after an error, 2 after a banner loads, 1 after
     * the interstitial loads.
     */
    public int landscapeState, portraitState, interstitialState;
    public boolean loading;
    public AdsManager adsManager;
    /**
     * Index reported in every adsManager callback; the callbacks read this field, not the position
     * arguments of the get...View methods.
     */
    public int position;

    /****************************************************
     *
     *  ADS INTERFACE Methods
     *
     **
     * ***************************************************/

    @Override
    public void notifyPersonalizedAdsUrl() {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isInterstitialLoaded() {

        // True only while an instance exists and the SDK reports its ad ready; the display or
        // click callbacks clear the reference, which turns this false.
        return  (interstitialAd != null && interstitialAd.isAdLoaded());
    }

    @Override
    public void showInterstitialImpl() {
        MyLog.info("AdsFAN", "showInterstitialImpl");

        // Same check as isInterstitialLoaded, so calling this before a load finishes shows
        // nothing.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Creates the landscape banner ads view and the listener used when it is loaded
     * @param position  unused
     * @param configuration Current device configuration, passed back to the ads manager
     * @param orientation   Value passed back to the ads manager
     *
     * @return the view itself (AdView)
     */
    @Override
    public View getNewsAdViewLandscape(int position, Configuration configuration, int orientation) {
        MyLog.info("AdsFAN", "getNewsAdViewLandscape");

        AdView adView = new AdView(activity, activity.getString(R.string.FANBannerID), AdSize.BANNER_HEIGHT_50);
        // The listener is only stored here and takes effect when loadNewsAdViewLandscape puts it
        // into the load config, so another get call before that load replaces it.
        landscapeListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                landscapeState = 0;
                // configuration and orientation are captured from the get call, so the manager
                // learns the layout the view was created for.
                adsManager.onLandscapeAdError(AdsFANAdapter.this.position, configuration, orientation);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                landscapeState = 2;
                adsManager.onLandscapeAdLoaded(AdsFANAdapter.this.position, configuration, orientation);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        return adView;
    }

    @Override
    public View getNewsAdViewPortrait(int position, Configuration configuration, int orientation) {
        MyLog.info("AdsFAN", "getNewsAdViewPortrait");

        AdView adView = new AdView(activity, activity.getString(R.string.FANBannerID), AdSize.BANNER_HEIGHT_50);
        // Mirrors the landscape listener, with logging, writing portraitState and calling the
        // portrait manager hooks.
        portraitListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                MyLog.info("AdsFAN", "onError");

                portraitState = 0;
                adsManager.onPortraitAdError(AdsFANAdapter.this.position, configuration, orientation);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                MyLog.info("AdsFAN", "onAdLoaded");

                portraitState = 2;
                adsManager.onPortraitAdLoaded(AdsFANAdapter.this.position, configuration, orientation);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };

        return adView;

    }

    @Override
    public void loadNewsAdViewPortrait(View adView) {
        MyLog.info("AdsFAN", "loadNewsAdViewPortrait");

        // Views of any other class are logged by their simple class name and are not loaded.
        if(adView instanceof AdView) {
            // Exceptions thrown by loadAd are logged and swallowed, so no manager callback follows
            // them; SDK load errors arrive through the listener's onError instead.
            try {
                ((AdView) adView).loadAd(((AdView) adView).buildLoadAdConfig().withAdListener(portraitListener).build());
            } catch (Exception e) {
                MyLog.errorWithThrowable("AdsFAN","Exception ",e);
            }
        }else{
            MyLog.debugWithTimestamp("AdsFAN","Error loading news ad view, invalid class instance "+adView.getClass().getSimpleName());
        }
    }

    @Override
    public void loadNewsAdViewLandscape(View adView) {
        MyLog.info("AdsFAN", "loadNewsAdViewLandscape");

        if(adView instanceof AdView) {
            try {
                ((AdView) adView).loadAd(((AdView) adView).buildLoadAdConfig().withAdListener(landscapeListener).build());
            } catch (Exception e) {
                MyLog.errorWithThrowable("AdsFAN","Exception ",e);
            }
        }else{
            MyLog.debugWithTimestamp("AdsFAN","Error loading news ad view, invalid class instance "+adView.getClass().getSimpleName());
        }
    }

    @Override
    public void resizeNewsAdContainerView(Configuration configuration, int orientation, RelativeLayout layout) {
        // Only the minimum height is set, to the banner height: at density 2.0 it is (int)(100 +
        // 0.5) = 100 px, at 1.5 it is (int)(75 + 0.5) = 75 px; adding 0.5 before the cast rounds
        // to the nearest pixel.
        MyLog.info("AdsFAN", "resizeNewsAdContainerView");

        // Convert the default banner height (50 dp) to pixels based on the device density.
        layout.setMinimumHeight((int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f));
    }

    @Override
    public void setAdsManager(AdsManager manager) {
        MyLog.info("AdsFAN", "setAdsManager");

        adsManager = manager;
    }

    /**
     * Initializes the Audience Network engine and registers the test device
     */
    @Override
    public void initialize() {
        MyLog.info("AdsFAN", "initialize");

        // Initialization uses the application object rather than the activity.
        AudienceNetworkAds.initialize(activity.getApplication());
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
    }

    /**
     * Loads the Interstitial Ad view
     */
    @Override
    public void loadInterstitial() {
        MyLog.info("AdsFAN", "loadInterstitial");

        // A new InterstitialAd replaces any previous one on every call, while the listener is
        // built once and reused; its callbacks read interstitialAd and position when they fire.
        interstitialAd = new InterstitialAd(activity, activity.getString(R.string.FANInterstitialID));
        // Create listeners for the Interstitial Ad
        if(interstitialListener==null) {
            interstitialListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    MyLog.debugWithTimestamp("AdsFAN", "interstitial onAdOpened");
                    // Clearing the reference makes isInterstitialLoaded false, so a new load is
                    // needed before the next show. The manager hears "closed" once it is dismissed.
                    interstitialAd = null;
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // By the time of dismissal the displayed callback has already cleared the
                    // reference.
                    adsManager.onInterstitialClosed(position);
                }


                @Override
                public void onError(Ad ad, AdError error) {
                    // State is reset before the manager is told, so it is already current if the
                    // manager reacts by loading again.
                    loading = false;
                    interstitialState = 0;
                    MyLog.debugWithTimestamp("AdsFAN", "interstitial onError "+error.getErrorMessage());
                    adsManager.onInterstitialError(position);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    interstitialState = 1;
                    loading = false;
                    MyLog.debugWithTimestamp("AdsFAN", "interstitial onAdLoaded");
                    adsManager.onInterstitialLoaded(position);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    MyLog.debugWithTimestamp("AdsFAN", "interstitial onAdOpened");
                    // A click also clears the reference, so isInterstitialLoaded reports false
                    // until loadInterstitial runs again.
                    interstitialAd = null;
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            };
        }

        try{
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialListener).build());
        }catch (Exception e){
            MyLog.errorWithThrowable("AdsFAN","Exception ",e);
        }

    }
}
