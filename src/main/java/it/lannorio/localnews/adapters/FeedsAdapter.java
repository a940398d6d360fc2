/*
 * Pages a ViewPager over news feeds for one location: two distance-based pages come first,
 * followed by one page per name that pineView.getItems() returns. The constructor starts a
 * nearby-feeds lookup that is handed this adapter as its listener, and onFeedsFetched() then
 * re-counts the pages and notifies dataChangedListener. instantiateItem() inflates each page,
 * stores its views in the position-keyed SparseArrayCompat maps and calls loadFeed(). loadFeed()
 * builds a query path and runs a FetchLocArticlesTask that reports back through onFeedLoaded(),
 * onFeedError() or onFeedRefreshed(). Those callbacks reuse the stored views to show a message and
 * a button, so they need instantiateItem() to have run for that position first.
 */
package it.lannorio.localnews.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.FetchLocArticlesTask;
import it.lannorio.localnews.FetchNearbyFeedsTask;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.Interfaces.DataChangedInterface;
import it.lannorio.localnews.Interfaces.FeedResultInterface;
import it.lannorio.localnews.Interfaces.PineViewInterface;
import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import it.lannorio.localnews.Interfaces.FeedsListener;

public class FeedsAdapter extends PagerAdapter implements FeedResultInterface, FeedsListener {

    public final Location location;
    public final LayoutInflater inflater;
    public final MainActivity activity;
    public final PineViewInterface pineView;
    /**
     * Handle of the nearby-feeds lookup. It stays null when the adapter was built without a
     * location, which cancelNearbyTask() checks for.
     */
    public AsyncTask<String, String, Boolean> nearbyTask;
    /**
     * Filled by position in instantiateItem(); showMessage() and the retry handler read back the views stored
     * here.
     */
    public SparseArrayCompat<ProgressBar> progressBars;
    public final SparseArrayCompat<SwipeRefreshLayout> swipeRefreshLayouts;
    public SparseArrayCompat<RecyclerView> recyclerViews;
    public SparseArrayCompat<TextView> labelViews;
    public SparseArrayCompat<Button> buttons;
    /**
     * Holds the article task last started for each page. loadFeed() cancels the previous one
     * before storing its replacement, so only one task per position is tracked.
     */
    public SparseArrayCompat<FetchLocArticlesTask> articleTasks;
    /**
     * Both radii are read once from preferences in the constructor. nearRadius is the upper bound
     * of page 0 and the lower bound of page 1, and farRadius is the upper bound of page 1.
     */
    public final int nearRadius;
    public final int farRadius;
    /**
     * Optional listener, called by notifyDataSetChanged() after the pager itself has been
     * notified.
     */
    public DataChangedInterface dataChangedListener;

