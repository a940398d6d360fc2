/*
 * Wraps the Google Mobile Ads SDK for an AdsManager. It builds portrait and landscape AdView
 * banners, loads them with adaptive sizes, and loads and shows one interstitial at a time. Every
 * request takes its options from adsManager: adType 2 selects the personalized ad unit IDs, and
 * any other value adds npa=1 extras for the AdMob adapter. A trackingUrl starting with "http"
 * becomes the content URL, and AppLovin mediation extras mute audio. Load and show results go back
 * to adsManager under this adapter's slotId, so setAdsManager has to run before any load call or
 * listener callback.
 */
package it.lannorio.localnews;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import it.lannorio.localnews.Ads.AdsManager;
import it.lannorio.localnews.Interfaces.AdsAdapter;
import it.lannorio.localnews.utils.MyLog;

import java.util.Locale;

public class AdsAdMobAdapter implements AdsAdapter {

  public final Activity activity;
  public final int slotId;
  public AdsManager adsManager;
  public InterstitialAdLoadCallback loadCallback;
  public AdView landscapeBanner;
  /**
   * Screen width in dp for landscape, fixed at construction and passed to the landscape adaptive
   * banner size; portraitWidthDp is the portrait counterpart.
   */
  public int landscapeWidthDp;
  public int portraitWidthDp;
  /**
   * Only ever set to 1, in the banner's onAdLoaded; a failed load leaves the previous value, as
   * with portraitAdState.
   */
  public int landscapeAdState;//1 loaded
  public int portraitAdState;//1 loaded
  /**
   * Non-null only between a successful load and the moment the ad is shown or a new load starts.
   */
  public InterstitialAd interstitialAd;
  public InterstitialAd interstitialBackup;
  /**
   * Written only by loadCallback; loadInterstitial does not reset it, so it keeps the last result
   * while a new request is pending.
   */
  public int interstitialState;//1 loaded, 2 load error
  public boolean interstitialShown;
  public AdView portraitBanner;

  /**
   * Derives both orientation widths from the current display metrics, so the values stay right
   * even if the activity is later rotated.
   */
  public AdsAdMobAdapter(Activity activity, int slotId) {
    this.activity = activity;
    this.slotId = slotId;
    WindowManager wm = activity.getWindowManager();
    Display d = wm.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    d.getMetrics(metrics);

    Resources r = activity.getResources();
    Configuration config = r.getConfiguration();
    int orientation = config.orientation;

    // In portrait the physical width is the portrait width and the height is the landscape width;
    // otherwise they swap. Example: 1080x2400 px at density 2.75 in portrait gives 392 dp portrait
    // and 872 dp landscape, truncated by the int cast.
    if( orientation == Configuration.ORIENTATION_PORTRAIT) {
      portraitWidthDp = (int) (metrics.widthPixels / metrics.density);
      landscapeWidthDp = (int) (metrics.heightPixels / metrics.density);
    } else {
      landscapeWidthDp = (int) (metrics.widthPixels / metrics.density);
      portraitWidthDp = (int) (metrics.heightPixels / metrics.density);
    }
  }


  @Override
  public void initialize() {
    MyLog.info("AdsAdMob", "initialize");
  }

  @Override
  public void setAdsManager(AdsManager manager) {
    MyLog.info("AdsAdMob", "setAdsManager");
    adsManager = manager;
  }

  @Override
  public boolean isEnabled() {
    // Reports this adapter as disabled unconditionally, whatever its load state.
    return false;
  }

  @Override
  public boolean isInterstitialLoaded() {

    // Only the reference is checked, not interstitialState, so an ad cleared on show or on reload
    // reads as not loaded.
    boolean result = interstitialAd != null;
    MyLog.info("AdsAdMob", "isInterstitialLoaded " + result );
    return result;


  }

