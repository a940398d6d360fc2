// Stand-in for MFlisar's GDPRDialog: the consent is kept in SharedPreferences and asked with a plain AlertDialog; the request location comes from the system property gdpr.location (default IN_EAA_OR_UNKNOWN).
package com.michaelflisar.gdprdialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

public class GDPR {
    private static GDPR instance;
    private SharedPreferences preferences;
    private ILogger logger;

    public static GDPR getInstance() {
        if (instance == null) instance = new GDPR();
        return instance;
    }

    public GDPR init(Context context) {
        preferences = context.getSharedPreferences("gdpr_preferences", Context.MODE_PRIVATE);
        return this;
    }

    public GDPR initLogger(ILogger logger) {
        this.logger = logger;
        return this;
    }

    public GDPRConsentState getConsentState() {
        return new GDPRConsentState(GDPRConsent.valueOf(preferences.getString("gdpr_consent", GDPRConsent.UNKNOWN.name())),
                GDPRLocation.valueOf(preferences.getString("gdpr_location", GDPRLocation.UNDEFINED.name())));
    }

    /**
     * The setup is not read here; the location always comes from gdpr.location, where the library
     * runs the setup's location checks.
     */
    public <T extends AppCompatActivity & IGDPRCallback> void checkIfNeedsToBeShown(T activity, GDPRSetup setup) {
        GDPRConsentState state = getConsentState();
        if (logger != null) logger.debug("GDPR", "current consent: " + state.getConsent());
        if (state.getConsent() != GDPRConsent.UNKNOWN) {
            activity.onConsentInfoUpdate(state, false);
            return;
        }
        GDPRPreperationData data = new GDPRPreperationData();
        data.updateLocation(GDPRLocation.valueOf(System.getProperty("gdpr.location", GDPRLocation.IN_EAA_OR_UNKNOWN.name())));
        activity.onConsentNeedsToBeRequested(data);
    }

    /**
     * Only the two consent buttons are offered; the library's dialog also honours setup options
     * such as allowNoConsent and the bottom sheet.
     */
    public void showDialog(final AppCompatActivity activity, GDPRSetup setup, final GDPRLocation location) {
        new AlertDialog.Builder(activity, setup.customDialogTheme)
                .setTitle("Privacy")
                .setMessage("We and our partners (" + setup.networkNames() + ") use data to show ads. Privacy policy: " + setup.policyLink)
                .setCancelable(!setup.forceSelection)
                .setPositiveButton("Personalized ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setConsent(activity, GDPRConsent.PERSONAL_CONSENT, location);
                    }
                })
                .setNegativeButton("Non-personalized ads", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setConsent(activity, GDPRConsent.NON_PERSONAL_CONSENT_ONLY, location);
                    }
                })
                .show();
    }

    private void setConsent(AppCompatActivity activity, GDPRConsent consent, GDPRLocation location) {
        preferences.edit().putString("gdpr_consent", consent.name()).putString("gdpr_location", location.name()).commit();
        if (logger != null) logger.debug("GDPR", "consent saved: " + consent + " " + location);
        if (activity instanceof IGDPRCallback)
            ((IGDPRCallback) activity).onConsentInfoUpdate(getConsentState(), true);
    }

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }

    public interface ILogger {
        void debug(String tag, String info);

        void error(String tag, String msg, Throwable tr);
    }
}
