package com.facebook.g0;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;

class d_2 {
    private final HashMap<a, o> a_4 = new HashMap<>();

    /**
     * Returns the state for the key and creates it on first use. The put also runs for an existing
     * entry, storing the same value again.
     */
    private synchronized o b(a accessTokenAppId) {
        o eventsState = this.a_4.get(accessTokenAppId);
        if (eventsState == null) {
            Context context = com.facebook.o.e();
            eventsState = new o(com.facebook.internal.a.d(context), g_2.a(context));
        }
        this.a_4.put(accessTokenAppId, eventsState);
        return eventsState;
    }

    /**
     * Sum of o.a() over all keys. Returns 0 when the map is empty.
     */
    public synchronized int a() {
        int count;
        count = 0;
        for (o accessTokenAppIdPairEventsState : this.a_4.values()) {
            count = count + accessTokenAppIdPairEventsState.a();
        }
        return count;
    }

    /**
     * Unlike b, this returns null for an unknown key.
     */
    public synchronized o a(a accessTokenAppId) {
        return this.a_4.get(accessTokenAppId);
    }

    public synchronized void a(a accessTokenAppId, c_2 event) {
        b(accessTokenAppId).a(event);
    }

    /**
     * Null input is ignored.
     */
    public synchronized void a(n_2 eventsToPersist) {
        if (eventsToPersist != null) {
            for (a accessTokenAppIdPair : eventsToPersist.a()) {
                o eventsState = b(accessTokenAppIdPair);
                for (c_2 appEvent : eventsToPersist.b(accessTokenAppIdPair)) {
                    eventsState.a(appEvent);
                }
            }
        }
    }

    /**
     * Returns the map's live key set, not a copy.
     */
    public synchronized Set<a> b() {
        return this.a_4.keySet();
    }
}
