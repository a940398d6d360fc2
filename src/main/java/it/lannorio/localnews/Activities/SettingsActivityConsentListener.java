/*
 * Relays consent-form callbacks to the SettingsActivity held in activity: a loaded form is shown
 * at once, closing stores the personalization choice in Globals and reports the activity result,
 * and an error turns personalization off. Every callback except onConsentFormOpened dereferences
 * activity, so it must be assigned before the form is loaded.
 */
package it.lannorio.localnews.Activities;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import it.lannorio.localnews.Globals;
import it.lannorio.localnews.utils.MyLog;

/**
 * Consent form listener. Its activity field must be set before the form loads.
 */
class SettingsActivityConsentListener extends ConsentFormListener {
    public SettingsActivity activity;

    public void onConsentFormLoaded() {
        // Consent form loaded successfully.
        MyLog.debugWithTimestamp("Consent","Form loaded");
        // Shows the form as soon as it has loaded.
        activity.consentForm.show();
    }
    public void onConsentFormOpened() {
        // Consent form was displayed.
        MyLog.debugWithTimestamp("Consent","Form opened");
    }
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        // Consent form was closed.
        if (consentStatus == ConsentStatus.PERSONALIZED) {
            Globals.getInstance(activity.getApplicationContext()).personalizedAds = true;
        } else {
            Globals.getInstance(activity.getApplicationContext()).personalizedAds = false;
        }
        // Bit 8 is set whatever the user chose.
        activity.resultFlags |= 8;
        // The whole accumulated flag set is passed on, so bits the activity set earlier stay
        // alongside 8.
        activity.setResult(activity.resultFlags);
    }
    public void onConsentFormError(String errorDescription) {
        // Consent form error.
        MyLog.debugWithTimestamp("Consent","Form error "+errorDescription);
        // On error, no result bit is set.
        Globals.getInstance(activity.getApplicationContext()).personalizedAds = false;
    }
}
