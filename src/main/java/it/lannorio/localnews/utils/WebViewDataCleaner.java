/*
 * Runnable that wipes a WebView's cache, including files on disk, its back history and all
 * cookies, then records the time of clearing in prefs under lastDBDeleteTime. webView, context and
 * prefs must all be set before run(); context is used only below API 21. WebView methods must be
 * called on the thread that owns the view, so this needs to run there.
 */
package it.lannorio.localnews.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

class WebViewDataCleaner implements Runnable {
    public WebView webView;
    public Context context;
    public SharedPreferences prefs;

    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        this.webView.clearCache(true);
        this.webView.clearHistory();
        // From API 21, cookies are removed and flushed through CookieManager. Older versions wrap
        // the removal in CookieSyncManager start, stop and sync.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager cmanager = CookieManager.getInstance();
            // A null callback means the removal result is not awaited; flush then writes the
            // cookie store's current state.
            cmanager.removeAllCookies(null);
            cmanager.flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this.context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        // The deletion time is recorded only after clearing. apply writes it asynchronously.
        this.prefs.edit().putLong("lastDBDeleteTime", System.currentTimeMillis()).apply();
    }
}
