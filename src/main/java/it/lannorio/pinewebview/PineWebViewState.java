/*
 * Keeps a blacklist of strings, one per line of a file named blist in the app's files directory.
 * loadBlackList downloads that file in the background when it is missing or the list url has
 * changed. It records the url in the default shared preferences and then reads the file into
 * blackList.
 */
package it.lannorio.pinewebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Holds the url blacklist loaded by loadBlackList
 */
public class PineWebViewState {
    public ArrayList<String> blackList;

    /**
     * context and state must be set before execute, which takes the list url as its only argument.
     */
    public class loadBlackList extends AsyncTask<String, Void, Void> {
        public Context context;
        public PineWebViewState state;
        @Override
        public Void doInBackground(String... strings) {
            final String url = strings[0];
            File blist = new File(context.getFilesDir(), "blist");
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // Downloads only when no file exists or the stored url differs; otherwise the
                // cached copy is reused.
                if(!blist.exists()||!sharedPrefs.getString("LastBlackListUrl", "").equals(url)) {
                    Log.d("Lannorio Webview", "Fetching blacklist: " + url);
                    OkHttpClient httpClient = new OkHttpClient();
                    try (Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
                        if (response.isSuccessful()) {
                            try (BufferedSink dst = Okio.buffer(Okio.sink(blist))) {
                                dst.writeAll(response.body().source());
                            }
                            // The url is recorded only after a successful download, so a failed
                            // fetch is retried on the next run.
                            sharedPrefs.edit().putString("LastBlackListUrl", url).commit();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("Lannorio Webview", "Loading blacklist " + sharedPrefs.getString("LastBlackListUrl", "Not downloaded yet"));
            BufferedReader input;
            try {
                input = new BufferedReader(new FileReader(blist));
                ArrayList<String> pstate = new ArrayList<>();
                String line;
                while ((line = input.readLine()) != null) {
                    pstate.add(line);
                }
                // An empty file keeps the previous list. A missing file is only logged, leaving
                // blackList unchanged, so it stays null if no list was ever loaded.
                if(pstate.size()>0){
                    state.blackList = pstate;
                }
                input.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
