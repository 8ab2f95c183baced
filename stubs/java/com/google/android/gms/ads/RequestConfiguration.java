// Stand-in for Google Mobile Ads' RequestConfiguration: holds the maximum ad content rating.
package com.google.android.gms.ads;

/**
 * Only the maximum content rating is held; the SDK's child-directed tags and test device list are
 * absent.
 */
public final class RequestConfiguration {
    private final String maxAdContentRating;

    RequestConfiguration(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public Builder toBuilder() {
        return new Builder().setMaxAdContentRating(maxAdContentRating);
    }

    public static final class Builder {
        private String maxAdContentRating;

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(maxAdContentRating);
        }
    }
}
