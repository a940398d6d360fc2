/*
 * Forwards WebView page start, finish and error events to registered PineWebViewInterface
 * listeners, and delegates URL override decisions to a UrlLoadingInterface. It also resets and
 * shows the progress bars when a page starts and hides the linear bar when it finishes.
 * PineWebView registers itself here as both listener and loader.
 */
package it.lannorio.pinewebview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class PineWebViewClient extends WebViewClient {

    public ProgressBar wvpb;
    /**
     * Created in the constructor; addListener skips duplicates.
     */
    public ArrayList<PineWebViewInterface> listeners;
    public UrlLoadingInterface urlLoader;
    public final ProgressBar linearProgressBar;

    public PineWebViewClient(ProgressBar wvpb, ProgressBar linear){
        this.wvpb = wvpb;
        listeners = new ArrayList<>();
        linearProgressBar = linear;
    }

    public void addListener(PineWebViewInterface pwvi){
        if(!listeners.contains(pwvi)) listeners.add(pwvi);
    }

    public void setUrlLoader(UrlLoadingInterface urlLoader) {
        this.urlLoader = urlLoader;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only the linear bar is hidden here. wvpb is hidden by the chrome client once progress
        // reaches 95.
        if(linearProgressBar!=null) {
            linearProgressBar.setVisibility(View.GONE);
        }
        if(listeners!=null&&listeners.size()>0){
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onPageFinished(url);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(wvpb!=null) wvpb.setVisibility(View.VISIBLE);
        if(linearProgressBar!=null) {
            // Resets the linear bar to 0 of 100 for each new page, so the chrome client's
            // percentages fill it from empty.
            linearProgressBar.setProgress(0);
            linearProgressBar.setMax(100);
            linearProgressBar.setVisibility(View.VISIBLE);
        }
        if(listeners!=null&&listeners.size()>0)
        for(PineWebViewInterface pwvi: listeners){
            pwvi.onPageStarted(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(listeners!=null&&listeners.size()>0)
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onReceivedError(description);
            }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only main-frame failures are reported, so a failing image or script does not notify
        // listeners.
        if(listeners!=null&&request.isForMainFrame())
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onReceivedError(errorResponse.getReasonPhrase());
            }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Without a loader, every navigation is left to the WebView.
        if(urlLoader!=null)
            return urlLoader.shouldOverrideUrlLoading(view, url);
        return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only main-frame GET navigations are delegated; subframe loads and other methods such as
        // form POSTs proceed in the WebView unchanged. On API 24 and later the WebView calls this
        // overload instead of the string one.
        if(urlLoader!=null&&request.isForMainFrame()&&request.getMethod().equals("GET"))
            return urlLoader.shouldOverrideUrlLoading(view, request.getUrl().toString());
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if(listeners!=null&&request.isForMainFrame())
            for(PineWebViewInterface pwvi: listeners){
                pwvi.onReceivedError(error.getDescription().toString());
            }
        super.onReceivedError(view, request, error);
    }
}
