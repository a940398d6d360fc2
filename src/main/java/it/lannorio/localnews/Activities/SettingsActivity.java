/*
 * Shows the app's preference screen on the framework PreferenceActivity and borrows an
 * AppCompatDelegate for the toolbar and AppCompat styling. The delegate must install its view
 * factory and get onCreate before super.onCreate runs. After that, each lifecycle override
 * forwards its event to the delegate, and setContentView and getMenuInflater are routed through
 * it. onCreate loads the preference XML and fills the two list summaries by calling
 * onSharedPreferenceChanged directly. While the screen is resumed, the registered listener keeps
 * those summaries current and ORs change bits into the activity result code: 4 for notifications
 * and 0x10 for distance units.
 */
package it.lannorio.localnews.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.consent.ConsentForm;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRLocation;

import it.lannorio.localnews.R;

import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

public class SettingsActivity extends PreferenceActivity implements GDPR.IGDPRCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until the first getAppDelegate call, which creates it. Every later call reuses that
     * same delegate.
     */
    public AppCompatDelegate appCompatDelegate;
    public ConsentForm consentForm;
    /**
     * Bit mask handed to setResult. Each bit is only ever ORed in, so a bit stays set once a
     * change has been seen.
     */
    public int resultFlags;

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData consentInformation) {

    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentResult, boolean userChangedSomething) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Delegate must be created before any call the the corresponding method of super.onCreate() is made
        getAppDelegate().installViewFactory();
        getAppDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // This resolves to the override below, so the layout is placed by the delegate and not by
        // PreferenceActivity directly.
        setContentView(R.layout.activity_settings);

        // With readAgain false, the XML defaults are written only if defaults have not been
        // applied before. This gives the summary code stored values to look up.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);

        Toolbar myToolbar = findViewById(R.id.settings_toolbar);
        myToolbar.setTitle(R.string.title_activity_settings2);
        // The toolbar's navigation icon closes the screen.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The preferences must be added before the summary calls below, because findPreference
        // needs the inflated hierarchy to return the ListPreferences.
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String key = "NotificationSetting";
        // Calling the listener by hand sets the summaries for the stored values at startup. The
        // listener is not registered until onResume.
        onSharedPreferenceChanged(sharedPref, key);
        key = "PREF_DISTANCE_UNITS";
        onSharedPreferenceChanged(sharedPref, key);

        // The reset has to come after the two calls above, because they OR in 4 and 0x10. Without
        // it, simply opening the screen would report both settings as changed.
        resultFlags = 0;
        setResult(resultFlags); // assumo non abbia cambiato nulla !!!

        Preference myPref = findPreference("PrivacySettings");

        // Outside the EAA the privacy settings entry is not shown
        if (GDPR.getInstance().getConsentState().getLocation() != GDPRLocation.NOT_IN_EAA) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });
        } else {
            getPreferenceScreen().removePreference(myPref);
        }
    }

    // Before Lollipop, inflate AppCompat widgets in place of the framework ones
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The framework gets the first chance to build the view. An AppCompat replacement is made
        // only when it returns null.
        View view = super.onCreateView(name, context, attrs);
        if (view != null) {
            return view;
        }
        if (Build.VERSION.SDK_INT < 21) {
            switch (name) {
                case "RatingBar":
                    return new AppCompatRatingBar(context, attrs);
                case "Switch":
                    // Unlike the other cases, SwitchCompat is built with the activity as context
                    // rather than the context passed in.
                    return new SwitchCompat(this, attrs);
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(context, attrs);
                case "MultiAutoCompleteTextView":
                    return new AppCompatMultiAutoCompleteTextView(context, attrs);
                case "TextView":
                    return new AppCompatTextView(context, attrs);
                case "ImageButton":
                    return new AppCompatImageButton(context, attrs);
                case "SeekBar":
                    return new AppCompatSeekBar(context, attrs);
                case "Spinner":
                    return new AppCompatSpinner(context, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(context, attrs);
                case "ImageView":
                    return new AppCompatImageView(context, attrs);
                case "AutoCompleteTextView":
                    return new AppCompatAutoCompleteTextView(context, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(context, attrs);
                case "EditText":
                    return new AppCompatEditText(context, attrs);
                case "Button":
                    return new AppCompatButton(context, attrs);
                default:
                    break;
            }
        }
        // Returning null lets the inflater fall back to its normal creation of the view.
        return null;
    }

    public final AppCompatDelegate getAppDelegate() {
        if (appCompatDelegate == null) {
            // The null callback means no AppCompatCallback is passed to the delegate.
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }

    public void onResume() {
        super.onResume();
        // The listener is registered in onResume and removed in onPause. Changes made while the
        // screen is paused do not update the summaries or the flags.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onPostResume() {
        super.onPostResume();
        getAppDelegate().onPostResume();
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getAppDelegate().onPostCreate(savedInstanceState);
    }

    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getAppDelegate().setTitle(title);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppDelegate().onConfigurationChanged(newConfig);
    }

    public void onDestroy() {
        super.onDestroy();
        getAppDelegate().onDestroy();
    }

    public void setContentView(int layoutResID) {
        getAppDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        getAppDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppDelegate().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppDelegate().addContentView(view, params);
    }

    public MenuInflater getMenuInflater() {
        return getAppDelegate().getMenuInflater();
    }

    public void onStop() {
        super.onStop();
        getAppDelegate().onStop();
    }

    public void invalidateOptionsMenu() {
        getAppDelegate().invalidateOptionsMenu();
    }

    /**
     * Turns the stored value into its display label by matching it against the entryValues array
     * and taking the entry at the same index. If nothing matches, or the stored value is the ""
     * default, the first entry is used. For example, with entryValues {"km","mi"} and entries
     * {"Kilometres","Miles"}, a stored "mi" gives the summary "Miles". The method relies on each
     * handled key being a ListPreference present on the screen.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("NotificationSetting")) {
            ListPreference connectionPref = (ListPreference) findPreference(key);
            String prefValue = sharedPreferences.getString(key, "");
            CharSequence[] entries = connectionPref.getEntries();
            CharSequence[] entryValues = connectionPref.getEntryValues();
            CharSequence actualValue = entries[0];
            for (int i=0; i<entries.length; i++) {
                if (prefValue!=null && prefValue.equals(entryValues[i].toString())) {
                    actualValue = entries[i];
                    break;
                }
            }
            connectionPref.setSummary(actualValue);
            // After this, resultFlags is 4. If the distance setting also changes, it becomes 4 |
            // 0x10 = 20.
            resultFlags |= 4;
            setResult(resultFlags);
        }
        else if (key.equals("PREF_DISTANCE_UNITS")) {
            ListPreference connectionPref = (ListPreference) findPreference(key);
            String prefValue = sharedPreferences.getString(key, "");
            CharSequence[] entries = connectionPref.getEntries();
            CharSequence[] entryValues = connectionPref.getEntryValues();
            CharSequence actualValue = entries[0];
            for (int i=0; i<entries.length; i++) {
                if (prefValue!=null && prefValue.equals(entryValues[i].toString())) {
                    actualValue = entries[i];
                    break;
                }
            }
            connectionPref.setSummary(actualValue);
            // 0x10 is 16, a bit separate from the notification bit 4, so the caller can test each
            // change on its own.
            resultFlags |= 0x0010;
            setResult(resultFlags);
        }

    }

}
