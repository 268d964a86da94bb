// Stand-in for Google Play services' Marker: a marker kept as plain state on its map;
// only the members this app calls.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> shownOn;
    private LatLng position;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker; the marker stays in {@code shownOn} until removed. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        if (options.position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.position;
        this.icon = options.icon;
        this.shownOn = shownOn;
        shownOn.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public void remove() {
        shownOn.remove(this);
    }
}
