// Stand-in for the AppLovin banner view: a load shows a plain "Ad" placeholder and calls the listener (fails when ads.fail=true).
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

public class AppLovinAdView extends RelativeLayout {
    private final AppLovinAdSize adSize;
    private AppLovinAdLoadListener adLoadListener;

    public AppLovinAdView(AppLovinAdSize adSize, Context context) {
        super(context);
        this.adSize = adSize;
    }

    public void setAdLoadListener(AppLovinAdLoadListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }

    public void loadNextAd() {
        AppLovinSdk.getInstance(getContext()).getAdService().loadNextAd(adSize, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                // Unlike the AppLovin SDK, which renders the served ad, this placeholder is a
                // light grey centred text that fills the width at 50 dp and replaces any earlier
                // child.
                TextView view = new TextView(getContext());
                view.setText("Ad");
                view.setGravity(Gravity.CENTER);
                view.setBackgroundColor(Color.LTGRAY);
                removeAllViews();
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(getContext(), 50)));
                if (adLoadListener != null) adLoadListener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (adLoadListener != null) adLoadListener.failedToReceiveAd(errorCode);
            }
        });
    }
}
