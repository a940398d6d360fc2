// Stand-in for Firebase Analytics: prints each event and keeps it in memory, nothing is uploaded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public final class FirebaseAnalytics {
    public static final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * No name or parameter checks here, unlike Firebase, which drops invalid events.
     */
    public void logEvent(String name, Bundle params) {
        System.out.println("FirebaseAnalytics event " + name + " " + params);
        events.add(Pair.create(name, params));
    }
}
