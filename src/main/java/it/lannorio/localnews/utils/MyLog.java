/*
 * Static wrappers over android.util.Log that put one shared root in front of every caller tag, so
 * all of the app's log lines can be found with a single filter; the Throwable variants pass the
 * exception straight through to Log.
 */
package it.lannorio.localnews.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MyLog {
    /**
     * The trailing space separates this prefix from the caller's tag, so every app log line can be
     * filtered by "LANNORIO".
     */
    private static final String TAGROOT = "LANNORIO ";
    public static void debugWithTimestamp(String tag, String txt) {
        // The timestamp goes in front of the tag rather than into the message, so the tag changes
        // every second. A new formatter is built on each call, using the default locale and time
        // zone.
        Log.d(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " +TAGROOT+ tag, txt);
    }
    public static void debugWithThrowable(String tag, String txt, Throwable tr) {
        Log.d(TAGROOT+tag, txt, tr);
    }
    public static void error(String tag, String txt) {
        Log.e(TAGROOT+tag, txt);
    }
    public static void errorWithThrowable(String tag, String txt, Throwable tr) {
        Log.e(TAGROOT+tag, txt, tr);
    }
    public static void info(String tag, String txt) {
        Log.i(TAGROOT+tag, txt);
    }
    public static void warnWithThrowable(String tag, String txt, Throwable tr) {
        Log.w(TAGROOT+tag, txt, tr);
    }
}
