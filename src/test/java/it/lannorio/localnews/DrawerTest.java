/*
 * Robolectric tests for the main screen's navigation drawer. Each test launches MainActivity at
 * the Pisa coordinates, fires drawer items through the NavigationView menu, and checks the
 * intents, dialogs, toasts, log lines and process exit that follow. select, pressBack and addApp
 * drive the activity and fake installed apps in the shadow package manager. Order matters in the
 * contact checks: addApp replaces a package's filter, so re-adding com.mail.one without a category
 * turns the single default mail app into one of two ordinary candidates.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.utils.Utils;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTestBase {
    /**
     * Performs the menu item's action directly, so the drawer need not be open, then idles so work
     * posted by the action can run before the caller reads started activities or dialogs.
     */
    private static void select(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void pressBack(Activity activity) {
        // The platform's Activity treats back as pressed only on a key-up that follows a tracked
        // key-down, so both events are sent, in this order.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Installs an app whose activity answers the filter: a mail app (scheme mailto) or a launcher entry. */
    private static ComponentName addApp(String pkg, String action, String category) {
        // The shadow package manager decides which of these fake activities an intent resolves to,
        // which in turn decides whether the app starts an intent directly, wraps it in a chooser
        // or shows its own list.
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Only send filters get the mailto scheme, so an ACTION_SENDTO intent with a mailto: URI
        // resolves here; launcher entries match without any data.
        if (action.equals(Intent.ACTION_SENDTO))
            filter.addDataScheme("mailto");
        // A null category leaves the filter without CATEGORY_DEFAULT, which the contact test uses
        // to model a mail app that is not a default handler.
        if (category != null)
            filter.addCategory(category);
        pm.addActivityIfNotPresent(component);
        // Clearing first makes a repeated call for the same package replace its filter rather than
        // add a second one.
        pm.clearIntentFilterForActivity(component);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    @Test
    public void drawerActionsStartTheirIntents() throws Exception {
        MainActivity main = launch(location(PISA_LAT, PISA_LON));
        ShadowActivity shadow = shadowOf(main);

        // Without any matching app the app falls back to the platform chooser, which carries the
        // real mail intent inside EXTRA_INTENT.
        select(main, R.id.nav_contact); // no mail app: the system chooser
        Intent chosen = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chosen.getAction());
        assertEquals("contact@app.example", chosen.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With exactly one default-category mail app, the mail intent is started straight at that
        // component instead of through a chooser.
        addApp("com.mail.one", Intent.ACTION_SENDTO, Intent.CATEGORY_DEFAULT);
        select(main, R.id.nav_contact);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(new ComponentName("com.mail.one", "com.mail.one.Main"), mail.getComponent());
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Contact form for Local News", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must name the app, version, device model, OS and the search location; the
        // location text is fixed by the launched coordinates, so this pins both its format and its
        // precision.
        for (String detail : new String[]{"Local News", "Appver:1.0 (1)", "Model:ROBOLECTRIC", "Android:", "loc: 43.723,10.3966"})
            assertTrue(body, body.contains(detail));

        addApp("com.mail.one", Intent.ACTION_SENDTO, null); // no default mail app: the user picks one
        addApp("com.mail.two", Intent.ACTION_SENDTO, null);
        select(main, R.id.nav_contact);
        // Two non-default candidates bring up the app's own AlertDialog listing both; clicking
        // position 1 must start the second app, com.mail.two.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getCount());
        chooser.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("com.mail.two", shadow.getNextStartedActivity().getComponent().getPackageName());

        select(main, R.id.nav_invite_friends);
        // Invites are started for a result; returning RESULT_OK with the ids extra must log one
        // line per invitation id, here inv42.
        ShadowActivity.IntentForResult invite = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
        assertEquals(main.getString(R.string.invitation_title), invite.intent.getStringExtra("com.google.android.gms.appinvite.TITLE"));
        shadow.receiveResult(invite.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"inv42"}));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("onActivityResult: sent invitation inv42")));

        select(main, R.id.nav_app_web_page);
        assertEquals("https://app.example", shadow.getNextStartedActivity().getDataString());

        // Only the first promotion slot is shown; its title and target depend on whether the
        // promoted package has a launcher activity installed.
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_promote_app_1).isVisible());
        assertFalse(menu.findItem(R.id.nav_promote_app_2).isVisible());
        assertEquals("Get our other app", menu.findItem(R.id.nav_promote_app_1).getTitle());
        // Not installed yet, so the item opens a store page for it.lannorio.promoted1 with an
        // in-app cross-promotion referrer.
        select(main, R.id.nav_promote_app_1);
        assertEquals("https://play.google.com/store/apps/details?id=it.lannorio.promoted1&referrer=utm_medium%3DinappCross%26utm_source%3DLocal News",
                shadow.getNextStartedActivity().getDataString());
        ComponentName launcher = addApp("it.lannorio.promoted1", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // The title changes only after this stop, restart and resume pass, so the menu is
        // refreshed during the lifecycle rather than when the package appears.
        controller.pause().stop().restart().resume();
        assertEquals("Open our other app", menu.findItem(R.id.nav_promote_app_1).getTitle());
        select(main, R.id.nav_promote_app_1);
        assertEquals(launcher, shadow.getNextStartedActivity().getComponent());
    }

    @Test
    public void backClosesDrawerThenAsksThenExits() throws Exception {
        // The drawer is opened without animation, but the back press closes it with one.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a touchscreen: no focused tab row takes the back key
        MainActivity main = launch(location(PISA_LAT, PISA_LON));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(main.findViewById(R.id.navigation_view), false);
        pressBack(main);
        // 60 frames of 16 ms each, close to one second, with computeScroll called each frame so
        // the closing animation can settle.
        for (int frame = 0; frame < 60; frame++) { // the frames that draw the closing drawer
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.navigation_view)));
        // The first back press only closes the drawer and shows no exit toast.
        assertEquals(0, ShadowToast.shownToastCount());
        // The second back press asks for confirmation with a toast and leaves the activity
        // running; the third finishes it.
        pressBack(main);
        assertEquals(main.getString(R.string.exitConfirmationToast), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitFinishesAndEndsTheProcess() throws Exception {
        MainActivity main = launch(location(PISA_LAT, PISA_LON));
        SecurityManager previous = System.getSecurityManager();
        // A temporary security manager lets every permission check through but turns System.exit
        // into a SecurityException carrying the status, so the test survives the exit and can read
        // the code.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            select(main, R.id.nav_logout);
            // Reached only if the logout item returned without calling System.exit.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so later tests run under the previous manager even if an
            // assertion fails.
            System.setSecurityManager(previous);
        }
        // finish had been called before the exit attempt, since the exception stopped everything
        // after it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void promotedAppFilterMatchesCountryOrLanguageLists() {
        assertTrue(Utils.matchesFilter("IT", "it", "", "en,it"));
        assertTrue(Utils.matchesFilter("IT", "de", "FR,it", null));
        assertTrue(Utils.matchesFilter("CH", "de", "de_ch", ""));
        assertFalse(Utils.matchesFilter("CH", "fr", "de_CH", "de"));
        // Entries are split on commas without trimming, so " IT" and " it" match nothing. Null
        // lists, as in the last case, match nothing either.
        assertFalse(Utils.matchesFilter("IT", "it", "FR, IT", "en, it"));
        assertFalse(Utils.matchesFilter("IT", "it", null, null));
    }
}
