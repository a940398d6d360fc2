/*
 * Runs the background popular-article check end to end under Robolectric and inspects the
 * notifications it posts. The helpers read every notification from the shadowed
 * NotificationManager, find one by its body text, and pull the bodies that NewsServer recorded for
 * a URL prefix. runJob stores a last known location in the default preferences, enqueues
 * NotificationJob once through WorkManager, then waits for a given total of notifications. Nothing
 * clears posted notifications within a test, so each expected count includes the ones posted
 * before it.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.work.OneTimeWorkRequest;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.NotifiedItemManager;
import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.Jobs.NotificationJob;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.models.Place;
import it.lannorio.localnews.notifications.NotificationCancelService;
import it.lannorio.localnews.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PopularNotificationTest extends AppTestBase {
    /**
     * Body texts of the two articles the tests expect. Notifications are told apart by these
     * strings, not by their position.
     */
    static final String MURA = "Mura, al via il restauro del baluardo San Paolino", TERME = "Terme, riapre la piscina termale dopo i lavori";

    /**
     * Returns every notification currently posted, read from the shadow of the system
     * NotificationManager. Callers poll its size to tell when a job has finished posting.
     */
    static List<Notification> notes() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the first notification whose EXTRA_TEXT equals text, or null when none does.
     * Matching by body keeps the assertions independent of posting order.
     */
    static Notification note(String text) {
        return notes().stream().filter(n -> text.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().orElse(null);
    }

    static List<String> posts(String prefix) {
        // Each POSTS entry is read as the URL, one space, then the body, and only the body is
        // kept. The space appended to the prefix stops a longer URL that merely starts with the
        // prefix from matching.
        return NewsServer.POSTS.stream().filter(p -> p.startsWith(prefix + " ")).map(p -> p.substring(prefix.length() + 1)).collect(Collectors.toList());
    }

    /** The job run once through WorkManager, as a previous run left the location in the settings. */
    static void runJob(double lat, double lon, int expected) throws Exception {
        // The coordinates are narrowed to floats under lastLat and lastLon. commit writes them
        // synchronously, so they are stored before the job is enqueued.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putFloat("lastLat", (float) lat).putFloat("lastLon", (float) lon).commit();
        Utils.getWorkManager(context()).enqueue(new OneTimeWorkRequest.Builder(NotificationJob.class).build());
        // The count must be equal, not just at least the expected value, so an extra notification
        // keeps the wait from succeeding.
        waitUntil(() -> notes().size() == expected);
    }

    @Test
    public void drawerTestItemNotifiesBestUnnotifiedArticleAndTapOpensIt() throws Exception {
        MainActivity activity = launch(location(PISA_LAT, PISA_LON));
        // Waits until the feed shows TERME, so articles have loaded before the drawer test entry
        // is used.
        waitUntil(() -> texts(activity.contentLayout).contains(TERME));
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Each tap of the test entry posts one notification for the best article not yet notified:
        // the first tap gives MURA and the second gives TERME.
        drawer.getMenu().performIdentifierAction(R.id.nav_test, 0);
        waitUntil(() -> notes().size() == 1);
        Notification first = note(MURA);
        assertEquals("Eco di Lucca", first.extras.getString(Notification.EXTRA_TITLE));
        // The template extra shows that the notification was built with BigPictureStyle.
        assertEquals(Notification.BigPictureStyle.class.getName(), first.extras.getString(Notification.EXTRA_TEMPLATE));
        drawer.getMenu().performIdentifierAction(R.id.nav_test, 0);
        waitUntil(() -> notes().size() == 2);
        assertEquals("Notizie San Giuliano", note(TERME).extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent only records the activity start in Robolectric. The test
        // fetches that intent and hands it to the running activity as a new intent, as a tap would
        // while the app is open.
        first.contentIntent.send();
        Intent started = shadowOf((Application) context()).getNextStartedActivity();
        controller.newIntent(started);
        assertTrue(activity.inArticleMode);
        assertEquals("https://www.ecodilucca.example/citta/mura-restauro", Globals.getInstance(context()).readArticleView.item.link);
        assertEquals("Eco di Lucca", activity.getTitle().toString());
    }

    @Test
    public void readArticleIsSkippedInANewProcess() throws Exception {
        // Marks MURA read with a date 50 minutes in the past.
        NewsItem mura = new NewsItem();
        mura.link = "https://www.ecodilucca.example/citta/mura-restauro";
        mura.date = new java.util.Date(System.currentTimeMillis() - 50 * 60000);
        ReadItemManager.getInstance().markRead(mura);
        // Dropping the singleton makes the job rebuild the read list from storage, as it would in
        // a fresh process. The job then notifies only TERME.
        ReadItemManager.instance = null;
        runJob(PISA_LAT, PISA_LON, 1);
        assertEquals(TERME, notes().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void widerRingOnlyWhenNothingIsNearAndSavedPlacesAreAsked() throws Exception {
        runJob(42.7635, 11.1124, 1); // Grosseto: only Siena, 64 km away, in the wider ring
        assertEquals("Siena Web", notes().get(0).extras.getString(Notification.EXTRA_TITLE));
        // After a saved place is added, the next run also looks around Lucca, posts a second
        // notification for MURA, and puts the place name in its open intent.
        PlaceManager.getInstance().addPlace(new Place("Lucca", "IT", 43.8429f, 10.5027f));
        runJob(42.7635, 11.1124, 2);
        // getSavedIntent reads the intent wrapped by the PendingIntent without sending it.
        Intent open = shadowOf(note(MURA).contentIntent).getSavedIntent();
        assertEquals("Lucca", open.getStringExtra("placeName"));
    }

    @Test
    public void dismissalIsLoggedAndPostedToStats() throws Exception {
        runJob(PISA_LAT, PISA_LON, 1);
        Intent dismissed = shadowOf(notes().get(0).deleteIntent).getSavedIntent();
        assertEquals(NotificationCancelService.class.getName(), dismissed.getComponent().getClassName());
        // The dismissal intent is fed straight to the service, as if the user had swiped the
        // notification away.
        Robolectric.buildService(NotificationCancelService.class, dismissed).create().startCommand(0, 1);
        waitUntil(() -> posts("https://stats.example/as").size() == 1);
        assertTrue(posts("https://stats.example/as").get(0).contains("\"action\":\"ncancel\""));
        // The link is compared with every slash written as \/ because the posted JSON escapes
        // slashes.
        assertTrue(posts("https://stats.example/as").get(0).contains(dismissed.getStringExtra("link").replace("/", "\\/")));
        assertTrue(FirebaseAnalytics.events.stream().anyMatch(e -> e.first.equals("My_Notif_Cancel") && dismissed.getStringExtra("title").equals(e.second.getString("item_name"))));
    }
}
