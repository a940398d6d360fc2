/*
 * Shows the app's settings through AppCompatActivity with a PreferenceFragmentCompat. Both the
 * activity and the fragment read from the same R.xml.preferences. The activity adds the fragment
 * only on first creation, and the fragment then builds the screen. It fills the list summaries,
 * wires the privacy, website, version and contact entries, and restores its flag mask from saved
 * state. From onStart to onStop, a shared-preference listener ORs change bits into resultFlags and
 * pushes them to the activity's result code. The GDPR callback on the activity adds bit 8 through
 * the same fragment field.
 */
package it.lannorio.localnews.Activities;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.michaelflisar.gdprdialog.GDPR;

import it.lannorio.localnews.R;
import it.lannorio.localnews.utils.PnutsGDPR;
import it.lannorio.localnews.utils.Utils;

import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

/**
 * AppCompat settings screen hosting SettingsFragment. The fragment sets the result code, using bit
 * 4 for notifications and 0x10 for distance units; this activity adds bit 8 when consent is given.
 */
public class SettingsActivity2 extends AppCompatActivity implements GDPR.IGDPRCallback {

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData consentInformation) {

    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentResult, boolean userChangedSomething) {
        // The fragment is expected to be attached in R.id.settings by this point. For example, a
        // notification change followed by consent gives 4 | 8 = 12.
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.resultFlags |= 8;
        setResult(fragment.resultFlags);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // On recreation the fragment manager restores the existing fragment. Adding a new one here
        // would replace it and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }

        // getSupportActionBar is null when the theme and layout supply no support action bar,
        // hence the guard. The toolbar below is wired on its own either way.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        Toolbar myToolbar =  findViewById(R.id.settings_toolbar);
        myToolbar.setTitle(R.string.title_activity_settings2);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Bit mask returned through the activity's result code. It starts at zero and is kept
         * across a recreation, such as a rotation, through the saved state.
         */
        public int resultFlags;

        /**
         * The framework recreates fragments through this public no-argument constructor.
         */
        public SettingsFragment() {

        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

            // The hierarchy must exist before any findPreference call below.
            setPreferencesFromResource(R.xml.preferences, rootKey);

            androidx.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String key = "NotificationSetting";
            // These calls OR in bits 4 and 0x10. The assignment below then overwrites them with
            // the saved mask, or 0 on a fresh start.
            onSharedPreferenceChanged(sharedPref, key);
            key = "PREF_DISTANCE_UNITS";
            onSharedPreferenceChanged(sharedPref, key);

            resultFlags = savedInstanceState != null ? savedInstanceState.getInt("resultFlags") : 0;
            getActivity().setResult(resultFlags);

            Preference myPref = findPreference("PrivacySettings");

            // Outside the EAA the privacy settings entry is not shown
            if (GDPR.getInstance().getConsentState().getLocation() != com.michaelflisar.gdprdialog.GDPRLocation.NOT_IN_EAA) {
                myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // The cast holds because this fragment is hosted only by
                        // SettingsActivity2.
                        PnutsGDPR.getInstance(getActivity())
                                .showConsentDialogWithCallback((AppCompatActivity) getActivity(), GDPR.getInstance().getConsentState().getLocation());
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(myPref);
            }

            PreferenceGroup pgroup = getPreferenceScreen();

            // An empty AppWebPage string removes the website entry instead of wiring it.
            if (!getString(R.string.AppWebPage).isEmpty()) {
                Preference myPref2 = pgroup.findPreference("AppWebsite");
                myPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Utils.openUrl(SettingsFragment.  this.getActivity(), getString(R.string.AppWebPage));
                        return true;
                    }
                });
            } else {
                Preference myPref2 = pgroup.findPreference("AppWebsite");
                pgroup.removePreference(myPref2);
            }

            // The fallback string is only held in the variable. If the lookup fails, the version
            // entry is removed rather than showing it.
            String version = "0.0.0";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
                Preference myPref2 = pgroup.findPreference("AppVersion");
                myPref2.setSummary( version );
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Nascondiamo la preference
                Preference myPref2 = pgroup.findPreference("AppVersion");
                pgroup.removePreference(myPref2);
            }

            // Assumes a ContactUS entry exists in the XML. A tap launches the feedback email
            // through Utils.
            Preference myPref2 = pgroup.findPreference("ContactUS");
            myPref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Utils.sendFeedbackEmail(getContext());
                    return true;
                }
            });

            myPref2 = pgroup.findPreference("NotificationSetting");
            // This installs summaryChangeListener and sets the summary again from the stored
            // value. That value is then kept current both by that listener and by
            // onSharedPreferenceChanged.
            bindPreferenceSummary(myPref2);

            myPref2 = pgroup.findPreference("PREF_DISTANCE_UNITS");

            bindPreferenceSummary(myPref2);

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Paired with the restore in onCreatePreferences, so flags collected before a rotation
            // still reach the result code.
            outState.putInt("resultFlags", resultFlags);
        }

        @Override
        public void onStart() {
            super.onStart();
            // The listener is active only between onStart and onStop.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("NotificationSetting")) {
                ListPreference connectionPref = (ListPreference) findPreference(key);
                // A key whose preference is not on the screen is ignored, and its flag bit is not
                // set.
                if (connectionPref!=null) {
                    String prefValue = sharedPreferences.getString(key, "");
                    CharSequence[] entries = connectionPref.getEntries();
                    CharSequence[] entryValues = connectionPref.getEntryValues();
                    // This falls back to the first label when the stored value matches no
                    // entryValue.
                    CharSequence actualValue = entries[0];
                    for (int i = 0; i < entries.length; i++) {
                        if (prefValue != null && prefValue.equals(entryValues[i].toString())) {
                            actualValue = entries[i];
                            break;
                        }
                    }
                    connectionPref.setSummary(actualValue);

                    resultFlags |= 4;
                    getActivity().setResult(resultFlags);
                }

            }
            else if (key.equals("PREF_DISTANCE_UNITS")) {
                ListPreference connectionPref = (ListPreference) findPreference(key);
                if (connectionPref!=null) {
                    String prefValue = sharedPreferences.getString(key, "");
                    CharSequence[] entries = connectionPref.getEntries();
                    CharSequence[] entryValues = connectionPref.getEntryValues();
                    CharSequence actualValue = entries[0];
                    for (int i = 0; i < entries.length; i++) {
                        if (prefValue != null && prefValue.equals(entryValues[i].toString())) {
                            actualValue = entries[i];
                            break;
                        }
                    }
                    connectionPref.setSummary(actualValue);
                    resultFlags |= 0x0010;
                    getActivity().setResult(resultFlags);
                }
            }

        }


        /**
         * When the key has no stored value, "defolta" is passed on. For a ListPreference this
         * matches no value, so the summary is cleared to null.
         */
        public void bindPreferenceSummary(Preference preference) {
            // Do nothing for null preferences
            if ( preference == null ) return;
            // Set the preference's change listener
            preference.setOnPreferenceChangeListener(summaryChangeListener);
            // Get the shared preferences and perform initial summary update based on stored values
            SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences( preference.getContext() );
            String preferenceString = sharedPreferences.getString( preference.getKey(), "defolta" );
            // Pass in the stored value to force the summary to be set even if no value change occurs
            summaryChangeListener.onPreferenceChange( preference, preferenceString );
        }


        /**
         * This is a field initializer, so it runs at construction and is non-null by the time
         * onCreatePreferences calls bindPreferenceSummary.
         */
        public Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(Preference preference, Object value) {
                // Convert value to string which should work on most preference types
                String stringValue = value.toString();
                // Check if this is a list preference
                if  ( preference instanceof ListPreference ) {
                    // findIndexOfValue returns -1 when no value matches. For example, a value at
                    // index 1 with two entries gives entries[1]; with -1 the entry is null.
                    int indexValue = ((ListPreference)preference).findIndexOfValue(stringValue);
                    CharSequence[] entries = ((ListPreference) preference).getEntries();
                    // Retrieve entry at index and ensure it isn't out of bounds
                    // and fall back to default if not
                    CharSequence entry = indexValue >= 0 && entries.length > indexValue ? entries[indexValue] : null;

                    preference.setSummary(entry);
                } else {
                    // Other preference types show the raw string form of the value.
                    preference.setSummary(stringValue);
                }
                // Return TRUE to ensure the new value gets set
                return true;
            }
        };



    }

}
