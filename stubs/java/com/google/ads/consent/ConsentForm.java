// Stand-in for the Google ads consent SDK form (a web page from Google's servers); the app never builds one, it only calls show().
package com.google.ads.consent;

public class ConsentForm {
    private ConsentForm() {}

    /**
     * Does nothing here, unlike the consent SDK, whose show() opens the loaded form.
     */
    public void show() {}
}
