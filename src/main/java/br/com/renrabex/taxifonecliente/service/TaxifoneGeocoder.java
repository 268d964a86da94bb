/*
 * Abstract address lookup by place name, by coordinates or by place id, with static factories that
 * pick a concrete subclass from the ConfigResponse stored under the "config" preference key.
 * Subclasses supply the three lookups. The base class adds the joining of address components and a
 * distance sort around the optional currentLatLng given at creation.
 */
package br.com.renrabex.taxifonecliente.service;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public abstract class TaxifoneGeocoder {

	protected LatLng currentLatLng;
	
	public TaxifoneGeocoder(LatLng currentLatLng) {
		this.currentLatLng = currentLatLng;
	}
	
	public abstract List<Address> findFromLocationName(String location, int maxResultsQuantity);

	public static TaxifoneGeocoder create(Context context) {
		return create(null, context);
	}

	public static TaxifoneGeocoder create(LatLng currentLatLng, Context context) {
		
		ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
		// The HERE key must be non-empty to be chosen, but the Google key is only checked for
		// null. An empty Google key is therefore still chosen ahead of the map key.
		if (!StringUtils.isNullOrEmpty(config.getGeocodeKeyHere())) {
			return new HereWebTaxifoneGeocoder(config.getGeocodeKeyHere(), currentLatLng);
		}
		else if (config.getGeocodeKeyGoogle() != null){
			return createGoogleGeocoder(config.getGeocodeKeyGoogle(), currentLatLng, context);
		}
		return createGoogleGeocoder(config.getMapKey(), currentLatLng, context);
	}

	public static TaxifoneGeocoder createGoogleGeocoder(String geocodeKeyGoogle, LatLng currentLatLng, Context context) {
		return new GoogleWebTaxifoneGeocoder(geocodeKeyGoogle, currentLatLng);
	}

	/**
	 * Null components are dropped before joining, so ("Rua A", null, "Centro") searches for "Rua
	 * A, Centro".
	 */
	public List<Address> findFromLocationComponents(int maxResults, String ... paramns) {
		List<String> list = new ArrayList<String>();
		for (String param : paramns) {
			if (param != null) {
				list.add(param);
			}
		}
		String location = TextUtils.join(", ", list);
		return findFromLocationName(location, maxResults);
	}

	public List<Address> findFromLocationNameAndSort(String locationName, int maxResults) {
		List<Address> addressList = findFromLocationName(locationName, maxResults);
		AddressService.sortByDistance(addressList, currentLatLng);
		return addressList;
	}
	
	public abstract List<Address> findFromLocation(Double latitude, Double longitude);
	
	public abstract Address findFromPlaceId(String placeId);
}
