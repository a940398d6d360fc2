/*
 * Keeps one process-wide Globals object, made lazily by getInstance, that holds the shared HTTP
 * clients, a Gson set up for second-based dates, the server, stats and push URLs, and the location
 * and content URL used for ads. The constructor installs the security provider, loads fallback
 * servers and builds two OkHttp clients over one disk cache. Then init, guarded by a fair lock and
 * a flag, starts the libraries once per instance. fetchFromServers walks serverUrls in order, and
 * loadRemoteConfig may replace that list and the stats and push URLs. Static helpers read and
 * write distance units, radii and the last location through default shared preferences.
 */
package it.lannorio.localnews;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.github.stkent.amplify.feedback.GooglePlayStoreFeedbackCollector;
import com.github.stkent.amplify.tracking.Amplify;
import com.michaelflisar.gdprdialog.GDPR;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import it.lannorio.localnews.Interfaces.PineViewInterface;
import it.lannorio.localnews.Views.NearbyArticlesView;
import it.lannorio.localnews.Views.ReadArticleView;
import it.lannorio.localnews.utils.LocalNewsEmailFeedbackCollector;
import it.lannorio.localnews.utils.MyLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

public class Globals {

    /**
     * Media type for JSON request bodies, with a UTF-8 charset.
     */
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");

    /**
     * Set by getInstance on first use and read by peekInstance; stays null until then.
     */
    public static Globals instance;
    public OkHttpClient client;
    /**
     * Same settings as client except a 15000 ms connect timeout; fetchFromServers uses it only for
     * the last server in the list.
     */
    public OkHttpClient longTimeoutClient;

    /**
     * Fallback ad location, used by buildAdRequest only when searchLocation is null; it is read
     * from the singleton.
     */
    public Location lastLocation;

    /**
     * When non-empty, buildAdRequest sends it as the ad content URL and saves it under "OldUrl"
     * for later requests.
     */
    public String contentUrl;

    /**
     * When false, buildAdRequest adds the "npa" = "1" network extra to the request.
     */
    public boolean personalizedAds;
    public boolean adsLoaded;

    public Location searchLocation;

    public NearbyArticlesView nearbyArticlesView;
    public ReadArticleView readArticleView;

    public PineViewInterface pineViewListener;
    public HashMap<String, PineViewInterface> viewsByKey;

    public int mode;

    public int retryCount;
    public String lastResponse;

    public Gson gson;

    public static final String[] defaultServers = {
            "https://feeds-a.example",
            "https://feeds-b.example"};
    /**
     * Null only until the constructor calls loadFallbackServers, which leaves a non-empty array
     * here; loadRemoteConfig may later replace it.
     */
    public String[] serverUrls = null;
    /**
     * Null when remote config returns an empty string for STATS_URL.
     */
    public String statsUrl = null;
    public String pushUrl = null;

    public boolean ready = true;

    /**
     * Fair lock, so waiting threads acquire it in arrival order; init uses it to make library
     * setup run once.
     */
    public final Lock lock = new ReentrantLock(true);
    public boolean appInitialized = false;

