package it.lannorio.localnews.Interfaces;

import android.content.res.Configuration;

/**
 * Interface for activity lifecycle methods.
 */
public interface LifeCycleListener {
    /**
     * These mirror the activity callbacks of the same names.
     */
    void onPause();
    void onResume();
    void onConfigurationChanged(Configuration config);
}
