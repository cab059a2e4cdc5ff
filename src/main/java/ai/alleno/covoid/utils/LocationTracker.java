/*
 * Tracks the device's location with the fused location provider and passes each fix to a single
 * LocationListener as a latitude and longitude pair. start(activity, callback) stores both and
 * builds a location request, then asks the settings client whether the device settings allow it.
 * Only when that check succeeds is the provider client created and fetchLocation run;
 * fetchLocation first delivers the last known fix and then registers for periodic updates. The
 * activity, listener, client and request are kept as shared state, so start() can later resume
 * with the same values and stop() can unregister the callback.
 */
package ai.alleno.covoid.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

/**
 * Tracks user current location
 */
public final class LocationTracker {
    /**
     * Set by start(activity, callback) and kept afterwards; it is the context for both clients and
     * the lifecycle owner for every task listener.
     */
    private Activity activity;
    /**
     * Created after a successful settings check, or by fetchLocation if it is still null; stop()
     * does nothing until it exists.
     */
    private FusedLocationProviderClient locationClient;
    private LocationListener callback;
    /**
     * Rebuilt on every startLocationUpdates call; fetchLocation passes it to
     * requestLocationUpdates, so startLocationUpdates must have run first.
     */
    private LocationRequest locationRequest;

    /**
     * Receives batched updates and forwards every location in the batch, oldest first, to the
     * current listener; with no listener set, the batch is dropped.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            List<Location> locationList = locationResult.getLocations();
            for (Location location : locationList) {
                LocationListener listener = LocationTracker.this.callback;
                if (listener != null) {
                    if (location != null) {
                        listener.onLocationChanged(location.getLatitude(), location.getLongitude());
                    } else {
                        throw new NullPointerException();
                    }
                }
            }
        }
    };

    /**
     * Builds the request and only checks settings; updates begin inside the success listener, so
     * nothing is delivered if the check fails.
     */
    private final void startLocationUpdates() {
        locationRequest = LocationRequest.create();
        if (locationRequest != null) {
            // Intervals are in milliseconds: with both the normal and fastest interval at 10000,
            // fixes arrive at most once every 10 seconds, and only after a move of at least 10
            // metres.
            locationRequest.setInterval(10000L);
        }
        if (locationRequest != null) {
            locationRequest.setFastestInterval(10000L);
        }
        if (locationRequest != null) {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        if (locationRequest != null) {
            locationRequest.setSmallestDisplacement(10.0F);
        }
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        if (locationRequest != null) {
            builder.addLocationRequest(locationRequest);
            SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
            if (settingsClient != null) {
                Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
                if (task != null) {
                    // Registering with the activity scopes the listener to it, so the callback is
                    // dropped if the activity stops first.
                    task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public final void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            Activity currentActivity = LocationTracker.this.activity;
                            if (currentActivity != null) {
                                // Replaces any existing client before fetching, so a second start
                                // swaps in a client bound to the stored activity.
                                LocationTracker.this.locationClient = LocationServices.getFusedLocationProviderClient(currentActivity);
                                LocationTracker.this.fetchLocation();
                            } else {
                                throw new NullPointerException();
                            }
                        }
                    });
                    task.addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public final void onFailure(Exception ex) {
                            ApiException api = (ApiException) ex;
                            if (api != null) {
                                // Only a resolvable settings problem prompts the user; any other
                                // status code ends here with no updates.
                                if (api.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                    try {
                                        // The dialog's outcome goes to the activity's
                                        // onActivityResult with request code 1, and nothing here
                                        // restarts tracking, so start() has to be called again
                                        // after the user accepts. If the intent cannot be sent,
                                        // the exception is swallowed and no updates start.
                                        ResolvableApiException resolvable = (ResolvableApiException) ex;
                                        if (resolvable != null) {
                                            // Ask the user to change the location settings
                                            resolvable.startResolutionForResult(LocationTracker.this.activity, 0x01);
                                        } else {
                                            throw new NullPointerException();
                                        }
                                    } catch (IntentSender.SendIntentException ignored) {
                                    }
                                }
                            } else {
                                throw new NullPointerException();
                            }
                        }
                    });
                } else {
                    throw new NullPointerException();
                }
            } else {
                throw new NullPointerException();
            }
        } else {
            throw new NullPointerException();
        }
    }


    /**
     * Gets its result in two steps that report to the same listener: a one-time last known fix,
     * then continuous updates. The listener can therefore see an older cached position before the
     * fresh ones.
     */
    public final void fetchLocation() {
        // Lets fetchLocation work when called directly, before any settings check has created the
        // client.
        if (locationClient == null) {
            Activity currentActivity = activity;
            if (currentActivity != null) {
                locationClient = LocationServices.getFusedLocationProviderClient(currentActivity);
            } else {
                throw new NullPointerException();
            }
        }
        FusedLocationProviderClient client = locationClient;
        if (client != null) {
            Task<Location> lastLocation = client.getLastLocation();
            if (lastLocation != null) {
                Activity currentActivity = activity;
                if (currentActivity != null) {
                    lastLocation.addOnSuccessListener(currentActivity, new OnSuccessListener<Location>() {
                        @Override
                        public final void onSuccess(Location location) {
                            // The last known location is null when the provider has no cached fix;
                            // the listener then waits for the periodic updates.
                            if (location != null) {
                                LocationListener listener = LocationTracker.this.callback;
                                if (listener != null) {
                                    listener.onLocationChanged(location.getLatitude(), location.getLongitude());
                                }
                            }
                        }
                    });
                } else {
                    throw new NullPointerException();
                }
            }
        }
        client = locationClient;
        if (client != null) {
            // Registers locationCallback for ongoing updates using the request built in
            // startLocationUpdates.
            client.requestLocationUpdates(locationRequest, locationCallback, (Looper) null);
        }
    }


    /**
     * The fields are set before startLocationUpdates because its listeners read activity and
     * callback when they fire.
     */
    public final void start(Activity activity, LocationListener callback) {
        this.callback = callback;
        this.activity = activity;

        startLocationUpdates();
    }

    /**
     * Restarts with the activity and listener kept from the last start(activity, callback).
     */
    public final void start() {
        startLocationUpdates();
    }

    /**
     * Removes only the periodic updates; a pending last-location result can still reach the
     * listener. The activity and callback are kept, so start() can resume later.
     */
    public final void stop() {
        FusedLocationProviderClient client = locationClient;
        if (client != null) {
            client.removeLocationUpdates(locationCallback);
        }

    }


    /**
     * Values are in degrees, taken straight from Location.getLatitude and getLongitude.
     */
    public interface LocationListener {
        void onLocationChanged(double latitude, double longitude);
    }
}
