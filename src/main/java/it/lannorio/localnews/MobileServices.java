/*
 * Wraps the Google, Firebase and Audience Network services as a singleton: remote config reads,
 * crash logging, analytics, FCM tokens, ad manager creation, invitations, GDPR setup and fused
 * location tracking for MainActivity. initLocationTracking must run first, because it creates
 * locationClient and locationCallback and stores the activity that the later calls use.
 * requestLastLocation then, if permission is granted, asks for the last location and starts
 * updates. The callback passes each fix to the activity and removes itself once done. If no fix is
 * available, it falls back to a saved place, an IP lookup or a settings prompt.
 */
package it.lannorio.localnews;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.preference.PreferenceManager;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRSetup;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.Ads.AdsManager;
import it.lannorio.localnews.Interfaces.AdsAdapter;
import it.lannorio.localnews.Interfaces.GetTokenCallback;
import it.lannorio.localnews.utils.MyLog;

import java.util.List;

import net.yslibrary.licenseadapter.LicenseEntry;
import net.yslibrary.licenseadapter.Licenses;


/**
 * MobileServices Singleton to handle device capabilities and support
 */

public class MobileServices {

    /**
     * Created eagerly. getInstance fills in analytics on first use.
     */
    public static final MobileServices instance = new MobileServices();

    public FirebaseAnalytics analytics;

    public LocationCallback locationCallback;
    public FusedLocationProviderClient locationClient;
    public MainActivity activity;

    public AdsManager adsManager;

    public static void addLicenseEntries(List<LicenseEntry> licenses) {
        licenses.add(Licenses.noContent("Firebase Services", "Google Inc.", "https://firebase.google.com/terms/"));
        licenses.add(Licenses.noContent("Fabric", "Google Inc.", "https://fabric.io/terms"));
    }

    /**
     * Returns an empty string unless the last fetch succeeded, so callers must treat "" as
     * "no value". The context argument is not used.
     */
    public static String getRemoteString(Context context, String key) {
        String r = "";
        if (FirebaseRemoteConfig.getInstance().getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
            r = FirebaseRemoteConfig.getInstance().getString(key);
        }
        MyLog.debugWithTimestamp("RemoteConfig", "Get String " + key);
        return r;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void setPublisherId(GDPRSetup setup) {
        setup.withLoadAdMobNetworks("pub-0000000000000000");
    }

    public static void logException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logMessage(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static GDPRSetup createGdprSetup(Context context) {
        // Lists the seven service definitions shown in the consent dialog.
        GDPRSetup gdprSetup = new GDPRSetup(
                GDPRDefinitions.ADMOB,
                GDPRDefinitions.FIREBASE_CRASH,
                GDPRDefinitions.FIREBASE_CLOUD_MESSAGING,
                GDPRDefinitions.FABRIC_CRASHLYTICS,
                GDPRDefinitions.APPLOVIN,
                GDPRDefinitions.FIREBASE_ANALYTICS,
                GDPRDefinitions.FAN
        );
        return gdprSetup;
    }

    public static MobileServices getInstance(Context context) {
        MobileServices i = MobileServices.instance;
        // logEvent dereferences analytics, so get the instance through getInstance at least once
        // before logging.
        if(i.analytics == null) {
            i.analytics = FirebaseAnalytics.getInstance(context);
        }
        return i;
    }

    /**
     * initializeApp runs only when getApps returns an empty result. The FirebaseRemoteConfig call
     * is made before the Audience Network SDK is initialised, and its result is discarded.
     */
    public static void initAds(Context context) {
        if(FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
        FirebaseRemoteConfig.getInstance();
        AudienceNetworkAds.initialize(context);
    }

    public void logEvent(Context context, String eventName, Bundle eventParameters) {
        analytics.logEvent(eventName, eventParameters);
    }



    public static boolean isPlayServicesAvailable(Context context) {
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts. Any other status, such as an update being required, reports the
        // services as unavailable.
        return availability == ConnectionResult.SUCCESS;
    }

    public void fetchFcmToken(Context context,final GetTokenCallback callback) {
        // Each call ends in exactly one callback. It is onTokenError when Play Services are
        // missing, when the task fails, or when the token is null or empty; otherwise it is
        // onTokenReceived.
        if(isPlayServicesAvailable(context)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if(!task.isSuccessful()){
                        MyLog.warnWithThrowable("FCM", "Fetching FCM registration token failed", task.getException());
                        callback.onTokenError();
                        return;
                    }

                    String FCMToken = task.getResult();
                    if(FCMToken == null || FCMToken.isEmpty()) {
                        callback.onTokenError();
                        return;
                    }

                    callback.onTokenReceived(FCMToken);
                }
            });
        } else {
            callback.onTokenError();
        }
    }


