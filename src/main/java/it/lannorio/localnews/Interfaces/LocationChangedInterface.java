package it.lannorio.localnews.Interfaces;

import android.location.Location;

/**
 * Interface for location listener.
 */
public interface LocationChangedInterface {
    /**
     * loc is the new android.location.Location that was reported.
     */
    void onLocationChanged(Location loc);
}
