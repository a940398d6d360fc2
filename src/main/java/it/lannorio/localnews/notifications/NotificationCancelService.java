/*
 * Runs when the user dismisses a notification. showNotification sets the delete intent to carry
 * the same extras as the tap intent. Those extras are copied into item_id, item_brand and
 * item_name parameters and reported as a cancel event. When a link is present, a dated "ncancel"
 * event keyed by that link is also posted.
 */
package it.lannorio.localnews.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import it.lannorio.localnews.MobileServices;
import it.lannorio.localnews.utils.MyLog;
import it.lannorio.localnews.utils.Utils;

public class NotificationCancelService extends IntentService {

    public NotificationCancelService() {
        super("NotificationCancelService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Bundle params = new Bundle();
        if (intent != null) {
            if (intent.hasExtra("link"))
            {
                params.putString("item_id", intent.getStringExtra("link"));
                // Only the link is passed to the dated event. The feed and title go only into the
                // logged parameters.
                Utils.postEventWithDate(getApplicationContext(), "ncancel", intent.getStringExtra("link"), null, null,null, null, null, null);
            }
            if (intent.hasExtra("newsfeed"))
                params.putString("item_brand", intent.getStringExtra("newsfeed"));
            if (intent.hasExtra("title"))
                params.putString("item_name", intent.getStringExtra("title"));
        }
        // The cancel event is logged even for a null intent or one without extras, with an empty
        // bundle in that case.
        MobileServices.getInstance(getApplicationContext()).logEvent(getApplicationContext(), "My_Notif_Cancel", params);
        MyLog.debugWithTimestamp("NEWSAPP", "Notif cancel"+params.toString());
    }
}