  @Override
  public void loadInterstitial() {

    MyLog.info("AdsAdMob", "loadInterstitial");

    // Dropping the old ad first keeps isInterstitialLoaded false and showInterstitialImpl a no-op
    // until the new request succeeds.
    interstitialAd = null;

    String adUnitID = adsManager.adType == 2 ? activity.getString(R.string.AdMobInterstitialMediationPersID) : activity.getString(R.string.AdMobInterstitialMediationNonPersID);

    // The callback is created once and reused by later loads; its handlers write straight into
    // this adapter's fields.
    if( loadCallback == null ) {

      loadCallback = new InterstitialAdLoadCallback() {

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {

          MyLog.debugWithTimestamp("AdsAdMob", "interstitial onAdFailedToLoad " + loadAdError.toString());
          interstitialAd = null;
          // State 2 marks a load error; interstitialAd stays null, so nothing can be shown until
          // another load succeeds.
          interstitialState = 2;
          adsManager.onInterstitialError(slotId);

        }

        @Override
        public void onAdLoaded(InterstitialAd adv) {

          interstitialState = 1;
          MyLog.debugWithTimestamp("AdsAdMob", "interstitial onAdLoaded");
          interstitialAd = adv;
          adsManager.onInterstitialLoaded(slotId);
          interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              // Called when fullscreen content is dismissed.
              MyLog.debugWithTimestamp("TAG", "InterstitialAd was dismissed.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
              // Called when fullscreen content failed to show.
              MyLog.debugWithTimestamp("TAG", "InterstitialAd failed to show.");
            }

            // Clearing the reference here keeps the same ad from being shown twice and makes
            // isInterstitialLoaded false right after display.
            @Override
            public void onAdShowedFullScreenContent() {

              interstitialAd = null;
              interstitialShown = true;
              // adsManager is told the interstitial closed as soon as it is shown; the dismissal
              // callback above only logs.
              adsManager.onInterstitialClosed(slotId);

              // Called when fullscreen content is shown.
              MyLog.debugWithTimestamp("TAG", "InterstitialAd was shown.");
            }
          });

        }
      };
    }

    AdRequest.Builder builder = new AdRequest.Builder();

    if( adsManager.trackingUrl != null && adsManager.trackingUrl.toLowerCase(Locale.US).startsWith("http") ) {

      try {
        builder.setContentUrl(adsManager.trackingUrl);
      } catch(Exception ignored) {

      }

    }

    // npa=1 is the Google Mobile Ads extras flag for non-personalized ads, sent whenever adType is
    // not 2.
    if( adsManager.adType != 2) {

      Bundle extras = new Bundle();
      extras.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }

    builder.addNetworkExtrasBundle(ApplovinAdapter.class, new AppLovinExtras.Builder()
            .setMuteAudio(true)
            .build());


    try {

      // Loading is asynchronous and results arrive through loadCallback; an exception thrown here
      // is only logged, so no adsManager callback fires for that attempt.
      InterstitialAd.load(activity, adUnitID, builder.build(), loadCallback);
    } catch (Exception e) {
      MyLog.debugWithThrowable("AdsAdMob", "Exception ", e);
    }

  }

  @Override
  public void loadNewsAdViewPortrait(View view) {

    MyLog.info("AdsAdMob", "loadNewsAdViewPortrait");

    // Only AdView instances are loaded; any other view is logged and ignored. A null view would
    // fail on getClass in the else branch.
    if( view instanceof AdView) {
      AdView nnc = (AdView) view;

      // The anchored adaptive size is computed from the stored portrait width, and SMART_BANNER is
      // used if the SDK returns INVALID. The size must be set before loadAd, which is why it is
      // applied here rather than when the view is created.
      AdSize asz = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, portraitWidthDp);

      if( asz == AdSize.INVALID) {
        //Fallback
        asz = AdSize.SMART_BANNER;
      }

      nnc.setAdSize(asz);

      AdRequest.Builder builder = new AdRequest.Builder();

      Globals g = Globals.getInstance(activity);

      // A search location takes precedence over the last known location; with neither, the request
      // carries no location.
      if( g.searchLocation != null) {
        builder.setLocation(g.searchLocation);
      } else if( g.lastLocation != null ) {
        builder.setLocation(g.lastLocation);
      }

      if( adsManager.trackingUrl != null && adsManager.trackingUrl.toLowerCase(Locale.US).startsWith("http") ) {

        try {
          builder.setContentUrl(adsManager.trackingUrl);
        } catch(Exception ignored) {

        }

      }

      if( adsManager.adType != 2) {

        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }

      builder.addNetworkExtrasBundle(ApplovinAdapter.class, new AppLovinExtras.Builder()
              .setMuteAudio(true)
              .build());

      try {
        nnc.loadAd(builder.build());

      } catch (Exception e) {
        MyLog.debugWithThrowable("AdsAdMob", "Exception ", e);
      }

    } else {
      MyLog.debugWithTimestamp("AdsAdMob", "Error loading news ad view, invalid class instance " + view.getClass().getSimpleName());
    }

  }

  @Override
  public void notifyPersonalizedAdsUrl() {

    MyLog.info("AdsAdMob", "notifyPersonalizedAdsUrl");
    // Acts only for personalized ads with a tracking URL. Banners held in landscapeBanner or
    // portraitBanner are reloaded with a request that carries only the content URL, with no
    // location, npa or AppLovin extras.
    if( adsManager.adType == 2 && adsManager.trackingUrl != null ) {

      if (landscapeBanner != null || portraitBanner != null) {

        AdRequest.Builder builder = new AdRequest.Builder();

        // A URL without the "http" prefix skips the banner reload entirely.
        if (adsManager.trackingUrl.toLowerCase(Locale.US).startsWith("http")) {
          try {
            builder.setContentUrl(adsManager.trackingUrl);

            if( landscapeBanner != null) {
              landscapeBanner.loadAd(builder.build());
            }

            if( portraitBanner != null) {
              portraitBanner.loadAd(builder.build());
            }

          } catch (Exception ignored) {
          }
        }
      }

      if( interstitialBackup != null) {

        AdRequest.Builder builder = new AdRequest.Builder();

        if (adsManager.trackingUrl.toLowerCase(Locale.US).startsWith("http")) {

          try {
            builder.setContentUrl(adsManager.trackingUrl);


          } catch (Exception ignored) {

          }
        }
      }

      // A loaded but unshown interstitial is discarded and reloaded through loadInterstitial, which
      // builds its own request including the content URL.
      if( interstitialAd != null ) {

        AdRequest.Builder builder = new AdRequest.Builder();

        if (adsManager.trackingUrl.toLowerCase(Locale.US).startsWith("http")) {

          try {
            builder.setContentUrl(adsManager.trackingUrl);

            loadInterstitial();

          } catch (Exception ignored) {

          }
        }
      }
    }

  }

  @Override
  public View getNewsAdViewPortrait(int slotId, Configuration config, int orientation) {

    MyLog.info("AdsAdMob", "getNewsAdViewPortrait");

    // The unit ID depends on the slotId argument being 2, not on adType. The view gets no size
    // here; loadNewsAdViewPortrait sets it before loading.
    AdView av = new AdView(activity);

    if( slotId == 2)
      av.setAdUnitId(activity.getString(R.string.AdMobMediationPersID));
    else av.setAdUnitId(activity.getString(R.string.AdMobMediationNonPersID));

    av.setAdListener(new AdListener() {

      @Override
      public void onAdClicked() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewPortrait onAdClicked");
      }

      @Override
      public void onAdClosed() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewPortrait onAdClosed");
      }

      @Override
      public void onAdFailedToLoad(LoadAdError errorCode) {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewPortrait onAdFailedToLoad " + errorCode.toString());
        // Failures and loads are reported under the field slotId, not the argument, along with the
        // config and orientation captured at creation.
        adsManager.onPortraitAdError(AdsAdMobAdapter.this.slotId, config, orientation);
      }

      @Override
      public void onAdImpression() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewPortrait onAdImpression");
      }

      @Override
      public void onAdLoaded() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewPortrait onAdLoaded");
        portraitAdState = 1;
        adsManager.onPortraitAdLoaded(AdsAdMobAdapter.this.slotId, config, orientation);
      }

      @Override
      public void onAdOpened() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewPortrait onAdOpened");
      }


    });

    return av;

  }

  @Override
  public void resizeNewsAdContainerView(Configuration config, int slotId,  RelativeLayout ll) {

    // The minimum container height steps by screen height in dp: up to 400 gives 32, up to 720
    // gives 50, above that 90. Example: 640 dp at density 3.0 gives 50 dp, so 150.5 is truncated
    // to 150 px.
    int screenHeight = config.screenHeightDp;

    MyLog.info("AdsAdMob", "resizeNewsAdContainerView");
    MyLog.debugWithTimestamp("DEBUG", "screenheightdp " + screenHeight);

    int fHeight;
    if( screenHeight <= 400) {
      fHeight = 32;
    } else if( screenHeight <= 720) {
      fHeight = 50;
    } else {
      fHeight = 90;
    }

    float density = activity.getResources().getDisplayMetrics().density;
    ll.setMinimumHeight((int) (density * fHeight + 0.5f));

  }

  @Override
  public View getNewsAdViewLandscape(int slotId, Configuration config, int orientation) {
    MyLog.info("AdsAdMob", "getNewsAdViewLandscape");

    // Same construction as the portrait view; only the log tag and the adsManager callbacks
    // differ.
    AdView av = new AdView(activity);

    if( slotId == 2)
      av.setAdUnitId(activity.getString(R.string.AdMobMediationPersID));
    else av.setAdUnitId(activity.getString(R.string.AdMobMediationNonPersID));

    av.setAdListener(new AdListener() {

      @Override
      public void onAdClicked() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewLandscape onAdClicked");
      }

      @Override
      public void onAdClosed() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewLandscape onAdClosed");
      }

      @Override
      public void onAdFailedToLoad(LoadAdError errorCode) {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewLandscape onAdFailedToLoad " + errorCode.toString());
        adsManager.onLandscapeAdError(AdsAdMobAdapter.this.slotId, config, orientation);
      }

      @Override
      public void onAdImpression() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewLandscape onAdImpression");
      }

      @Override
      public void onAdLoaded() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewLandscape onAdLoaded");
        landscapeAdState = 1;
        adsManager.onLandscapeAdLoaded(AdsAdMobAdapter.this.slotId, config, orientation);
      }

      @Override
      public void onAdOpened() {
        MyLog.debugWithTimestamp("AdsAdMob", "newsAdViewLandscape onAdOpened");
      }


    });

    return av;

  }

  @Override
  public void loadNewsAdViewLandscape(View view) {

    MyLog.info("AdsAdMob", "loadNewsAdViewLandscape");

    if( view instanceof AdView) {
      AdView nnc = (AdView) view;

      // Uses the landscape width and the landscape adaptive size, with the same SMART_BANNER
      // fallback as portrait.
      AdSize asz = AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(activity, landscapeWidthDp);

      if( asz == AdSize.INVALID) {
        //Fallback
        asz = AdSize.SMART_BANNER;
      }

      nnc.setAdSize(asz);
      AdRequest.Builder builder = new AdRequest.Builder();

      Globals g = Globals.getInstance(activity);

      if( g.searchLocation != null) {
        builder.setLocation(g.searchLocation);
      } else if( g.lastLocation != null ) {
        builder.setLocation(g.lastLocation);
      }

      if( adsManager.trackingUrl != null && adsManager.trackingUrl.toLowerCase(Locale.US).startsWith("http") ) {

        try {
          builder.setContentUrl(adsManager.trackingUrl);
        } catch(Exception ignored) {

        }

      }

      if( adsManager.adType != 2) {

        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }

      builder.addNetworkExtrasBundle(ApplovinAdapter.class, new AppLovinExtras.Builder()
              .setMuteAudio(true)
              .build());

      try {
        nnc.loadAd(builder.build());

      } catch (Exception e) {
        MyLog.debugWithThrowable("AdsAdMob", "Exception ", e);
      }

    } else {
      MyLog.debugWithTimestamp("AdsAdMob", "Error loading news ad view, invalid class instance " + view.getClass().getSimpleName());
    }

  }

  @Override
  public void showInterstitialImpl() {

    MyLog.info("AdsAdMob", "showInterstitialImpl");

    // Without a loaded ad this does nothing. Showing triggers onAdShowedFullScreenContent, which
    // clears the reference so the same ad cannot be shown twice.
    if( interstitialAd != null ) {
      interstitialAd.show(activity);
    }

  }
}
