/*
 * Checks how MainActivity finds a place when the device gives no location. A denied permission
 * falls back to an IP lookup; an unknown or failed lookup shows the no-location screen with
 * buttons and saved places; location services switched off bring up a settings dialog whose other
 * button picks a saved place. The tests steer the run with the system properties newsserver.rev,
 * newsserver.down and gms.available, and the @After method clears all three so no setting leaks
 * into the next test.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import it.lannorio.localnews.Activities.AddEditPlaceActivity;
import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.models.Place;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LocationTest extends AppTestBase {
    static final String TERME = "Terme, riapre la piscina termale dopo i lavori", MURA = "Mura, al via il restauro del baluardo San Paolino";

    @After
    public void clearProperties() {
        System.clearProperty("newsserver.rev");
        System.clearProperty("newsserver.down");
        System.clearProperty("gms.available");
    }

    /**
     * Launches without a location, expects the permission request with code 23346, and answers it
     * as denied (-1, the platform's PERMISSION_DENIED).
     */
    MainActivity launchDenied() throws Exception {
        MainActivity activity = launch(null);
        assertEquals(23346, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(23346, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        return activity;
    }

    @Test
    public void deniedPermissionLocatesByIp() throws Exception {
        MainActivity activity = launchDenied();
        waitUntil(() -> texts(activity.contentLayout).contains(TERME));
        // The IP-derived location must be within 1e-4 degrees of the Pisa latitude and must be the
        // one the activity keeps.
        assertEquals(PISA_LAT, activity.lastLocation.getLatitude(), 1e-4);
    }

    @Test
    public void unknownAddressShowsNoLocationScreenWithPlaces() throws Exception {
        // The lookup answers unknown; Lucca is saved first so the no-location screen has a place
        // to list.
        System.setProperty("newsserver.rev", "unknown");
        PlaceManager.getInstance().addPlace(new Place("Lucca", "IT", 43.8429f, 10.5027f));
        MainActivity activity = launchDenied();
        waitUntil(() -> activity.findViewById(R.id.button_location_settings) != null);
        assertTrue(texts(activity.contentLayout).containsAll(java.util.Arrays.asList(
                activity.getString(R.string.no_location_available_message), "Location settings", "Add places", "Lucca")));
        // Each button starts its target: the system location settings, then AddEditPlaceActivity.
        activity.findViewById(R.id.button_location_settings).performClick();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.button_add_places).performClick();
        assertEquals(AddEditPlaceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ListView places = activity.findViewById(R.id.placeslv);
        // Picking the saved place loads news for its coordinates and titles the activity with its
        // name.
        places.performItemClick(places.getChildAt(0), 0, 0);
        waitUntil(() -> texts(activity.contentLayout).contains(MURA));
        assertEquals("Lucca", activity.getTitle());
    }

    @Test
    public void failedIpLookupShowsNoLocationScreen() throws Exception {
        // Only feeds-a.example is down, yet the lookup fails: unlike the news fetch, which falls
        // back to the other server, the IP lookup goes to this one host.
        System.setProperty("newsserver.down", "feeds-a.example");
        MainActivity activity = launchDenied();
        waitUntil(() -> activity.findViewById(R.id.button_location_settings) != null);
    }

    /**
     * Finds a showing AlertDialog by its positive button text rather than taking the latest
     * dialog, since other dialogs may be on screen. It returns null while none is showing, which
     * is what the waits poll on.
     */
    static AlertDialog settingsDialog() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog && "Location settings".equals(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()))
                return (AlertDialog) dialog;
        return null;
    }

    @Test
    public void locationOffOffersSettingsOrASavedPlace() throws Exception {
        // Permission granted but location switched off, with gms.available set, leads the app to
        // offer the settings dialog instead of an IP lookup.
        System.setProperty("gms.available", "true");
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(false);
        PlaceManager.getInstance().addPlace(new Place("Lucca", "IT", 43.8429f, 10.5027f));
        MainActivity activity = launch(null);
        waitUntil(() -> settingsDialog() != null);
        settingsDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Coming back from settings with location still off shows the dialog again; this time the
        // negative button chooses the saved place.
        controller.pause().stop().restart().resume();
        waitUntil(() -> settingsDialog() != null);
        settingsDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        waitUntil(() -> texts(activity.contentLayout).contains(MURA));
        assertEquals("Lucca", activity.getTitle());
    }
}
