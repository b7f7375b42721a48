/*
 * Value key for grouping app events by access token and application id. Equality and hashing use
 * both strings, compared null-safely through Utility.areObjectsEqual. Serialization swaps the
 * object for a small proxy, and the proxy's readResolve rebuilds the pair through the two-string
 * constructor.
 */
package com.facebook.appevents;

import com.facebook.internal.Utility;

import java.io.Serializable;

/**
 * Key that pairs an access token with an application id. A token for which Utility.isNullOrEmpty is true is stored
 * as null.
 */
public class AccessTokenAppIdPair implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String accessTokenString;
    private final String applicationId;

    public AccessTokenAppIdPair(com.facebook.AccessToken accessToken) {
        // The application id comes from the SDK, not from the token.
        this(accessToken.getToken(), com.facebook.FacebookSdk.getApplicationId());
    }

    public AccessTokenAppIdPair(String token, String applicationId) {
        // Empty and null tokens become the same key, since both are stored as null and so compare
        // equal.
        this.accessTokenString = Utility.isNullOrEmpty(token) ? null : token;
        this.applicationId = applicationId;
    }

    // Serialized through the proxy form below
    private Object writeReplace() {
        // The proxy holds only the two strings. Because readResolve goes back through the
        // constructor, a deserialized pair gets the same token normalisation.
        return new SerializationProxyV1(accessTokenString, applicationId);
    }

    public String getAccessTokenString() {
        return this.accessTokenString;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccessTokenAppIdPair)) {
            return false;
        }
        AccessTokenAppIdPair p = (AccessTokenAppIdPair) o;
        return (Utility.areObjectsEqual(p.accessTokenString, this.accessTokenString)
                && Utility.areObjectsEqual(p.applicationId, this.applicationId));
    }

    /**
     * Example: a null token with an id whose hash is h gives 0 ^ h = h, the same hash as any pair
     * equal to it.
     */
    @Override
    public int hashCode() {
        // XOR of the two field hashes, with null counting as 0. This matches equals.
        return ((this.accessTokenString == null) ? 0 : this.accessTokenString.hashCode())
                ^
                ((this.applicationId == null) ? 0 : this.applicationId.hashCode());
    }

    static class SerializationProxyV1 implements Serializable {
        /**
         * Fixed, because a changed value makes Java serialization reject proxy streams already
         * written with an InvalidClassException.
         */
        private static final long serialVersionUID = -2488473066578201069L;
        private final String accessTokenString;
        private final String appId;

        private SerializationProxyV1(String token, String applicationId) {
            this.accessTokenString = token;
            this.appId = applicationId;
        }

        private Object readResolve() {
            return new AccessTokenAppIdPair(accessTokenString, appId);
        }
    }
}
