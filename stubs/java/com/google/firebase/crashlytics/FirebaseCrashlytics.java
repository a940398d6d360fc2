// Stand-in for Firebase Crashlytics: prints log lines and recorded exceptions, nothing is uploaded.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        System.out.println("Crashlytics: " + message);
    }

    /**
     * Prints no stack trace, which Crashlytics records.
     */
    public void recordException(Throwable throwable) {
        System.out.println("Crashlytics exception: " + throwable);
    }
}
