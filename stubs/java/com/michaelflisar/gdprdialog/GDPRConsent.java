// Stand-in for GDPRDialog's GDPRConsent: the consent a user gave.
package com.michaelflisar.gdprdialog;

public enum GDPRConsent {
    /**
     * The library also has NO_CONSENT and AUTOMATIC_PERSONAL_CONSENT.
     */
    UNKNOWN, NON_PERSONAL_CONSENT_ONLY, PERSONAL_CONSENT;

    public boolean isPersonalConsent() {
        return this == PERSONAL_CONSENT;
    }
}
