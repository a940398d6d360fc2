// Stand-in for the AppLovin ad service: an ad arrives at once (none when ads.fail=true: error 204, no fill).
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    /**
     * The size is ignored here, unlike AppLovin, which loads an ad of that size.
     */
    public void loadNextAd(AppLovinAdSize adSize, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Boolean.getBoolean("ads.fail"))
                    listener.failedToReceiveAd(204);
                else
                    listener.adReceived(new AppLovinAd() {});
            }
        });
    }
}
