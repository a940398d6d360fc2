// Stand-in for the fused location provider: serves the platform LocationManager's gps and network fixes.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager lm;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return Tasks.forResult(location != null ? location : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
    }

    /** Reports availability first, then each fix of the enabled providers; a null looper means the caller's. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) looper = Looper.myLooper();
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        boolean available = false;
        // Providers are checked once here, so one enabled later sends nothing, while the fused
        // provider starts delivering and reports the new availability.
        for (String provider : providers) {
            if (lm.isProviderEnabled(provider)) {
                available = true;
                // The request's priority is dropped; only its interval reaches the platform
                // provider.
                lm.requestLocationUpdates(provider, request.interval, 0, listener, looper);
            }
        }
        final LocationAvailability availability = new LocationAvailability(available);
        new Handler(looper).post(() -> callback.onLocationAvailability(availability));
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) lm.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
