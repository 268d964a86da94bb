/*
 * Defines what the address selection screen does with its map: showing the origin and the
 * destination, zooming, reading the zoom level, loading radar data and showing taxis. A concrete
 * implementation is chosen through create. The constructor keeps the fragment and reads its
 * activity only once, so the fragment should already be attached when a manager is built;
 * otherwise activity stays null.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

/* AddressSelectionMapManager
 *
 * Classe abstrata que contém os métodos possíveis de serem tratados dentro do mapa.
 *
 * Implementações: WebAddressSelectionMapManager e NativeAddressSelectionMapManager
 */

public abstract class AddressSelectionMapManager {

    protected MapFragment mapFragment;
    protected Activity activity;

    public AddressSelectionMapManager(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
        this.activity = mapFragment.getActivity();
    }

    /**
     * mapType must not be null, because equals is called on it. "native" gives the native
     * implementation, while "google", "bing" and "here" give the web implementation with that
     * name. Any other value falls back to the web implementation with "bing".
     */
    public static AddressSelectionMapManager create(MapFragment mapFragment, String mapType) {
        if (mapType.equals("native")) {
            return new NativeAddressSelectionMapManager(mapFragment);
        } else if (mapType.equals("google")) {
            return new WebAddressSelectionMapManager(mapFragment, mapType);
        } else if (mapType.equals("bing")) {
            return new WebAddressSelectionMapManager(mapFragment, "bing");
        } else if (mapType.equals("here")) {
            return new WebAddressSelectionMapManager(mapFragment, "here");
        }else {
            return new WebAddressSelectionMapManager(mapFragment, "bing");
        }
    }

    public abstract void onStart();
    public abstract boolean isMapLoaded();
    public abstract void showOrigin(LatLng latLng, boolean setDefaultZoom);
    public abstract void showOrigin(LatLng latLng, boolean setDefaultZoom, boolean skipAddressUpdate);
    public abstract void showOriginAndDestination(LatLng originLatLng, LatLng destinationLatLng);
    public abstract void zoomIn();
    public abstract void zoomOut();
    public abstract int getZoom();
    public abstract void getDataForRadarAndExecute();
    public abstract void onCreateView();
    public abstract void showTaxis(String data);

}
