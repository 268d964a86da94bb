/*
 * Gson model of a place's details: its name, its address components, its type labels and the
 * nested geometry. The coordinates are reached through getGeometry().getLocation().
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GooglePlaceDetailsResult {

    private String name;

    @SerializedName("address_components")
    private List<GooglePlaceAddressComponent> addressComponents;

    private Geometry geometry;

    private List<String> types;

    public String getName() {
        return name;
    }

    public List<GooglePlaceAddressComponent> getAddressComponents() {
        return addressComponents;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public List<String> getTypes() {
        return types;
    }

    /**
     * Geometry and Location are each null when their key is missing, so check both before reading
     * the coordinates.
     */
    public static class Geometry {

        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {

        /**
         * Primitive doubles stay 0.0 when their key is missing, which cannot be told apart from a
         * real zero.
         */
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
