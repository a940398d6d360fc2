// Stand-in for GDPRDialog's GDPRDefinitions: the predefined networks this app names.
package com.michaelflisar.gdprdialog;

public class GDPRDefinitions {
    /**
     * Names only, unlike the library's networks, which carry policy links.
     */
    public static GDPRNetwork ADMOB = new GDPRNetwork("AdMob");
    public static GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
    public static GDPRNetwork FAN = new GDPRNetwork("Facebook");
    public static GDPRNetwork FABRIC_CRASHLYTICS = new GDPRNetwork("Fabric");
    public static GDPRNetwork FIREBASE_ANALYTICS = new GDPRNetwork("Firebase");
    public static GDPRNetwork FIREBASE_CLOUD_MESSAGING = new GDPRNetwork("Firebase");
    public static GDPRNetwork FIREBASE_CRASH = new GDPRNetwork("Firebase");
}
