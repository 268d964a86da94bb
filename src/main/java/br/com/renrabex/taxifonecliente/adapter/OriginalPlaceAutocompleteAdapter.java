package br.com.renrabex.taxifonecliente.adapter;

import android.app.Activity;
import android.location.Location;

import br.com.renrabex.taxifonecliente.util.Preferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Auto complete used while the old Google Places API is active. The client of that API is kept by
 * the fragment for the place details (Places.GeoDataApi.getPlaceById); the predictions come from
 * the Places web service with the first key of the configuration, limited to the given bounds.
 * Its items are GooglePlacePrediction, so it can be handled as a GooglePlaceAutocompleteAdapter.
 */
public class OriginalPlaceAutocompleteAdapter extends GooglePlaceAutocompleteAdapter {

    // Without bounds the search is not limited to an area.
    private static final int NO_BOUNDS_RADIUS = 5000000;

    public OriginalPlaceAutocompleteAdapter(Activity activity, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
        super(activity, centerOf(bounds), radiusOf(bounds),
                Preferences.getConfigResponse().getPlaceAutocompleteKeyList().get(0), null);
    }

    private static LatLng centerOf(LatLngBounds bounds) {
        if (bounds == null) {
            return null;
        }
        return new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
    }

    private static int radiusOf(LatLngBounds bounds) {
        if (bounds == null) {
            return NO_BOUNDS_RADIUS;
        }
        LatLng center = centerOf(bounds);
        float[] results = new float[1];
        Location.distanceBetween(center.latitude, center.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, results);
        return (int) results[0];
    }
}
