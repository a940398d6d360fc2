/*
 * Opens articles from the nearby-news tabs and checks how the article view loads each kind of page
 * and how leaving it restores the list. feeds returns the adapter behind the nearby-articles
 * pager, and item waits for a tab's list before taking a row through HistoryTest.row. The single
 * test opens one article from each of three tabs. One loads a page by URL ending in /amp, one
 * loads fetched HTML with base and history URLs, and one loads an address ending in /m. Along the
 * way it checks the title, the drawer arrow and lock, the location button, mail links, and a
 * refresh that finishes while an article is open.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.localnews.Activities.AddEditPlaceActivity;
import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.adapters.FeedsAdapter;
import it.lannorio.pinewebview.PineWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class ReadArticleTest extends AppTestBase {
    static FeedsAdapter feeds() {
        return Globals.getInstance(context()).nearbyArticlesView.adapter;
    }

    static View item(int page, int position) throws InterruptedException {
        RecyclerView list = feeds().recyclerViews.get(page);
        // Tabs fill in asynchronously after launch, so this waits for the list to have an adapter
        // before reading a row.
        waitUntil(() -> list != null && list.getAdapter() != null);
        return HistoryTest.row(list, position).itemView;
    }

    @Test
    public void itemOpensItsMobilePageAndBackReturnsToTheListWithItGrey() throws Exception {
        MainActivity activity = launch(location(PISA_LAT, PISA_LON));
        String site = "https://www.sangiulianonotizie.example";
        item(0, 0).performClick();
        PineWebView web = activity.findViewById(R.id.article_webview);
        ShadowWebView shadow = shadowOf(web);
        waitUntil(() -> (site + "/cronaca/terme-piscina/amp").equals(shadow.getLastLoadedUrl()));
        assertEquals("Notizie San Giuliano", activity.getTitle());
        // Progress 1 means the drawer toggle has finished animating into the back arrow.
        waitUntil(() -> activity.drawerToggle.getDrawerArrowDrawable().getProgress() == 1f);
        FeedsAdapter feeds = feeds(); // a pull to refresh of the nearest tab ends while the article is open
        // The current adapter is kept to show later that the refresh replaced it.
        RecyclerView.Adapter before = feeds.recyclerViews.get(0).getAdapter();
        feeds.loadFeed(0, feeds.recyclerViews.get(0), feeds.swipeRefreshLayouts.get(0), null);
        // The refresh task finishes while the article is open. The assertions below show it leaves
        // article mode, the web view and the drawer lock as they were.
        waitUntil(() -> feeds.articleTasks.get(0).getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(activity.inArticleMode);
        assertEquals(web, activity.findViewById(R.id.article_webview));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.location_button, 0);
        // The location button still starts AddEditPlaceActivity while an article is open.
        assertEquals(AddEditPlaceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A full back press, key down then key up, leaves article mode and restores the app title.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.inArticleMode);
        assertEquals("Local News", activity.getTitle());
        waitUntil(() -> activity.drawerToggle.getDrawerArrowDrawable().getProgress() == 0f);
        // The list now has a new adapter from the refresh and is attached to the window again.
        assertNotSame(before, feeds.recyclerViews.get(0).getAdapter());
        assertTrue(feeds.recyclerViews.get(0).isAttachedToWindow());
        // Passing false for smooth scroll switches tabs without animation, so the row can be read
        // at once.
        Globals.getInstance(context()).nearbyArticlesView.viewPager.setCurrentItem(2, false);
        TextView title = item(2, 0).findViewById(R.id.itemTitle);
        assertEquals("Terme, riapre la piscina termale dopo i lavori", title.getText().toString());
        // The article opened earlier is drawn light grey because it has been read.
        assertEquals(Color.LTGRAY, title.getCurrentTextColor());

        item(2, 1).performClick();
        ShadowWebView plain = shadowOf((PineWebView) activity.findViewById(R.id.article_webview));
        // This article is shown from fetched HTML instead of by URL. Its base and history URLs
        // both point to the article page.
        waitUntil(() -> plain.getLastLoadDataWithBaseURL() != null);
        assertEquals(site + "/viabilita/rotatoria-ghezzano", plain.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(plain.getLastLoadDataWithBaseURL().data.contains("Notizie San Giuliano: full page"));
        assertEquals(site + "/viabilita/rotatoria-ghezzano", plain.getLastLoadDataWithBaseURL().historyUrl);
        // True means the web view does not load the mailto link itself. The activity starts
        // ACTION_SEND with the address as the recipient and the cc query value as the copy.
        assertTrue(plain.getWebViewClient().shouldOverrideUrlLoading(activity.findViewById(R.id.article_webview), "mailto:redazione@site.example?cc=desk@site.example&subject=Rotatoria"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("redazione@site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("desk@site.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick(); // the up arrow
        assertFalse(activity.inArticleMode);
        Globals.getInstance(context()).nearbyArticlesView.viewPager.setCurrentItem(3, false);
        item(3, 0).performClick();
        ShadowWebView handheld = shadowOf((PineWebView) activity.findViewById(R.id.article_webview));
        waitUntil(() -> "https://www.ecodilucca.example/citta/mura-restauro/m".equals(handheld.getLastLoadedUrl()));
    }
}
