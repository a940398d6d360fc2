/*
 * Unit tests for AdsManager on a Robolectric activity with real AdsAdMobAdapters. manager() builds
 * the activity, one adapter per index and an initialized manager posting to the main looper. The
 * tests plant and read keys in the activity's default SharedPreferences, move the main looper on
 * with ShadowLooper to run posted loads and retries, and read the order of interstitial attempts
 * from the log. Setting the ads.fail system property makes loads fail, and it is cleared again in
 * a finally block so later loads succeed.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import it.lannorio.localnews.Ads.AdsManager;
import it.lannorio.localnews.Interfaces.AdsAdapter;

import java.time.Duration;
import java.util.Calendar;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** AdsManager's rules, with AdMob adapters on a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    /** An activity whose canChangeAdModel resource is true. */
    public static class AdModelChangeable extends Activity {
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Only canChangeAdModel is forced to true; every other id reads the real
                    // resource value.
                    return id == R.bool.canChangeAdModel || super.getBoolean(id);
                }
            };
        }
    }

    static AdsManager manager(Class<? extends Activity> host, int adapterCount) {
        Activity activity = Robolectric.buildActivity(host).setup().get();
        AdsAdapter[] adapters = new AdsAdapter[adapterCount];
        for (int i = 0; i < adapterCount; i++)
            adapters[i] = new AdsAdMobAdapter(activity, i);
        // Each adapter is given its index, which later shows up in the attempt log read by
        // attempts().
        AdsManager manager = new AdsManager(activity, new Handler(Looper.getMainLooper()), 2, adapters);
        manager.initialize();
        return manager;
    }

    static SharedPreferences prefs(AdsManager manager) {
        return PreferenceManager.getDefaultSharedPreferences(manager.activity);
    }

    @Test
    public void adModelParsingAndPreferenceOnlyWhereTheResourceAllowsIt() {
        AdsManager manager = manager(Activity.class, 1);
        // Expected mapping: B 1, I 2, BI 3, N 4, BX 5. Lower-case bi and null both give 1, so
        // parsing is case-sensitive with 1 as the fallback.
        String[] names = {"B", "I", "BI", "N", "BX", "bi", null};
        int[] models = {1, 2, 3, 4, 5, 1, 1};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], models[i], manager.parseAdModel(names[i]));
        // On a plain activity the stored I, which parses to 2, is not honoured and the resolved
        // model stays 3.
        prefs(manager).edit().putString("AdModel", "I").commit();
        assertEquals(3, manager.resolveAdModel());
        AdsManager changeable = manager(AdModelChangeable.class, 1);
        // The changeable activity starts in model 2, where two calls in a row both answer true,
        // unlike the counting checked in the next test.
        assertEquals(2, changeable.adModel);
        assertTrue(changeable.shouldShowInterstitial() && changeable.shouldShowInterstitial());
        prefs(changeable).edit().putString("AdModel", "B").commit();
        // After B is stored and updateAdModel runs, the manager is no longer in an interstitial
        // model and offers none.
        changeable.updateAdModel();
        assertFalse(changeable.isInterstitialModel() || changeable.shouldShowInterstitial());
    }

    /**
     * Counting per day: calls 1 and 4 show, then every fourth call, giving positions 1, 4, 8 and
     * 12 in the 13 calls. Storing yesterday as the last-shown day restarts the count, so the next
     * call shows again, the one after does not, and today is written back.
     */
    @Test
    public void interstitialOnFirstAndFourthThenEveryFourthArticleCountedPerDay() {
        AdsManager manager = manager(Activity.class, 1);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 13; i++)
            shown.append(manager.shouldShowInterstitial() ? 'x' : '.');
        assertEquals("x..x...x...x.", shown.toString());
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        prefs(manager).edit().putInt("prefDateLastInterstitialShown", today - 1).commit();
        assertTrue(manager.shouldShowInterstitial());
        assertFalse(manager.shouldShowInterstitial());
        assertEquals(today, prefs(manager).getInt("prefDateLastInterstitialShown", 0));
    }

    @Test
    public void oneADayInterstitialNeedsMoreThan23HoursAndAModelWithoutInterstitials() {
        AdsManager manager = manager(Activity.class, 1);
        assertFalse(manager.shouldShowOneADayInterstitial());
        manager.adModel = 1;
        assertTrue(manager.shouldShowOneADayInterstitial());
        long hours23 = Duration.ofHours(23).toMillis();
        prefs(manager).edit().putLong("ads_one_a_day_interstitial_ts", System.currentTimeMillis() - hours23 + 60000).commit();
        assertFalse(manager.shouldShowOneADayInterstitial());
        prefs(manager).edit().putLong("ads_one_a_day_interstitial_ts", System.currentTimeMillis() - hours23 - 60000).commit();
        assertTrue(manager.shouldShowOneADayInterstitial());
        prefs(manager).edit().putBoolean("allowOneadayInterstitial", false).commit();
        assertFalse(manager.shouldShowOneADayInterstitial());
    }

    static String attempts() {
        // The 28-character prefix is dropped, so only the adapter id remains and the ids are
        // concatenated in log order.
        return ShadowLog.getLogsForTag("LANNORIO AdsManager").stream().filter(l -> l.msg.startsWith("loadInterstitial adapterID: "))
                .map(l -> l.msg.substring(28)).collect(Collectors.joining());
    }

    @Test
    public void failingInterstitialRetriesEachAdapterOnceThenRestartsAfter5sUnlessPaused() {
        AdsManager manager = manager(Activity.class, 2);
        System.setProperty("ads.fail", "true");
        try {
            manager.showInterstitial();
            ShadowLooper.idleMainLooper();
            // With two adapters, 0011 means each adapter was tried and then retried once, all
            // within one pass of the looper, leaving the state at 0.
            assertEquals("0011", attempts());
            assertEquals(0, manager.interstitialState);
            // Nothing more happens up to 4999 ms; the restart fires exactly at 5000 ms and repeats
            // the full 0011 sequence.
            ShadowLooper.idleMainLooper(4999, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals("0011", attempts());
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals("00110011", attempts());
            // While paused, five more seconds add no attempts, so onPause cancels the pending
            // restart.
            manager.onPause();
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("00110011", attempts());
        } finally {
            System.clearProperty("ads.fail");
        }
        // Once resumed and with loads succeeding, the first adapter, 0, supplies a ready
        // interstitial in state 2.
        manager.onResume();
        manager.showInterstitial();
        ShadowLooper.idleMainLooper();
        assertEquals(2, manager.interstitialState);
        assertTrue(manager.isInterstitialReady());
        assertEquals(0, manager.interstitialAdapterId);
    }

    @Test
    public void bannerReloadsOnNextStartOnlyAfterTheReloadTime() {
        AdsManager manager = manager(Activity.class, 1);
        Activity activity = manager.activity;
        ViewFlipper flipper = new ViewFlipper(activity);
        RelativeLayout portrait = new RelativeLayout(activity), landscape = new RelativeLayout(activity);
        flipper.addView(portrait);
        flipper.addView(landscape);
        Configuration configuration = activity.getResources().getConfiguration();
        manager.startAds(configuration, flipper, null, portrait, landscape, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, manager.portraitState);
        Object first = manager.portraitAdView;
        assertTrue(AppTestBase.texts(portrait).get(0).startsWith("Ad ca-app-pub-"));
        manager.startAds(configuration, flipper, null, portrait, landscape, null, null);
        assertSame(first, manager.portraitAdView);
        // Subtracting exactly the configured reload time is enough to count as expired.
        manager.portraitLoadedTime -= activity.getResources().getInteger(R.integer.RemoteConfigDefault_ad_reload_after);
        manager.startAds(configuration, flipper, null, portrait, landscape, null, null);
        ShadowLooper.idleMainLooper();
        assertNotSame(first, manager.portraitAdView);
        assertEquals(2, manager.portraitState);
        assertSame(manager.portraitAdView, portrait.getChildAt(0));
    }
}
