// Stand-in for Firebase core: keeps the initialised apps in memory.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    /**
     * Each call adds one; Firebase reuses the default.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        FirebaseApp app = new FirebaseApp();
        apps.add(app);
        return app;
    }
}