    /**
     * On API 16 to 19 this installs TLSSocketFactory and limits the specs to a TLS 1.2 variant
     * plus COMPATIBLE_TLS. Newer versions get MODERN_TLS, COMPATIBLE_TLS and CLEARTEXT. Any failure is logged and the builder is
     * returned as it stands.
     */
    public static OkHttpClient.Builder configureTls(OkHttpClient.Builder builder)
    {
        int osVersion = android.os.Build.VERSION.SDK_INT;
        if(osVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN && osVersion <= 19){
            try {
                // Support TLS 1.2 only on Android for Jelly Bean up to KitKat (included)
                X509TrustManager x509TrustManager = null;
                try {
                    // Initialising with a null KeyStore loads the platform's default trust
                    // anchors; the first X509TrustManager returned is kept.
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    for (TrustManager manager : factory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager) {
                            x509TrustManager = (X509TrustManager) manager;
                            break;
                        }
                    }
                }
                catch (NoSuchAlgorithmException ex1){
                    ex1.printStackTrace();
                }
                catch (KeyStoreException ex2){
                    ex2.printStackTrace();
                }
                SSLSocketFactory tlsSocketFactory = new TLSSocketFactory();
                // With no trust manager, because the lookup threw or none was an X509TrustManager,
                // the one-argument overload is used instead.
                if(x509TrustManager != null)
                    builder.sslSocketFactory(tlsSocketFactory, x509TrustManager);
                else
                    builder.sslSocketFactory(tlsSocketFactory);

                // Keeps the MODERN_TLS cipher suites but allows only TLS 1.2; COMPATIBLE_TLS stays
                // as a second choice.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                builder.connectionSpecs(specs);
            } catch (Exception e) {
                // An exception leaves the builder with whatever settings were applied before it
                // was thrown.
                MyLog.errorWithThrowable("OkHttpClientProvider", "Error while enabling TLS 1.2", e);
            }
        } else {
            // Also taken below API 16, not only above 19; unlike the 16–19 path, this list allows
            // plain HTTP through CLEARTEXT.
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(ConnectionSpec.MODERN_TLS);
            specs.add(ConnectionSpec.COMPATIBLE_TLS);
            specs.add(ConnectionSpec.CLEARTEXT);
            builder.connectionSpecs(specs);
        }
        return builder;
    }

    /**
     * The order matters: the security provider is installed before any client is built, and
     * serverUrls is filled before fetchFromServers can read it.
     */
    public Globals(Context context){
        installSecurityProvider(context);

        loadFallbackServers(context);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        File cacheDirectory = new File(context.getCacheDir(), "lannorio-cache");
        if(!cacheDirectory.exists()){
            cacheDirectory.mkdirs();
        }
        Cache responseCache;
        // 50 * 1024 * 1024 = 52,428,800 bytes. Both clients get this same Cache object and so
        // share one directory.
        responseCache = new Cache(cacheDirectory,  50 * 1024 * 1024);

        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_2);
        protocols.add(Protocol.HTTP_1_1);

        // Both builds reuse one builder. The second configureTls call reapplies the same TLS
        // settings, and only the connect timeout changes, from 5000 to 15000 ms.
        client = configureTls(builder)
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .protocols(protocols)
                .cache(responseCache)
                .build();

        longTimeoutClient = configureTls(builder)
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .protocols(protocols)
                .cache(responseCache)
                .build();

        mode = 1;

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The adapter multiplies the JSON number by 1000, so 60 becomes 60,000 ms. A non-primitive
        // value makes getAsJsonPrimitive throw.
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Dates arrive as unix time in seconds
                return new Date(json.getAsJsonPrimitive().getAsLong() * 1000L);
            }
        });
        gson = gsonBuilder.create();

        viewsByKey = new HashMap<>();

        retryCount = 4;
    }

    /**
     * Treats distance as meters. With miles, 5000 / 1609 = 3.1 rounds to "3 mi"; otherwise 5000 /
     * 1000 gives "5 km" and 2500 rounds up to "3 km".
     */
    public static String formatDistance(Context context, int distance){
        if(usesMiles(context))
            return String.format(Locale.getDefault(), "%d mi", Math.round(distance / 1609.0f));
        else
            return String.format(Locale.getDefault(), "%d km", Math.round(distance / 1000.0f));
    }

    /**
     * Default for PREF_NEAR_METERS: 112630 when the locale country matches the first branch's
     * codes, and 70000 for every other country, the CH and IT branches included.
     */
    public static int defaultNearMeters(){
        String countryCode = Locale.getDefault().getCountry();
        if ("US".equalsIgnoreCase(countryCode)
                || "581".equals(countryCode)
                || "840".equals(countryCode)) {
            return 112630;
        }
        else if ("CH".equalsIgnoreCase(countryCode)
                || "756".equals(countryCode)) {
            return 70000;
        }
        else if ("IT".equalsIgnoreCase(countryCode)
                || "380".equals(countryCode)) {
            return 70000;
        }
        else {
            return 70000;
        }
    }

    /**
     * Uses the same country test as defaultNearMeters, giving 48270 for the first branch and 20000
     * elsewhere; getNearbyMeters falls back to it.
     */
    public static int defaultNearbyMeters(){
        String countryCode = Locale.getDefault().getCountry();
        if ("US".equalsIgnoreCase(countryCode)
                || "581".equals(countryCode)
                || "840".equals(countryCode)) {
            return 48270;
        }
        else if ("CH".equalsIgnoreCase(countryCode)
                || "756".equals(countryCode)) {
            return 20000;
        }
        else if ("IT".equalsIgnoreCase(countryCode)
                || "380".equals(countryCode)) {
            return 20000;
        }
        else {
            return 20000;
        }
    }

    /**
     * Synchronized on the class, so concurrent first callers build only one instance; the context
     * passed to any later call is ignored.
     */
    public synchronized static Globals getInstance(Context context){
        if(instance == null)
            instance = new Globals(context);
        return instance;
    }

    /**
     * Never creates the instance, so it returns null before the first getInstance call.
     */
    public synchronized static Globals peekInstance(){
        return instance;
    }

    /**
     * Reads what saveLastLocation stored. Missing keys read as 0.0, and a zero latitude or
     * longitude counts as no location, so a point exactly on the equator or prime meridian also
     * yields null.
     */
    public static Location getLastKnownLocation(Context context){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        float lat = mPrefs.getFloat("lastLat", 0.0f);
        float lon = mPrefs.getFloat("lastLon", 0.0f);
        Location result = null;

        if(lat != 0.0f && lon != 0.0f){ // Null Island FTW :D
            result = new Location("PREFS");
            result.setLongitude(lon);
            result.setLatitude(lat);
        }

        return result;
    }

    /**
     * A stored preference wins; without one the locale default applies, for example 70000 outside
     * the first branch's countries.
     */
    public static int getNearMeters(SharedPreferences sharedPref){
        return sharedPref.getInt("PREF_NEAR_METERS", Globals.defaultNearMeters());
    }

    public static int getNearbyMeters(SharedPreferences sharedPref){
        return sharedPref.getInt("PREF_NEARBY_METERS", Globals.defaultNearbyMeters());
    }

    /**
     * Tries the servers in list order and returns the first body that has at least 3 characters
     * and does not start with "[]". Otherwise the result reflects the last server that answered: a
     * success with an empty or short body sets "[]", a status of 300 or more sets null, and an
     * exception keeps the previous value. Example: the first server gives "[]" and the second
     * throws IOException, so "[]" is returned; if the second instead answers 500, null is
     * returned. The result is also null when every call throws.
     */
    public static String fetchFromServers(Context context, String path){
        Globals globals = Globals.getInstance(context);
        String[] servers = Globals.getInstance(context).getServerUrls();
        String result = null;
        for(int i = 0; i < servers.length; i++){
            try {
                OkHttpClient client = globals.client;
                // Only the last server gets the 15000 ms connect timeout, so the final fallback
                // has the longest chance to connect.
                if(i == servers.length - 1)
                    client = globals.longTimeoutClient; // Increase connection timeout if last
                Response response = client.newCall(
                        new Request.Builder()
                                .url(servers[i] + path)
                                .build()).execute();
                if (response.code() < 300) {
                    String body = null;
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        body = responseBody.string();
                        // string() consumes the body; closing it releases the connection. The
                        // non-success branch closes the response directly instead.
                        responseBody.close();
                    }
                    if (body != null && body.length() >= 3 && !body.startsWith("[]"))
                        return body;
                    result = "[]";
                }
                else {
                    response.close();
                    result = null;
                }
            }
            catch (IOException e){
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * ProviderInstaller.installIfNeeded updates the platform security provider through Google Play
     * services. Errors are only printed, never thrown, so callers carry on when Play services is
     * missing or needs repair. Both the constructor and init call this method.
     */
    public static void installSecurityProvider(Context context){
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Coordinates are stored as floats and so keep only about seven significant digits; apply
     * writes asynchronously. getLastKnownLocation reads them back.
     */
    public static void saveLastLocation(Context context, Location location){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefs.edit()
                .putFloat("lastLat", (float)location.getLatitude())
                .putFloat("lastLon", (float) location.getLongitude())
                .apply();
    }

    /**
     * An explicit "M" or "K" preference wins, while any other stored value, such as the "D"
     * default, falls through to the locale. Miles are chosen when the ISO3 country equals that of
     * the US or the UK, or is "mmr". If getISO3Country throws, the two-letter country is compared
     * instead, and if that also throws, kilometres are used.
     */
    public static boolean usesMiles(Context context){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(mPrefs.contains("PREF_DISTANCE_UNITS")){
            String unit = mPrefs.getString("PREF_DISTANCE_UNITS", "D");
            if("M".equals(unit))
                return true;
            if("K".equals(unit))
                return false;
        }
        try {
            String countryCode = Locale.getDefault().getISO3Country();
            if (countryCode.equalsIgnoreCase(Locale.US.getISO3Country())
                    || countryCode.equalsIgnoreCase(Locale.UK.getISO3Country())
                    || "mmr".equalsIgnoreCase(countryCode)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            try {
                String countryCode = Locale.getDefault().getCountry();
                if (countryCode.equalsIgnoreCase(Locale.US.getCountry())
                        || countryCode.equalsIgnoreCase(Locale.UK.getCountry())
                        || "mmr".equalsIgnoreCase(countryCode)) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e1) {
                return false;
            }
        }
    }

    /**
     * Double-checked flag: the unlocked test skips the lock once the flag is set, and the repeated
     * test under the lock stops a thread that was waiting from running setup again. The flag is
     * set only after every step returns. If a step throws, the lock is still released and a later
     * call starts again from the top.
     */
    public void init(Application application){
        if(!appInitialized){ // Not guarded by lock to speed up operations
            lock.lock();
            try {
                if(!appInitialized) { // Guard from initialization after lock acquire
                    MobileServices.initAds(application.getApplicationContext());

                    installSecurityProvider(application.getApplicationContext());

                    Realm.init(application.getApplicationContext());

                    Amplify.initSharedInstance(application)
                            .setPositiveFeedbackCollectors(new GooglePlayStoreFeedbackCollector())
                            .setCriticalFeedbackCollectors(new LocalNewsEmailFeedbackCollector("feedback@mail.example"))
                            .applyAllDefaultRules();

                    // Picasso downloads through the 5000 ms client and so shares its response
                    // cache. Picasso accepts a singleton only once per process, which this
                    // one-time guard relies on.
                    Picasso.setSingletonInstance(new Picasso.Builder(application.getApplicationContext())
                            .downloader(new OkHttp3Downloader(client))
                            .build());

                    GDPR.getInstance()
                            .init(application)
                            .initLogger(new GDPR.ILogger() {
                                @Override
                                public void debug(String tag, String message) {
                                    MyLog.debugWithTimestamp(String.format("GDPR [%s]", tag), message);
                                }

                                @Override
                                public void error(String tag, String message, Throwable throwable) {
                                    MyLog.errorWithThrowable(String.format("GDPR [%s]", tag), message, throwable);
                                }
                            });

                    VariantUtils.initVariant(application.getApplicationContext());

                    appInitialized = true;
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The location comes from searchLocation, else the singleton's lastLocation, else none is set.
     * When contentUrl is empty, the URL saved under "OldUrl" by an earlier request is sent again.
     */
    public AdRequest buildAdRequest(Context context){
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        if(searchLocation != null)
            adRequestBuilder.setLocation(searchLocation);
        else if(Globals.getInstance(context).lastLocation != null)
            adRequestBuilder.setLocation(Globals.getInstance(context).lastLocation);
        if(contentUrl != null && !contentUrl.isEmpty()) {
            try {
                adRequestBuilder.setContentUrl(contentUrl);
                // Saved only after setContentUrl succeeds, so a URL the builder rejects is not
                // stored.
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString("OldUrl", contentUrl)
                        .apply();
            } catch(Exception ex) {
                // Nothing to do
            }
        }
        else {
            String oldContentUrl = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("OldUrl", null);
            if(oldContentUrl != null && !oldContentUrl.isEmpty()) {
                try {
                    adRequestBuilder.setContentUrl(oldContentUrl);
                } catch(Exception ex) {
                    // Nothing to do
                }
            }
        }
        // Setting "npa" to "1" in the AdMob network extras requests non-personalized ads.
        if(!personalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequestBuilder.build();
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public String[] getServerUrls() {
        return serverUrls;
    }

    public String getStatsUrl() {
        return statsUrl;
    }

    /**
     * Each key is read through MobileServices.getRemoteString. SERVERS_ARRAY must be a non-empty
     * JSON array of strings to replace serverUrls. An empty string, an empty array or a JSON error
     * keeps the current list, because setServerUrls runs only after every element has parsed.
     * STATS_URL and PUSH_URL are then written, with an empty string stored as null.
     */
    public void loadRemoteConfig(Context applicationContext){
        String remoteServersJSON = MobileServices.getRemoteString(applicationContext, "SERVERS_ARRAY");
        if(!"".equals(remoteServersJSON)){
            MyLog.debugWithTimestamp("RemoteConfigSRVRS_ARRAY", "Get String: " + remoteServersJSON);
            try {
                JSONArray serversArray = new JSONArray(remoteServersJSON);
                if(serversArray.length() > 0){
                    String[] newServers = new String[serversArray.length()];
                    for(int i = 0; i < serversArray.length(); i++){
                        newServers[i] = serversArray.getString(i);
                    }
                    setServerUrls(newServers);
                    // String.join needs API 26, so the new list is logged only from that version
                    // on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MyLog.debugWithTimestamp("RemoteConfigSRVRS_ARRAY", "Got new servers array: " + String.join(" ", newServers));
                    }
                }
            } catch (JSONException e) {
                MyLog.debugWithTimestamp("RemoteConfigSRVRS_ARRAY", "JSON Error " + e.getMessage());
                e.printStackTrace();
            }
        }
        else {
            MyLog.debugWithTimestamp("RemoteConfigSRVRS_ARRAY", "Got Default value");
        }

        String statsUrl = MobileServices.getRemoteString(applicationContext, "STATS_URL");
        if("".equals(statsUrl) || "".equals(statsUrl)){
            statsUrl = null;
        }
        setStatsUrl(statsUrl);

        String pushUrl = MobileServices.getRemoteString(applicationContext, "PUSH_URL");
        if("".equals(pushUrl) || "".equals(pushUrl)){
            pushUrl = null;
        }
        setPushUrl(pushUrl);
    }

    /**
     * The resource list is kept if it has at least one element and a non-empty first entry. A
     * missing resource, an empty array or an empty first entry selects defaultServers instead.
     */
    public void loadFallbackServers(Context applicationContext){
        // Fetch default fallback servers from resources - if any
        try {
            serverUrls = applicationContext.getResources().getStringArray(R.array.fallbackServers);
        }
        catch (Exception e) {
            // No servers
            serverUrls = null;
        }
        if(serverUrls == null || serverUrls.length < 1 || serverUrls[0].isEmpty())
            serverUrls = Globals.defaultServers;
    }

    public void setPushUrl(String url) {
        pushUrl = url;
    }

    /**
     * Stores the given array itself; fetchFromServers iterates whichever array is set when it
     * calls getServerUrls.
     */
    public void setServerUrls(String[] urls) {
        serverUrls = urls;
    }

    public void setStatsUrl(String url) {
        statsUrl = url;
    }
}
