/*
 * Tests push registration and handling through FCMService. The gms.available system property
 * switches Play services on or off. One test follows a token from registration through a
 * popular-article message to a token renewal. Another checks that an unchanged token is posted
 * again only after the stored time of day has drifted far enough. The last checks that, without
 * Play services, only the frequency setting decides the period of the WorkManager job tagged
 * NotificationService.
 */
package it.lannorio.localnews;

import static it.lannorio.localnews.PopularNotificationTest.note;
import static it.lannorio.localnews.PopularNotificationTest.notes;
import static it.lannorio.localnews.PopularNotificationTest.posts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.FirebaseMessaging;

import it.lannorio.localnews.notifications.Notifications;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestBase {
    SharedPreferences prefs;

    @Before
    public void before() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(context());
    }

    /**
     * Clears the property after each test, so a test that turns Play services on does not affect
     * the next one.
     */
    @After
    public void noPlayServices() {
        System.clearProperty("gms.available");
    }

    /**
     * Builds, creates and starts the messaging service with one intent and returns the instance,
     * so callers can check whether it stopped itself.
     */
    static FCMService deliver(Intent intent) {
        return Robolectric.buildService(FCMService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void tokenIsRegisteredAndAMessageRunsThePopularCheck() throws Exception {
        // Set before launch so the app finds Play services at start and registers its token.
        System.setProperty("gms.available", "true");
        launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> prefs.getString("PUSH_token", null) != null);
        JSONObject reg = new JSONObject(posts("https://push.example/token").get(0));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, reg.getString("token"));
        assertEquals(0, reg.getInt("not"));
        assertEquals("en", reg.getString("lang"));
        assertEquals(Build.MODEL, reg.getString("model"));
        assertEquals(Build.MANUFACTURER, reg.getString("manu"));

        // A data message with action check_popular_art runs the same popular check as the job. It
        // posts one notification plus a further post to the token URL that contains "REC".
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "server").putExtra("action", "check_popular_art"));
        waitUntil(() -> notes().size() == 1 && posts("https://push.example/token").stream().anyMatch(p -> p.contains("\"REC\"")));
        assertEquals("Eco di Lucca", note(PopularNotificationTest.MURA).extras.getString(Notification.EXTRA_TITLE));

        // A NEW_TOKEN intent replaces the stored token, and the renewal post carries the previous
        // token under oldtoken.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        waitUntil(() -> "token-2".equals(prefs.getString("PUSH_token", null)));
        JSONObject renewed = new JSONObject(posts("https://push.example/token").stream().filter(p -> p.contains("token-2")).findFirst().get());
        assertEquals(token, renewed.getString("oldtoken"));
    }

    @Test
    public void sameTokenIsRegisteredAgainOnlyAfterA75MinuteDrift() throws Exception {
        idle();
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Same token and same PUSH_not, with the last registration stored 70 minutes earlier in
        // minutes since midnight: the service posts nothing and stops itself.
        prefs.edit().putString("PUSH_token", "token-1").putInt("PUSH_not", 0).putInt("PUSH_time_of_day", minutes - 70).commit();
        FCMService first = deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        // The test also waits for the HTTP dispatcher to go idle, so the zero-post check does not
        // run while a request is still in flight.
        waitUntil(() -> shadowOf(first).isStoppedBySelf() && Globals.getInstance(context()).client.dispatcher().runningCallsCount() == 0);
        assertEquals(0, posts("https://push.example/token").size());
        // At 76 minutes the drift passes the 75-minute limit, so the unchanged token is posted
        // exactly once.
        prefs.edit().putInt("PUSH_time_of_day", minutes - 76).commit();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        waitUntil(() -> posts("https://push.example/token").size() > 0);
        assertEquals(1, posts("https://push.example/token").size());
    }

    @Test
    public void withoutPlayServicesThePeriodicJobFollowsTheFrequency() throws Exception {
        idle();
        // Each pair is a stored setting and the expected period in hours, or null for no job. For
        // example, "5" gives a 24-hour job and "-1" gives none.
        String[][] cases = {{"8", "8"}, {"5", "24"}, {"-1", null}};
        for (String[] c : cases) {
            prefs.edit().putString("NotificationSetting", c[0]).commit();
            Notifications.refreshNotifications(context());
            List<Long> periods = new ArrayList<>();
            for (WorkInfo info : WorkManager.getInstance(context()).getWorkInfosByTag("NotificationService").get())
                if (info.getState() == WorkInfo.State.ENQUEUED)
                    periods.add(CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(context()).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).intervalDuration).get());
            // The setting is the assertion message. For "8" the expected list is [28800000]
            // milliseconds.
            assertEquals(c[0], c[1] == null ? List.of() : List.of(TimeUnit.HOURS.toMillis(Long.parseLong(c[1]))), periods);
        }
    }
}
