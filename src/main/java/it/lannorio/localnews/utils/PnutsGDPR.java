/*
 * Holds one shared GDPR consent configuration for the app and offers two ways to show the consent
 * dialog with it. The setup comes from MobileServices and is configured with the privacy policy
 * link and dialog options. It is then passed back to MobileServices to set the publisher id. Both
 * dialog methods hand this same setup to the library's GDPR singleton.
 */
package it.lannorio.localnews.utils;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRLocationCheck;
import com.michaelflisar.gdprdialog.GDPRSetup;

import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;

public class PnutsGDPR {
    public static PnutsGDPR instance;

    public final GDPRSetup gdprSetup;

    public PnutsGDPR(Context context) {
        gdprSetup = MobileServices.createGdprSetup(context);
        // Consent cannot be declined (withAllowNoConsent false), and withForceSelection makes the
        // user pick an option before the dialog closes.
        gdprSetup
                .withPrivacyPolicy(context.getString(R.string.privacyURL))
                .withAllowNoConsent(false)
                .withCheckRequestLocation(GDPRLocationCheck.DEFAULT)
                .withCheckRequestLocationTimeouts(3000, 3000)
                .withBottomSheet(false)
                .withForceSelection(true)
                .withCustomDialogTheme(R.style.ThemeOverlay_MaterialComponents_Dialog_Alert)
                .withExplicitAgeConfirmation(false)
                .withShortQuestion(true)
                .withShowPaidOrFreeInfoText(true)
        ;
        MobileServices.setPublisherId(gdprSetup);
    }

    /**
     * Creates the instance on the first call. Later calls return that same instance and ignore
     * their ctx argument.
     */
    public static PnutsGDPR getInstance(Context ctx) {
        if (instance == null) {
            instance=new PnutsGDPR(ctx);
        }
        return instance;
    }

    /**
     * T must be both an AppCompatActivity and a GDPR callback, because the library reports the
     * check's outcome to the activity. The dialog appears only when the library decides consent is
     * still needed.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void showConsentDialog(T activity) {
        GDPR.getInstance().checkIfNeedsToBeShown(activity, gdprSetup);
    }

    /**
     * Shows the dialog without the need check, using a location the caller already has instead of
     * requesting one.
     */
    public void showConsentDialogWithCallback(AppCompatActivity activity, GDPRLocation location) {
        GDPR.getInstance().showDialog(activity, gdprSetup, location);
    }

}
