// Stand-in for GDPRDialog's GDPRConsentState: the stored consent and where it was given.
package com.michaelflisar.gdprdialog;

public class GDPRConsentState {
    private final GDPRConsent consent;
    private final GDPRLocation location;

    public GDPRConsentState(GDPRConsent consent, GDPRLocation location) {
        this.consent = consent;
        this.location = location;
    }

    public final GDPRConsent getConsent() {
        return consent;
    }

    public final GDPRLocation getLocation() {
        return location;
    }
}
