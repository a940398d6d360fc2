// Stand-in for the AppLovin SDK: a received ad.
package com.applovin.sdk;

public interface AppLovinAd {
}
