// Stand-in for the old Google Places API's Place: only the members this app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    Place freeze();
}
