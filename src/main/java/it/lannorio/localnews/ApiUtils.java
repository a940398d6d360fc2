package it.lannorio.localnews;

import android.app.Application;

import unnamed.ApiClient;
import unnamed.SigningFunction;

public class ApiUtils {

    public static ApiClient build(String alias, SigningFunction signingFunction) {
        return ApiClient.create(alias, signingFunction);
    }
  
    /**
     * Always false, so ads are never disabled by this check.
     */
    public static boolean isAdsDisabled( Application app) {
       return false;
    }
}
