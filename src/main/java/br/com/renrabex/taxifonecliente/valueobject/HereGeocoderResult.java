/*
 * One entry of a View's Result list, holding the Location read from that capitalised key.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

public class HereGeocoderResult {

    @SerializedName("Location")
    private HereGeocoderLocation location;

    public HereGeocoderLocation getLocation() {
        return location;
    }
}
