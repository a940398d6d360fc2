/*
 * Shows the article tabs for one location in a ViewPager linked to a TabLayout. The constructor
 * inflates the layout, runs the Amplify prompt and calls bindAdapter, which cancels the previous
 * FeedsAdapter's nearby task, clears items and builds a new adapter for the current location. The
 * adapter receives this view both as its PineViewInterface and as its data-changed listener, so
 * onDataChanged picks the tab mode whenever its page count changes. refresh() claims the shared
 * Globals.pineViewListener slot before showing anything, and onLocationChanged rebinds only for a
 * following view whose coordinates moved.
 */
package it.lannorio.localnews.Views;

import android.location.Location;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.stkent.amplify.prompt.DefaultLayoutPromptView;
import com.github.stkent.amplify.tracking.Amplify;
import com.google.android.material.tabs.TabLayout;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.Interfaces.DataChangedInterface;
import it.lannorio.localnews.Interfaces.LocationChangedInterface;
import it.lannorio.localnews.Interfaces.PineViewInterface;
import it.lannorio.localnews.R;
import it.lannorio.localnews.adapters.FeedsAdapter;

import java.util.List;

/**
 * The article tabs around a location: a saved place (placeName set), or the device location
 * (isNearby), which follows later fixes when followsLocation is set. Built once, shown by refresh().
 */
public class NearbyArticlesView implements PineViewInterface, LocationChangedInterface, DataChangedInterface {
    public final MainActivity activity;
    public final String placeName;
    public final boolean isNearby;
    public final boolean followsLocation;
    /**
     * Replaced by onLocationChanged on a following view; every replacement is followed by a new
     * adapter.
     */
    public Location location;
    public List<String> items;
    public final View view;
    public final TabLayout tabLayout;
    public final ViewPager viewPager;
    public FeedsAdapter adapter;

    public NearbyArticlesView(MainActivity activity, Location location, String placeName, boolean isNearby, boolean followsLocation) {
        this.activity = activity;
        this.location = location;
        this.placeName = placeName;
        this.isNearby = isNearby;
        this.followsLocation = followsLocation;
        view = activity.getLayoutInflater().inflate(R.layout.view_nearby_articles, activity.contentLayout, false);
        tabLayout = view.findViewById(R.id.nearby_tabs);
        viewPager = view.findViewById(R.id.nearby_pager);
        tabLayout.setupWithViewPager(viewPager);
        Amplify.getSharedInstance().promptIfReady((DefaultLayoutPromptView) view.findViewById(R.id.prompt_view));
        bindAdapter();
    }

    /**
     * A new adapter fetches the feed names and articles for the current location.
     */
    public final void bindAdapter() {
        // The old adapter's nearby task is stopped before it is replaced, so only the adapter for
        // the current location keeps fetching.
        if (adapter != null)
            adapter.cancelNearbyTask();
        clearItems();
        adapter = new FeedsAdapter(activity, this, location);
        adapter.dataChangedListener = this;
        viewPager.setAdapter(adapter);
        // Called directly once the adapter is bound, so the tab mode matches the new adapter's
        // initial page count.
        onDataChanged();
    }

    @Override
    public boolean createMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Makes this the active view and shows it, leaving article mode. Another active view is left
     * alone, since a finished feed load calls this too.
     */
    @Override
    public void refresh() {
        Globals globals = Globals.getInstance(activity);
        // Only a null slot or this view itself passes, so a late refresh from a background view
        // cannot take over the screen.
        if (globals.pineViewListener != null && globals.pineViewListener != this)
            return;
        globals.pineViewListener = this;
        // Records which view is showing: the marker "%NBY" for the device location, otherwise the
        // place name.
        globals.lastResponse = isNearby ? "%NBY" : placeName;
        if (isNearby)
            globals.nearbyArticlesView = this;
        activity.inArticleMode = false;
        // A repeated refresh of the view already on screen skips loadView and only updates the
        // title, drawer and lists.
        if (view.getParent() != activity.contentLayout)
            activity.loadView(view);
        activity.setTitle(getTitle());
        activity.animateDrawerShort();
        // Rebinds the lists so articles read meanwhile show as read
        for (int i = 0; i < adapter.recyclerViews.size(); i++) {
            // recyclerViews is read by index with valueAt; a list whose RecyclerView has no
            // adapter yet is skipped.
            RecyclerView.Adapter list = adapter.recyclerViews.valueAt(i).getAdapter();
            if (list != null)
                list.notifyDataSetChanged();
        }
    }

    @Override
    public void clearItems() {
        items = null;
    }

    @Override
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public List<String> getItems() {
        return items;
    }

    @Override
    public String getTitle() {
        // A saved place shows its name; the device-location view has none and falls back to the
        // app name.
        return placeName != null ? placeName : activity.getString(R.string.app_name);
    }

    @Override
    public void onLocationChanged(Location loc) {
        // A non-following view and a null fix are ignored. Example: a current location of 43.7230,
        // 10.3966 and a fix with the same two values causes no rebind, while a change in either
        // coordinate, or no previous location, replaces location and builds a new adapter.
        if (followsLocation && loc != null && (location == null
                || location.getLatitude() != loc.getLatitude() || location.getLongitude() != loc.getLongitude())) {
            location = loc;
            bindAdapter();
        }
    }

    /**
     * Named feeds add tabs, which then scroll.
     */
    @Override
    public void onDataChanged() {
        // Example: three or more pages give scrollable tabs; one or two pages fit as fixed tabs.
        tabLayout.setTabMode(adapter.getCount() > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
    }
}
