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
     * Creates the landscape news ad view (a banner), loaded later by loadNewsAdViewLandscape.
     * @param width The width of the view.
     * @param config The control configuration.
     * @return The view containing the banner.
     */
    public View getNewsAdViewLandscape(int width, Configuration config, int adSize);

    /**
     * Creates the portrait news ad view (a banner), loaded later by loadNewsAdViewPortrait.
     * @param width The width of the view.
     * @param config The control configuration.
     * @return The view containing the banner.
     */
    public View getNewsAdViewPortrait(int width, Configuration config, int adSize);

    /**
     * Drops the previous interstitial and loads the next one, reporting to the ads manager.
     */
    void loadInterstitial();

    /**
     * Initialize the ads adapter.
     */
    void initialize();

    /**
     * Checks if an interstitial is loaded and ready to be shown.
     */
    boolean isInterstitialLoaded();

    /**
     * Loads the ads.
     */
    void notifyPersonalizedAdsUrl();

    /**
     * Loads the landscape news ad into the view made by getNewsAdViewLandscape.
     * @param view The ad view to load.
     */
    void loadNewsAdViewLandscape(View view);

    /**
     * Loads the portrait news ad into the view made by getNewsAdViewPortrait.
     * @param view The ad view to load.
     */
    void loadNewsAdViewPortrait(View view);

    /**
     * Checks if a failed news ad may be retried on this adapter before the next one is tried.
     */
    boolean isEnabled();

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
    void resizeNewsAdContainerView(Configuration config, int adSize, RelativeLayout parent);

    /**
     * Used to show the interstitial ad.
     */
    void showInterstitialImpl();
}
