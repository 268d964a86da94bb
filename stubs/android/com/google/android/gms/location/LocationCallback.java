// Stand-in for Google Play services' LocationCallback: only the member this app overrides.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
