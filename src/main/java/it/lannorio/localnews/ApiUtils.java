/*
 * Static helpers: one builds an OkHttp request body from a string, the other reports ads as never
 * disabled.
 */
package it.lannorio.localnews;

import android.app.Application;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ApiUtils {

    public static RequestBody build(String content, MediaType mediaType) {
        return RequestBody.create(content, mediaType);
    }
  
    public static boolean isAdsDisabled( Application app) {
       return false;
    }
}
