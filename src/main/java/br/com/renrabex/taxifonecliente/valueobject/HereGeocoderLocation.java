/*
 * One geocoded place as Gson reads it from a result's Location object: the Address block and the
 * DisplayPosition. Latitude and Longitude are primitive doubles, so a coordinate missing from the
 * JSON reads as 0.0, not null.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

public class HereGeocoderLocation {

    @SerializedName("Address")
    private HereGeocoderAddress address;

    @SerializedName("DisplayPosition")
    private DisplayPosition displayPosition;

    public HereGeocoderAddress getAddress() {
        return address;
    }

    public DisplayPosition getDisplayPosition() {
        return displayPosition;
    }

    public static class DisplayPosition {

        @SerializedName("Latitude")
        private double latitude;

        @SerializedName("Longitude")
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
