/*
 * Builds the parameter map for a status poll. The three identifying strings are fixed at
 * construction; the optional call counters and position come through setters. getParams builds a
 * fresh LinkedHashMap on each call, so keys keep a fixed order and later setter calls show up only
 * in the next map. Counters and coordinates are boxed, so any never set go out as null values
 * rather than being left out.
 */
package br.com.renrabex.taxifonecliente.remote.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's ride counters and the last known position; the counts of calls to outside APIs
 * let the server account for their quotas.
 */
public class CurrentStatusRequest implements AndroidRequest {

    private String companyid;
    private String re;
    private String mobile;
    /**
     * Boxed so an unset count (null) stays distinct from a real count of 0.
     */
    private Integer placeAutocompleteCallCount;
    private Integer geocodeWithKeyCallCount;
    private Integer geocodeWithoutKeyCallCount;
    private Integer foursquareVenuesSearchCallCount;
    private Double customerLat;
    private Double customerLng;

    public CurrentStatusRequest(String companyid, String re, String mobile) {
        this.companyid = companyid;
        this.re = re;
        this.mobile = mobile;
    }

    public void setPlaceAutocompleteCallCount(Integer placeAutocompleteCallCount) {
        this.placeAutocompleteCallCount = placeAutocompleteCallCount;
    }

    public void setGeocodeWithKeyCallCount(Integer geocodeWithKeyCallCount) {
        this.geocodeWithKeyCallCount = geocodeWithKeyCallCount;
    }

    public void setGeocodeWithoutKeyCallCount(Integer geocodeWithoutKeyCallCount) {
        this.geocodeWithoutKeyCallCount = geocodeWithoutKeyCallCount;
    }

    public void setFoursquareVenuesSearchCallCount(Integer foursquareVenuesSearchCallCount) {
        this.foursquareVenuesSearchCallCount = foursquareVenuesSearchCallCount;
    }

    public void setCustomerLat(Double customerLat) {
        this.customerLat = customerLat;
    }

    public void setCustomerLng(Double customerLng) {
        this.customerLng = customerLng;
    }

    @Override
    public Map<String, Object> getParams() {
        // All nine keys are always present, even with null values; how a null is sent depends on
        // the code that consumes this map.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("companyid", companyid);
        params.put("re", re);
        params.put("mobile", mobile);
        params.put("place_autocomplete_calls", placeAutocompleteCallCount);
        params.put("geocode_with_key_calls", geocodeWithKeyCallCount);
        params.put("geocode_without_key_calls", geocodeWithoutKeyCallCount);
        params.put("foursquare_venues_search_calls", foursquareVenuesSearchCallCount);
        params.put("customer_lat", customerLat);
        params.put("customer_lng", customerLng);
        return params;
    }
}
