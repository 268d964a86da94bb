// Stand-in for Google Play services' UiSettings: only the member this app calls.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }
}
