package com.facebook.appevents;

import com.facebook.internal.AttributionIdentifiers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the social sign-in SDK's SessionEventsState: the app events gathered for one
 * token and application, not yet sent.
 */
public class SessionEventsState {

    private final List<AppEvent> accumulatedEvents = new ArrayList<>();

    /**
     * Both arguments are dropped here, whereas the SDK keeps them to build its upload request.
     */
    public SessionEventsState(AttributionIdentifiers identifiers, String anonymousAppDeviceGUID) {
    }

    public synchronized void addEvent(AppEvent event) {
        accumulatedEvents.add(event);
    }

    public synchronized int getAccumulatedEventCount() {
        return accumulatedEvents.size();
    }
}
