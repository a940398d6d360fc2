// Stand-in for the AppLovin AdMob mediation adapter: only its class is used, as the key of network extras.
package com.applovin.mediation;

public final class ApplovinAdapter {
    private ApplovinAdapter() {}
}
