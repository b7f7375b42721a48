package com.facebook.appevents;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the social sign-in SDK's PersistedEvents: app events kept on disk between
 * sessions, by token and application (the SDK's own pair class, AccessTokenAppIdPair).
 */
public class PersistedEvents {

    /**
     * This map is never filled here, so it stays empty, whereas the SDK reads its events back from
     * disk.
     */
    private final HashMap<AccessTokenAppIdPair, List<AppEvent>> events = new HashMap<>();

    public Set<AccessTokenAppIdPair> keySet() {
        return events.keySet();
    }

    public List<AppEvent> get(AccessTokenAppIdPair accessTokenAppIdPair) {
        return events.get(accessTokenAppIdPair);
    }
}
