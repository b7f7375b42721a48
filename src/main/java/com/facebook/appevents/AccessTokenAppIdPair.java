package com.facebook.appevents;

import com.facebook.internal.Utility;

import java.io.Serializable;

/**
 * Key that pairs an access token with an application id. A token for which Utility.isNullOrEmpty is true is stored
 * as null.
 */
public class AccessTokenAppIdPair implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String d;
    private final String e;

    public AccessTokenAppIdPair(com.facebook.AccessToken accessToken) {
        this(accessToken.getToken(), com.facebook.FacebookSdk.getApplicationId());
    }

    public AccessTokenAppIdPair(String token, String applicationId) {
        this.d = Utility.isNullOrEmpty(token) ? null : token;
        this.e = applicationId;
    }

    // Serialized through the proxy form below
    private Object writeReplace() {
        return new SerializationProxyV1(d, e);
    }

    public String getAccessTokenString() {
        return this.d;
    }

    public String getApplicationId() {
        return this.e;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccessTokenAppIdPair)) {
            return false;
        }
        AccessTokenAppIdPair p = (AccessTokenAppIdPair) o;
        return (Utility.areObjectsEqual(p.d, this.d)
                && Utility.areObjectsEqual(p.e, this.e));
    }

    @Override
    public int hashCode() {
        // XOR of the two field hashes, with null counting as 0. This matches equals.
        return ((this.d == null) ? 0 : this.d.hashCode())
                ^
                ((this.e == null) ? 0 : this.e.hashCode());
    }

    static class SerializationProxyV1 implements Serializable {
        private static final long serialVersionUID = -2488473066578201069L;
        private final String d;
        private final String e;

        private SerializationProxyV1(String token, String applicationId) {
            this.d = token;
            this.e = applicationId;
        }

        private Object readResolve() {
            return new AccessTokenAppIdPair(d, e);
        }
    }
}
