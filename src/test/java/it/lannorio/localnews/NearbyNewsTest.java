/*
 * Checks the nearby-news pager: tab titles and radii in imperial and metric locales, the articles
 * in each tab, the rounded item image tinted with its feed's colour, the screen shown far from
 * every feed, pull-to-refresh against the cache, fallback between the two news servers, and
 * removal of duplicate items. Tests reach the adapter through the shared nearbyArticlesView in
 * Globals and wait on its per-position view lists, which fill only once a page is created. The
 * @After method clears newsserver.down so a server taken down in one test is back for the next.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.Realm;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.RealmModels.CacheUtils;
import it.lannorio.localnews.RealmModels.CachedItemModel;
import it.lannorio.localnews.adapters.FeedsAdapter;
import it.lannorio.localnews.adapters.SingleFeedAdapter;
import it.lannorio.localnews.models.NewsItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics gives real pixel values, which the image colour check reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyNewsTest extends AppTestBase {
    static final String TERME = "Terme, riapre la piscina termale dopo i lavori", MASSA = "Marina di Massa, pontile chiuso per mareggiata",
            TESSILE = "Tessile, il distretto cresce nelle esportazioni", BISENZIO = "Bisenzio, pulizia straordinaria degli argini";

    @After
    public void serversUp() {
        System.clearProperty("newsserver.down");
    }

    static FeedsAdapter feeds() {
        return Globals.getInstance(context()).nearbyArticlesView.adapter;
    }

    /** Shows the tab and returns the titles its list holds once loaded. */
    static List<String> tab(int position) throws InterruptedException {
        // Switching without smooth scrolling makes the pager create the page, after which its list
        // and adapter appear.
        Globals.getInstance(context()).nearbyArticlesView.viewPager.setCurrentItem(position, false);
        waitUntil(() -> feeds().recyclerViews.get(position) != null && feeds().recyclerViews.get(position).getAdapter() != null);
        List<String> titles = new ArrayList<>();
        // Reads the adapter's parsed items rather than laid-out rows, so the list holds every
        // item, including rows off screen.
        for (NewsItem item : ((SingleFeedAdapter) feeds().recyclerViews.get(position).getAdapter()).items)
            titles.add(item.title);
        return titles;
    }

    static List<String> tabTitles() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < feeds().getCount(); i++)
            out.add(feeds().getPageTitle(i).toString());
        return out;
    }

    @Test
    public void tabsListArticlesWithFeedDateAndRoundedImage() throws Exception {
        launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> feeds().getCount() == 4);
        // Two radius tabs come first, then one tab per nearby feed; miles are the default in this
        // locale.
        assertEquals(Arrays.asList("Within 30 mi", "Up to 70 mi", "Notizie San Giuliano", "Eco di Lucca"), tabTitles());
        assertEquals(8, tab(0).size());
        assertEquals(Arrays.asList(TESSILE, "Palio, estratte le contrade di luglio", BISENZIO), tab(1));
        assertEquals("Mura, al via il restauro del baluardo San Paolino", tab(3).get(0));
        assertEquals(3, tab(2).size());
        RecyclerView list = feeds().recyclerViews.get(2);
        waitUntil(() -> list.getChildCount() > 0);
        View first = list.getChildAt(0);
        // A row's texts are, in order, the title, the feed name and the relative date.
        assertEquals(Arrays.asList(TERME, "Notizie San Giuliano", "25 minutes ago"), texts(first));
        ImageView image = first.findViewById(R.id.itemImage);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A transparent corner pixel shows the image was clipped to a rounded shape.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        int centre = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), feed = Color.parseColor("#c0392b");
        // Each shift picks one byte of the ARGB ints; RGB_565 keeps only 5 or 6 bits per colour,
        // so each byte may be off by up to 7, inside the allowed delta of 8.
        for (int shift = 0; shift <= 24; shift += 8) // the feed's colour, as RGB_565 keeps it
            assertEquals(feed >>> shift & 0xff, centre >>> shift & 0xff, 8);
    }

    @Test
    @Config(qualifiers = "it-rIT")
    public void italianRadiiInKilometresAndUnitSetting() throws Exception {
        launch(location(PISA_LAT, PISA_LON));
        waitUntil(() -> feeds().getCount() == 4);
        // In this locale radii are in kilometres, and the first is 20 km against 30 mi (about 48
        // km), so MASSA moves out of the first tab into the second.
        assertEquals(Arrays.asList("Within 20 km", "Up to 70 km"), tabTitles().subList(0, 2));
        assertTrue(tab(0).contains(TERME) && !tab(0).contains(MASSA));
        assertEquals(Arrays.asList(TESSILE, MASSA, "Cave, nuove regole per il trasporto del marmo", BISENZIO), tab(1));
        // With units set to miles, 20000 m is about 12.4 mi (20000 / 1609.344), shown as 12 mi.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("PREF_DISTANCE_UNITS", "M").commit();
        assertEquals("12 mi", Globals.formatDistance(context(), 20000));
    }

    @Test
    public void farFromEveryFeedSuggestsASite() throws Exception {
        launch(location(NAPOLI_LAT, NAPOLI_LON));
        // No feed is in range, so the first tab hides its list behind a label and a Suggest a site
        // button, and only the two radius tabs exist.
        waitUntil(() -> feeds().labelViews.get(0) != null && feeds().labelViews.get(0).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList(context().getString(R.string.contact_support_site_suggestion_dialog_text), "Suggest a site"),
                texts((View) feeds().labelViews.get(0).getParent()));
        assertEquals(2, feeds().getCount());
    }

    @Test
    public void pullToRefreshServesTheCacheForFiveMinutesThenRetries() throws Exception {
        launch(location(PISA_LAT, PISA_LON));
        assertTrue(tab(0).contains(TERME));
        System.setProperty("newsserver.down", "feeds-a.example,feeds-b.example");
        // The listener is private in SwipeRefreshLayout, so reflection reads it to trigger a
        // refresh without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) listener.get(feeds().swipeRefreshLayouts.get(0));
        RecyclerView.Adapter<?> before = feeds().recyclerViews.get(0).getAdapter();
        pull.onRefresh();
        // A new adapter instance shows the refresh completed, even though the data came from the
        // cache.
        waitUntil(() -> feeds().recyclerViews.get(0).getAdapter() != before);
        assertEquals(8, feeds().recyclerViews.get(0).getAdapter().getItemCount());
        Realm cache = CacheUtils.getCacheRealm();
        // Realm allows changes to managed objects only inside a write transaction.
        cache.beginTransaction();
        for (CachedItemModel item : cache.where(CachedItemModel.class).findAll())
            item.setTimestamp(new Date(item.getTimestamp().getTime() - 301_000));
        cache.commitTransaction();
        pull.onRefresh();
        waitUntil(() -> feeds().buttons.get(0).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList(context().getString(R.string.Error_data_error), "Try again"), texts((View) feeds().labelViews.get(0).getParent()));
        System.clearProperty("newsserver.down");
        // With the servers back, Try again reloads the list and leaves both the progress bar and
        // the label hidden.
        feeds().buttons.get(0).performClick();
        waitUntil(() -> feeds().progressBars.get(0).getVisibility() == View.GONE && feeds().labelViews.get(0).getVisibility() == View.GONE);
        assertEquals(8, feeds().recyclerViews.get(0).getAdapter().getItemCount());
        // An adapter built with a null location; a pull on its first page must stop the spinner at
        // once and leave the list unchanged.
        FeedsAdapter noLocation = new FeedsAdapter(controller.get(), Globals.getInstance(context()).nearbyArticlesView, null);
        noLocation.instantiateItem(new FrameLayout(context()), 0);
        SwipeRefreshLayout swipe = noLocation.swipeRefreshLayouts.get(0);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void firstServerWithDataWins() throws Exception {
        System.setProperty("newsserver.down", "feeds-a.example");
        launch(location(PISA_LAT, PISA_LON));
        assertTrue(tab(0).contains(TERME));
        // Query paths for a 20000 m radius around Pisa and around Napoli, with coordinates to two
        // decimals.
        String pisa = "/n?mx=20000&lat=43.72&lon=10.40", napoli = "/n?mx=20000&lat=40.85&lon=14.27";
        assertTrue(Globals.fetchFromServers(context(), pisa).contains(TERME));
        // A server that answers with an empty list still supplies the result: "[]" is returned,
        // not null.
        assertEquals("[]", Globals.fetchFromServers(context(), napoli));
        System.setProperty("newsserver.down", "feeds-b.example");
        assertTrue(Globals.fetchFromServers(context(), pisa).contains(TERME));
        System.setProperty("newsserver.down", "feeds-a.example,feeds-b.example");
        // Null only when every server is down.
        assertNull(Globals.fetchFromServers(context(), pisa));
    }

    @Test
    public void duplicateItemsAreDropped() throws Exception {
        MainActivity activity = launch(null);
        // Trace: item 2 repeats item 1's link and is dropped; item 3 repeats item 1's title and
        // image and is dropped; item 4 has the same title but a different image and stays; item 6
        // repeats item 5's title, both without an image, and is dropped; items missing a title,
        // link or date are kept, so item 8 yields a null link.
        String json = "[{\"title\":\"A\",\"link\":\"https://s/1\",\"img\":\"https://s/i.png\",\"date\":1},{\"title\":\"A2\",\"link\":\"https://s/1\",\"date\":2},"
                + "{\"title\":\"A\",\"link\":\"https://s/2\",\"img\":\"https://s/i.png\",\"date\":3},{\"title\":\"A\",\"link\":\"https://s/3\",\"img\":\"https://s/j.png\",\"date\":4},"
                + "{\"title\":\"B\",\"link\":\"https://s/4\",\"date\":5},{\"title\":\"B\",\"link\":\"https://s/5\",\"date\":6},"
                + "{\"link\":\"https://s/6\"},{\"title\":\"C\"},{\"title\":\"D\",\"link\":\"https://s/7\",\"date\":7}]"; // no title, link or date
        List<String> links = new ArrayList<>();
        for (NewsItem item : new SingleFeedAdapter(activity, json).items)
            links.add(item.link);
        assertEquals(Arrays.asList("https://s/1", "https://s/3", "https://s/4", "https://s/6", null, "https://s/7"), links);
    }
}
