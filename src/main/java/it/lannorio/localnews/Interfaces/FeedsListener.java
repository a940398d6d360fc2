/*
 * Single callback, onFeedsFetched, taking no arguments and returning nothing.
 */
package it.lannorio.localnews.Interfaces;

public interface FeedsListener {
    void onFeedsFetched();
}
