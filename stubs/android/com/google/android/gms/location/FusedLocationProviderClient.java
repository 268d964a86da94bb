// Stand-in for Google Play services' FusedLocationProviderClient: hands on the fixes of the
// device's LocationManager (GPS and network providers); only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String TAG = "FusedLocationStandIn";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationCallback, Registration> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        Context appContext = context.getApplicationContext();
        this.locationManager = (LocationManager) (appContext != null ? appContext : context)
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers for GPS and network fixes, delivered to the callback on {@code looper}. The newer
     * of the providers' last known fixes, if any, is delivered first.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
            }
        }
        removeLocationUpdates(callback);
        final Registration registration = new Registration(callback, request.fastestInterval);
        registrations.put(callback, registration);

        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            try {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                // The request's priority is never read, so every request gets GPS and network
                // updates at its interval, unlike the Play services client, which picks its
                // sources by priority.
                locationManager.requestLocationUpdates(provider, request.interval, 0f, registration, looper);
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "provider " + provider + " not usable: " + e);
            }
        }
        if (lastKnown != null) {
            final Location first = lastKnown;
            new Handler(looper).post(() -> registration.onLocationChanged(first));
        }
    }

    /**
     * Returns nothing here, whereas the Play services client returns a Task from both this call
     * and requestLocationUpdates.
     */
    public void removeLocationUpdates(LocationCallback callback) {
        Registration registration = registrations.remove(callback);
        if (registration != null) {
            registration.active = false;
            locationManager.removeUpdates(registration);
        }
    }

    private static final class Registration implements LocationListener {

        private final LocationCallback callback;
        private final long fastestInterval;
        private boolean active = true;
        private long lastDeliveredAt = Long.MIN_VALUE;

        Registration(LocationCallback callback, long fastestInterval) {
            this.callback = callback;
            this.fastestInterval = fastestInterval;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (!active || (lastDeliveredAt != Long.MIN_VALUE && now - lastDeliveredAt < fastestInterval)) {
                return;
            }
            lastDeliveredAt = now;
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
