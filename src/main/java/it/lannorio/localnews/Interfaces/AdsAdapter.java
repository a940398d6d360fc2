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
     * Creates a banner view.
     * @param width The width of the view.
     * @param config The control configuration.
     * @return The view containing the banner.
     */
    public View createBannerView(int width, Configuration config, int adSize);

    /**
     * Creates an interstitial view.
     * @param width The width of the view.
     * @param config The control configuration.
     * @return The view containing the interstitial.
     */
    public View createInterstitialView(int width, Configuration config, int adSize);

    /**
     * Destroys the ads buffer.
     */
    void destroyAd();

    /**
     * Initialize the ads adapter.
     */
    void initialize();

    /**
     * Check if ads are enabled.
     */
    boolean isAdEnabled();

    /**
     * Loads the ads.
     */
    void loadAd();

    /**
     * Method used to add the ad view to the provided view.
     * @param view The {@link View} where to add the ad view.
     */
    void addAdView(View view);

    /**
     * Method used to remove the ad view from the provided view.
     * @param view The {@link View} where to remove the ad view.
     */
    void removeAdView(View view);

    /**
     * Checks if the ad is loaded and ready to be shown.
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
