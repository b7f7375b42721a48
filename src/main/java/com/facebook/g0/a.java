package com.facebook.g0;

import com.facebook.internal.Utility;

import java.io.Serializable;

/**
 * Key that pairs an access token with an application id. A token for which x.d is true is stored
 * as null.
 */
public class a implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String d;
    private final String e;

    public a(com.facebook.AccessToken accessToken) {
        this(accessToken.getToken(), com.facebook.FacebookSdk.getApplicationId());
    }

    public a(String token, String applicationId) {
        this.d = Utility.isNullOrEmpty(token) ? null : token;
        this.e = applicationId;
    }

    // Serialized through the proxy form below
    private Object writeReplace() {
        return new b(d, e);
    }

    public String a() {
        return this.d;
    }

    public String b() {
        return this.e;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof a)) {
            return false;
        }
        a p = (a) o;
        return (Utility.areObjectsEqual((Object) p.d, (Object) this.d)
                && Utility.areObjectsEqual((Object) p.e, (Object) this.e));
    }

    @Override
    public int hashCode() {
        // XOR of the two field hashes, with null counting as 0. This matches equals.
        return ((this.d == null) ? 0 : this.d.hashCode())
                ^
                ((this.e == null) ? 0 : this.e.hashCode());
    }

    static class b implements Serializable {
        private static final long serialVersionUID = -2488473066578201069L;
        private final String d;
        private final String e;

        private b(String token, String applicationId) {
            this.d = token;
            this.e = applicationId;
        }

        private Object readResolve() {
            return new a(d, e);
        }
    }
}
