// Stand-in for Meta Audience Network AdView: a load shows a plain "Ad" placeholder and calls the listener (fails when ads.fail=true).
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public AdViewLoadConfig buildLoadAdConfig() {
        return new AdViewLoadConfig();
    }

    public void loadAd(final AdViewLoadConfig config) {
        // Meta's SDK fetches over the network; here the result is just posted to the main looper,
        // so listener calls come on the main thread after loadAd returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Boolean.getBoolean("ads.fail")) {
                    config.listener.onError(AdView.this, AdError.NO_FILL);
                    return;
                }
                TextView ad = new TextView(getContext());
                ad.setText("Ad " + placementId);
                ad.setGravity(Gravity.CENTER);
                ad.setBackgroundColor(Color.LTGRAY);
                removeAllViews();
                addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (adSize.height * getResources().getDisplayMetrics().density)));
                config.listener.onAdLoaded(AdView.this);
            }
        });
    }

    /** Load configuration; also its own builder. */
    public static class AdViewLoadConfig {
        AdListener listener;

        public AdViewLoadConfig withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return this;
        }
    }
}
