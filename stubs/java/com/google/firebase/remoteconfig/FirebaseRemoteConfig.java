// Stand-in for Firebase Remote Config: fetches the values from the properties file named by the system property remoteconfig.file.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private volatile Properties active = new Properties();
    private volatile int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** The task's result tells whether the fetched values differ from the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        // The file is read on every call, while Firebase serves cached values until its fetch
        // interval, twelve hours by default, has passed.
        String file = System.getProperty("remoteconfig.file");
        Properties fetched = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file == null ? "" : file), StandardCharsets.UTF_8)) {
            fetched.load(in);
        } catch (IOException e) {
            lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(active);
        active = fetched;
        lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
        return Tasks.forResult(changed);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> lastFetchStatus;
    }

    public String getString(String key) {
        return active.getProperty(key, "");
    }
}
