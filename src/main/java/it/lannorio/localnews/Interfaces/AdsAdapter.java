package it.lannorio.localnews.Interfaces;

import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;

import it.lannorio.localnews.Ads.AdsManager;

/**
 * Interface to create new ads adapter if needed.
 */
public interface AdsAdapter {

    /**
     * Creates the landscape news ad view (a banner), loaded later by addAdView.
     * @param width The width of the view.
     * @param config The control configuration.
     * @return The view containing the banner.
     */
    public View createBannerView(int width, Configuration config, int adSize);

    /**
     * Creates the portrait news ad view (a banner, not an interstitial), loaded later by
     * removeAdView.
     * @param width The width of the view.
     * @param config The control configuration.
     * @return The view containing the interstitial.
     */
    public View createInterstitialView(int width, Configuration config, int adSize);

    /**
     * Drops the previous interstitial and loads the next one, reporting to the ads manager.
     */
    void destroyAd();

    /**
     * Initialize the ads adapter.
     */
    void initialize();

    /**
     * Checks if an interstitial is loaded and ready to be shown.
     */
    boolean isAdEnabled();

    /**
     * Loads the ads.
     */
    void loadAd();

    /**
     * Loads the landscape news ad into the view made by createBannerView.
     * @param view The ad view to load.
     */
    void addAdView(View view);

    /**
     * Loads the portrait news ad into the view made by createInterstitialView.
     * @param view The ad view to load.
     */
    void removeAdView(View view);

    /**
     * Checks if a failed news ad may be retried on this adapter before the next one is tried.
     */
    boolean isAdLoaded();

    /**
     * Set the ad manager. The class is used to interact with the main class.
     * @param adsManager The ad manager.
     */
    void setAdsManager(AdsManager adsManager);

    /**
     * Updates the layout of a view.
     * @param config the configuration.
     * @param adSize the ad type.
     * @param parent the parent {@link RelativeLayout}.
     */
    void updateLayout(Configuration config, int adSize, RelativeLayout parent);

    /**
     * Used to show the interstitial ad.
     */
    void showAd();
}
