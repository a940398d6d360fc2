/*
 * Base for app-level Robolectric tests. NewsServer is started once per class and answers the app's
 * requests, and process-wide singletons are cleared before and after each test so that every test
 * acts like a fresh app process. launch() builds the manifest's launcher activity, granting
 * location permissions and delivering a fix only when one is given. idle, tick and waitUntil drive
 * the main looper, with waitUntil also letting real time pass for background threads. texts
 * collects visible text for assertions.
 */
package it.lannorio.localnews;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.github.stkent.amplify.tracking.Amplify;
import com.squareup.picasso.Picasso;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.NotifiedItemManager;
import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.RealmModels.CacheUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the server stand-in and the app as its launcher entry does, with a device fix or none. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Latitude and longitude in degrees, fed to location() as device fixes.
     */
    public static final double PISA_LAT = 43.7230, PISA_LON = 10.3966;
    public static final double NAPOLI_LAT = 40.8518, NAPOLI_LON = 14.2681;

    protected ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        NewsServer.start();
    }

    @After // the launched app's background fetches end inside its own test; the next test's application starts afresh
    public void endProcess() throws Exception {
        // Waits until no AsyncTask pool thread is busy, so a finished test's fetches cannot write
        // into the next test's fresh state.
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        resetProcessState();
    }

    /**
     * Also called from endProcess, so the state is cleared both before and after each test.
     */
    @Before
    public void resetProcessState() throws Exception {
        // Each test is a new process for the app: drop the singletons an earlier test left behind.
        Globals.instance = null;
        // These singletons live in private static fields, so they are cleared through reflection.
        clearStatic(Picasso.class, "singleton");
        clearStatic(Amplify.class, "sharedInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        context().getApplicationInfo().processName = context().getPackageName(); // as on a device; WorkManager runs work only there
        MobileServices.instance.analytics = null;
        MobileServices.instance.adsManager = null;
        CacheUtils.config = null;
        ReadItemManager.instance = null;
        PlaceManager.instance = null;
        NotifiedItemManager.instance = null;
        NewsServer.POSTS.clear();
    }

    /**
     * Sets a static field to null; a missing field name throws, which fails the test setup.
     */
    private static void clearStatic(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the launcher activity; with a fix the location permission is granted and the fix delivered. */
    public MainActivity launch(Location fix) throws Exception {
        // Without a fix, no permission is granted and the app starts with no access to location.
        if (fix != null)
            shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The class is looked up from the launcher entry, so the activity the manifest marks as
        // launcher is the one built; the cast assumes it is a MainActivity.
        @SuppressWarnings("unchecked")
        Class<MainActivity> cls = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, launcher).setup();
        // The fix is simulated only after setup() has taken the activity through its start-up
        // callbacks.
        if (fix != null)
            shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        return controller.get();
    }

    public static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock moved on 20 ms, as time passes (Picasso's batches and fades wait on that clock). */
    public static void tick() {
        // Unlike idle(), this also moves the looper's clock forward, so delayed messages become
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds (background tasks and the server answer meanwhile). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of real time; the condition is checked after each tick, so
        // even a condition that already holds costs one 20 ms tick.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            tick();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            // The real sleep gives background tasks and the server thread time to run between
            // ticks.
            Thread.sleep(20);
        }
    }

    /** The texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Anything not VISIBLE, including GONE, is skipped together with its whole subtree; empty
        // texts are skipped too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
