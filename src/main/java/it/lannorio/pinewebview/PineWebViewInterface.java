/*
 * Callbacks that pass on the page title, load progress, page start and finish, and error
 * descriptions.
 */
package it.lannorio.pinewebview;

public interface PineWebViewInterface {
    void onTitleReceived(String title);
    void onProgressChanged(int newProgress);
    void onPageStarted(String url);
    void onPageFinished(String url);
    void onReceivedError(String s);
}
