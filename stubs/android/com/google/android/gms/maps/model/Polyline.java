// Stand-in for Google Play services' Polyline: a line kept as plain state on its map;
// only the members this app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> shownOn;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline; the line stays in {@code shownOn} until removed. */
    public Polyline(PolylineOptions options, Collection<Polyline> shownOn) {
        this.points = new ArrayList<>(options.points);
        this.shownOn = shownOn;
        shownOn.add(this);
    }

    public void remove() {
        shownOn.remove(this);
    }
}
