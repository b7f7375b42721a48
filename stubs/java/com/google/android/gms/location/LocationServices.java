package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices (play-services-location): the location API
 * and its settings check.
 */
public class LocationServices {

    public static final Api<Object> API = new Api<>();

    public static final SettingsApi SettingsApi = new SettingsApi();
}
