package it.lannorio.localnews;

import android.app.Application;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ApiUtils {

    public static RequestBody build(String alias, MediaType signingFunction) {
        return RequestBody.create(alias, signingFunction);
    }
  
    /**
     * Always false, so ads are never disabled by this check.
     */
    public static boolean isAdsDisabled( Application app) {
       return false;
    }
}
