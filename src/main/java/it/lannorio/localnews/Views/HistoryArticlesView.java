/*
 * Builds the history screen once and shows it on demand. The constructor inflates view_history and
 * puts a HistoryAdapter in a vertical RecyclerView. refresh() then swaps that view into the
 * activity, leaves article mode, sets the title and redraws the list. The item methods required by
 * PineViewInterface do nothing here, and getItems returns null, so callers that read items must
 * allow for that.
 */
package it.lannorio.localnews.Views;

import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.Interfaces.PineViewInterface;
import it.lannorio.localnews.R;
import it.lannorio.localnews.adapters.HistoryAdapter;

import java.util.List;

/**
 * The read articles, newest first. The title defaults to the History string.
 */
public class HistoryArticlesView implements PineViewInterface {
    public final MainActivity activity;
    public final String title;
    public final View view;
    public final HistoryAdapter adapter;

    public HistoryArticlesView(MainActivity activity, String title) {
        this.activity = activity;
        this.title = title != null ? title : activity.getString(R.string.nav_history);
        // Inflated with contentLayout only for its layout parameters and not attached; loadView in
        // refresh() adds it.
        view = activity.getLayoutInflater().inflate(R.layout.view_history, activity.contentLayout, false);
        RecyclerView recyclerView = view.findViewById(R.id.history_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new HistoryAdapter(activity);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean createMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void refresh() {
        activity.inArticleMode = false;
        activity.loadView(view);
        activity.setTitle(title);
        activity.animateDrawerShort();
        // Every row is redrawn, since refresh() has no record of which entries changed since the
        // last showing.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearItems() {
    }

    @Override
    public void setItems(List<String> items) {
    }

    @Override
    public List<String> getItems() {
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
