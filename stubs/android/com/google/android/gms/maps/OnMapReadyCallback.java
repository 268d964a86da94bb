// Stand-in for Google Play services' OnMapReadyCallback: only the member this app implements.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
