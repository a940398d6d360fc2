package it.lannorio.localnews;

import android.content.Context;
import android.os.AsyncTask;

import it.lannorio.localnews.Interfaces.PineViewInterface;
import it.lannorio.localnews.RealmModels.CacheUtils;
import it.lannorio.localnews.RealmModels.CachedItemModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import it.lannorio.localnews.Interfaces.FeedsListener;

/**
 * Fetches nearby feed names as a JSON string array. On success they go into the view and the
 * listener is notified; on failure neither is called.
 */
public class FetchNearbyFeedsTask extends AsyncTask<String,String,Boolean> {

    public final PineViewInterface view;
    public final FeedsListener listener;
    public final Context context;
    public ArrayList<String> results;

    public FetchNearbyFeedsTask(Context context, PineViewInterface view, FeedsListener listener) {
        this.view = view;
        this.listener=listener;
        this.context=context;
    }

    @Override
    public Boolean doInBackground(String... params) {
        //Fetch the list of nearby feeds for the given latitude and longitude
        String urlString="/nf?lat="+params[0]+"&lon="+params[1];
        String data=null;
        CachedItemModel cached=CacheUtils.getFreshItem(urlString,300);
        if(cached!=null) {
            //A cached result was found, fresh enough, use it to populate Feed
            data=cached.getValue();
        }else {
            data = Globals.fetchFromServers(context,urlString);
            // Cancellation is checked only after a network fetch, not on the cache path.
            if (data == null || "".equals(data) || isCancelled()) {
                return false;
            }
        }
        //Parse response and build results list
        try {
            //Result data should be in JSONArray format
            JSONArray json = new JSONArray(data);
            results=new ArrayList<>();
            for (int idx = 0; idx < json.length(); idx++) {
                results.add(json.getString(idx));
            }

            //Cache this result, unless it came from the cache
            if (cached == null)
                CacheUtils.putCachedItem(urlString, data);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        // A false result leaves the view untouched.
        if(result) {
            view.setItems(results);
            listener.onFeedsFetched();
        }
    }
}
