package com.facebook.g0;

import android.content.Context;

import com.facebook.appevents.AppEvent;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.PersistedEvents;
import com.facebook.appevents.SessionEventsState;
import com.facebook.internal.AttributionIdentifiers;

import java.util.HashMap;
import java.util.Set;

class d_2 {
    private final HashMap<a, SessionEventsState> a_4 = new HashMap<>();

    /**
     * Returns the state for the key and creates it on first use. The put also runs for an existing
     * entry, storing the same value again.
     */
    private synchronized SessionEventsState b(a accessTokenAppId) {
        SessionEventsState eventsState = this.a_4.get(accessTokenAppId);
        if (eventsState == null) {
            Context context = com.facebook.FacebookSdk.getApplicationContext();
            eventsState = new SessionEventsState(AttributionIdentifiers.getAttributionIdentifiers(context), AppEventsLogger.getAnonymousAppDeviceGUID(context));
        }
        this.a_4.put(accessTokenAppId, eventsState);
        return eventsState;
    }

    /**
     * Sum of getAccumulatedEventCount() over all keys. Returns 0 when the map is empty.
     */
    public synchronized int a() {
        int count;
        count = 0;
        for (SessionEventsState accessTokenAppIdPairEventsState : this.a_4.values()) {
            count = count + accessTokenAppIdPairEventsState.getAccumulatedEventCount();
        }
        return count;
    }

    /**
     * Unlike b, this returns null for an unknown key.
     */
    public synchronized SessionEventsState a(a accessTokenAppId) {
        return this.a_4.get(accessTokenAppId);
    }

    public synchronized void a(a accessTokenAppId, AppEvent event) {
        b(accessTokenAppId).addEvent(event);
    }

    /**
     * Null input is ignored.
     */
    public synchronized void a(PersistedEvents eventsToPersist) {
        if (eventsToPersist != null) {
            for (a accessTokenAppIdPair : eventsToPersist.keySet()) {
                SessionEventsState eventsState = b(accessTokenAppIdPair);
                for (AppEvent appEvent : eventsToPersist.get(accessTokenAppIdPair)) {
                    eventsState.addEvent(appEvent);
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
