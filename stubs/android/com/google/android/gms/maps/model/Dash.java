// Stand-in for Google Play services' Dash: a dash of the given length in a polyline pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {

    public Dash(float length) {
        super(length);
    }
}
