// Stand-in for Meta Audience Network AdSettings: test devices (no ads are served here).
package com.facebook.ads;

public class AdSettings {
    /**
     * Does nothing here; Audience Network marks that hash as a test device.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
