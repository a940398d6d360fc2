/*
 * Checks reading history. Articles opened from the nearby list turn their titles grey, and the
 * history screen lists them newest first, both before and after the activity is recreated. read
 * opens a row, waits until the WebView has loaded something and goes back; assertReadShown then
 * checks the colours in both tabs and the order on the history screen. READ depends on the reading
 * order 1, 0, 2 in the test: the row read last comes first, so changing either needs the other
 * changed.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.localnews.Activities.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HistoryTest extends AppTestBase {
    static final List<String> READ = Arrays.asList("Marina di Massa, pontile chiuso per mareggiata",
            "Terme, riapre la piscina termale dopo i lavori", "Mura, al via il restauro del baluardo San Paolino");

    static RecyclerView tab(MainActivity main, int position) {
        // Per-tab RecyclerViews held by the shared adapter; an entry is null until its page
        // exists, hence the null checks by callers.
        return Globals.getInstance(main).nearbyArticlesView.adapter.recyclerViews.get(position);
    }

    /** Scrolls the row into view (the feedback prompt below the list leaves room for two rows). */
    static FeedBaseViewHolder row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (FeedBaseViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Opens the row's article, waits for its page and goes back. */
    static void read(MainActivity main, FeedBaseViewHolder row) throws Exception {
        row.view.performClick();
        WebView web = main.findViewById(R.id.article_webview);
        // An article may be shown either by loading data with a base URL or by loading a URL, so
        // either one counts as loaded.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null || shadowOf(web).getLastLoadedUrl() != null);
        // Calls onKeyUp directly, so the activity's own back handling leaves the article.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    void assertReadShown(MainActivity main) throws Exception {
        waitUntil(() -> tab(main, 1) != null && tab(main, 0).getAdapter() != null && tab(main, 1).getAdapter() != null);
        for (int i = 0; i < 3; i++)
            assertEquals(Color.LTGRAY, row(tab(main, 0), i).title.getCurrentTextColor());
        assertEquals(Color.BLACK, row(tab(main, 1), 0).title.getCurrentTextColor());
        PlacesTest.drawer(main).performIdentifierAction(R.id.nav_history, 0);
        waitUntil(() -> texts(main.contentLayout).containsAll(READ));
        // retainAll keeps the on-screen order while dropping every other text, so the equality
        // checks both presence and order.
        List<String> shown = new ArrayList<>(texts(main.contentLayout));
        shown.retainAll(READ);
        assertEquals(READ, shown);
    }

    @Test
    public void readArticlesListNewestFirstAndShowGrey() throws Exception {
        MainActivity main = launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> tab(main, 0) != null && tab(main, 0).getAdapter() != null);
        for (int i : new int[]{1, 0, 2})
            read(main, row(tab(main, 0), i));
        assertReadShown(main);
        // After recreation the location is simulated again so the new activity has one to load
        // news for; read state must survive the recreation.
        controller.recreate();
        MainActivity recreated = controller.get();
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(PISA_LAT, PISA_LON));
        assertReadShown(recreated);
        RecyclerView history = recreated.findViewById(R.id.history_list);
        // Tapping the newest history entry opens that article and sets it as the activity title.
        row(history, 0).view.performClick();
        assertEquals(READ.get(0), recreated.getTitle());
        WebView web = recreated.findViewById(R.id.article_webview);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null || shadowOf(web).getLastLoadDataWithBaseURL() != null);
    }
}
