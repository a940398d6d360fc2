// Stand-in for App Invites: the builder makes the invite intent with its values as extras; the sent ids come back in the result intent.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
    private static final String PREFIX = "com.google.android.gms.appinvite.";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = resultCode == Activity.RESULT_OK && result != null ? result.getStringArrayExtra(PREFIX + "RESULT_INVITATION_IDS") : null;
        return ids != null ? ids : new String[0];
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(PREFIX + "ACTION_APP_INVITE").setPackage("com.google.android.gms");

        public IntentBuilder(CharSequence title) {
            intent.putExtra(PREFIX + "TITLE", title);
        }

        /**
         * No length check here, unlike the SDK, which rejects a message over 100 characters with
         * IllegalArgumentException.
         */
        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra(PREFIX + "MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra(PREFIX + "DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            intent.putExtra(PREFIX + "CUSTOM_IMAGE", imageUri);
            return this;
        }

        /**
         * No length check here; the SDK accepts only 2 to 20 characters.
         */
        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            intent.putExtra(PREFIX + "CALL_TO_ACTION_TEXT", callToActionText);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            intent.putExtra(PREFIX + "GOOGLE_ANALYTICS_TRACKING_ID", trackingId);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
