/*
 * Gives Glide a cache key made of the URL up to its first '?', while the request itself still uses
 * the full URL.
 */
package com.bramelia.android.profile;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * A photo URL whose cache key leaves out the query string, so one photo signed or versioned with
 * different query parameters is cached once.
 */
public class QueryStrippingGlideUrl extends GlideUrl {
    public QueryStrippingGlideUrl(String url) {
        super(url);
    }

    @Override
    public String getCacheKey() {
        String url = toStringUrl();
        int query = url.indexOf('?');
        // With no '?' the whole URL is the key; 'a.jpg?v=2' keys as 'a.jpg'.
        return query < 0 ? url : url.substring(0, query);
    }
}
