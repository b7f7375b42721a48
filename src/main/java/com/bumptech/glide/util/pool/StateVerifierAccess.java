package com.bumptech.glide.util.pool;

/**
 * Not a stand-in: a bridge placed in Glide's own package (the real Glide 4.16 jar is used), so that
 * the copy of Glide's pool code kept in com/bumptech/glide/s/l/a.java can reach
 * StateVerifier.setRecycled, which Glide declares package-private.
 */
public final class StateVerifierAccess {
    private StateVerifierAccess() {
    }

    public static void setRecycled(StateVerifier verifier, boolean isRecycled) {
        verifier.setRecycled(isRecycled);
    }
}
