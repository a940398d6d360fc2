/*
 * Shows one article in a PineWebView with a banner area below it. show() enters article mode,
 * inflates view_read_article into the content area, sets the title, and wires the web view's two
 * progress bars, banner id, shared HTTP client and this listener before loading. Given content is
 * loaded directly with the article URL as its base; otherwise the URL is opened unless the web
 * view's own override takes it. Ads start in onConsentReceived, either immediately or later from
 * the activity's pendingAdViews while the GDPR check runs. Because onConsentReceived reads view,
 * show() must run first.
 */
package it.lannorio.localnews.Views;

import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import it.lannorio.localnews.Activities.MainActivity;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.Interfaces.ConsentReceived;
import it.lannorio.localnews.R;
import it.lannorio.localnews.models.NewsItem;
import it.lannorio.localnews.utils.MyLog;
import it.lannorio.pinewebview.PineWebView;
import it.lannorio.pinewebview.PineWebViewInterface;

/**
 * One article in a PineWebView, with the news ad under it. Given content is shown as is,
 * otherwise the web view fetches the page (the mobile link when there is one).
 */
public class ReadArticleView implements PineWebViewInterface, ConsentReceived {
    public final MainActivity activity;
    public final NewsItem item;
    public final String content;
    public final String charset;
    public final String mimeType;
    /**
     * Null until show() runs; onConsentReceived looks up the ad containers in it.
     */
    public View view;

    public ReadArticleView(MainActivity activity, NewsItem item, String content, String charset, String mimeType) {
        this.activity = activity;
        this.item = item;
        this.content = content;
        this.charset = charset;
        this.mimeType = mimeType;
    }

    public void show() {
        activity.inArticleMode = true;
        view = activity.inflateContent(R.layout.view_read_article);
        String title = getScreenName();
        activity.setTitle(title != null ? title : activity.getString(R.string.app_name));
        PineWebView webView = view.findViewById(R.id.article_webview);
        webView.setWvpb((ProgressBar) view.findViewById(R.id.article_progress));
        webView.setLinearProgressBar((ProgressBar) view.findViewById(R.id.article_linear_progress));
        webView.setBannerId(R.id.article_ad_flipper);
        webView.setHttpClient(Globals.getInstance(activity).client);
        webView.resetClients();
        webView.configureSettings();
        webView.addListener(this);
        // Example: an item with both links opens mlink; link is used only when mlink is null.
        String url = item.mlink != null ? item.mlink : item.link;
        // With content, the URL serves only as the base for resolving relative links in that
        // content, and no history URL is recorded.
        if (content != null)
            webView.loadDataWithBaseURL(url, content, mimeType, charset, null);
        else if (!webView.shouldOverrideUrlLoading(webView, url))
            webView.loadUrl(url);
        // Ads start once the consent check is over
        if (activity.gdprCheckRunning)
            activity.pendingAdViews.add(this);
        else
            onConsentReceived();
    }

    public String getScreenName() {
        // Feed name first, then the item title; when both are null this returns null, show() falls
        // back to the app name and onTitleReceived may supply the page title.
        return item.newsfeed != null ? item.newsfeed : item.title;
    }

    public boolean createMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onConsentReceived() {
        if (activity.adsManager != null) {
            // The flipper and the portrait and landscape containers all come from view, so this
            // fails if show() has not run.
            activity.adsManager.startAds(activity.getResources().getConfiguration(), (ViewFlipper) view.findViewById(R.id.article_ad_flipper), null,
                    (RelativeLayout) view.findViewById(R.id.article_ad_portrait), (RelativeLayout) view.findViewById(R.id.article_ad_landscape), null, null);
            // An ad still within its reload time moves over from the previous article's containers
            activity.adsManager.placePortraitAdView();
            // Both orientations are placed on every consent, whichever one the device is in.
            activity.adsManager.placeLandscapeAdView();
        }
    }

    @Override
    public void onTitleReceived(String title) {
        // The page's own title is used only when the item has neither a feed name nor a title.
        if (getScreenName() == null)
            activity.setTitle(title);
    }

    @Override
    public void onReceivedError(String s) {
        MyLog.debugWithTimestamp("ReadArticleView", "Error loading " + item.link + ": " + s);
    }

    @Override
    public void onProgressChanged(int newProgress) {
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onPageFinished(String url) {
    }
}
