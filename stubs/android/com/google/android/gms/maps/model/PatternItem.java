// Stand-in for Google Play services' PatternItem: one dash or gap of a polyline stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {

    final float length;

    PatternItem(float length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid length: " + length);
        }
        this.length = length;
    }
}
