/*
 * Application subclass that may install MultiDex by reflection in attachBaseContext. In onCreate
 * it initialises the Globals singleton and ads, then starts a remote config fetch and activation
 * whose completion goes to a FirebaseRemoteConfigListener holding this application.
 */
package it.lannorio.localnews;

import android.app.Application;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import it.lannorio.localnews.utils.MyLog;

public class LocalNewsApp extends Application {
    /**
     * Prefers the androidx MultiDex class, else the support-library one, and calls its static
     * install method with this application; any failure is only printed.
     */
    public void installMultiDex(){
        MyLog.debugWithTimestamp("LocalNewsApp", "Starting Multi dex");
        try {
            Class multiDex;
            try{
                multiDex = Class.forName("androidx.multidex.MultiDex");
            }
            catch (ClassNotFoundException ex){
                multiDex = Class.forName("android.support.multidex.MultiDex");
            }
            multiDex.getMethod("install", Context.class).invoke(null, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // DEBUG is read by reflection. A missing BuildConfig class installs MultiDex and returns,
        // and a true value installs it. Access or field errors leave the value null, so nothing is
        // installed.
        if(!ApiUtils.isAdsDisabled(this)) {
            Boolean debugBuild = null;
            try {
                debugBuild = (Boolean) Class.forName(BuildConfig.class.getName()).getField("DEBUG").get(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                MyLog.debugWithTimestamp("LocalNewsApp", "Debug build detected by missing class, loading multi dex");
                installMultiDex();
                return;
            }
            if (debugBuild != null && debugBuild) {
                MyLog.debugWithTimestamp("LocalNewsApp", "Debug build detected, loading multi dex");
                installMultiDex();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Globals.getInstance(getApplicationContext()).init(this);

        // Runs after Globals.init, which has already called initAds once.
        MobileServices.initAds(getApplicationContext());

        FirebaseRemoteConfigListener remoteConfigListener = new FirebaseRemoteConfigListener();
        remoteConfigListener.application = this;
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(remoteConfigListener);
    }
}
