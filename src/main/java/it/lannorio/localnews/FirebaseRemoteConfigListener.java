/*
 * Handles the completion of a remote config fetch-and-activate task. It logs the outcome to the
 * debug log and Crashlytics, then reloads Globals from remote config and refreshes notifications,
 * whether or not the fetch succeeded. The application field must be set before onComplete runs.
 */
package it.lannorio.localnews;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.lannorio.localnews.notifications.Notifications;
import it.lannorio.localnews.utils.MyLog;

class FirebaseRemoteConfigListener implements OnCompleteListener<Boolean> {
     public LocalNewsApp application;

     @Override
     public void onComplete (Task<Boolean> task) {
            FirebaseCrashlytics fabric = FirebaseCrashlytics.getInstance();
            try {
                if (task.isSuccessful()) {
                    MyLog.debugWithTimestamp("FirebaseRemoteConfig", "FetchAndActivate completed, updated: " + String.valueOf(task.getResult()));
                    fabric.log("WARN: FirebaseRemoteConfigFetchAndActivate completed, updated: " + String.valueOf(task.getResult()));
                } else {
                    MyLog.debugWithTimestamp("FirebaseRemoteConfig", "FetchAndActivate completed task not successful");
                    fabric.log("WARN: FirebaseRemoteConfigFetchAndActivate completed task not succesful");
                }
                // Runs after both branches, so settings and notifications are reloaded even when
                // the task reports failure.
                Globals globals = Globals.getInstance(this.application.getApplicationContext());
                globals.loadRemoteConfig(this.application.getApplicationContext());
                Notifications.refreshNotifications(this.application.getApplicationContext());

            } catch (Throwable t) {
                fabric.log("FirebaseRemoteConfig crashed ");
                fabric.log(t.getMessage()!=null?t.getMessage():"Null message");
            }
    }

}
