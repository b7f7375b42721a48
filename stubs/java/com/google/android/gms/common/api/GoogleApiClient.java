package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiClient: holds the context that the calls made
 * through it use; connect() succeeds at once and disconnect() has nothing to release.
 */
public class GoogleApiClient {

    private final Context context;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignores api; Play services fails calls to APIs not added.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
