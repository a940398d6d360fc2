package it.lannorio.localnews.Interfaces;

/**
 * Interface to be used to have a callback for perform action with a token.
 */
public abstract class GetTokenCallback {
    /**
     * An abstract class rather than an interface, so implementers must extend it.
     */
    public abstract void onTokenReceived(String accessToken);
    public abstract void onTokenError();
}
