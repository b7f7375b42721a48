package com.facebook.appevents;

import com.facebook.g0.a;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the social sign-in SDK's PersistedEvents: app events kept on disk between
 * sessions, by token and application (the SDK's own pair class, com.facebook.g0.a).
 */
public class PersistedEvents {

    private final HashMap<a, List<AppEvent>> events = new HashMap<>();

    public Set<a> keySet() {
        return events.keySet();
    }

    public List<AppEvent> get(a accessTokenAppIdPair) {
        return events.get(accessTokenAppIdPair);
    }
}
