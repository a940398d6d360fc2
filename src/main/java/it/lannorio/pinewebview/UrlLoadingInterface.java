/*
 * Single hook for a URL about to load; ReadArticleView treats true as meaning it must not load
 * that URL itself.
 */
package it.lannorio.pinewebview;

import android.webkit.WebView;

public interface UrlLoadingInterface {
    boolean shouldOverrideUrlLoading(WebView view, String url);
}
