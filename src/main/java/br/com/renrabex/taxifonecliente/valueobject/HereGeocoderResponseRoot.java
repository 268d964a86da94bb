/*
 * Top of the geocoder JSON chain: Response holds the View list, each view holds its Result items
 * and each result holds a Location. Any level is null when its key is absent.
 */
package br.com.renrabex.taxifonecliente.valueobject;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Raiz da resposta JSON do geocoder HERE 6.2.
 */
public class HereGeocoderResponseRoot {

    @SerializedName("Response")
    private Response response;

    public Response getResponse() {
        return response;
    }

    public static class Response {

        @SerializedName("View")
        private List<HereGeocoderView> view;

        public List<HereGeocoderView> getView() {
            return view;
        }
    }
}
