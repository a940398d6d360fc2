/*
 * Shared static helpers. They obtain a WorkManager with one re-initialization attempt and decide
 * whether a feed item falls under the user's exclusion lists. Others open other apps, store pages,
 * URLs and an email chooser, and post usage events as JSON to the stats server. The event path
 * reads the stats URL and HTTP client from Globals and the push token from default shared
 * preferences, then sends the request asynchronously without reading the reply.
 */
package it.lannorio.localnews.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import it.lannorio.localnews.ApiUtils;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.NoOpCallback;
import it.lannorio.localnews.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;

public class Utils {
    /**
     * Content type for the JSON bodies built in postEvent.
     */
    public final static MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    // Returns null if the WorkManager cannot be obtained even after re-initialization
    public static WorkManager getWorkManager(Context ctx) {
        WorkManager workmanager=null;
        try {
            workmanager = WorkManager.getInstance(ctx);
        }catch (IllegalStateException exc) {
            // getInstance throws IllegalStateException when WorkManager was never initialized. The
            // fallback initializes it with a default configuration and asks again.
            MyLog.errorWithThrowable("Utils", "Workmanager illegal state excp ", exc);
            try {
                // initialize can itself throw, for instance when WorkManager is already
                // initialized. That is only logged, so the second getInstance still runs.
                WorkManager.initialize(ctx, new Configuration.Builder().build());
            } catch (Exception ex2) {
                MyLog.debugWithThrowable("Utils", "Workmanager reInit excp ", ex2);
            }
            try {
                workmanager = WorkManager.getInstance(ctx);
            } catch (IllegalStateException e) {
                MyLog.errorWithThrowable("Utils", "Workmanager illegal state excp again ", e);
            }
        }
        return workmanager;
    }

    /**
     * Returns true when the item appears in either list. excludenf is a comma list matched against
     * the bare feed name or "newsfeed_feedname"; excludeb is a comma list of whole newsfeeds.
     * Example: feedname "sport" and newsfeed "rep" give "rep_sport", so excludenf
     * "meteo,REP_SPORT" matches case-insensitively. Entries are not trimmed, so "a, b" yields " b"
     * with a leading space.
     */
    public static boolean matchesFilter(String feedname, String newsfeed, String excludenf, String excludeb) {

        String searchable = newsfeed+"_"+feedname;
        if (excludenf!=null && !excludenf.isEmpty()) {
            String[] separated = excludenf.split(",");
            for (String nf : separated) {
                if (searchable.equalsIgnoreCase(nf) || feedname.equalsIgnoreCase(nf))
                    return true;
            }
        }
        if (excludeb!=null && !excludeb.isEmpty()) {
            String[] separated = excludeb.split(",");
            for (String nf : separated) {
                if (newsfeed.equalsIgnoreCase(nf)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Check if (and only if) an application is installed and enabled in settings
    public static boolean isPackageEnabled(String appName, PackageManager pm) {
        try {
            ApplicationInfo ai = pm.getApplicationInfo(appName, 0);
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchOrInstallApp(Context ctx, String appname, String ic) {
        // A null launch intent means the package is not installed or has no launcher activity, so
        // its store page is opened instead.
        Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(appname);
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            String store_url;
            try {
                // The market: scheme is used only when the Play Store package is present;
                // otherwise the web store URL is used.
                ctx.getPackageManager().getPackageInfo("com.android.vending", 0);
                store_url="market://details?id="+appname;
            } catch (Exception e) {
                store_url="https://play.google.com/store/apps/details?id="+appname;
            }
            // ic becomes utm_source inside the URL-encoded referrer; for example, ic "main" ends
            // the URL with utm_source%3Dmain.
            store_url += "&referrer=utm_medium%3DinappCross%26utm_source%3D"+ic;
            launchIntent.setData(Uri.parse(store_url));
        }
        ctx.startActivity(launchIntent);
    }

    public static void openUrl(Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        ctx.startActivity(intent);
    }

    public static void sendFeedbackEmail(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, while the
        // recipient travels in EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        try {
            // The subject uses the app's label resource. If the app's own package lookup fails,
            // the subject is left out and the chooser still opens.
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact form for "+ctx.getString(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).applicationInfo.labelRes));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.mail_sender_list_title)));
    }

    public static void postEvent(Context ctx, String action, String link, String img, String mlink, String newsfeed, String nfname, CharSequence title, long adate) {
        String url = Globals.getInstance(ctx).getStatsUrl();
        // Events are sent only when a stats URL starting with http is configured; otherwise the
        // call does nothing.
        if (url!=null && url.startsWith("http")) {
            final JSONObject jsnRequest = new JSONObject();
            try {
                jsnRequest.put("action", action);
                jsnRequest.put("link", link);
                jsnRequest.put("app", ctx.getPackageName());
                if (img !=null) jsnRequest.put("img", img);
                if (mlink !=null) jsnRequest.put("mlink", mlink);
                if (newsfeed !=null) jsnRequest.put("newsfeed", newsfeed);
                if (nfname !=null) jsnRequest.put("nfname", nfname);
                if (title !=null) jsnRequest.put("title", title);
                // A non-positive date counts as absent, which is how postEventWithDate passes on a
                // null Date.
                if (adate > 0) jsnRequest.put("date", adate);

                SharedPreferences sharedP = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
                // A token stored under PUSH_token is sent together with src set to FCM; a missing
                // or empty token adds neither field.
                String token= sharedP.getString("PUSH_token", null);
                if (token!=null && !token.isEmpty()) {
                    jsnRequest.put("token", token);
                    jsnRequest.put("src", "FCM");
                }

                // The path "/as" is appended to the stats base URL.
                Request request = new Request.Builder()
                        .url(url+"/as")
                        .post(ApiUtils.build(jsnRequest.toString(), JSON_MEDIA_TYPE))
                        .build();
                // enqueue returns at once and runs the call in the background. NoOpCallback
                // receives the outcome, so failures never reach the caller.
                Globals.getInstance(ctx).client.newCall(request).enqueue(new NoOpCallback());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void postEventWithDate(Context ctx, String action, String link, String img, String mlink, String newsfeed, String nfname, CharSequence title, Date adate) {
        // A null Date maps to 0, which postEvent leaves out of the payload.
        Utils.postEvent(ctx, action, link, img, mlink, newsfeed, nfname, title, (adate!=null?adate.getTime():0));
    }

}
