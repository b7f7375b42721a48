/*
 * Groups app events by token-and-application key into per-key SessionEventsState objects held in
 * one HashMap. Every public method is synchronized on the collection, so adds, lookups and counts
 * never interleave. addEvent and addPersistedEvents reach states through getSessionEventsState,
 * which creates a state with the device's attribution identifiers and anonymous id on first use.
 * get only looks up an existing state.
 */
package com.facebook.appevents;

import android.content.Context;

import com.facebook.internal.AttributionIdentifiers;

import java.util.HashMap;
import java.util.Set;

class AppEventCollection {
    private final HashMap<AccessTokenAppIdPair, SessionEventsState> stateMap = new HashMap<>();

    /**
     * Returns the state for the key and creates it on first use. The put also runs for an existing
     * entry, storing the same value again.
     */
    private synchronized SessionEventsState getSessionEventsState(AccessTokenAppIdPair accessTokenAppId) {
        SessionEventsState eventsState = this.stateMap.get(accessTokenAppId);
        if (eventsState == null) {
            Context context = com.facebook.FacebookSdk.getApplicationContext();
            // Runs only for a key seen for the first time, so these identifiers are read once per
            // key.
            eventsState = new SessionEventsState(AttributionIdentifiers.getAttributionIdentifiers(context), AppEventsLogger.getAnonymousAppDeviceGUID(context));
        }
        this.stateMap.put(accessTokenAppId, eventsState);
        return eventsState;
    }

    /**
     * Sum of getAccumulatedEventCount() over all keys. Returns 0 when the map is empty.
     */
    public synchronized int getEventCount() {
        int count = 0;
        for (SessionEventsState accessTokenAppIdPairEventsState : this.stateMap.values()) {
            // Example: two keys holding 3 and 4 accumulated events give 7.
            count = count + accessTokenAppIdPairEventsState.getAccumulatedEventCount();
        }
        return count;
    }

    /**
     * Unlike getSessionEventsState, this returns null for an unknown key.
     */
    public synchronized SessionEventsState get(AccessTokenAppIdPair accessTokenAppId) {
        return this.stateMap.get(accessTokenAppId);
    }

    public synchronized void addEvent(AccessTokenAppIdPair accessTokenAppId, AppEvent event) {
        getSessionEventsState(accessTokenAppId).addEvent(event);
    }

    /**
     * Null input is ignored.
     */
    public synchronized void addPersistedEvents(PersistedEvents eventsToPersist) {
        if (eventsToPersist != null) {
            for (AccessTokenAppIdPair accessTokenAppIdPair : eventsToPersist.keySet()) {
                // Events for a key already in the map join its existing state rather than
                // replacing it.
                SessionEventsState eventsState = getSessionEventsState(accessTokenAppIdPair);
                // Each key's events are added one at a time, in the order the persisted collection
                // returns them.
                for (AppEvent appEvent : eventsToPersist.get(accessTokenAppIdPair)) {
                    eventsState.addEvent(appEvent);
                }
            }
        }
    }

    /**
     * Returns the map's live key set, not a copy.
     */
    public synchronized Set<AccessTokenAppIdPair> keySet() {
        // Later changes to the map show through this set, and removing a key from it removes that
        // key's state.
        return this.stateMap.keySet();
    }
}
