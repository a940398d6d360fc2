/*
 * Sends the device's push token as JSON to the push server's /token endpoint through the shared
 * OkHttp client, without waiting for the result. sendTokenNotification posts a "REC" action with a
 * given or saved token. registerToken posts the token with the notification setting, language and
 * device details. Only once the server answers does registerToken save the token, setting and time
 * of day that registerTokenIfChanged compares against. Nothing is sent when no push URL is
 * configured.
 */
package it.lannorio.localnews.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import it.lannorio.localnews.Globals;
import it.lannorio.localnews.utils.MyLog;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Tokens {
    static public void notifyToken(Context context, String source) {
        sendTokenNotification(context, source, null);
    }


    static public void sendTokenNotification(final Context context, final String source, String token) {
        String pushUrl = Globals.getInstance(context).getPushUrl();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A null token falls back to the saved PUSH_token. If none has been saved yet, nothing is
        // sent.
        if (token == null)
            token = sp.getString("PUSH_token", null);
        if (token == null) return;
        MyLog.debugWithTimestamp(source, "Tokens notify Token " + token);

        if (pushUrl != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                json.put("app", context.getPackageName());
                json.put("src", source);
                json.put("action", "REC");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Globals.getInstance(context).client.newCall(
                    new Request.Builder()
                            .url(pushUrl + "/token")
                            .post(RequestBody.create(
                                    json.toString(),
                                    Globals.jsonMediaType))
                            .build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.errorWithThrowable("NotifyToken", "Failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    MyLog.error("NotifyToken", "Success:" + response.isSuccessful());
                    response.close();
                }
            });
        }
    }

    /**
     * calendar holds the time of day in minutes since midnight, as computed by
     * registerTokenIfChanged.
     */
    static public void registerToken(final Context context, final String source, final String token, final int newNot, final String oldToken, final int calendar, final SharedPreferences sp) {
        String pushUrl = Globals.getInstance(context).getPushUrl();
        MyLog.debugWithTimestamp(source, "Register Token " + token);
        if (pushUrl != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("token", token);
                json.put("not", newNot);
                json.put("app", context.getPackageName());
                json.put("src", source);
                json.put("lang", Locale.getDefault().getLanguage());
                json.put("manu", Build.MANUFACTURER);
                json.put("model", Build.MODEL);
                json.put("prod", Build.PRODUCT);
                // oldtoken is sent only when a previous token was saved, so the first registration
                // omits it.
                if (oldToken != null)
                    json.put("oldtoken", oldToken);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Globals.getInstance(context).client.newCall(
                    new Request.Builder()
                            .url(pushUrl + "/token")
                            .post(RequestBody.create(
                                    json.toString(),
                                    Globals.jsonMediaType))
                            .build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.errorWithThrowable("RegisterToken", "Failed", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    MyLog.error("RegisterToken", "Success:" + response.isSuccessful());
                    response.close();
                    // The values are saved on any response, even an unsuccessful one, so a
                    // non-success status is not resent until something changes. A network failure
                    // saves nothing, so the next check registers again.
                    sp.edit()
                            .putString("PUSH_token", token)
                            .putInt("PUSH_not", newNot)
                            .putInt("PUSH_time_of_day", calendar)
                            .apply();
                }
            });
        }
    }


}
