// Stand-in for Google Mobile Ads AdView: a load shows a plain "Ad" placeholder and calls the listener (fails when ads.fail=true).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize = AdSize.SMART_BANNER;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Can be reset here, while the SDK throws if a size is set twice.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Size and unit id are not checked here; the SDK's loadAd throws IllegalStateException if
     * either is unset.
     */
    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Boolean.getBoolean("ads.fail")) {
                    if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
                    return;
                }
                TextView ad = new TextView(getContext());
                ad.setText("Ad " + adUnitId + (request.nonPersonalized ? " (non-personalized)" : "") + (request.contentUrl != null ? " " + request.contentUrl : ""));
                ad.setGravity(Gravity.CENTER);
                ad.setBackgroundColor(Color.LTGRAY);
                float density = getResources().getDisplayMetrics().density;
                ad.setMinHeight((int) (Math.max(adSize.height, 50) * density));
                removeAllViews();
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }
}
