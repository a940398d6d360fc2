package it.lannorio.localnews.Interfaces;

/**
 * Interface for destroy event listener.
 */
public interface OnDestroyInterface {
    /**
     * Called when the owner is destroyed, so held resources can be released.
     */
    void onDestroy();
}
