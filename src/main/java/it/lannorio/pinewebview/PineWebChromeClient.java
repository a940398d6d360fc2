/*
 * Relays WebView loading progress and page titles to an optional PineWebViewInterface listener,
 * and drives two optional progress bars as a page loads. The linear bar mirrors the percentage.
 * The wvpb bar is shown, moved near the bottom of its RelativeLayout, and then hidden as loading
 * advances.
 */
package it.lannorio.pinewebview;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Used by PineWebView to handle loading progress
 */
public class PineWebChromeClient extends WebChromeClient {

    public ProgressBar wvpb;
    public int bannerId;
    public PineWebViewInterface listener;
    /**
     * Progress value last acted on. It rises only in jumps of at least 15 and drops when a lower
     * value shows that a new load has begun.
     */
    public int lastProgress;
    public final ProgressBar linearProgressBar;

    public PineWebChromeClient(ProgressBar wvpb, int bannerId, ProgressBar linear){
        this.wvpb = wvpb;
        this.bannerId = bannerId;
        this.linearProgressBar = linear;
    }

    public void setListener(PineWebViewInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if(linearProgressBar!=null) {
            linearProgressBar.setProgress(progress);
            // Example: lastProgress is 80 and a new page reports 10, so lastProgress becomes 10
            // and wvpb is shown again. This reset happens only when a linear bar exists.
            if (lastProgress > progress) {
                lastProgress = progress;
                if (wvpb != null) wvpb.setVisibility(View.VISIBLE);
            }
        }
        if(progress>=lastProgress+15) lastProgress = progress;
        if(progress>=70){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, so these rules are switched on rather than anchored to a
            // view id.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
            // bannerId -1 means there is no banner, so the bar is aligned to the parent's bottom
            // instead of sitting above the banner.
            if(bannerId!=-1) params.addRule(RelativeLayout.ABOVE, bannerId);
            else params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            if (wvpb != null) wvpb.setLayoutParams(params);
        }
        if (progress >= 95) {
            if (wvpb != null) wvpb.setVisibility(View.GONE);
        }
        if(listener!=null) listener.onProgressChanged(progress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (listener != null) {
            listener.onTitleReceived(title);
        }
    }
}
