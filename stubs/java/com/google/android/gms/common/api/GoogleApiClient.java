package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient: holds the context and the APIs that the
 * calls made through it use; connect() succeeds at once.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<Api<?>> apis;
    private boolean connected;

    private GoogleApiClient(Context context, List<Api<?>> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public static class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
