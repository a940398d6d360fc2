/*
 * Wraps the AppLovin SDK for an AdsManager: it creates fixed BANNER views for both orientations,
 * loads them with loadNextAd, and fetches interstitials through the SDK ad service. Results are
 * reported to adsManager under the slotId field and recorded in state fields where 2 means loaded.
 * initialize reads adsManager.adType, so setAdsManager has to be called before it. The consent
 * flag and audio muting are set there too.
 */
package it.lannorio.localnews;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import it.lannorio.localnews.Ads.AdsManager;
import it.lannorio.localnews.Interfaces.AdsAdapter;
import it.lannorio.localnews.utils.MyLog;

public class AdsApplovinAdapter implements AdsAdapter {
  /**
   * Activity reference
   */
  public Activity activity;
  /**
   * Loaded ad
   */
  public AppLovinAd interstitialAd;
  /**
   * Banner ad for portrait orientation
   */
  public AppLovinAdView portraitBanner;
  /**
   * Reference to ads manager
   */
  public AdsManager adsManager;
  public AppLovinInterstitialAdDialog interstitialDialog;
  public int slotId;
  /**
   * Banner ad for landscape orientation
   */
  public AppLovinAdView landscapeBanner;
  /**
   * Set only by the banner listeners: 2 on receipt, 0 on failure.
   */
  public int portraitAdState;//0 error, 2 loaded
  public int landscapeAdState;//0 error, 2 loaded
  /**
   * The interstitial counts as loaded only when this is 2 and interstitialAd is non-null.
   */
  public int interstitialState;//0-null or error, 1 loading, 2-loaded
  public boolean interstitialShown;

  /**
   * @inheritDoc
   */
  @Override
  public void showInterstitialImpl() {

    MyLog.info("AdsApplovin", "showInterstitialImpl");

    // interstitialDialog is dereferenced here, so it has to be set before a loaded interstitial is
    // shown.
    if( interstitialAd != null && interstitialState == 2) {
      interstitialDialog.showAndRender(interstitialAd);
    }

  }

  /**
   * @inheritDoc
   */
  @Override
  public void loadNewsAdViewLandscape(View view) {

    MyLog.info("AdsApplovin", "loadNewsAdViewLandscape");

    // Non-AppLovin views are logged and ignored; exceptions from loadNextAd are only logged, so no
    // listener callback follows.
    if( view instanceof AppLovinAdView) {
      AppLovinAdView nnc = (AppLovinAdView) view;

        try {
          nnc.loadNextAd();
        } catch (Exception e) {
          MyLog.debugWithThrowable("AdsApplovin", "Exception ", e);
        }

    } else {
      MyLog.debugWithTimestamp("AdsApplovin", "Error loading news ad view, invalid class instance " + view.getClass().getSimpleName());
    }

  }

