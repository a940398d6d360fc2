// Stand-in for Google Mobile Ads AdRequest: keeps the content URL and whether non-personalized ads ("npa"=1) were asked.
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

public class AdRequest {
    final String contentUrl;
    final boolean nonPersonalized;

    AdRequest(Builder builder) {
        contentUrl = builder.contentUrl;
        nonPersonalized = builder.nonPersonalized;
    }

    public static class Builder {
        String contentUrl;
        boolean nonPersonalized;

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            if (contentUrl == null || contentUrl.trim().isEmpty())
                throw new IllegalArgumentException("Content URL must be non-empty.");
            this.contentUrl = contentUrl;
            return this;
        }

        /**
         * Keeps only the npa flag and ignores the adapter class; the SDK forwards the whole bundle
         * to that adapter.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            nonPersonalized |= "1".equals(extras.getString("npa"));
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
