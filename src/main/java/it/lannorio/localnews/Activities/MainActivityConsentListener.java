/*
 * Handles consent form callbacks for the main activity: the form is shown as soon as it loads, and
 * closing it records the personalization choice and releases the activity's waiting ad views. The
 * activity field, and that activity's consentForm, must be set before callbacks arrive.
 */
package it.lannorio.localnews.Activities;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import it.lannorio.localnews.Globals;
import it.lannorio.localnews.Interfaces.ConsentReceived;
import it.lannorio.localnews.utils.MyLog;

class MainActivityConsentListener extends ConsentFormListener {
    public MainActivity activity;


    @Override
    public void onConsentFormLoaded() {
        // Consent form loaded successfully.
        MyLog.debugWithTimestamp("Consent", "Form loaded");
        // Shows the form immediately once it has loaded.
        activity.consentForm.show();
    }

    @Override
    public void onConsentFormOpened() {
        // Consent form was displayed.
        MyLog.debugWithTimestamp("Consent", "Form opened");
    }

    @Override
    public void onConsentFormClosed(
            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        // Consent form was closed.
        if (consentStatus == ConsentStatus.PERSONALIZED) {
            // Only an explicit personalized status enables personalized ads; every other status
            // disables them.
            Globals.getInstance(activity.getApplicationContext()).personalizedAds = true;
        } else {
            Globals.getInstance(activity.getApplicationContext()).personalizedAds = false;
        }


        activity.gdprCheckRunning = false;
        // Every waiting entry is removed, but only those that are AdView instances get an ad
        // request.
        while (activity.pendingAdViews != null && activity.pendingAdViews.size() > 0) {
            ConsentReceived consentReceived = activity.pendingAdViews.remove(0);
            MyLog.debugWithTimestamp("ADSTOSTART",consentReceived.toString());
            if (consentReceived instanceof AdView) {
                ((AdView)consentReceived).loadAd(Globals.getInstance(activity.getApplicationContext()).buildAdRequest(activity));
            }

        }
    }

    @Override
    public void onConsentFormError(String errorDescription) {
        // Consent form error.
        MyLog.debugWithTimestamp("Consent", "Form error " + errorDescription);
        // An error keeps ads non-personalized and still releases the waiting views, without
        // clearing gdprCheckRunning.
        Globals.getInstance(activity.getApplicationContext()).personalizedAds = false;
        while (activity.pendingAdViews != null && activity.pendingAdViews.size() > 0) {
            ConsentReceived consentReceived = activity.pendingAdViews.remove(0);
            if (consentReceived instanceof AdView) {
                ((AdView)consentReceived).loadAd(Globals.getInstance(activity.getApplicationContext()).buildAdRequest(activity));
            }

        }

    }
}
