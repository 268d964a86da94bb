/*
 * One View of the geocoder Response, holding its Result list read from the capitalised key.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HereGeocoderView {

    @SerializedName("Result")
    private List<HereGeocoderResult> result;

    public List<HereGeocoderResult> getResult() {
        return result;
    }
}
