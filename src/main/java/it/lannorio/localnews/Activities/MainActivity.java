/*
 * Hosts the app's main screen: a drawer of saved places, the nearby-news view, article reading,
 * location lookup, ad consent and notification scheduling. Startup in onCreate sets up ads
 * consent, fonts, the drawer and saved places, then shows a place and handles any article passed
 * in the launching intent. Location arrives from the fused provider, a one-shot LocationManager
 * request or an IP lookup, and every path ends in updateLocation, which refreshes the cached
 * views. Views are cached in Globals.viewsByKey by place name, with "%NBY" as the key for the
 * nearby view, and Globals.pineViewListener marks the one on screen. The activity lifecycle and
 * configuration changes are forwarded to the registered LifeCycleListeners, which include the
 * current AdsManager.
 */
package it.lannorio.localnews.Activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import it.lannorio.localnews.Ads.AdsManager;
import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.Interfaces.ConsentReceived;
import it.lannorio.localnews.Interfaces.GetTokenCallback;
import it.lannorio.localnews.Interfaces.LifeCycleListener;
import it.lannorio.localnews.Interfaces.LocationChangedInterface;
import it.lannorio.localnews.Interfaces.OnDestroyInterface;
import it.lannorio.localnews.Interfaces.PineViewInterface;
import it.lannorio.localnews.Jobs.NotificationJob;
import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;
import it.lannorio.localnews.RealmModels.ReadItemModel;
import it.lannorio.localnews.Views.HistoryArticlesView;
import it.lannorio.localnews.Views.NearbyArticlesView;
import it.lannorio.localnews.Views.ReadArticleView;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.models.Place;
import it.lannorio.localnews.notifications.Notifications;
import it.lannorio.localnews.utils.MyLog;
import it.lannorio.localnews.utils.PnutsGDPR;
import it.lannorio.localnews.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * The activity is the drawer's item listener and the GDPR dialog's callback, so both consent
 * results and menu picks come back to methods of this class.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, GDPR.IGDPRCallback {
    /**
     * Toggles the toolbar icon between the drawer icon and the back arrow; animateDrawerLock
     * drives it by hand when entering or leaving an article.
     */
    public ActionBarDrawerToggle drawerToggle;
    public Handler handler;
    public RelativeLayout contentLayout;

    /**
     * Replaced each time consent is decided; the previous manager is paused and dropped from
     * lifeCycleListeners before a new one is created.
     */
    public AdsManager adsManager;
    /**
     * Set when the IP lookup fails, so the nearby view shows the no-location page; cleared when a
     * real location arrives or the user opens location settings.
     */
    public boolean locationFallbackUsed;
    /**
     * Forwards any location, including null, to updateLocation, which keeps the previous location
     * when given null.
     */
    public OnSuccessListener<Location> lastLocationCallback;

    /**
     * Filled by loadPlaces in drawer order, so index i always pairs with navPlaceIds[i].
     */
    public ArrayList<PlaceWithID> places;
    /**
     * Chosen once in onCreate from Play services availability; startLocationUpdates reads it to
     * pick the fused provider or LocationManager.
     */
    public boolean useFusedLocation;
    public LocationManager locationManager;
    /**
     * Receives onPause, onResume and configuration changes from this activity; the AdsManager is
     * added by onAdsReady.
     */
    public ArrayList<LifeCycleListener> lifeCycleListeners;
    public PrettyTime prettyTime;
    public Location lastLocation;
    public ArrayList<OnDestroyInterface> destroyListeners;
    /**
     * Counts back presses for the double-back exit; reset to 0 on create and whenever an article
     * is shown.
     */
    public int exitBackCount = 0;
    /**
     * Ad views waiting for a consent decision, drained first-in first-out by onAdsReady or by the
     * consent form listener.
     */
    public ArrayList<ConsentReceived> pendingAdViews;
    /**
     * True while the consent check is in progress; onAdsReady and the form listener clear it.
     */
    public boolean gdprCheckRunning;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Chooses which menu onCreateOptionsMenu builds, how back and home act, and whether the drawer
     * is locked.
     */
    public boolean inArticleMode;

    public PineViewInterface historyView;
    /**
     * Optional article content, charset and MIME type carried from processIntent into the next
     * showNewsItem, which clears them after use.
     */
    public String intentContent;
    public String intentCharset;
    public String intentMimeType;

    /**
     * Ten drawer slots for saved places, so at most ten places appear in the menu.
     */
    public int[] navPlaceIds = new int[] {R.id.nav_place_0, R.id.nav_place_1, R.id.nav_place_2, R.id.nav_place_3,
            R.id.nav_place_4, R.id.nav_place_5, R.id.nav_place_6, R.id.nav_place_7, R.id.nav_place_8, R.id.nav_place_9 };
    /**
     * Article from a notification intent waiting to be shown; showNoLocation shows it if it is
     * still set.
     */
    public NewsItem pendingNewsItem;
    /**
     * Place to open first: restored from saved state or taken from a notification intent, and
     * matched by name in showInitialPage.
     */
    public String pendingPlaceName;
    public Typeface typeface;

    public ConsentForm consentForm;

    /**
     * A saved place plus the id of the drawer item it occupies, so a menu selection can be matched
     * back to the place.
     */
    public class PlaceWithID extends Place {
        public int navItemId;
    }

    /**
     * Cancels any tagged notification work, then either registers the push token or schedules
     * periodic polling at the frequency chosen in settings.
     */
    public static void refreshNotifications(Context context) {
        final Globals globals = Globals.getInstance(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or non-numeric "NotificationSetting" leaves the frequency at 0, for example
        // "abc" gives 0.
        int frequency = 0;
        try {
            String freqStr = sharedPreferences.getString("NotificationSetting", "0");
            if (freqStr != null) {
                frequency = Integer.parseInt(freqStr);
            }
        } catch (NumberFormatException ignored) {
        }
        WorkManager workManager = Utils.getWorkManager(context);
        // Existing work is cancelled first so that rescheduling does not leave two periodic jobs
        // running.
        if (workManager != null)
            workManager.cancelAllWorkByTag("NotificationService");
        MobileServices mobileServices = MobileServices.getInstance(context);
        // With a push URL the token decides the path: a token error falls back to the periodic
        // job, while an empty token schedules nothing.
        if (globals.getPushUrl() != null) {
            final int finalFrequency = frequency;
            mobileServices.fetchFcmToken(context, new GetTokenCallback() {

                @Override
                public void onTokenError() {
                    Notifications.schedulePeriodicJob(context, finalFrequency);
                }

                @Override
                public void onTokenReceived(String token) {
                    if (!"".equals(token)) {
                        Notifications.registerTokenIfChanged(context, token, finalFrequency);
                    }
                }
            });
        } else {
            Notifications.schedulePeriodicJob(context, frequency);
        }
    }

    /**
     * Only exact standard densities map to a bucket. For example, 420 dpi or 560 dpi returns
     * "Unknown".
     */
    public static String getDensityBucket(DisplayMetrics displayMetrics) {
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
            default:
                return "Unknown";
        }
    }

    /**
     * Builds a SEND_MULTIPLE intent with recipient, subject, optional body and file attachments,
     * then sends it to the given app or to a system chooser; any exception is logged and reported,
     * never thrown.
     */
    public static void sendEmailIntent(final String emailTo, final Context context, final String subject, final String emailText, final ArrayList<String> listFileToSend, final ResolveInfo resolveInfo) {
        try {
            Intent sendIntent = new Intent("android.intent.action.SEND_MULTIPLE");
            sendIntent.putExtra("android.intent.extra.EMAIL", new String[]{emailTo});
            // A null subject is sent as an empty string so the extra is always present.
            sendIntent.putExtra("android.intent.extra.SUBJECT", subject == null ? "" : subject);
            if (emailText != null) {
                sendIntent.putExtra("android.intent.extra.TEXT", emailText);
            }
            if (listFileToSend != null && listFileToSend.size() > 0) {
                ArrayList<Uri> uris = new ArrayList();
                for (String file : listFileToSend) {
                    // Each path becomes a file Uri and is attached as a stream; an empty or null
                    // list attaches nothing.
                    uris.add(Uri.fromFile(new File(file)));
                }
                sendIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
            }
            if (resolveInfo != null) {
                MyLog.debugWithTimestamp("LocalNews", "Sending email using " + resolveInfo);
                // An explicit component sends straight to that app and skips the chooser.
                sendIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                context.startActivity(sendIntent);
                return;
            }
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.mail_sender_list_title)));
        } catch (Exception e) {
            MyLog.errorWithThrowable("LocalNews", "Error sending email", e);
            MobileServices.logException(e);
        }
    }

    /**
     * Switches the main content to a saved place or, for "%NBY", to the nearby view, reusing a
     * cached view when one exists and reloading only when the shown view changes.
     */
    public void showPlace(final String locationName, boolean setTitle) {
        Globals globals = Globals.getInstance(getApplicationContext());
        PineViewInterface pineViewinterface = null;
        if (!"%NBY".equals(locationName)) {
            Place place = null;
            // Looked up by exact name; an unknown name leaves the view null and the method returns
            // early below.
            for (PlaceWithID savedPlace : places) {
                if (savedPlace.name.equals(locationName)) {
                    place = savedPlace;
                    break;
                }
            }
            if (place != null) {
                if (globals.viewsByKey.containsKey(place.name)) {
                    pineViewinterface = globals.viewsByKey.get(place.name);
                } else {
                    // A new view for a saved place is centred on its stored coordinates and cached
                    // under the place name.
                    Location location = new Location("DB");
                    location.setLatitude(place.lat);
                    location.setLongitude(place.lon);
                    pineViewinterface = new NearbyArticlesView(this, location, place.name, false, false);
                    globals.viewsByKey.put(place.name, pineViewinterface);
                }
            }
        } else if (locationFallbackUsed) {
            showNoLocation();
        } else if (!globals.viewsByKey.containsKey("%NBY")) {
            // The first visit builds the nearby view from lastLocation and caches it under "%NBY".
            pineViewinterface = new NearbyArticlesView(this, lastLocation, null, true, true);
            globals.viewsByKey.put("%NBY", pineViewinterface);
        } else {
            pineViewinterface = globals.viewsByKey.get("%NBY");
        }
        if (pineViewinterface == null) {
            MyLog.debugWithTimestamp("LocalNews", "Error, this should not happen");
            return;
        }
        // Selecting the view already on screen does not call refresh again, so reopening the same
        // place keeps its state.
        if (globals.pineViewListener != pineViewinterface) {
            globals.pineViewListener = pineViewinterface;
            pineViewinterface.refresh();
        }
        if (setTitle) {
            // Checks the drawer item whose slot matches the place's index in places.
            for (int i = 0; i < this.places.size(); i++) {
                if (this.places.get(i).name.equals(locationName)) {
                    MenuItem item = navigationView.getMenu().findItem(this.navPlaceIds[i]);
                    navigationView.setCheckedItem(this.navPlaceIds[i]);
                    item.setChecked(true);
                }
            }
        }
        // Rebuilds the toolbar menu so it matches the view now on screen.
        invalidateOptionsMenu();
    }

    /**
     * Offers the system location settings; declining stores "noAnsweredToAskLocationSettings" and
     * shows the first saved place, or tries the IP lookup when there are none.
     */
    public void showLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_location_available_title).setMessage(R.string.no_location_available_message).setPositiveButton(R.string.button_open_location_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
        }).setNegativeButton(R.string.app_review_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("noAnsweredToAskLocationSettings", true).apply();
                if (places != null && places.size() > 0) {
                    showPlace(places.get(0).name, true);
                } else {
                    fetchLocationFromIp();
                }
            }
        });
        builder.show();
    }

    /**
     * Asks the first default server for an approximate location from the IP address; OkHttp runs
     * the callbacks off the main thread, so each outcome is posted back with runOnUiThread.
     */
    public void fetchLocationFromIp() {
        Request request = new Request.Builder().url(Globals.defaultServers[0] + "/api/rev").build();
        Globals globals = Globals.getInstance(getApplicationContext());
        globals.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyLog.errorWithThrowable("RevIpLoc", "onFailure " + e.getMessage(), e);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationFallbackUsed = true;
                        showNoLocation();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a status below 300 with a body is parsed; the JSON must have "ok" true plus
                // numeric "lat" and "lon", for example {"ok":true,"lat":45.1,"lon":7.6}.
                if (response.code() < 300) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String bodystr = body.string();
                        body.close();
                        try {
                            JSONObject bodyObj = new JSONObject(bodystr);
                            if (bodyObj.getBoolean("ok")) {
                                final Location location = new Location("NETWORK");
                                location.setLatitude(bodyObj.getDouble("lat"));
                                location.setLongitude(bodyObj.getDouble("lon"));
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.updateLocation(location);
                                    }
                                });
                                // Returns here on success so the failure handling below runs only
                                // for a bad status, a missing body, invalid JSON or "ok" false.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                response.close();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationFallbackUsed = true;
                        showNoLocation();
                    }
                });
            }
        });
    }


    /**
     * Common end point for every location source: stores a non-null location, opens the first page
     * when nothing is shown yet, then passes the location to the nearby view and every other
     * cached view that tracks location.
     */
    public void updateLocation(Location location) {
        Globals globals = Globals.getInstance(getApplicationContext());
        // A null location keeps the previous lastLocation, and the views below are still notified
        // with that older value.
        if (location != null) {
            lastLocation = location;
            locationFallbackUsed = false;
            // Also saved through Globals so the last location is available to the rest of the app.
            Globals.getInstance(getApplicationContext()).lastLocation = lastLocation;
            Globals.saveLastLocation(getApplicationContext(), lastLocation);
        }
        int mode = Globals.getInstance(getApplicationContext()).mode;
        // Only modes 3 and 4 with no current view open a page here; mode 2, set while an article
        // is shown, is left alone.
        if ((mode == 3 || mode == 4) && globals.pineViewListener == null) {
            if (lastLocation != null) {
                showInitialPage();
            } else {
                MyLog.debugWithTimestamp("LocalNews", "location not working");
                showNoLocation();
            }
        }
        // The nearby view in Globals is notified once here and skipped in the loop, so it never
        // receives the same location twice.
        NearbyArticlesView nearbyView = globals.nearbyArticlesView;
        if (nearbyView != null) {
            nearbyView.onLocationChanged(lastLocation);
        }
        for (PineViewInterface pvi : globals.viewsByKey.values()) {
            if (pvi instanceof LocationChangedInterface) {
                if (pvi != globals.nearbyArticlesView) {
                    ((LocationChangedInterface) pvi).onLocationChanged(lastLocation);
                }
            }
        }
    }

    /**
     * Replaces the whole content area with a freshly inflated layout and returns its root so
     * callers can find its child views.
     */
    public View inflateContent(int id) {
        contentLayout.removeAllViews();
        View view = getLayoutInflater().inflate(id, contentLayout, false);
        contentLayout.addView(view);
        return view;
    }

    /**
     * Returns true when the press was used: closing the drawer, leaving an article, or the first
     * press of a double-back exit; false lets the default back handling run.
     */
    public boolean handleBackPress() {
        Globals globals = Globals.getInstance(this);
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
            return true;
        } else if (inArticleMode) {
            pauseAds();
            if (globals.pineViewListener != null) {
                globals.pineViewListener.refresh();
            } else {
                globals.mode = 4;
                showInitialPage();
            }
            animateDrawerLock(200);
            return true;
        } else if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("ExitDoubleBack", true) && exitBackCount == 0) {
            exitBackCount++;
            Toast.makeText(this, R.string.exitConfirmationToast, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            globals.mode = 4;
            return false;
        }
    }

    /**
     * Turns an intent with a "link" extra into a NewsItem and shows it; intents without a link
     * only clear the pending item.
     */
    public final void processIntent(Intent intent, boolean needLayout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        MyLog.debugWithTimestamp("LocalNews", "processIntent(" + intent + ", " + needLayout + ")");
        if (intent == null || !intent.hasExtra("link")) {
            pendingNewsItem = null;
            return;
        }
        pendingNewsItem = new NewsItem();
        pendingNewsItem.link = intent.getStringExtra("link");
        pendingNewsItem.title = intent.getStringExtra("title");
        pendingNewsItem.newsfeed = intent.getStringExtra("newsfeed");
        if (intent.hasExtra("mlink")) {
            pendingNewsItem.mlink = intent.getStringExtra("mlink");
        }
        if (intent.hasExtra("SOURCE")) {
            intent.getStringExtra("SOURCE");
        }
        // Each optional extra is reset to null when absent, so content from an earlier intent
        // cannot attach to this article.
        if (intent.hasExtra("content")) {
            intentContent = intent.getStringExtra("content");
        } else {
            this.intentContent = null;
        }
        if (intent.hasExtra("charset")) {
            this.intentCharset = intent.getStringExtra("charset");
        } else {
            this.intentCharset = null;
        }
        if (intent.hasExtra("mimetype")) {
            this.intentMimeType = intent.getStringExtra("mimetype");
        } else {
            this.intentMimeType = null;
        }
        // Unlike the extras above, placeName is only replaced, never cleared, when absent.
        if (intent.hasExtra("placeName")) {
            this.pendingPlaceName = intent.getStringExtra("placeName");
        }
        MyLog.debugWithTimestamp("LocalNews", "processIntent news Item: " + pendingNewsItem.toString());
        showNewsItem(pendingNewsItem);
        pendingNewsItem = null;
        // Records when the last notification intent was handled.
        defaultSharedPreferences.edit().putLong("LastNotificationProcessed", new Date().getTime()).apply();
    }

    /**
     * Uses the fused provider when Play services were found at startup, otherwise one
     * LocationManager update.
     */
    public final void startLocationUpdates() {
        if (useFusedLocation) {
            MobileServices.getInstance(this).requestLastLocation(this);
        } else {
            requestSingleLocationUpdate();
        }
    }

    /**
     * Dispatches a drawer selection: fixed items are handled by id, then the id is compared with
     * the saved-place slots; the drawer is always closed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        boolean result = true;
        boolean handled;
        int id = menuItem.getItemId();
        Globals globals = Globals.getInstance(getApplicationContext());
        Bundle bundle = new Bundle();
        if (id == R.id.nav_news) {
            showPlace("%NBY", false);
            handled = true;
        } else {
            handled = false;
            if (id == R.id.nav_history) {
                bundle.putString("Action", "Menu_History");
                MobileServices.getInstance(this).logEvent(this, "User_Interaction", bundle);
                if (this.historyView == null) {
                    this.historyView = new HistoryArticlesView(this, null);
                }
                // Swapping to the history view refreshes it only when it is not already the
                // current view.
                if (globals.pineViewListener != this.historyView) {
                    globals.pineViewListener = this.historyView;
                    this.historyView.refresh();
                }
                handled = true;
            } else if (id == R.id.nav_contact) {
                String appname = "Contact form";
                PackageInfo pi;
                // Builds the subject from the app label; if the package lookup fails the plain
                // subject is kept.
                try {
                    pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appname = "Contact form for " + getString(pi.applicationInfo.labelRes);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                PackageManager pm = getPackageManager();
                ApplicationInfo appinfo = getApplicationInfo();
                pi = null;
                try {
                    pi = pm.getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                // The message body collects app version, install and update times, installer,
                // screen size, density, device, Android version and the last or search location,
                // so replies can be matched to a device.
                String installerPackageName = pm.getInstallerPackageName(getPackageName());
                String appinfoString = "\n\n\n" + appinfo.loadLabel(pm).toString();
                if (pi != null) {
                    appinfoString = appinfoString + "\nAppver:" + pi.versionName + " (" + pi.versionCode + ")";
                    appinfoString = appinfoString + "\nInstTime:" + pi.firstInstallTime + " UpdtTime:" + pi.lastUpdateTime;
                }
                appinfoString = appinfoString + "\ninstaller:" + installerPackageName;
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                appinfoString = appinfoString + "\nres:" + displayMetrics.heightPixels + "x" + displayMetrics.widthPixels;
                appinfoString = appinfoString + "\nactualDensity:" + displayMetrics.densityDpi + "dpi";
                appinfoString = appinfoString + "\ndensityBucket:" + getDensityBucket(displayMetrics);
                appinfoString = appinfoString + "\nManufacturer:" + Build.MANUFACTURER.toUpperCase(Locale.US);
                appinfoString = appinfoString + "\nModel:" + Build.MODEL.toUpperCase(Locale.US);
                appinfoString = appinfoString + "\nAndroid:" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
                if (globals.lastLocation != null) {
                    appinfoString = appinfoString + "\nloc: " + globals.lastLocation.getLatitude() + "," + globals.lastLocation.getLongitude() + "\n";
                } else if (globals.searchLocation != null) {
                    appinfoString = appinfoString + "\nloc: " + globals.searchLocation.getLatitude() + "," + globals.searchLocation.getLongitude() + "\n";
                }
                sendContactEmail("contact@app.example", appname, appinfoString);
            } else if (id == R.id.nav_invite_friends) {
                bundle.putString("Action", "Menu_Invite");
                MobileServices.getInstance(this).logEvent(this, "User_Interaction", bundle);
                MobileServices.getInstance(this).sendInvitation(this);
            } else if (id == R.id.nav_logout) {
                bundle.putString("Action", "Menu_Exit");
                MobileServices.getInstance(this).logEvent(this, "User_Interaction", bundle);
                // Finishes the activity and then ends the whole process.
                finish();
                System.exit(0);
            } else if (id == R.id.nav_settings) {
                Intent intent = new Intent(this, SettingsActivity2.class);
                // Results come back to onActivityResult under this request code.
                startActivityForResult(intent, 44890);
            } else if (id == R.id.nav_app_web_page) {
                Utils.openUrl(this, getString(R.string.AppWebPage));
            } else if (id == R.id.nav_promote_app_1) {
                Utils.launchOrInstallApp(this, getString(R.string.promote_other_app_1_package_name), getString(R.string.app_name));
            } else if (id == R.id.nav_promote_app_2) {
                Utils.launchOrInstallApp(this, getString(R.string.promote_other_app_2_package_name), getString(R.string.app_name));
            } else if (id == R.id.nav_promote_app_3) {
                Utils.launchOrInstallApp(this, getString(R.string.promote_other_app_3_package_name), getString(R.string.app_name));
            } else if (id == R.id.nav_add_place) {
                bundle.putString("Action", "Menu_Add_Place");
                MobileServices.getInstance(this).logEvent(this, "User_Interaction", bundle);
                Intent intent = new Intent(this, AddEditPlaceActivity.class);
                startActivityForResult(intent, 44889);
            } else if (id == R.id.nav_test) {
                // Enqueues one immediate run of the notification job with the same tag that
                // refreshNotifications cancels.
                WorkManager workManager = Utils.getWorkManager(this.getApplicationContext());
                if (workManager != null) {
                    workManager.enqueue(new OneTimeWorkRequest.Builder(NotificationJob.class)
                            .addTag("NotificationService").build());
                }
            }
        }
        // A selected saved place shows its articles and keeps the item checked
        int i = 0;
        while (true) {
            if (i >= this.places.size()) {
                // No saved place matched, so the result is whether a fixed item handled the id; a
                // matched place always returns true.
                result = handled;
                break;
            } else if (this.places.get(i).navItemId == id) {
                showPlace(this.places.get(i).name, false);
                break;
            } else {
                i++;
            }
        }
        drawerLayout.closeDrawers();
        return result;
    }

    /**
     * Requests one location fix if either location permission is granted; fine accuracy is asked
     * only when the GPS provider is enabled, otherwise coarse.
     */
    public void requestSingleLocationUpdate() {
        Criteria crit = new Criteria();
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager != null) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.isProviderEnabled("gps")) {
                    crit.setAccuracy(Criteria.ACCURACY_FINE);
                } else {
                    crit.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                // Passing a null looper delivers the fix on the calling thread's looper; the fix
                // goes straight to updateLocation.
                locationManager.requestSingleUpdate(crit, new LocationListener() {
                    public void onLocationChanged(Location location) {
                        MyLog.debugWithTimestamp("Location", "locationManager Singleupdate " + location.toString());
                        MainActivity.this.updateLocation(location);
                    }

                    public void onProviderDisabled(String provider) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                }, null);
            }
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Prefers mailto handlers. If there are none, it queries handlers of message/rfc822 with
     * SEND_MULTIPLE. With neither, the system chooser is shown. The attachment list is always empty
     * here.
     */
    public void sendContactEmail(final String emailTo, final String appname, final String emailText) {
        // Kept empty, so the contact email is sent without attachments.
        getCacheDir();
        final ArrayList<String> listFileToSend = new ArrayList();
        try {
            PackageManager pm = getPackageManager();
            Intent sendIntent = new Intent("android.intent.action.SENDTO");
            sendIntent.setData(Uri.parse("mailto:" + emailTo));
            sendIntent.putExtra("android.intent.extra.EMAIL", new String[]{emailTo});
            sendIntent.putExtra("android.intent.extra.SUBJECT", appname);
            if (emailText != null) {
                sendIntent.putExtra("android.intent.extra.TEXT", emailText);
            }
            List<ResolveInfo> queriedInfos = pm.queryIntentActivities(sendIntent, 0);
            if (queriedInfos == null || queriedInfos.size() == 0) {
                Intent sendMultipleIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                sendMultipleIntent.setType("message/rfc822");
                queriedInfos = pm.queryIntentActivities(sendMultipleIntent, 0);
            }
            final List<ResolveInfo> resInfos = queriedInfos;
            if (resInfos != null && resInfos.size() > 0) {
                ResolveInfo selectedRI = null;
                // With several handlers the last one marked default is chosen; if none is default
                // the user picks from a list of app labels.
                if (resInfos.size() == 1) {
                    selectedRI = resInfos.get(0);
                } else {
                    Iterator<ResolveInfo> it = resInfos.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        ResolveInfo ri = it.next();
                        if (ri.isDefault) {
                            selectedRI = ri;
                        }
                    }
                }
                if (selectedRI != null) {
                    sendEmailIntent(emailTo, this, appname, emailText, listFileToSend, selectedRI);
                } else {
                    String[] items = new String[resInfos.size()];
                    for (int i = 0; i < resInfos.size(); i++) {
                        items[i] = resInfos.get(i).activityInfo.applicationInfo.loadLabel(pm).toString();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.mail_sender_list_title);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendEmailIntent(emailTo, MainActivity.this, appname, emailText, listFileToSend, resInfos.get(which));
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                // No handler found for either intent, so sendEmailIntent falls back to the system
                // chooser.
                sendEmailIntent(emailTo, this, appname, emailText, listFileToSend, null);
            }
        } catch (Exception e) {
            MyLog.errorWithThrowable("LocalNews", "Can't send email", e);
            MobileServices.logException(e);
        }
    }

    /**
     * Shows each of the three promoted-app drawer items only when the device country and language
     * match its filter, and labels it according to whether that package is already installed and
     * enabled.
     */
    public void updatePromotedApps() {
        String country = Locale.getDefault().getCountry();
        String lang = Locale.getDefault().getLanguage();
        if (Utils.matchesFilter(country, lang, getString(R.string.promote_other_app_1_countries), getString(R.string.promote_other_app_1_languages))) {
            MenuItem promoteApp1 = navigationView.getMenu().findItem(R.id.nav_promote_app_1);
            promoteApp1.setVisible(true);
            if (Utils.isPackageEnabled(getString(R.string.promote_other_app_1_package_name), getPackageManager())) {
                promoteApp1.setTitle(getString(R.string.promote_other_app_1_title_installed));
            } else {
                promoteApp1.setTitle(getString(R.string.promote_other_app_1_title));
            }
        }
        if (Utils.matchesFilter(country, lang, getString(R.string.promote_other_app_2_countries), getString(R.string.promote_other_app_2_languages))) {
            MenuItem promoteApp2 = navigationView.getMenu().findItem(R.id.nav_promote_app_2);
            promoteApp2.setVisible(true);
            if (Utils.isPackageEnabled(getString(R.string.promote_other_app_2_package_name), getPackageManager())) {
                promoteApp2.setTitle(getString(R.string.promote_other_app_2_title_installed));
            } else {
                promoteApp2.setTitle(getString(R.string.promote_other_app_2_title));
            }
        }
        if (Utils.matchesFilter(country, lang, getString(R.string.promote_other_app_3_countries), getString(R.string.promote_other_app_3_languages))) {
            MenuItem promoteApp3 = navigationView.getMenu().findItem(R.id.nav_promote_app_3);
            promoteApp3.setVisible(true);
            if (Utils.isPackageEnabled(getString(R.string.promote_other_app_3_package_name), getPackageManager())) {
                promoteApp3.setTitle(getString(R.string.promote_other_app_3_title_installed));
            } else {
                promoteApp3.setTitle(getString(R.string.promote_other_app_3_title));
            }
        }
    }

    @Override
    public void onConsentInfoUpdate(GDPRConsentState consentStatus, boolean userPrefersAdFree) {
        Globals.getInstance(this).adsLoaded = consentStatus.getLocation() == GDPRLocation.IN_EAA_OR_UNKNOWN;
        if (consentStatus.getConsent().isPersonalConsent()) {
            startPersonalizedAds();
        } else {
            startNonPersonalizedAds();
        }
    }

    /**
     * Acts only when an ads manager exists; it is called when leaving an article.
     */
    public final void pauseAds() {
        if (adsManager != null) {
            adsManager.showInterstitial();
        }
    }

    /**
     * Opens the article view, using and then clearing any content passed in the intent, logs the
     * read, marks the item read and sets mode 2.
     */
    public void showNewsItem(NewsItem item) {
        MyLog.debugWithTimestamp("LocalNews", "showNewsItem item:" + item.toString());
        Globals globals = Globals.getInstance(getApplicationContext());
        globals.readArticleView = new ReadArticleView(this, item, this.intentContent, this.intentCharset, this.intentMimeType);
        this.intentContent = null;
        this.intentCharset = null;
        this.intentMimeType = null;
        String tracker = globals.readArticleView.getScreenName();
        // A view without a screen name is logged as "Current Position".
        if (tracker == null) {
            tracker = "Current Position";
        }
        Bundle bundle = new Bundle();
        bundle.putString("Screen_Name", tracker);
        MobileServices.getInstance(this).logEvent(this, "Read_Article", bundle);
        if (adsManager != null) {
            adsManager.setTrackingUrl(item.link, item.date);
        }
        // Resetting the count means a back press after reading an article starts the double-back
        // exit again.
        exitBackCount = 0;
        ReadItemManager.getInstance().markRead(item);
        globals.readArticleView.show();
        invalidateOptionsMenu();
        // The drawer toggle animates over 200 ms and the drawer lock follows inArticleMode.
        animateDrawerLock(200);
        Globals.getInstance(getApplicationContext()).mode = 2;
    }

    /**
     * Shows the page asking for location settings or a saved place, and clears the current view so
     * a later location fix can open the first page through updateLocation.
     */
    public void showNoLocation() {
        inflateContent(R.layout.activity_no_location);
        MobileServices.getInstance(this).logEvent(this, "NO_Location", null);
        Globals.getInstance(getApplicationContext()).pineViewListener = null;
        navigationView.setCheckedItem(R.id.nav_news);
        setTitle(getString(R.string.app_name));
        ((Button) findViewById(R.id.button_location_settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag before opening settings lets the returning location, requested
                // again in onActivityResult, replace this page.
                MainActivity.this.locationFallbackUsed = false;
                MainActivity.this.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 8345);
            }
        });
        ((Button) findViewById(R.id.button_add_places)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AddEditPlaceActivity.class);
                MainActivity.this.startActivityForResult(intent, 44889);
            }
        });
        if (places != null && places.size() > 0) {
            ListView placeslv = (ListView) findViewById(R.id.placeslv);
            ArrayList<String> placeNames = new ArrayList<>();
            for (Place place : places) {
                placeNames.add(place.name);
            }
            placeslv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, placeNames));
            placeslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The list shows places in the same order as the field, so the clicked
                    // position indexes it directly.
                    PlaceWithID place = places.get(position);
                    showPlace(place.name, true);
                }
            });
        }
        // A news item still waiting from an intent is opened over this page.
        if (pendingNewsItem != null) {
            showNewsItem(pendingNewsItem);
            pendingNewsItem = null;
        }
    }

    /**
     * Initializes and starts the current ads manager, releases every ad view that was waiting for
     * consent and registers the manager for lifecycle events.
     */
    public final void onAdsReady() {
        if (adsManager != null) {
            this.adsManager.initialize();
            this.gdprCheckRunning = false;
            this.adsManager.startAdapters();
            // Views are drained from the front, so they receive consent in the order they were
            // queued.
            while (this.pendingAdViews != null && this.pendingAdViews.size() > 0) {
                this.pendingAdViews.remove(0).onConsentReceived();
            }
            lifeCycleListeners.add(this.adsManager);
        }
    }

    /**
     * Pauses and unregisters any previous manager so two managers never both receive lifecycle
     * events, then records the non-personalized choice and starts a new manager of the type passed
     * as 1.
     */
    public final void startNonPersonalizedAds() {
        if (adsManager != null) {
            adsManager.onPause();
            if (lifeCycleListeners != null) {
                lifeCycleListeners.remove(adsManager);
            }
        }
        Globals.getInstance(getApplicationContext()).personalizedAds = false;
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        adsManager = MobileServices.getInstance(this).getAdsManager(this, handler, 1);
        MyLog.debugWithTimestamp("GDPR", "onConsentInfoUpdate start NON_PERSONALIZED");
        MobileServices.getInstance(this).logEvent(this, "Start_Ads_Non_Pers", null);
        onAdsReady();
    }

    /**
     * Same sequence as the non-personalized path with type 2, and logs whether the user is outside
     * the EEA.
     */
    public final void startPersonalizedAds() {
        if (adsManager != null) {
            adsManager.onPause();
            lifeCycleListeners.remove(adsManager);
        }
        Globals.getInstance(getApplicationContext()).personalizedAds = true;
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        adsManager = MobileServices.getInstance(this).getAdsManager(this, handler, 2);
        MyLog.debugWithTimestamp("GDPR", "onConsentInfoUpdate start PERSONALIZED");
        if (GDPR.getInstance().getConsentState().getLocation().equals(GDPRLocation.NOT_IN_EAA)) {
            MobileServices.getInstance(this).logEvent(this, "Start_Ads_Pers_NO_EAA", null);
        } else {
            MobileServices.getInstance(this).logEvent(this, "Start_Ads_Pers", null);
        }
        onAdsReady();
    }


    /**
     * Animates the toggle between drawer icon and arrow over the given milliseconds, from 0 to 1
     * when in an article and from 1 to 0 otherwise, and locks the drawer closed while reading.
     */
    public final void animateDrawerLock(int duration) {
        if (this.drawerToggle != null) {
            boolean reverse;
            if (this.inArticleMode) {
                reverse = true;
            } else {
                reverse = false;
            }
            ValueAnimator animator = ValueAnimator.ofFloat(reverse ? 0.0f : 1.0f, reverse ? 1.0f : 0.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    drawerToggle.onDrawerSlide(null, ((Float) valueAnimator.getAnimatedValue()).floatValue());
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                }

                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }
            });
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(duration);
            animator.start();
        }

        if (this.drawerLayout != null) {
            // Locked closed in an article, so a swipe cannot open the drawer over the text.
            this.drawerLayout.setDrawerLockMode(this.inArticleMode ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onConsentNeedsToBeRequested(GDPRPreperationData consentInformation) {
        Globals.getInstance(this).adsLoaded = consentInformation.getLocation() == GDPRLocation.IN_EAA_OR_UNKNOWN;
        if (getResources().getBoolean(R.bool.enableConsentDialog)) {
            MyLog.debugWithTimestamp("GDPR", "showing dialog");
            PnutsGDPR.getInstance(this).showConsentDialogWithCallback(this, consentInformation.getLocation());
            return;
        }

        MyLog.debugWithTimestamp("GDPR", "consent dialog disabled -> NON_PERSONALIZED");
        startNonPersonalizedAds();
    }


    /**
     * A 10 ms run of the drawer animation, used to re-sync the toggle after returning from other
     * screens.
     */
    public final void animateDrawerShort() {
        animateDrawerLock(10);
    }

    /**
     * Shows a view that was built elsewhere in the content area and rebuilds the toolbar menu for
     * it.
     */
    public void loadView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
        invalidateOptionsMenu();
    }

    /**
     * Acts only in mode 4: opens the pending place if it is saved, otherwise reuses the cached
     * view named by lastResponse, or builds the nearby view, or shows the no-location page after a
     * failed IP lookup.
     */
    public final void showInitialPage() {
        PineViewInterface viewInterface;
        Globals globals = Globals.getInstance(getApplicationContext());
        if (globals.mode == 4) {
            boolean placeFound = false;
            if (this.pendingPlaceName != null) {
                Iterator<PlaceWithID> it = this.places.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PlaceWithID place = it.next();
                    if (place.name.equals(this.pendingPlaceName)) {
                        showPlace(this.pendingPlaceName, true);
                        placeFound = true;
                        break;
                    }
                }
            }
            if (!placeFound) {
                // Any of a null key, a key missing from the cache or a null cached view falls
                // through to creating a fresh nearby view.
                if (globals.lastResponse == null || !globals.viewsByKey.containsKey(globals.lastResponse) || globals.viewsByKey.get(globals.lastResponse) == null) {
                    if (locationFallbackUsed) {
                        showNoLocation();
                    } else {
                        viewInterface = new NearbyArticlesView(this, lastLocation, null, true, true);
                        globals.viewsByKey.put("%NBY", viewInterface);
                        // Remembering "%NBY" as the last response is what onSaveInstanceState
                        // stores and onCreate restores.
                        globals.lastResponse = "%NBY";
                        viewInterface.refresh();
                    }
                } else {
                    globals.viewsByKey.get(globals.lastResponse).refresh();
                }
                invalidateOptionsMenu();
            }
            // Logs a screen view named after the view title whenever a view is current.
            if (globals.pineViewListener != null) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", globals.pineViewListener.getTitle());
                MobileServices.getInstance(this).logEvent(this, "screen_view", bundle);
            }
        }
    }

    /**
     * Rebuilds places from the stored list and fills the drawer slots in order; with 3 stored
     * places slots 0 to 2 show their names and slots 3 to 9 are hidden, and places after the tenth
     * are left out.
     */
    public final void loadPlaces() {
        ArrayList<Place> placeslist = PlaceManager.getInstance().getPlaces();
        if (this.places == null) {
            this.places = new ArrayList<>();
        } else {
            this.places.clear();
        }
        for (int i = 0; i < this.navPlaceIds.length; i++) {
            MenuItem item = navigationView.getMenu().findItem(this.navPlaceIds[i]);
            if (i < placeslist.size()) {
                Place place = placeslist.get(i);
                PlaceWithID navItem = new PlaceWithID();
                navItem.name = place.name;
                navItem.country = place.country;
                navItem.lat = place.lat;
                navItem.lon = place.lon;
                navItem.label = place.label;
                navItem.navItemId = this.navPlaceIds[i];
                this.places.add(navItem);
                item.setTitle(place.name);
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }
    }

    /**
     * Handles results by request code: an added place, return from location settings, a sent
     * invite and the settings screen; every path except an added place that is found ends with the
     * short drawer animation and the superclass call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 44889) {
            // Only this result code reloads the places; the added place's name comes from the
            // "place" extra.
            if (resultCode == 11211) {
                String placename = null;
                if (data != null && data.hasExtra("place")) {
                    placename = data.getExtras().getString("place");
                }
                if (placename != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Action", "Place_Added");
                    bundle.putString("Place", placename);
                    MobileServices.getInstance(this).logEvent(this, "User_Interaction", bundle);
                }
                loadPlaces();
                // If the new place is in the reloaded list it is opened and the method returns
                // early, skipping the common tail below.
                for (PlaceWithID place : places) {
                    if (place.name.equals(placename)) {
                        showPlace(placename, true);
                        animateDrawerShort();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    }
                }
            }
        } else if (requestCode == 8345) {
            // Back from the location settings page, so location is requested again.
            startLocationUpdates();
        } else if (requestCode == 28661) {
            MyLog.debugWithTimestamp("LocalNews", "invite result " + resultCode);
            // Only a completed invite is logged.
            if (resultCode == RESULT_OK) {
                for (String id : MobileServices.getInstance(this).getInvitationIds(resultCode, data)) {
                    MyLog.debugWithTimestamp("LocalNews", "onActivityResult: sent invitation " + id);
                }
                Bundle bundle = new Bundle();
                bundle.putString("Action", "Invite_Sent");
                MobileServices.getInstance(this).logEvent(this, "User_Interaction", bundle);
            }
        } else if (requestCode == 44890) {
            // Either bit 8 or bit 16 set in the result shows the restart toast; for example 24
            // sets both and shows it once.
            if ((resultCode & 8) > 0 || (resultCode & 16) > 0) {
                Toast.makeText(this, R.string.restartAppToApplyChanges, Toast.LENGTH_SHORT).show();
            }
            // Settings may have changed the notification frequency, so work and token registration
            // are redone.
            refreshNotifications(this);
        }
        animateDrawerShort();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes the new configuration to the drawer toggle and to each non-null lifecycle listener.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.drawerToggle != null) {
            this.drawerToggle.onConfigurationChanged(newConfig);
        }
        if (this.lifeCycleListeners != null) {
            Iterator<LifeCycleListener> it = lifeCycleListeners.iterator();
            while (it.hasNext()) {
                LifeCycleListener listener = it.next();
                if (listener != null) {
                    listener.onConfigurationChanged(newConfig);
                }
            }
        }
    }

    /**
     * Sets up state before any callback can use it: the listener lists and handler first, then
     * Globals, fonts, the consent check, layout, location source, drawer and places, and finally
     * the first page and any intent article.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pendingAdViews = new ArrayList<>();
        this.handler = new Handler();
        if (lifeCycleListeners == null) {
            lifeCycleListeners = new ArrayList<>();
        }
        Globals globals = Globals.getInstance(getApplicationContext());
        globals.init(getApplication());
        // A fresh cache each time the activity is created, so views from an earlier instance are
        // not reused.
        globals.viewsByKey = new HashMap<>();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            MyLog.debugWithTimestamp("LocalNews", "Starting app " + getPackageName() + " v" + pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.debugWithTimestamp("LocalNews", "Starting app " + getPackageName());
            e.printStackTrace();
        }
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/NotoSansUI-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        globals.personalizedAds = false;
        this.gdprCheckRunning = false;
        MyLog.debugWithTimestamp("GDPR", "check enabled");
        // The consent check is posted 10 ms later so it runs after onCreate has finished building
        // the layout and listener lists it relies on.
        if (getResources().getBoolean(R.bool.enableGDPR)) {
            gdprCheckRunning = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MyLog.debugWithTimestamp("GDPR", "run check");
                    PnutsGDPR.getInstance(MainActivity.this).showConsentDialog(MainActivity.this);
                }
            }, 10);
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MyLog.debugWithTimestamp("GDPR", "not enabled");
                    startPersonalizedAds();
                }
            }, 10);
        }
        // Restores the place key saved by onSaveInstanceState so a recreated activity reopens the
        // same view.
        if (savedInstanceState != null) {
            this.pendingPlaceName = savedInstanceState.getString("place", null);
        } else {
            this.pendingPlaceName = null;
        }
        setContentView(R.layout.root_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Calendar calendar = Calendar.getInstance();
        // The cutoff is three days before now; for example, created on the 10th, it keeps read
        // items published after the same time on the 7th.
        calendar.add(Calendar.DAY_OF_YEAR, -3);

        // Asynchronous query of read items newer than the cutoff, oldest first.
        final RealmResults<ReadItemModel> pubDateResults = ReadItemModel.getReadItemRealm().where(
                ReadItemModel.class)
                .greaterThan("pubDate", calendar.getTime())
                .sort("pubDate", Sort.ASCENDING)
                .findAllAsync();

        pubDateResults.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>() {
            @Override
            public void onChange(RealmResults<ReadItemModel> results, OrderedCollectionChangeSet changeSet) {
                // The oldest matching item's link becomes the content URL, but only if none has
                // been set yet.
                if (results != null && results.size() > 0) {
                    ReadItemModel item = results.get(0);
                    if (item != null) {
                        MyLog.debugWithTimestamp("DEBUG", item.getPubDate().toString());
                        MyLog.debugWithTimestamp("DEBUG", item.getLink());
                        Globals globals = Globals.getInstance(getApplicationContext());
                        if (globals.contentUrl == null) {
                            globals.contentUrl = item.getLink();
                        }
                    }
                }
                // The listener removes itself after the first delivery, so it runs once.
                pubDateResults.removeAllChangeListeners();
            }
        });

        this.contentLayout = findViewById(R.id.main_layout);
        this.exitBackCount = 0;
        this.typeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSansUI-Regular.ttf");
        // Only the regular font is kept in a field; this load of the bold font keeps no reference.
        Typeface.createFromAsset(getAssets(), "fonts/NotoSansUI-Bold.ttf");
        locationFallbackUsed = false;
        // Picks the location source once; without Play services a LocationManager is fetched
        // instead.
        useFusedLocation = MobileServices.isPlayServicesAvailable(this);
        if (useFusedLocation) {
            MobileServices.getInstance(this).initLocationTracking(this);
        } else {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        this.lastLocationCallback = new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location == null) {
                    MyLog.debugWithTimestamp("Location", "lastLocCallback null");
                } else {
                    MyLog.debugWithTimestamp("Location", "lastLocCallback " + location.toString());
                }
                updateLocation(location);
            }
        };
        this.prettyTime = new PrettyTime();
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Both description strings use the app name.
        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.app_name, R.string.app_name);
        this.drawerLayout.addDrawerListener(this.drawerToggle);
        this.drawerToggle.syncState();
        this.navigationView = (NavigationView) findViewById(R.id.navigation_view);
        this.navigationView.setNavigationItemSelectedListener(this);
        // The invite item is shown only when mobile services report availability.
        MenuItem item = this.navigationView.getMenu().findItem(R.id.nav_invite_friends);
        if (item != null) {
            item.setVisible(MobileServices.isAvailable());
        }
        // Places must be loaded before showPlace, which searches them and indexes the drawer
        // slots.
        loadPlaces();
        // The loading layout holds the content area until a view or the no-location page replaces
        // it.
        inflateContent(R.layout.activity_loading);
        refreshNotifications(this);
        // With no restored place the nearby view opens, and "%NBY" becomes the pending place name.
        if (this.pendingPlaceName == null) {
            this.pendingPlaceName = "%NBY";
            showPlace("%NBY", false);
        } else {
            showPlace(this.pendingPlaceName, true);
        }
        // Handled last so an article from the launch intent opens over the first page.
        processIntent(getIntent(), true);
    }

    /**
     * In article mode the article view builds the menu, otherwise the current place or history
     * view does; with neither, the superclass result stands.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        Globals globals = Globals.getInstance(this);
        if (this.inArticleMode && globals.readArticleView != null) {
            result = globals.readArticleView.createMenu(menu);
        }
        if (!this.inArticleMode && globals.pineViewListener != null) {
            result = globals.pineViewListener.createMenu(menu);
        }
        return result;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back press not consumed by handleBackPress goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK && handleBackPress() || super.onKeyUp(keyCode, event);
    }

    /**
     * A later intent to the running activity opens its article the same way as at launch.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MyLog.debugWithTimestamp("LocalNews", "onNewIntent");
        processIntent(intent, false);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow in article mode behaves like the back key.
        if (this.inArticleMode && item.getItemId() == android.R.id.home) {
            return handleBackPress();
        }
        // The location button opens the add-place screen with the same request code as the drawer
        // item.
        if (item.getItemId() == R.id.location_button) {
            Intent i = new Intent(this, AddEditPlaceActivity.class);
            startActivityForResult(i, 44889);
            Bundle bundle = new Bundle();
            bundle.putString("Action", "Location_Button_Home_Screen");
            MobileServices.getInstance(this).logEvent(this, "User_Interaction", bundle);
            return true;
        } else if (!this.drawerToggle.onOptionsItemSelected(item)) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Stops location updates and pauses every lifecycle listener, including the ads manager.
     */
    public void onPause() {
        super.onPause();
        MobileServices.getInstance(this).stopLocationUpdates();
        if (this.lifeCycleListeners != null) {
            Iterator<LifeCycleListener> it = lifeCycleListeners.iterator();
            while (it.hasNext()) {
                LifeCycleListener listener = it.next();
                if (listener != null) {
                    listener.onPause();
                }
            }
        }
        animateDrawerShort();
    }

    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.drawerToggle != null) {
            this.drawerToggle.syncState();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the location request code is handled here.
        if (requestCode == 23346) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // If the user denied and no rationale should be shown, location comes from the IP
                // lookup instead.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    MyLog.debugWithTimestamp("LocalNews", "onRequestPermissionsResult permission denied");
                    fetchLocationFromIp();
                    return;
                }
                MyLog.debugWithTimestamp("Location", "needs rationale to get permissions");
                CFAlertDialog.Builder mDialog = new CFAlertDialog.Builder(this)
                        .setDialogStyle(CFAlertDialog.CFAlertStyle.ALERT)
                        .setCancelable(false)
                        .e(CFAlertDialog.p.JUSTIFIED)
                        .setTitle(getString(R.string.RATIONALE_LOCATION_PERMISSION_TITLE))
                        .setMessage(getString(R.string.RATIONALE_LOCATION_PERMISSION_BODY));
                mDialog
                        .addButton(getString(R.string.dialog_later), -1, -1,
                                CFAlertDialog.CFAlertActionStyle.DEFAULT, CFAlertDialog.CFAlertActionAlignment.END, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fetchLocationFromIp();
                                        dialog.dismiss();
                                    }
                                })
                        .addButton(getString(R.string.dialog_positive),
                                -1, -1, CFAlertDialog.CFAlertActionStyle.POSITIVE, CFAlertDialog.CFAlertActionAlignment.START,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Globals globals = Globals.getInstance(MainActivity.this);
                                        // The request is sent only while globals.ready is true and
                                        // it is set false first, so further taps do not send it
                                        // again.
                                        if (globals.ready) {
                                            globals.ready = false;
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 23346);
                                            dialog.dismiss();
                                        }
                                    }
                                })
                        .show();
            } else {
                // Permission granted, so location updates start.
                startLocationUpdates();
            }
        }

    }

    /**
     * Resumes ads and every lifecycle listener, then re-syncs the drawer toggle.
     */
    public void onResume() {
        super.onResume();
        MobileServices.getInstance(this).resumeAds();
        if (this.lifeCycleListeners != null) {
            Iterator<LifeCycleListener> it = lifeCycleListeners.iterator();
            while (it.hasNext()) {
                it.next().onResume();
            }
        }
        animateDrawerShort();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "place", the key onCreate reads to reopen this view.
        outState.putString("place", Globals.getInstance(this).lastResponse);
    }

    /**
     * Each start checks location permission: without fine or coarse it asks for both, otherwise it
     * starts location updates.
     */
    public void onStart() {
        super.onStart();
        if (destroyListeners == null) {
            destroyListeners = new ArrayList<OnDestroyInterface>();
        }

        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                    23346);
        } else {
            startLocationUpdates();
        }
        // Promoted app items are rechecked on every start, since an app may have been installed or
        // removed meanwhile.
        if (navigationView != null)
            updatePromotedApps();
    }

    /**
     * Calls onDestroy on each registered listener and empties the list, so listeners added later
     * start fresh.
     */
    public void onStop() {
        Iterator<OnDestroyInterface> it = destroyListeners.iterator();
        while (it.hasNext()) {
            it.next().onDestroy();
        }
        destroyListeners.clear();
        super.onStop();
    }
}
