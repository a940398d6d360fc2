/*
 * Drives both settings screens the way a user would: open from the drawer, tap a preference, pick
 * from its dialog, and go back. Robolectric does not deliver activity results by itself, so back
 * passes the settings result to MainActivity by hand; MainActivity is where the toast or
 * rescheduling happens. The tests cover the distance unit and its restart, a frequency choice that
 * survives a rotation, the consent entry, summaries for stored values the screens don't know, the
 * licence order and distance formatting.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.localnews.Activities.LicensesActivity;
import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.Activities.SettingsActivity;
import it.lannorio.localnews.Activities.SettingsActivity2;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
    /**
     * Opens settings from the drawer and checks that it was started for a result with request code
     * 44890. The recorded intent is then built into a fully set-up SettingsActivity2, so the
     * result can later be sent back to the caller.
     */
    private static ActivityController<SettingsActivity2> openSettings(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(44890, started.requestCode);
        return Robolectric.buildActivity(SettingsActivity2.class, started.intent).setup();
    }

    private static Preference pref(SettingsActivity2 settings, String key) {
        // Looks the key up in the fragment held by R.id.settings. The result is null when the
        // screen has no such preference.
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    /** Taps the preference, then the dialog's list entry (or, with -1, its positive button). */
    private static void choose(SettingsActivity2 settings, String key, int index) {
        // The main looper is idled after the tap so the dialog exists, and again after the choice
        // so the new value is applied.
        pref(settings, key).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (index < 0)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else
            dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    /** Leaves settings with back; Android hands its result to the activity that asked for it. */
    private static void back(MainActivity main, SettingsActivity2 settings) {
        settings.onBackPressed();
        // receiveResult matches the settings intent to the request made in openSettings and calls
        // MainActivity's onActivityResult with the code and data that settings set.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /** Hours between runs of the scheduled notification job (no push without Play services). */
    private static long notificationJobHours() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context());
        // Takes the first unfinished job and converts its interval to whole hours. For example,
        // 28800000 ms gives 8. Returns -1 when no job is scheduled.
        for (WorkInfo info : workManager.getWorkInfosByTag("NotificationService").get())
            if (!info.getState().isFinished())
                return CompletableFuture.supplyAsync(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get().intervalDuration / 3600000;
        return -1;
    }

    @Test
    @Config(qualifiers = "it-rIT")
    public void milesChosenInSettingsShowRestartToastAndMileTabs() throws Exception {
        MainActivity main = launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> texts(main.contentLayout).contains("Within 20 km"));
        SettingsActivity2 settings = openSettings(main).get();
        assertEquals("Default", pref(settings, "PREF_DISTANCE_UNITS").getSummary());
        assertEquals("Once a day", pref(settings, "NotificationSetting").getSummary());
        assertEquals("1.0", pref(settings, "AppVersion").getSummary());
        pref(settings, "AppWebsite").performClick();
        assertEquals("https://app.example", shadowOf(settings).getNextStartedActivity().getDataString());
        pref(settings, "ContactUS").performClick();
        // The contact entry starts a wrapper intent. The mailto ACTION_SENDTO intent sits inside
        // it under EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // Entry 2 of the unit list is Miles, as the summary below confirms.
        choose(settings, "PREF_DISTANCE_UNITS", 2);
        assertEquals("Miles", pref(settings, "PREF_DISTANCE_UNITS").getSummary());
        back(main, settings);
        assertEquals(main.getString(R.string.restartAppToApplyChanges), ShadowToast.getTextOfLatestToast());
        // The activity is destroyed and process state is reset, so the relaunch reads the new unit
        // from the start.
        controller.pause().stop().destroy();
        resetProcessState();
        MainActivity restarted = launch(location(PISA_LAT, PISA_LON));
        // 20 km shows as 12 mi: 20000 m is about 12.4 mi.
        waitUntil(() -> texts(restarted.contentLayout).containsAll(List.of("Within 12 mi", "Up to 44 mi")));
    }

    @Test
    public void frequencyChangeReschedulesQuietlyAndConsentChangeShowsToast() throws Exception {
        MainActivity main = launch(location(PISA_LAT, PISA_LON));
        ShadowToast.reset();
        ActivityController<SettingsActivity2> screen = openSettings(main);
        // Entry 2 of the frequency list is "Every 8 hours".
        choose(screen.get(), "NotificationSetting", 2);
        SettingsActivity2 settings = screen.recreate().get(); // the device turns before back
        assertEquals("Every 8 hours", pref(settings, "NotificationSetting").getSummary());
        back(main, settings);
        // Result code 4 comes back with no toast, and the job has been rescheduled to every 8
        // hours.
        assertEquals(4, shadowOf(settings).getResultCode());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(8, notificationJobHours());

        settings = openSettings(main).get();
        // -1 presses the consent dialog's positive button instead of a list entry.
        choose(settings, "PrivacySettings", -1);
        back(main, settings);
        // A consent change returns result code 8 and shows the restart toast.
        assertEquals(8, shadowOf(settings).getResultCode());
        assertEquals(main.getString(R.string.restartAppToApplyChanges), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyEntryIsRemovedOutsideTheEea() throws Exception {
        // Set before launch and cleared in finally, so the location override does not reach other
        // tests.
        System.setProperty("gdpr.location", "NOT_IN_EAA");
        try {
            MainActivity main = launch(location(PISA_LAT, PISA_LON));
            // A short idle lets the consent dialog appear. It is accepted before settings are
            // opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertNull(pref(openSettings(main).get(), "PrivacySettings"));
        } finally {
            System.clearProperty("gdpr.location");
        }
    }

    @Test
    public void unknownStoredFrequencyShowsFirstEntryInOldScreenAndNoneInNew() {
        // "6" is not among the frequency values, while "K" is a unit value.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("NotificationSetting", "6").putString("PREF_DISTANCE_UNITS", "K").commit();
        SettingsActivity old = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The old screen shows the first entry, Never, for the unknown value. SettingsActivity2
        // below shows no summary at all.
        assertEquals("Never", old.findPreference("NotificationSetting").getSummary());
        assertEquals("Kilometres", old.findPreference("PREF_DISTANCE_UNITS").getSummary());
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        assertNull(pref(settings, "NotificationSetting").getSummary());
        assertEquals("Kilometres", pref(settings, "PREF_DISTANCE_UNITS").getSummary());
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void licencesOpenFromSettingsInTheirOrder() {
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        pref(settings, "Licenses").performClick();
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Each licence appears as a name followed by its owner, in display order.
        assertEquals(String.join(",", "Android SDK,Google Inc.,Firebase Services,Google Inc.,Fabric,Google Inc.,Android Support Library,Google Inc.",
                "firebase-jobdispatcher-android,firebase,gson,google,okhttp3,square,realm-java,realm,prettytime,ocpsoft",
                "picasso,square,Calligraphy,chrisjenx,LicenseAdapter,yshrsmz,amplify,stkent"), String.join(",", texts(licenses.findViewById(R.id.rvlist))));
    }

    @Test
    public void distancesShowInKilometresOrMilesPerSettingAndLocale() { // US, Italy and "M" are seen in the tabs above
        // With the UK locale and no unit setting, 20000 m shows as 12 mi. Storing "K" switches the
        // same distance to 20 km.
        Locale.setDefault(Locale.UK);
        assertEquals("12 mi", Globals.formatDistance(context(), 20000));
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PREF_DISTANCE_UNITS", "K").commit();
        assertEquals("20 km", Globals.formatDistance(context(), 20000));
    }
}
