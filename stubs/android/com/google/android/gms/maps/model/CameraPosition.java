// Stand-in for Google Play services' CameraPosition: the camera state the map keeps
// (target and zoom, the fields this app reads).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