    /**
     * With a null location no nearby lookup starts, and instantiateItem() never loads articles.
     */
    public FeedsAdapter(MainActivity activity, PineViewInterface pineView, Location location) {
        super();
        this.activity = activity;
        this.location = location;
        this.pineView = pineView;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (location != null) {
            FetchNearbyFeedsTask neartask = new FetchNearbyFeedsTask(activity.getApplicationContext(), pineView, this);
            // Coordinates go to the lookup as full-precision strings, unlike loadFeed(), which
            // rounds them to two decimals.
            nearbyTask = neartask.execute(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
        }

        progressBars = new SparseArrayCompat<>();
        swipeRefreshLayouts = new SparseArrayCompat<>();
        recyclerViews = new SparseArrayCompat<>();
        labelViews = new SparseArrayCompat<>();
        buttons = new SparseArrayCompat<>();
        articleTasks = new SparseArrayCompat<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        nearRadius = Globals.getNearbyMeters(preferences);
        farRadius = Globals.getNearMeters(preferences);
    }

    /**
     * Requires a non-null location, because the coordinates are read before the path is chosen.
     * Example: position 0 at latitude 45.4642 and longitude 9.19 with nearRadius 1000 gives
     * "/n?mx=1000&lat=45.46&lon=9.19". Position 3 uses the second named feed, so "A b" becomes
     * "/f?f=A+b".
     */
    public final void loadFeed(int position, final RecyclerView recyclerView, final SwipeRefreshLayout swipeRefreshLayout, final ProgressBar progressBar) {
        String param;

        // Locale.US keeps the decimal separator a dot; an Italian locale, for example, would put
        // "45,46" into the query.
        final String longitude = String.format(Locale.US, "%.2f", location.getLongitude());
        final String latitude = String.format(Locale.US, "%.2f", location.getLatitude());
        // Positions 0 and 1 are the distance based feeds, the others are named feeds
        if (position == 0)
            param = "/n?mx=" + nearRadius + "&lat=" + latitude + "&lon=" + longitude;
        else if (position == 1)
            param = "/n?mx=" + farRadius + "&mn=" + nearRadius + "&lat=" + latitude + "&lon=" + longitude;
        else {
            List<String> feeds = pineView.getItems();
            // Without a list of named feeds nothing loads, and the page keeps whatever it
            // currently shows.
            if (feeds == null)
                return;
            try {
                String feedName = URLEncoder.encode(feeds.get(position - 2), "UTF-8");
                param = "/f?f=" + feedName;
            } catch (UnsupportedEncodingException e) {
                // The single-argument encode uses the platform default charset, and it is only
                // reached if UTF-8 is reported as unsupported.
                param = "/f?f=" + URLEncoder.encode(feeds.get(position - 2));
            }
        }

        AsyncTask<String, String, Integer> task = articleTasks.get(position);
        // cancel(false) does not interrupt a running request; its replacement is stored under the
        // same position below.
        if (task != null)
            task.cancel(false);

        // A non-null swipe layout means the call came from pull-to-refresh, so the task drives
        // that spinner. Otherwise it drives the page's progress bar, as on first load or retry.
        if (swipeRefreshLayout != null) {
            task = new FetchLocArticlesTask(activity, recyclerView, swipeRefreshLayout, position, location, this);
        } else {
            task = new FetchLocArticlesTask(activity, recyclerView, progressBar, position, location, this);
        }
        articleTasks.put(position, (FetchLocArticlesTask) task);
        task.execute(param);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        List<String> list = pineView.getItems();
        // Example: three named feeds give 5 pages, while a null or empty list leaves only the two
        // distance pages.
        if (list != null && list.size() >= 1) {
            return list.size() + 2;
        }

        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return activity.getString(R.string.nearest_news_feedname, Globals.formatDistance(activity, nearRadius));
        }
        if (position == 1) {
            return activity.getString(R.string.lesser_near_news_feedname, Globals.formatDistance(activity, farRadius));
        }

        if (pineView.getItems() != null) {
            // Named feeds are indexed from 0 starting at page 2, hence position - 2.
            return pineView.getItems().get(position - 2);
        }

        return "";
    }

    /**
     * Inflates one page, records its views under position, and starts the first load when a
     * location is known. The view itself is returned, so isViewFromObject() matches it by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.single_feed, container, false);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setVisibility(View.VISIBLE);
        recyclerViews.put(position, recyclerView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_up_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Without a location there is nothing to reload, so the spinner just stops.
                if (location != null)
                    FeedsAdapter.this.loadFeed(position, recyclerView, swipeRefreshLayout, null);
                else
                    swipeRefreshLayout.setRefreshing(false);

            }
        });

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBars.put(position, progressBar);

        swipeRefreshLayouts.put(position, swipeRefreshLayout);

        TextView textLabel = (TextView) view.findViewById(R.id.textLabel);
        textLabel.setVisibility(View.GONE);
        labelViews.put(position, textLabel);

        Button button = (Button) view.findViewById(R.id.button3);
        button.setVisibility(View.GONE);
        // The button starts with no action; the error callbacks attach one when they reveal it.
        button.setOnClickListener(null);
        buttons.put(position, button);

        if (location != null) {
            this.loadFeed(position, recyclerView, null, progressBar);
        }

        // The tag records which page this view belongs to.
        view.setTag(position);
        container.addView(view);
        return view;
    }

    public void cancelNearbyTask() {
        if (nearbyTask != null)
            nearbyTask.cancel(false);
    }

    /**
     * Swaps the list and progress bar for a message and a button at that position. It assumes instantiateItem()
     * has already stored views for it.
     */
    public final void showMessage(int position, String text, String buttonTitle) {
        recyclerViews.get(position).setVisibility(View.GONE);
        progressBars.get(position).setVisibility(View.GONE);

        labelViews.get(position).setText(text);
        labelViews.get(position).setVisibility(View.VISIBLE);

        buttons.get(position).setText(buttonTitle);
        buttons.get(position).setVisibility(View.VISIBLE);
    }

