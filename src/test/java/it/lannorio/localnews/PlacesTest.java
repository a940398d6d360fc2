/*
 * Checks saved places end to end. The drawer's add-place item starts AddEditPlaceActivity for a
 * result; a place found by search or picked from the saved list comes back to MainActivity, which
 * puts it in the drawer and loads its news, and deleting it hides the drawer entry. Results are
 * passed between the two activities by hand: openPlaces builds the places activity from the
 * captured request, and returnResult hands its result code and intent back to MainActivity, so the
 * two are used in pairs with placesIntent linking them.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.localnews.Activities.AddEditPlaceActivity;
import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.models.Place;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PlacesTest extends AppTestBase {
    /**
     * Intent of the latest places request, kept so returnResult can answer that request.
     */
    Intent placesIntent;

    static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
    }

    /** Opens AddEditPlaceActivity through the drawer's "add place" item. */
    AddEditPlaceActivity openPlaces(MainActivity main) {
        drawer(main).performIdentifierAction(R.id.nav_add_place, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Pins the request code the drawer item uses, 44889.
        assertEquals(44889, started.requestCode);
        placesIntent = started.intent;
        // setup takes the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(AddEditPlaceActivity.class, started.intent).setup().get();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void returnResult(MainActivity main, AddEditPlaceActivity places) {
        // The places activity must already have set its result and finished.
        assertTrue(places.isFinishing());
        shadowOf(main).receiveResult(placesIntent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();
    }

    static View savedRow(AddEditPlaceActivity places) {
        ListView saved = places.findViewById(R.id.placeslistView);
        // Callers expect exactly one saved place and act on its row.
        assertEquals(1, saved.getAdapter().getCount());
        return saved.getChildAt(0);
    }

    @Test
    public void placeAddedThroughSearchOpensItsNewsAndDeleteRemovesIt() throws Exception {
        MainActivity main = launch(location(NAPOLI_LAT, NAPOLI_LON));
        AddEditPlaceActivity places = openPlaces(main);
        EditText search = places.findViewById(R.id.editText);
        Button button = places.findViewById(R.id.button2);
        // A single letter padded with spaces keeps the search button disabled while two letters
        // enable it, so the query is trimmed and needs at least two characters.
        search.setText(" p ");
        assertFalse(button.isEnabled());
        search.setText("lu");
        assertTrue(button.isEnabled());
        button.performClick();
        ListView found = places.findViewById(R.id.addPlacelistView);
        waitUntil(() -> found.getAdapter() != null);
        assertEquals("Lucca, Toscana, Italia", found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        confirm();
        // A chosen place comes back with result code 11211 and its name in the "place" extra.
        assertEquals(11211, shadowOf(places).getResultCode());
        assertEquals("Lucca", shadowOf(places).getResultIntent().getStringExtra("place"));
        returnResult(main, places);
        // The first saved place fills drawer slot nav_place_0.
        assertEquals("Lucca", drawer(main).findItem(R.id.nav_place_0).getTitle());
        assertTrue(drawer(main).findItem(R.id.nav_place_0).isVisible());
        String lucca = "Mura, al via il restauro del baluardo San Paolino";
        waitUntil(() -> "Lucca".equals(main.getTitle()) && texts(main.contentLayout).contains(lucca));
        // Switching to nearby news and back to the place's drawer entry must load the place's
        // articles again.
        drawer(main).performIdentifierAction(R.id.nav_news, 0);
        waitUntil(() -> !texts(main.contentLayout).contains(lucca));
        drawer(main).performIdentifierAction(R.id.nav_place_0, 0);
        waitUntil(() -> texts(main.contentLayout).contains(lucca));
        drawer(main).performIdentifierAction(R.id.nav_news, 0);
        places = openPlaces(main);
        // Tapping a saved row also returns the place as a result, reopening Lucca's news.
        savedRow(places).performClick();
        returnResult(main, places);
        assertTrue("Lucca".equals(main.getTitle()) && texts(main.contentLayout).contains(lucca));

        places = openPlaces(main);
        View row = savedRow(places);
        assertEquals("Lucca", ((TextView) row.findViewById(R.id.place_name)).getText().toString());
        row.findViewById(R.id.delete_btn).performClick();
        confirm();
        returnResult(main, places);
        // After deletion the drawer slot is hidden, not removed.
        assertFalse(drawer(main).findItem(R.id.nav_place_0).isVisible());
        places = openPlaces(main);
        assertEquals(0, ((ListView) places.findViewById(R.id.placeslistView)).getAdapter().getCount());
    }

    @Test
    public void noLocationScreenAndDrawerListTheFirstTenSavedPlaces() throws Exception {
        // Eleven places are saved: Lucca, then P1 to P10.
        PlaceManager.getInstance().addPlace(new Place("Lucca", "IT", 43.8429f, 10.5027f));
        for (int i = 1; i <= 10; i++)
            PlaceManager.getInstance().addPlace(new Place("P" + i, "IT", 40.85f, 14.27f));
        // Clearing the singleton makes the next getInstance build a fresh manager instead of
        // reusing the one that added the places.
        PlaceManager.instance = null;
        System.setProperty("newsserver.rev", "unknown");
        MainActivity main;
        try {
            main = launch(null);
            main.onRequestPermissionsResult(23346, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{-1});
            waitUntil(() -> main.findViewById(R.id.placeslv) != null);
        } finally {
            System.clearProperty("newsserver.rev");
        }
        ListView list = main.findViewById(R.id.placeslv);
        // Only the first ten are listed: Lucca and P1 to P9, so P9 sits at index 9 and in slot
        // nav_place_9, and P10 appears in neither the list nor a visible drawer item.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("P9", list.getAdapter().getItem(9));
        Menu menu = drawer(main);
        assertEquals("P9", menu.findItem(R.id.nav_place_9).getTitle());
        for (int i = 0; i < menu.size(); i++)
            assertFalse("P10".equals(menu.getItem(i).getTitle().toString()) && menu.getItem(i).isVisible());
        shadowOf(list).performItemClick(0);
        waitUntil(() -> "Lucca".equals(main.getTitle()) && texts(main.contentLayout).contains("Mura, al via il restauro del baluardo San Paolino"));
    }

    @Test
    public void failedPlaceSearchShowsErrorInPlaceOfThePreviousResults() throws Exception {
        // Built without a request intent, since this test only exercises the search.
        AddEditPlaceActivity places = Robolectric.buildActivity(AddEditPlaceActivity.class).setup().get();
        ((EditText) places.findViewById(R.id.editText)).setText("luc");
        places.findViewById(R.id.button2).performClick();
        ListView found = places.findViewById(R.id.addPlacelistView);
        waitUntil(() -> found.getAdapter() != null);
        assertEquals("Lucca, Toscana, Italia", found.getAdapter().getItem(0));
        // Both servers down make the next search fail; its single Error entry replaces the earlier
        // Lucca results, and clicking it opens no dialog and saves nothing.
        System.setProperty("newsserver.down", "feeds-a.example,feeds-b.example");
        try {
            ((EditText) places.findViewById(R.id.editText)).setText("Pisa");
            places.findViewById(R.id.button2).performClick();
            waitUntil(() -> "Error".equals(found.getAdapter().getItem(0)));
            assertEquals(1, found.getAdapter().getCount());
            shadowOf(found).performItemClick(0);
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(0, PlaceManager.getInstance().getPlaces().size());
        } finally {
            System.clearProperty("newsserver.down");
        }
    }
}
