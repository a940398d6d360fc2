/*
 * Sets up and posts news notifications. refreshNotifications cancels the periodic job tagged
 * NotificationService. It then registers the push token with the push server, or re-schedules the
 * NotificationJob polling job when there is no push URL or the token fetch fails.
 * notifyPopularArticles queries the servers around the device location and each saved place. It
 * picks the highest-scored article that is neither read nor already notified and hands it to
 * showNotification. showNotification marks that article notified, builds the tap and dismiss
 * intents and posts the notification, downloading the article image first when there is one. The
 * preference keys PUSH_token, PUSH_not and PUSH_time_of_day are shared with Tokens, which writes
 * them.
 */
package it.lannorio.localnews.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.NotifiedItemManager;
import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.Interfaces.GetTokenCallback;
import it.lannorio.localnews.Jobs.NotificationJob;
import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.models.Place;
import it.lannorio.localnews.utils.MyLog;
import it.lannorio.localnews.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Notifications {

    /**
     * Re-registers only when the token, the setting or the time of day differs from what was last
     * saved. The defaults -2 and -200 make the first call always register, because -200 is at
     * least 200 minutes from any time of day. token must be non-null, since equals is called on
     * it.
     */
    static public void registerTokenIfChanged(final Context applicationContext, String token, int notificationSetting) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
        Calendar calendar = Calendar.getInstance();
        // Minutes since midnight, from 0 to 1439. For example, 09:30 gives 570.
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        String lastToken = sp.getString("PUSH_token", null);
        int lastNotificationSetting = sp.getInt("PUSH_not", -2);
        int lastTimeOfDay = sp.getInt("PUSH_time_of_day", -200);
        // A drift of more than 75 minutes counts as a change. Saved 480 (08:00) against 570 gives
        // 90 and re-registers. Across midnight, 1430 against 10 gives 1420 and also re-registers.
        // The saved values are only written after a server response.
        if (!token.equals(lastToken) ||
                lastNotificationSetting != notificationSetting ||
                Math.abs(lastTimeOfDay - timeOfDay) > 75) {
            // token, setting or time of day changed: update record
            Tokens.registerToken(applicationContext, "FCM", token, notificationSetting, lastToken, timeOfDay, sp);
        }
    }

    static public void refreshNotifications(final Context applicationContext) {
        final int lastNotificationSetting = getNotificationSetting(applicationContext);
        final WorkManager workManager = Utils.getWorkManager(applicationContext);
        // Any polling job is cancelled first, so switching to push does not leave it running. It
        // is enqueued again only on the no-push-URL and token-error paths.
        if (workManager != null)
            workManager.cancelAllWorkByTag("NotificationService");
        Globals globals = Globals.getInstance(applicationContext);
        MobileServices mobileService = MobileServices.getInstance(applicationContext);
        if (globals.getPushUrl() != null) {
            mobileService.fetchFcmToken(applicationContext, new GetTokenCallback() {
                @Override
                public void onTokenReceived(String newToken) {
                    // An empty token does nothing at all: no registration and no periodic job.
                    if (!"".equals(newToken)) {
                        registerTokenIfChanged(applicationContext, newToken, lastNotificationSetting);
                    }
                }

                @Override
                public void onTokenError() {
                    // If the token cannot be fetched, the app falls back to polling on the user's
                    // schedule.
                    schedulePeriodicJob(applicationContext, lastNotificationSetting);
                }
            });
        } else {
            schedulePeriodicJob(applicationContext, lastNotificationSetting);
        }
    }


    /**
     * The setting is stored as a string and parsed here. A missing or unparsable value gives 0,
     * which schedulePeriodicJob treats as its 24-hour default. Negative values turn polling off.
     */
    static public int getNotificationSetting(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        int lastNotificationSetting = 0;
        try {
            String lastNotificationSettingStr = sp.getString("NotificationSetting", "0");
            if (lastNotificationSettingStr != null)
                lastNotificationSetting = Integer.parseInt(lastNotificationSettingStr);
        } catch (NumberFormatException e) {
            // ignored
        }
        return lastNotificationSetting;
    }


    /**
     * Input to showNotification. content, mimeType and encoding become intent extras only when
     * non-null. notifyPopularArticles fills only item and placeName.
     */
    static public class JobResult {
        public NewsItem item;
        public String content;
        public String mimeType;
        public Charset encoding;
        /**
         * placeName is null when the article came from the device location, so no placeName extra
         * is added in that case.
         */
        public final String placeName;

        public JobResult(NewsItem item, String placeName, String content, String mimeType, Charset encoding) {
            this.item = item;
            this.content = content;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.placeName = placeName;
        }
    }

    /**
     * Appends every result that has a "score" to scoredItems; results without one are dropped.
     * placeName is null for the device location. A JSON error stops at that point, and items
     * already added are kept. Returns oldestDate lowered to the oldest "date" seen.
     */
    static public long collectScoredArticles(final Context context, ArrayList<NewsItemScored> scoredItems, String placeName, double lat, double lon, boolean isNear, long oldestDate) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String query;
        // The near pass sends the nearby radius as mx. The other pass sends the nearby radius as
        // mn and the near radius as mx.
        if (isNear)
            query = "/pa?lat=" + lat + "&lon=" + lon + "&mx=" + Globals.getNearbyMeters(prefs);
        else
            query = "/pa?lat=" + lat + "&lon=" + lon  + "&mn=" + Globals.getNearbyMeters(prefs) + "&mx=" + Globals.getNearMeters(prefs);

        try {
            String content = Globals.fetchFromServers(context, query);
            // Null or empty content is only logged, and oldestDate comes back unchanged.
            if (content != null && !("".equals(content))) {
                JSONArray results = new JSONArray(content);
                MyLog.debugWithTimestamp("Notifications", "got " + results.length() + " articles from url: " + query);
                for (int i = 0; i < results.length(); i++) {
                    JSONObject item = results.getJSONObject(i);
                    // Dates are compared with a value in seconds, since the caller starts from the
                    // current time divided by 1000. An article dated 1000 seconds earlier lowers
                    // oldestDate by 1000.
                    if (item.has("date")) {
                        long date = item.getLong("date");
                        if (date < oldestDate)
                            oldestDate = date;
                    }
                    // The date check runs first, so unscored items still lower oldestDate.
                    if (item.has("score")) {
                        int score = item.getInt("score");
                        NewsItemScored newsItemScored = new NewsItemScored(placeName, score, item);
                        scoredItems.add(newsItemScored);
                    }
                }
            } else {
                MyLog.debugWithTimestamp("Notifications", "Error or empty data from url: " + query);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oldestDate;
    }

    static public void notifyPopularArticles(final Context applicationContext) {
        MyLog.debugWithTimestamp("NotificationService", "FetchPopularArticlesTask doWork ");
        // The in-memory last location is preferred. The system's last known location is the
        // fallback, and it may also be null.
        Location loc = Globals.getInstance(applicationContext).lastLocation;
        if (loc == null) {
            loc = Globals.getLastKnownLocation(applicationContext);
        }
        // Starts at the current time in epoch seconds. It can only decrease, and it later bounds
        // how far back read items are loaded.
        long oldestDate = new Date().getTime() / 1000;
        OkHttpClient client = Globals.getInstance(applicationContext).client;

        ArrayList<Place> places = PlaceManager.getInstance().getPlaces();

        ArrayList<NewsItemScored> scoredItems = new ArrayList<>();
        MyLog.debugWithTimestamp("NotificationService", "FetchPopularArticlesTask loc:" + loc + " places: " + places.toString());
        // Device-location results use a null place name. Saved places pass their own name so the
        // tap intent can carry it.
        if (loc != null)
            oldestDate = collectScoredArticles(applicationContext, scoredItems, null, loc.getLatitude(), loc.getLongitude(), true, oldestDate);
        for (Place place : places) {
            oldestDate = collectScoredArticles(applicationContext, scoredItems, place.name, place.lat, place.lon, true, oldestDate);
        }
        // The wider query runs only when the near pass produced no scored item at all, from the
        // device location or any place.
        if (scoredItems.size() == 0) {
            if (loc != null)
                oldestDate = collectScoredArticles(applicationContext, scoredItems, null, loc.getLatitude(), loc.getLongitude(), false, oldestDate);
            for (Place place : places) {
                oldestDate = collectScoredArticles(applicationContext, scoredItems, place.name, place.lat, place.lon, false, oldestDate);
            }

        }
        if (scoredItems.size() > 0) {
            ReadItemManager readItemManager = ReadItemManager.getInstance();
            // Converted back to milliseconds for Date. Read items are loaded back to the oldest
            // article date seen in either pass.
            readItemManager.loadReadItems(new Date(oldestDate * 1000));
            NotifiedItemManager notifiedItemManager = NotifiedItemManager.getInstance();

            // Sorts by descending score, so the loop below tries the best article first.
            Collections.sort(scoredItems);
            for (int i = 0; i < scoredItems.size(); i++) {
                JSONObject item = scoredItems.get(i).json;
                if (item.has("link")) {
                    try {
                        String link = item.getString("link");
                        // A null NotifiedItemManager makes every candidate fail this test, so
                        // nothing is sent.
                        if (!readItemManager.isLinkRead(link) && notifiedItemManager !=null && !notifiedItemManager.isNotified(link)) {
                            // Gson maps the JSON fields onto NewsItem by field name.
                            NewsItem ni = Globals.getInstance(applicationContext).gson.fromJson(item.toString(), NewsItem.class);
                            MyLog.debugWithTimestamp("NotificationService", "Send Notification score " + scoredItems.get(i).score + " url " + link);
                            showNotification(applicationContext, new JobResult(ni, scoredItems.get(i).placeName, null, null, null));
                            // At most one notification is posted per run: the highest-scored
                            // eligible article.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // This message is also logged when locations or places exist but no query returned a
            // scored item.
            MyLog.debugWithTimestamp("NotificationService", "FetchPopularArticlesTask no location or places available, exiting");
        }
    }

    static public void showNotification(final Context context, JobResult result) {
        final NewsItem item = result.item;

        NotifiedItemManager itemManager = NotifiedItemManager.getInstance();
        // The item is marked before posting, so it is not picked again even if posting stops
        // later, for example when the NotificationManager is null.
        if (itemManager != null)
            itemManager.markNotified(item);

        MyLog.debugWithTimestamp("NotificationService", "sendNotification " + item.link);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("link", item.link);
        intent.putExtra("title", item.title);
        intent.putExtra("newsfeed", item.newsfeed);
        // ts records the time the intent was built, in milliseconds.
        intent.putExtra("ts", new Date().getTime());
        if (item.mlink != null)
            intent.putExtra("mlink", item.mlink);
        if (result.placeName != null)
            intent.putExtra("placeName", result.placeName);

        if (result.content != null)
            intent.putExtra("content", result.content);
        if (result.mimeType != null)
            intent.putExtra("mimetype", result.mimeType);
        if (result.encoding != null)
            intent.putExtra("charset", result.encoding.name());
        intent.putExtra("SOURCE", "notification");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code comes from the current milliseconds cast to int, so each notification
        // gets its own PendingIntent and does not reuse an earlier one with different extras.
        PendingIntent pi = PendingIntent.getActivity(context, (int) new Date().getTime(),
                intent, PendingIntent.FLAG_ONE_SHOT);

        // this is needed by posting notifications >= Android 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationJob.createNotificationChannel(context);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The saved value and both fallbacks are color resource ids, because the result goes
        // through ContextCompat.getColor.
        int primaryDarkColor = sp.getInt("ThemePrimaryDarkColor", -1);
        if (primaryDarkColor <= -1) {
            TypedValue typedValue = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true))
                primaryDarkColor = typedValue.resourceId;
            else
                primaryDarkColor = R.color.primary;
        }
        String newsfeed = item.newsfeed;
        // When the feed name is missing or empty, the title is also used as the heading.
        if (newsfeed == null || newsfeed.isEmpty())
            newsfeed = item.title.toString();
        final String signature = newsfeed;
        // The delete intent copies every extra of the tap intent, so NotificationCancelService
        // receives the same link, title and feed.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "popular_article")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(signature)
                .setContentText(item.title)
                .setAutoCancel(true)  //dismisses the notification on click
                .setContentIntent(pi)
                .setDeleteIntent(PendingIntent.getService(context, (int) new Date().getTime(),
                        new Intent(context, NotificationCancelService.class).putExtras(intent), PendingIntent.FLAG_ONE_SHOT))
                .setColor(ContextCompat.getColor(context, primaryDarkColor));
        // The time-based id keeps each notification separate instead of replacing the previous
        // one.
        final int notificationId = (int) new Date().getTime();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            MobileServices.logMessage("Notify Manager is null");
            return;
        }

        // Only http and https image URLs are fetched. Any other value skips straight to the
        // text-style notification at the end.
        if (item.img != null && (item.img.startsWith("http://") || item.img.startsWith("https://"))) {
            Request request = null;
            try {
                // Building the request throws for a malformed URL. request then stays null and the
                // text fallback below is used.
                request = new Request.Builder().url(item.img).build();
            } catch (Exception ex) {
                MyLog.errorWithThrowable("Notifications", "Img url error ", ex);

            }
            if (request != null) {
                // A copy of the shared client with a 3-second call timeout, so a slow image cannot
                // hold the notification back for long.
                OkHttpClient httpClient =
                        Globals.getInstance(context).
                                client.newBuilder().
                                callTimeout(3, TimeUnit.SECONDS).
                                build();
                // The download is asynchronous. The notification is posted from the callback, and
                // the method returns right away.
                httpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure or timeout, the notification is still posted, with
                        // the launcher icon and the title as big text.
                        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher)).
                                setStyle(new NotificationCompat.BigTextStyle()
                                        .setBigContentTitle(signature)
                                        .bigText(item.title));
                        notificationManager.notify(notificationId, builder.build());

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Bitmap bitmap = null;
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                try {
                                    InputStream in = body.byteStream();
                                    bitmap = BitmapFactory.decodeStream(in);
                                } catch (OutOfMemoryError error) {
                                    // ignored
                                }

                            }
                        }
                        // The response is closed before posting, on every path through this
                        // callback.
                        response.close();
                        // A decoded image becomes both the large icon and the expanded picture.
                        // The large icon is hidden while the notification is expanded.
                        if (bitmap != null)
                            builder.setLargeIcon(bitmap).setStyle(
                                    new NotificationCompat.BigPictureStyle()
                                            .bigPicture(bitmap)
                                            .bigLargeIcon(null)
                                            .setBigContentTitle(signature)
                            );
                        else
                            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.mipmap.ic_launcher)).
                                    setStyle(new NotificationCompat.BigTextStyle()
                                            .setBigContentTitle(signature)
                                            .bigText(item.title));

                        notificationManager.notify(notificationId, builder.build());
                    }
                });
                return;
            }
        }
        // Used when there is no usable image URL: the launcher icon with the title as big text.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher)).
                setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(signature)
                        .bigText(item.title));
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * hoursSchedule is the parsed notification setting. A negative value schedules nothing. 4, 8,
     * 12, 24 and 48 are used as given, and any other value, including the default 0, runs every 24
     * hours.
     */
    static public void schedulePeriodicJob(Context applicationContext, int hoursSchedule) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        final WorkManager workManager = Utils.getWorkManager(applicationContext);
        // Without a WorkManager, nothing is scheduled, even for a valid schedule.
        if (workManager == null) return;
        if (hoursSchedule < 0)
            return;

        switch (hoursSchedule) {
            case 4:
            case 8:
            case 12:
            case 24:
            case 48:
                // The 1-hour flex lets each run happen within the last hour of its period, and
                // only when a network connection is up.
                workManager.enqueue(
                        new PeriodicWorkRequest.Builder(NotificationJob.class, hoursSchedule, TimeUnit.HOURS, 1, TimeUnit.HOURS)
                                .setConstraints(constraints)
                                .addTag("NotificationService")
                                .build()
                );
                break;
            default:
                workManager.enqueue(
                        new PeriodicWorkRequest.Builder(NotificationJob.class, 24, TimeUnit.HOURS, 1, TimeUnit.HOURS)
                                .setConstraints(constraints)
                                .addTag("NotificationService")
                                .build()
                );
        }

    }
}
