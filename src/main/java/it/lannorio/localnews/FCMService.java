package it.lannorio.localnews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.lannorio.localnews.notifications.Notifications;
import it.lannorio.localnews.notifications.Tokens;
import it.lannorio.localnews.utils.MyLog;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = "FCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The token is reported on every incoming message, before any payload is read.
        Tokens.notifyToken(getApplicationContext(), "FCM");

        MyLog.debugWithTimestamp(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            MyLog.debugWithTimestamp(TAG, "Message data payload: " + data.toString());
            // If an action is present in the payload, only the popular articles check is handled
            if(data.containsKey("action")){
                if("check_popular_art".equals(data.get("action"))){
                    Notifications.notifyPopularArticles(getApplicationContext());
                }
            }else{
                Notifications.notifyPopularArticles(getApplicationContext());
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            MyLog.debugWithTimestamp(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    @Override
    public void onNewToken(String token) {
        MyLog.debugWithTimestamp(TAG, "Refreshed token: " + token);

        // Register the new token together with the current notification setting.
        Notifications.registerTokenIfChanged(getApplicationContext(), token, Notifications.getNotificationSetting(getApplicationContext()));
    }
}
