/*
 * Keeps ride pickup and dropoff coordinates that arrive as a deep-link query string in their own
 * SharedPreferences file, and reads them back as LatLng points. saveExternalParam parses and
 * validates the query, and only then writes every pair it holds. isActivated reports whether all
 * four coordinate keys are present, and clearData empties the file. A read without an earlier save
 * yields 0.0 coordinates, so isActivated is the check to make before the getters.
 */
package br.com.renrabex.taxifonecliente.usecase.deeplink;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import br.com.renrabex.taxifonecliente.util.LocaleUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalLinkHandler {

    private static final String LNG_DROPOFF_PARAM = "dropoff_lng";
    private static final String LAT_DROPOFF_PARAM = "dropoff_lat";
    private static final String LNG_PICKUP_PARAM = "pickup_lng";
    private static final String LAT_PICK_UP_PARAM = "pickup_lat";
    /**
     * Shared by validation on save and by isActivated, so adding a key here makes both of them
     * demand it.
     */
    private static final String[] REQUIRED_PARAMS = {LAT_PICK_UP_PARAM, LNG_PICKUP_PARAM, LAT_DROPOFF_PARAM, LNG_DROPOFF_PARAM};

    private SharedPreferences externalPrefs;

    public ExternalLinkHandler(SharedPreferences externalPrefs) {
        this.externalPrefs = externalPrefs;
    }

    /**
     * Nothing is written when validation fails. For example, a query lacking dropoff_lng, or one
     * with pickup_lat=abc, throws and leaves the values stored earlier in place.
     */
    public void saveExternalParam(String encodedQuery) throws InvalidEncodedQueryString {
        Map<String, String> paramsMap = extractParamsFrom(encodedQuery);

        if (!validateParamsData(paramsMap)) {
            throw new InvalidEncodedQueryString(encodedQuery);
        }

        // Every parsed pair is stored, not only the four coordinates. Keys from an earlier link
        // that this query lacks keep their old values, because nothing is cleared first.
        saveParamsOnSharedPrefs(paramsMap);
    }

    /**
     * Splits on "&" then on the first "="; a pair without a value gets an empty value, and a
     * repeated key keeps its last value. Values are stored as given, without URL decoding.
     */
    private static Map<String, String> extractParamsFrom(String encodedQuery){
        String[] params = encodedQuery.split("&");

        Map<String, String> paramsMap = new HashMap<String, String>();

        for (String param : params) {
            String[] kv = param.split("=", 2);
            paramsMap.put(kv[0], kv.length > 1 ? kv[1] : "");
        }

        return paramsMap;
    }

    private boolean validateParamsData(Map<String, String> paramsMap) {
        for (String requiredParam : REQUIRED_PARAMS) {
            if (!isValueDouble(paramsMap.get(requiredParam))) return false;
        }
        return true;
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN", "Infinity" and surrounding
     * whitespace, so those values pass validation too.
     */
    private static boolean isValueDouble(String value) {
        if (value == null) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void saveParamsOnSharedPrefs(Map<String, String> paramsMap) {
        SharedPreferences.Editor editor = externalPrefs.edit();

        for (Map.Entry<String, String> param : paramsMap.entrySet()) {
            editor.putString(param.getKey(), param.getValue());
        }

        editor.apply();
    }

    public boolean isActivated() {

        for (String requiredParam : REQUIRED_PARAMS) {
            if (externalPrefs.getString(requiredParam, null) == null) return false;
        }
        return true;
    }

    public LatLng getPointFromOrigin() {
        return getPointFromPrefs(LAT_PICK_UP_PARAM, LNG_PICKUP_PARAM);
    }

    public LatLng getPointFromDestination() {
        return getPointFromPrefs(LAT_DROPOFF_PARAM, LNG_DROPOFF_PARAM);
    }

    /**
     * A missing key reads as 0.0, so without an earlier save this returns the point (0, 0).
     */
    private LatLng getPointFromPrefs(String latQueryParam, String lngQueryParam) {
        double latitude = getDoubleFromSharedPrefs(latQueryParam);
        double longitude = getDoubleFromSharedPrefs(lngQueryParam);
        return new LatLng(latitude, longitude);
    }

    /**
     * Reverse-geocodes the stored point into at most three candidates and keeps the one whose own
     * coordinates are nearest to that point. An empty result list, or any exception from the
     * geocoder, gives null.
     */
    private Address getAddressFromSharedPrefs(Context context, String latQueryParam, String lngQueryParam) {
        Geocoder geocoder = new Geocoder(context, LocaleUtil.getCurrent(context));

        double latitude = getDoubleFromSharedPrefs(latQueryParam);
        double longitude = getDoubleFromSharedPrefs(lngQueryParam);

        try {
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 3);

            Address betterAddrs = null;

            int debugInt = 0;
            for (Address addrs : addressList) {

                System.out.println("[" + (++debugInt) + "]" + addrs);

                if (betterAddrs == null) {
                    betterAddrs = addrs;
                } else {
                    float[] distanceFromBetterAddr = getDistanceBetweenPoints(latitude, longitude, betterAddrs);
                    float[] distanceFromCurrAddr = getDistanceBetweenPoints(latitude, longitude, addrs);
                    // Index 0 holds the distance in meters. On a tie the earlier candidate is
                    // kept.
                    if (distanceFromBetterAddr[0] > distanceFromCurrAddr[0]) {
                        betterAddrs = addrs;
                    }
                }
            }

            System.out.println("better Address = " + betterAddrs);

            return betterAddrs;

        } catch (Exception e) {
            return null;
        }
    }

    private static float[] getDistanceBetweenPoints(double latitude, double longitude, Address betterAddrs) {
        // Location.distanceBetween puts the distance at index 0 and, when the array is long
        // enough, the initial and final bearings at indexes 1 and 2.
        float[] distances = new float[5];
        Location.distanceBetween(betterAddrs.getLatitude(), betterAddrs.getLongitude(), latitude, longitude, distances);
        return distances;
    }

    private Double getDoubleFromSharedPrefs(String key) {
        String latStr = externalPrefs.getString(key, "0");
        return Double.parseDouble(latStr != null ? latStr : "0");
    }

    public void clearData() {
        // Removes every key in the file, including the non-coordinate pairs saved from the query.
        externalPrefs.edit().clear().apply();
    }
}
