/*
 * Tests three storage rules through the app's singletons. The first checks which read items
 * loadReadItems reports for a given date cutoff. The second checks which place removePlace drops,
 * both in memory and after PlaceManager is rebuilt. The third checks that a refresh reuses a
 * cached feed response until it is 300 seconds old, while the feed hosts are listed in
 * newsserver.down.
 */
package it.lannorio.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.Realm;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.DataBase.ReadItemManager;
import it.lannorio.localnews.RealmModels.CacheUtils;
import it.lannorio.localnews.RealmModels.CachedItemModel;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.models.Place;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class StoreRulesTest extends AppTestBase {
    /**
     * Marks an item read at a time hoursAgo back, cut to whole seconds: for 24 it is now in
     * seconds minus 86400, times 1000.
     */
    static NewsItem read(String link, long hoursAgo) {
        NewsItem item = new NewsItem();
        item.link = link;
        item.date = new Date((System.currentTimeMillis() / 1000 - hoursAgo * 3600) * 1000);
        ReadItemManager.getInstance().markRead(item);
        return item;
    }

    @Test
    public void readStateCutoffWidensOnlyToEarlierDates() {
        NewsItem day = read("https://a.example/day", 24), week = read("https://a.example/week", 168);
        ReadItemManager manager = ReadItemManager.getInstance();
        // A cutoff at the day item's date covers that item but not the week item, which is 144
        // hours older.
        manager.loadReadItems(day.date);
        assertTrue(manager.isRead(day));
        assertFalse(manager.isRead(week));
        manager.loadReadItems(new Date());
        assertTrue(manager.isRead(day));
        manager.loadReadItems(week.date);
        assertTrue(manager.isRead(week) && manager.isRead(day));
    }

    static List<String> names(List<Place> places) {
        List<String> out = new ArrayList<>();
        places.forEach(p -> out.add(p.name + "/" + p.country));
        return out;
    }

    @Test
    public void removingAPlaceDropsTheFirstListedMatch() {
        PlaceManager manager = PlaceManager.getInstance();
        manager.getPlaces();
        manager.addPlace(new Place("Pisa", "IT", 43.7167f, 10.4017f));
        manager.addPlace(new Place("Lucca", "IT", 43.8429f, 10.5027f));
        manager.addPlace(new Place("Pisa", "US", 39.252f, -84.3516f));
        // The coordinates 0,0 do not match the stored Pisa, yet Pisa/IT is removed and Pisa/US,
        // with the same name, stays.
        manager.removePlace(new Place("Pisa", "IT", 0, 0));
        assertEquals(Arrays.asList("Lucca/IT", "Pisa/US"), names(manager.getPlaces()));
        // Clearing the singleton makes getInstance build a new manager, so these checks see the
        // kept list, not the old one in memory.
        PlaceManager.instance = null;
        assertTrue(names(PlaceManager.getInstance().getPlaces()).contains("Lucca/IT"));
        assertFalse(names(PlaceManager.getInstance().getPlaces()).contains("Pisa/IT"));
    }

    static void pullToRefresh(MainActivity main) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh, running
        // the refresh a pull would on the nearby adapter's first layout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(Globals.getInstance(main).nearbyArticlesView.adapter.swipeRefreshLayouts.get(0))).onRefresh();
    }

    @Test
    public void feedResponseIsReusedWhileFreshAndFetchedAgainAfter300Seconds() throws Exception {
        MainActivity main = launch(location(PISA_LAT, PISA_LON));
        String first = "Terme, riapre la piscina termale dopo i lavori", error = main.getString(R.string.Error_data_error);
        waitUntil(() -> texts(main.contentLayout).contains(first));
        // With both feed hosts named, the first refresh must still show the headline and no error,
        // so the data comes from the cache.
        System.setProperty("newsserver.down", "feeds-a.example,feeds-b.example");
        try {
            pullToRefresh(main);
            waitUntil(() -> !Globals.getInstance(main).nearbyArticlesView.adapter.swipeRefreshLayouts.get(0).isRefreshing());
            assertTrue(texts(main.contentLayout).contains(first));
            assertFalse(texts(main.contentLayout).contains(error));
            Realm realm = CacheUtils.getCacheRealm();
            // Moves each cached timestamp back 300000 ms inside a Realm write transaction, so the
            // next refresh fetches again and shows the error.
            realm.beginTransaction();
            for (CachedItemModel item : realm.where(CachedItemModel.class).findAll())
                item.setTimestamp(new Date(item.getTimestamp().getTime() - 300000));
            realm.commitTransaction();
            pullToRefresh(main);
            waitUntil(() -> texts(main.contentLayout).contains(error));
        } finally {
            // Cleared in finally so later tests do not see the hosts as down.
            System.clearProperty("newsserver.down");
        }
    }
}
