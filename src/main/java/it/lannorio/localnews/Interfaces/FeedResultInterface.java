package it.lannorio.localnews.Interfaces;

/**
 * Callbacks for feed loading results.
 */
public interface FeedResultInterface {
    /**
     * Each callback receives the response code of the feed request.
     */
    void onFeedLoaded(int responseCode);
    void onFeedError(int responseCode);
    void onFeedRefreshed(int responseCode);
}
