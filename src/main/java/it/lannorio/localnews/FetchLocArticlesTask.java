/*
 * Loads one article feed for a location on a background thread and installs it into a
 * RecyclerView. doInBackground takes the request URL as its first parameter, uses a fresh cached
 * response if there is one, and otherwise fetches from the servers and caches the result before
 * building a SingleFeedAdapter. onPostExecute hides whichever progress indicator was given,
 * attaches the adapter and maps the result code to a listener callback. The two constructors
 * differ only in which indicator they keep; the other stays null.
 */
package it.lannorio.localnews;

import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.Interfaces.FeedResultInterface;
import it.lannorio.localnews.RealmModels.CacheUtils;
import it.lannorio.localnews.RealmModels.CachedItemModel;
import it.lannorio.localnews.adapters.SingleFeedAdapter;

public class FetchLocArticlesTask extends AsyncTask<String,String,Integer> {
    public final MainActivity activity;
    public final RecyclerView recyclerView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout refreshLayout;
    public SingleFeedAdapter adapter;
    public final int index;
    public final FeedResultInterface listener;
    public final Location location;

    public FetchLocArticlesTask(MainActivity activity, RecyclerView recyclerView, ProgressBar progressBar, int index, Location location, FeedResultInterface listener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.progressBar = progressBar;
        this.refreshLayout=null;
        this.index=index;
        this.listener=listener;
        this.location=location;
    }

    public FetchLocArticlesTask(MainActivity activity, RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, int index, Location location, FeedResultInterface listener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.progressBar=null;
        this.refreshLayout=refreshLayout;
        this.index=index;
        this.listener=listener;
        this.location=location;
    }

    @Override
    public Integer doInBackground(String... params) {
        // A missing URL gives code 1, the same as a failed fetch.
        if(params==null || params.length<1 ){
            return 1;
        }

        String urlString=params[0];

        String APIresult="";

        // An entry accepted by getFreshItem with the limit 300 is used directly; an empty cached
        // value falls through to a network fetch.
        CachedItemModel cached=CacheUtils.getFreshItem(urlString,300);
        if(cached!=null) {
            //A cached result was found, fresh enough, use it to populate Feed
            if(cached.getValue()!=null && !cached.getValue().isEmpty()){
                APIresult = cached.getValue();

                //Build Adapter
                adapter = new SingleFeedAdapter(activity,APIresult);
                // The adapter is built off the UI thread and attached only in onPostExecute.
                return 0;
            }
        }
        APIresult = Globals.fetchFromServers(activity.getApplicationContext(),urlString);

        // Code 2 means no articles: an empty string or an empty JSON array. The equals checks on
        // the literals come first and do not match null, so null reaches code 1.
        if("".equals(APIresult) || "[]".equals(APIresult)){
           return 2;
        }else if(APIresult==null){
            return 1;
        }else{
            //OK
            //Build Feed Adapter
            adapter = new SingleFeedAdapter(activity,APIresult);

            //Cache this result
            CacheUtils.putCachedItem(urlString, APIresult);
            return 0;
        }

    }

    @Override
    public void onPostExecute(Integer result) {
        if(progressBar!=null){
            //Hide progress bar since it's no longer needed
            progressBar.setVisibility(View.GONE);
        }
        if(refreshLayout!=null){
            refreshLayout.setRefreshing(false);
        }

        // Code 1 goes to onFeedRefreshed and code 2 to onFeedError; any other value only hides the
        // indicator.
        switch (result){
            case 0:
                //Update the activity UI and populate lists etc
                //This is OK, Adapter built !
                recyclerView.setAdapter(adapter);

                // Only a successful load updates the shared searchLocation, and a null location
                // leaves the previous value in place.
                if(location!=null)
                    Globals.getInstance(activity).searchLocation =location;

                if(listener!=null)
                    listener.onFeedLoaded(index);
                break;
            case 1:
                //This is unknown error
                if(listener!=null)
                    listener.onFeedRefreshed(index);
                break;
            case 2:
                //This is no articles for that location error
                if(listener!=null)
                    listener.onFeedError(index);
                break;
            default:

        }
    }
}
