// Stand-in for the AppLovin SDK settings (placeholder ads have no sound to mute).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    public void setMuted(boolean muted) {
    }
}
