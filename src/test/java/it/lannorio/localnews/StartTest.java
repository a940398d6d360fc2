/*
 * Launches the main activity at the Pisa coordinates and checks three things: the toolbar exists,
 * all six drawer entries are visible, and the content layout ends up with one child whose texts
 * include a known nearby headline.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import it.lannorio.localnews.Activities.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensToolbarDrawerAndNearbyNews() throws Exception {
        MainActivity activity = launch(location(PISA_LAT, PISA_LON));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int id : new int[]{R.id.nav_news, R.id.nav_history, R.id.nav_add_place, R.id.nav_settings, R.id.nav_contact, R.id.nav_logout})
            assertTrue(menu.findItem(id).isVisible());
        waitUntil(() -> texts(activity.contentLayout).contains("Terme, riapre la piscina termale dopo i lavori"));
        // Once the headline has appeared, the nearby view must be the layout's only child, not one
        // of several.
        assertEquals(1, activity.contentLayout.getChildCount());
        // Prints every text in the window, for inspecting a run.
        System.out.println(texts(activity.getWindow().getDecorView()));
    }
}
