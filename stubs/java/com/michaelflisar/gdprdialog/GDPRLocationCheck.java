// Stand-in for GDPRDialog's GDPRLocationCheck: the location check methods (the stand-in reads gdpr.location instead).
package com.michaelflisar.gdprdialog;

public enum GDPRLocationCheck {
    INTERNET;

    public static GDPRLocationCheck[] DEFAULT = {INTERNET};
}
