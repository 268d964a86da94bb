/*
 * Fits the address-selection map interface to the WebView map. It creates a
 * WebAddressSelectionMapFragment for the chosen map type, attaches it under the parent MapFragment
 * and passes each map call on to it unchanged. onCreateView must run before any other call,
 * because the fragment reference stays null until then.
 */
package br.com.renrabex.taxifonecliente.view;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.model.LatLng;

public class WebAddressSelectionMapManager extends AddressSelectionMapManager {

    private WebAddressSelectionMapFragment webMapFragment;
    private String webMapType;

    public WebAddressSelectionMapManager(MapFragment mapFragment, String webMapType) {
        super(mapFragment);
        this.webMapType = webMapType;
    }

    /**
     * No work here; the fragment starts loading its page from its own onCreateView.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onCreateView() {

        // Creates and adds the fragment only once, so a repeated view creation reuses the same
        // instance and its map state.
        if (webMapFragment == null) {
            webMapFragment = WebAddressSelectionMapFragment.newInstance(webMapType);

            FragmentManager childFragmentManager = mapFragment.getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            // Added through the parent's child manager, so the web fragment's getParentFragment
            // returns the MapFragment it casts to.
            transaction.add(R.id.map_conteiner, webMapFragment);
            transaction.commit();
        }
    }

    @Override
    public void showOrigin(final LatLng latLng, final boolean setDefaultZoom) {
        webMapFragment.showOrigin(latLng, setDefaultZoom);
    }

    @Override
    public void showOrigin(LatLng latLng, boolean setDefaultZoom, boolean skipGeocoder) {
        webMapFragment.showOrigin(latLng, setDefaultZoom, skipGeocoder);
    }

    @Override
    public void showOriginAndDestination(LatLng originLatLng, LatLng destinationLatLng) {
        webMapFragment.showOriginAndDestination(originLatLng, destinationLatLng);
    }

    @Override
    public void zoomIn() {
        webMapFragment.zoomIn();
    }

    @Override
    public void zoomOut() {
        webMapFragment.zoomOut();
    }

    @Override
    public int getZoom() {
        // Returns the zoom the page last reported, not a freshly read one.
        return webMapFragment.getZoom();
    }

    @Override
    public boolean isMapLoaded() {
        return webMapFragment.isMapLoaded();
    }

    @Override
    public void getDataForRadarAndExecute() {
        webMapFragment.getDataForRadarAndExecute();
    }

    @Override
    public void showTaxis(String taxisLocations) {
        webMapFragment.showTaxis(taxisLocations);
    }
}