  /**
   * @inheritDoc
   */
  @Override
  public View getNewsAdViewLandscape(int slotId, Configuration config, int orientation) {

    MyLog.info("AdsApplovin", "getNewsAdViewLandscape");

    // The size is always BANNER, whatever the screen, and the new view replaces any earlier one
    // held in landscapeBanner.
    AppLovinAdView av = new AppLovinAdView(AppLovinAdSize.BANNER, activity);

    landscapeBanner = av;

    av.setAdLoadListener(new AppLovinAdLoadListener() {
      @Override
      public void adReceived(AppLovinAd ad) {

        MyLog.info("AdsApplovin", "onAdLoaded");
        landscapeAdState = 2;
        adsManager.onLandscapeAdLoaded(AdsApplovinAdapter.this.slotId, config, orientation);
      }

      @Override
      public void failedToReceiveAd(int errorCode) {
        MyLog.info("AdsApplovin", "onError: " + errorCode);
        landscapeAdState = 0;
        adsManager.onLandscapeAdError(AdsApplovinAdapter.this.slotId, config, orientation);
      }
    });

    return av;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void resizeNewsAdContainerView(Configuration config, int slotId, RelativeLayout ll) {

    MyLog.info("AdsApplovin", "resizeNewsAdContainerView");

    // Container height is 90 dp on tablets and 50 dp otherwise, converted to pixels by the SDK;
    // config and slotId are not consulted.
    int fHeight = AppLovinSdkUtils.isTablet(activity) ? 90 : 50;

    ll.setMinimumHeight(AppLovinSdkUtils.dpToPx(activity, fHeight));

  }

  /**
   * @inheritDoc
   */
  @Override
  public View getNewsAdViewPortrait(int slotId, Configuration config, int orientation) {

    MyLog.info("AdsApplovin", "getNewsAdViewPortrait");

    AppLovinAdView av = new AppLovinAdView(AppLovinAdSize.BANNER, activity);

    portraitBanner = av;

    av.setAdLoadListener(new AppLovinAdLoadListener() {
      @Override
      public void adReceived(AppLovinAd ad) {

        MyLog.info("AdsApplovin", "onAdLoaded");

        portraitAdState = 2;
        adsManager.onPortraitAdLoaded(AdsApplovinAdapter.this.slotId, config, orientation);
      }

      @Override
      public void failedToReceiveAd(int errorCode) {
        MyLog.info("AdsApplovin", "onError: " + errorCode);

        portraitAdState= 0;
        adsManager.onPortraitAdError(AdsApplovinAdapter.this.slotId, config, orientation);
      }
    });

    return av;

  }

  /**
   * @inheritDoc
   */
  @Override
  public void loadNewsAdViewPortrait(View view) {

    MyLog.info("AdsApplovin", "loadNewsAdViewPortrait");

    if( view instanceof AppLovinAdView) {
      AppLovinAdView nnc = (AppLovinAdView) view;

      try {
        nnc.loadNextAd();
      } catch (Exception e) {
        MyLog.debugWithThrowable("AdsApplovin", "Exception ", e);
      }

    } else {
      MyLog.debugWithTimestamp("AdsApplovin", "Error loading news ad view, invalid class instance " + view.getClass().getSimpleName());
    }

  }

  /**
   * @inheritDoc
   */
  @Override
  public void loadInterstitial() {

    MyLog.info("AdsApplovin", "loadInterstitial");

    // State 1 makes isInterstitialLoaded false while the request runs, even though the previous ad
    // reference is kept.
    interstitialState = 1;

    AppLovinSdk.getInstance(activity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
      @Override
      public void adReceived(AppLovinAd ad) {

        interstitialAd = ad;
        // A newly received ad resets interstitialShown before adsManager is notified.
        interstitialShown = false;
        interstitialState = 2;
        adsManager.onInterstitialLoaded(slotId);
      }

      @Override
      public void failedToReceiveAd(int errorCode) {
        // The old interstitialAd reference survives a failure, but state 0 keeps it from being
        // reported as loaded or shown.
        interstitialState = 0;
        MyLog.debugWithTimestamp("AdsApplovin", "Interstitial load error " + errorCode);
        adsManager.onInterstitialError(slotId);
      }
    });
  }

  /**
   * @inheritDoc
   */
  @Override
  public void notifyPersonalizedAdsUrl() {

  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isEnabled() {
    // Reports this adapter as enabled unconditionally.
    return true;
  }

  /**
   * @inheritDoc
   */
  @Override
  public void initialize() {

    MyLog.info("AdsApplovin", "initialize");

    AppLovinSdk.initializeSdk(activity.getApplication().getApplicationContext());
    AppLovinSdk.getInstance(activity).getSettings().setMuted(true);

    // User consent is granted to AppLovin only when adType is 2; every other value records it as
    // refused.
    if( adsManager.adType == 2)
      AppLovinPrivacySettings.setHasUserConsent(true, activity);
    else AppLovinPrivacySettings.setHasUserConsent(false, activity);



  }

  /**
   * @inheritDoc
   */
  @Override
  public void setAdsManager(AdsManager manager) {
    adsManager = manager;
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isInterstitialLoaded() {

    return interstitialAd != null && interstitialState == 2;
  }
}
