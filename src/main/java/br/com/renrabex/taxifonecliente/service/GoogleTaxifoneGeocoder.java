/*
 * Implements TaxifoneGeocoder on top of the Android Geocoder, using the device's default locale.
 * Both lookups return the platform's result, or an empty list if that result is null or the call
 * throws, so callers never receive null or an exception from them. Lookup by place id is not
 * supported and returns null.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleTaxifoneGeocoder extends TaxifoneGeocoder {

    /**
     * Built once in the constructor from the given context and reused for every lookup.
     */
    private Geocoder geocoder;

    public GoogleTaxifoneGeocoder(Context context, LatLng currentLatLng) {
        super(currentLatLng);
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    public List<Address> findFromLocation(Double lat, Double lng) {
        try {
            // Passing null for lat or lng fails on unboxing inside the try block and so yields an
            // empty list. At most one address is requested.
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);
            return addressList != null ? addressList : new ArrayList<>();
        } catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro inesperado ao pesquisar endereço", e);
        }
        return new ArrayList<>();
    }

    @Override
    public List<Address> findFromLocationName(String locationName, int maxResults) {
        try {
            List<Address> addressList = geocoder.getFromLocationName(locationName, maxResults);
            return addressList != null ? addressList : new ArrayList<>();
        } catch (Exception e) {
            Log.e(LogUtil.getTag(getClass()), "erro inesperado ao pesquisar endereço", e);
        }
        return new ArrayList<>();
    }

    /**
     * Always null, whatever the place id.
     */
    @Override
    public Address findFromPlaceId(String placeId) {
        return null;
    }
}