    /**
     * Only a successful load of the nearest feed triggers pineView.refresh(), and not while an
     * article is open: back shows the list then.
     */
    @Override
    public void onFeedLoaded(int position) {
        if (position == 0 && !activity.inArticleMode) {
            pineView.refresh();
        }
    }

    @Override
    public void onFeedError(final int position) {
        if (position < 2) {
            showMessage(position, activity.getString(R.string.contact_support_site_suggestion_dialog_text), activity.getString(R.string.contact_support_site_suggestion_dialog_title));
            Button button = buttons.get(position);
            if (button != null)
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.sendContactEmail(
                                activity.getString(R.string.contact_support_site_suggestion_email),
                                activity.getString(R.string.contact_support_site_suggestion_sbj),
                                activity.getString(R.string.contact_support_site_suggestion_body,
                                        location.getLatitude(), location.getLongitude()));
                    }
                });

            Bundle params = new Bundle();
            // Like loadFeed(), this dereferences location directly.
            params.putString("Location", Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
            MobileServices.getInstance(activity).logEvent(activity, "NO_Feeds_For_Place", params);
        } else {
            showMessage(position, activity.getString(R.string.contact_support_site_problem_dialog_text), activity.getString(R.string.contact_support_site_problem_dialog_title));
            Button button = buttons.get(position);
            if (button != null)
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.sendContactEmail(
                                activity.getString(R.string.contact_support_site_problem_email),
                                activity.getString(R.string.contact_support_site_error_sbj),
                                activity.getString(R.string.contact_support_site_error_body,
                                        pineView.getItems().get(position - 2)));
                    }
                });
        }
    }

    @Override
    public void onFeedRefreshed(final int position) {
        showMessage(position, activity.getString(R.string.Error_data_error), activity.getString(R.string.Error_try_again));
        Button button = buttons.get(position);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View recyclerView = recyclerViews.get(position);
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    View progressBar = progressBars.get(position);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // The same View variable is reused for the label and the button, since only
                    // visibility changes.
                    recyclerView = labelViews.get(position);
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.GONE);
                    }
                    recyclerView = buttons.get(position);
                    if (recyclerView != null) {
                        recyclerView.setVisibility(View.GONE);
                    }
                    FeedsAdapter.this.loadFeed(position, recyclerViews.get(position), null, progressBars.get(position));
                }
            });

        Bundle params = new Bundle();
        params.putString("Location", Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
        params.putInt("Position", position);
        // FeedName is "Nearest" or "Near" for pages 0 and 1, the feed's own name for later pages
        // while the list exists, and omitted otherwise.
        List<String> items = pineView.getItems();
        if (position == 0) {
            params.putString("FeedName", "Nearest");
        } else if (position == 1) {
            params.putString("FeedName", "Near");
        } else if (position >= 2 && items != null) {
            params.putString("FeedName", items.get(position - 2));
        }
        MobileServices.getInstance(activity).logEvent(activity, "Error_For_Place", params);
    }

    @Override
    public void onFeedsFetched() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Each pager refresh, including one from onFeedsFetched(), reaches dataChangedListener
        // only after the superclass has updated.
        super.notifyDataSetChanged();
        if (dataChangedListener != null) {
            dataChangedListener.onDataChanged();
        }
    }
}
