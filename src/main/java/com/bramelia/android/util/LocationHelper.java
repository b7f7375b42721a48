package com.bramelia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * Checks the device location settings through Google Play services.
 */
public class LocationHelper {

    /**
     * Check the location setting if they are fulfilled for what we need.
     */
    public static void
    checkLocationSettings(final Context context) {

        // Builds a new client on every call, disconnected once the answer is in. It asks whether the
        // device settings satisfy a high-accuracy location request, and asks the user to change
        // them when that is possible.
        final GoogleApiClient googleApiClient =
                new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .build();

        googleApiClient.connect();

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000L);
        mLocationRequest.setFastestInterval(5000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void
            onResult(LocationSettingsResult result) {
                googleApiClient.disconnect();
                Status status = result.getStatus();
                // Only these three codes are handled. Any other status is ignored.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS: {
                        Log.i("LOCATION BEACON", "All location settings are satisfied.");
                        break;
                    }
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                        Log.i("LOCATION BEACON", "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings");

                        try {
                            // Show the dialog that lets the user change the settings.
                            status.startResolutionForResult((Activity) context, 105);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("LOCATION BEACON", "PendingIntent unable to execute request.");
                        }
                        break;
                    }

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                        Log.i("LOCATION BEACON", "Location settings are inadequate, and cannot be " +
                                "fixed here. Dialog not created.");
                        break;
                    }
                }
            }

        });
    }
}
