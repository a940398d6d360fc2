// Stand-in for Play services' availability check: Play services are missing here unless the system property gms.available is true.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Boolean.getBoolean("gms.available") ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
