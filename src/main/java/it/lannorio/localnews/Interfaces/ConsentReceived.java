package it.lannorio.localnews.Interfaces;

/**
 * Interface called when we get the user consent.
 */
public interface ConsentReceived {
    /**
     * Called when the user's consent has been obtained.
     */
    void onConsentReceived();
}
