/*
 * Fits the ride-status map interface to the WebView map. It creates a WebCallStatusMapFragment for
 * the chosen map type inside the call status screen and passes the passenger, taxi and destination
 * calls on to it. onCreateView must run first, because the fragment reference is null until then.
 */
package br.com.renrabex.taxifonecliente.view;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;

import com.google.android.gms.maps.model.LatLng;

public class WebCallStatusMapManager extends CallStatusMapManager {

    private WebCallStatusMapFragment webMapFragment;
    private String webMapType;

    public WebCallStatusMapManager(CallStatusFragment callStatusFragment, String webMapType) {
        super(callStatusFragment);
        this.webMapType = webMapType;
    }

    /**
     * No work here; the fragment loads its page when its own view is created.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onCreateView() {

        // Adds the fragment only once, so a rebuilt view keeps the same map instance and its
        // loaded state.
        if (webMapFragment == null) {
            webMapFragment = WebCallStatusMapFragment.newInstance(webMapType);

            // Uses the call status screen's child manager and its map container.
            FragmentManager childFragmentManager = callStatusFragment.getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.add(R.id.map_conteiner, webMapFragment);
            transaction.commit();
        }
    }

    @Override
    public void showPassenger(LatLng latLng) {
        webMapFragment.showPassenger(latLng);
    }

    @Override
    public void hidePassenger() {
        webMapFragment.hidePassenger();
    }

    @Override
    public void showTaxi(LatLng latLng, String rideStatus) {
        webMapFragment.showTaxi(latLng, rideStatus);
    }

    @Override
    public void hideTaxi() {
        webMapFragment.hideTaxi();
    }

    @Override
    public void showDestination(LatLng latLng) {
        webMapFragment.showDestination(latLng);
    }

    /**
     * clearMap, fitContent and goToLocation have no effect for the web map.
     */
    @Override
    public void clearMap() {

    }


    @Override
    public void fitContent() {

    }

    @Override
    public void goToLocation(LatLng latLng, int zoom) {

    }
}