    public AdsManager getAdsManager(MainActivity context, Handler uiThread, int adType) {
        // The cached manager is reused only for the same adType. Otherwise a new manager with a
        // single AdMob adapter replaces it.
        if(adsManager!=null && adsManager.adType == adType) return adsManager;
        AdsAdapter[] adapters = {new AdsAdMobAdapter(context, 0)};
        adsManager = new AdsManager(context, uiThread, adType, adapters);
        return adsManager;
    }

    public String[] getInvitationIds(int resultCode, Intent data) {
        return AppInviteInvitation.getInvitationIds(resultCode, data);
    }

    public void initLocationTracking(final MainActivity activity) {
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        this.activity = activity;
        locationCallback = new LocationCallback(){
            // Counts the null results tolerated before updates are removed. This counter belongs
            // to this callback instance only.
            public int retries = 3;

            @Override
            public void onLocationAvailability(LocationAvailability availability){
                MyLog.debugWithTimestamp("Location", "locationCallback onLocationAvailability "+availability.toString());
                // Fallback order when no fix is available. With no LocationManager, the IP lookup
                // runs. When location is enabled, a single update is requested. Otherwise the saved
                // preference chooses between a saved place or IP lookup, and the settings prompt.
                if(!availability.isLocationAvailable()) {
                    LocationManager lm = (LocationManager) MobileServices.this.activity.getSystemService(Context.LOCATION_SERVICE);
                    if(lm == null) {
                        MobileServices.this.activity.fetchLocationFromIp();
                    } else if(LocationManagerCompat.isLocationEnabled(lm)){
                        MobileServices.this.activity.requestSingleLocationUpdate();
                    } else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobileServices.this.activity);
                        // The flag defaults to false, so the settings dialog is shown until true
                        // has been stored under this key. After that, the first saved place or an
                        // IP lookup is used instead.
                        Boolean notAsked = prefs.getBoolean("noAnsweredToAskLocationSettings", false);
                        if(notAsked)
                        {
                            // Last known location not available
                            if(MobileServices.this.activity.places!=null && MobileServices.this.activity.places.size()>0)
                            {
                                // Show saved place
                                MainActivity.PlaceWithID place = MobileServices.this.activity.places.get(0);
                                MobileServices.this.activity.showPlace(place.name, true);
                            } else {
                                MobileServices.this.activity.fetchLocationFromIp();
                            }
                        } else {
                            // Ask to enable GPS and location in Android
                            MobileServices.this.activity.showLocationSettingsDialog();
                        }
                    }
                }
            }

            @Override
            public void onLocationResult(LocationResult result) {
                MyLog.debugWithTimestamp("Location", "locationCallback "+result.toString());
                Location loc = result.getLastLocation();
                MobileServices.this.activity.updateLocation(loc);
                // Trace with retries at 3: three null results return early, leaving 2, 1 and then
                // 0, and the fourth null result falls through to removal. Any non-null fix removes
                // the updates right away. Every result, including a null one, is passed to
                // updateLocation first.
                if(loc==null && retries>0) {
                    retries--;
                    return;
                }
                // Reads the current fields. If initLocationTracking ran again, this removes the
                // newer callback.
                locationClient.removeLocationUpdates(locationCallback);
            }
        };
    }

    public void stopLocationUpdates() {
        // Either field may still be null here, so each one is checked on its own.
        if(locationClient!=null) locationClient.removeLocationUpdates(locationCallback);
        if(adsManager!=null) adsManager.onPause();
    }

    public void resumeAds() {
        if(adsManager!=null) adsManager.onResume();
    }

    public void requestLastLocation(final MainActivity activity)
    {
        // Either fine or coarse permission is enough. Without both, nothing is requested and no
        // location callback fires.
        if ( ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Task<Location> task = locationClient.getLastLocation();
            // Binding the listener to the activity removes it when that activity stops.
            task.addOnSuccessListener(activity, activity.lastLocationCallback);
            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    MyLog.errorWithThrowable("Location", "lastLoc onFailureListener excpt", exception);
                    if (exception instanceof ResolvableApiException){
                        // Opens the system resolution dialog. Its outcome arrives in the
                        // activity's onActivityResult with request code 1212121.
                        try {
                            ((ResolvableApiException) exception)
                                    .startResolutionForResult(MobileServices.this.activity,
                                            1212121);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            });
            // A 100 ms interval at balanced power. Updates keep coming until the callback removes
            // itself or stopLocationUpdates runs.
            LocationRequest locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(100);
            // A null looper delivers callbacks on the calling thread's looper, so this must be
            // called from a thread that has one.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }

    public void sendInvitation(Activity activity) {
        Intent intent = new AppInviteInvitation.IntentBuilder(activity.getString(R.string.invitation_title))
                .setMessage(activity.getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(activity.getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(activity.getString(R.string.invitation_custom_image)))
                .setCallToActionText(activity.getString(R.string.invitation_cta))
                .setGoogleAnalyticsTrackingId(activity.getString(R.string.ga_tracking_id))
                .build();
        // The invitation result comes back under request code 28661, and getInvitationIds reads
        // the ids from its data.
        activity.startActivityForResult(intent, 28661);

    }

}
