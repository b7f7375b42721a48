package com.facebook.internal;

import android.content.Context;

/**
 * Stand-in for the social sign-in SDK's AttributionIdentifiers: the advertising identifiers of
 * the device, of which a test device has none.
 */
public class AttributionIdentifiers {

    private static AttributionIdentifiers identifiers;

    private AttributionIdentifiers() {
    }

    public static synchronized AttributionIdentifiers getAttributionIdentifiers(Context context) {
        // This is built once with no identifiers, whereas the SDK reads the device's advertising
        // id.
        if (identifiers == null) {
            identifiers = new AttributionIdentifiers();
        }
        return identifiers;
    }
}
