package it.lannorio.localnews.Jobs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.lannorio.localnews.R;
import it.lannorio.localnews.notifications.Notifications;

/**
 *  This class is handled by the workmanager.
 *  <p>
 *      It's used to notify the user of popular articles.
 *  </p>
 */
public class NotificationJob  extends Worker {

    /**
     * Notification Job class constructor.
     * @param context The current context.
     * @param workerParams the job parameters.
     */
    public NotificationJob(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * This method is called when the job runs, it starts the notification process via the class
     * Notifications.
     * @return The result of the work.
     */
    @Override
    public ListenableWorker.Result doWork() {
        // WorkManager runs doWork() on a background thread, so this call may block.
        Notifications.notifyPopularArticles(getApplicationContext());

        return ListenableWorker.Result.success();
    }

    /**
     * Creates the notification channel.
     * @param context The current context.
     */
    public static void createNotificationChannel(Context context) {
        // NotificationChannel exists only from API 26, so call this only on such devices.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence name = context.getString(R.string.notification_channel_name);
        String description = context.getString(R.string.notification_channel_description);
        // The id must match the channel used when notifications are posted. Creating a channel
        // again with an existing id leaves settings the user changed untouched.
        NotificationChannel channel = new NotificationChannel("popular_article", name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.CYAN);
        channel.enableVibration(false);

        // getSystemService may return null. In that case no channel is created.
        if(nm != null) {
            nm.createNotificationChannel(channel);
        }
    }
}
