/*
 * Geocoder that queries the Bing Maps Locations REST API in both directions and turns the first
 * result into an android Address. Each lookup builds a URL carrying the key and makes a
 * synchronous HTTP GET. A non-OK status or any parse failure gives an empty list, so callers get
 * at most one address. Forward search is biased by the position given at construction and returns
 * nothing without it. Place-id lookup returns null.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.util.LogUtil;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BingTaxifoneGeocoder extends TaxifoneGeocoder {

	private String key;

	/**
	 * Also passed to super; used here as the userLocation bias for forward search.
	 */
	private LatLng currentLatLng;

	public BingTaxifoneGeocoder(String _key, LatLng _currentLatLng) {
		super(_currentLatLng);
		key = _key;
		currentLatLng = _currentLatLng;
	}

	@Override
	public List<Address> findFromLocation(Double _latitude, Double _longitude) {
		// Double.toString always uses a dot as decimal separator, whatever the device locale.
		String url = String.format("http://dev.virtualearth.net/REST/v1/Locations/%s,%s?o=json&c=pt-BR&inclnb=0&key=%s",
				_latitude.toString(), _longitude.toString(), key);
		Log.d(LogUtil.getTag(this.getClass()), "pesquisando endereço no bing: " + _latitude + "," + _longitude);
		HttpRequest httpRequest = HttpRequest.get(url);
		if (!httpRequest.ok()) {
			return new ArrayList<>();
		}

		List<Address> addresses = new ArrayList<>();
		try {
			// Only resourceSets[0].resources[0] is used. An empty result set throws inside the try
			// and yields an empty list.
			JSONObject root = new JSONObject(httpRequest.body());

			JSONArray resourceSets = (JSONArray) root.get("resourceSets");
			JSONArray results = (JSONArray) ((JSONObject) resourceSets.get(0)).get("resources");
			JSONObject firstResult = (JSONObject) results.get(0);
			JSONObject point = (JSONObject) firstResult.get("point");
			JSONObject bingAddress = (JSONObject) firstResult.get("address");

			Address address = createFromJsonObject(bingAddress, point);
			addresses.add(address);

		} catch (Exception e) {
		}

		return addresses;
	}

	@Override
	public List<Address> findFromLocationName(String _address, int _maxResults) {
		if(currentLatLng == null){
			return new ArrayList<>();
		}

		// URLEncoder.encode without a charset uses the platform default encoding.
		String url = String.format("http://dev.virtualearth.net/REST/v1/Locations?c=pt-BR&addressLine=%s&userLocation=%s,%s&key=%s",
				URLEncoder.encode(_address), Double.toString(currentLatLng.latitude),
				Double.toString(currentLatLng.longitude), key);
		Log.d(LogUtil.getTag(this.getClass()), "pesquisando endereço no bing: " + _address);
		HttpRequest httpRequest = HttpRequest.get(url);
		if (!httpRequest.ok()) {
			return new ArrayList<>();
		}

		List<Address> addresses = new ArrayList<>();
		try {
			JSONObject root = new JSONObject(httpRequest.body());

			JSONArray resourceSets = (JSONArray) root.get("resourceSets");
			JSONArray results = (JSONArray) ((JSONObject) resourceSets.get(0)).get("resources");
			JSONObject firstResult = (JSONObject) results.get(0);
			JSONObject point = (JSONObject) firstResult.get("point");
			JSONObject bingAddress = (JSONObject) firstResult.get("address");

			Address address = createFromJsonObject(bingAddress, point);
			addresses.add(address);

		} catch (Exception e) {
		}

		return addresses;
	}

	@Override
	public Address findFromPlaceId(String placeId) {
		return null;
	}

	/**
	 * The address line is split on commas; the last piece becomes the number and the rest is
	 * rejoined as the street. "Rua A, 100" gives street "Rua A" and number "100". A line with no
	 * comma sets only the street, untrimmed.
	 */
	private Address createFromJsonObject(JSONObject _bingAddress, JSONObject _bingPoint) throws Exception {

		Address address = new Address(Locale.getDefault());

		String addressLine = _bingAddress.getString("addressLine");
		List<String> addressLineSplitted = new ArrayList<>(Arrays.asList(addressLine.split(",")));

		// 1. logradouro e número
		if (addressLineSplitted.size() == 1) {
			address.setThoroughfare(addressLineSplitted.get(0));
		}

		if (addressLineSplitted.size() > 1) {
			address.setSubThoroughfare(addressLineSplitted.remove(addressLineSplitted.size() - 1).trim());
			address.setThoroughfare(TextUtils.join(",", addressLineSplitted).trim());
		}

		String locality = _bingAddress.getString("locality");
		address.setSubAdminArea(locality);

		String state = _bingAddress.getString("adminDistrict");
		address.setAdminArea(state);

		address.setCountryName(_bingAddress.getString("countryRegion"));
		address.setPostalCode(_bingAddress.getString("postalCode"));

		// Bing returns the point as [latitude, longitude].
		JSONArray coordinates = (JSONArray) _bingPoint.get("coordinates");
		double latitude = coordinates.getDouble(0);
		double longitude = coordinates.getDouble(1);
		address.setLatitude(latitude);
		address.setLongitude(longitude);

		address.setAddressLine(0, addressLine);
		// The second address line is "locality - state".
		address.setAddressLine(1, TextUtils.join(" - ", new String[]{locality, state}));

		return address;
	}

}
