/*
 * Wraps the Google Places autocomplete and place details web services for one API key and an
 * optional session token. The calls are made with HttpRequest, the JSON is parsed with Gson, and
 * the result is returned, or null is returned when the service fails. An HTTP failure is retried
 * by recursion with a growing tries counter. A bad status is sent to the Taxifone service-error
 * endpoint when the stored config allows it. Both public methods return an empty list or null for
 * blank input without making any network call.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceDetailsResponse;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceDetailsResult;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlaceResponse;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GooglePlacePlainService {

    private static final String TAG = GooglePlacePlainService.class.getName();

    private static final String PLACE_AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/";
    private static final String PLACE_DETAILS_URL = "https://maps.googleapis.com/maps/api/place/details/";

    /**
     * This key is sent in every request URL and in every service-error report.
     */
    private final String apiKey;
    /**
     * When non-null, the same token is added to both autocomplete and details requests, so they
     * share one session.
     */
    private final String sessionToken;

    private ConfigResponse config;

    /**
     * With tries starting at 0 and a retry while tries is below this value, each method makes at
     * most four HTTP requests.
     */
    private static final int MAX_TRIES = 3;

    public GooglePlacePlainService(String apiKey, String sessionToken) {
        this.apiKey = apiKey;
        this.sessionToken = sessionToken;
    }

    /**
     * Returns an empty list for null or empty text, and also when the inner search yields null.
     * Otherwise it returns the response's own predictions list.
     */
    public List<GooglePlacePrediction> search(String text, LatLng latLng, Integer radiusInMeters) {
        if(StringUtils.isNullOrEmpty(text)) {
            return new ArrayList<>();
        }
        List<GooglePlacePrediction> predictions = new ArrayList<>();
        GooglePlaceResponse response = search(text, latLng, radiusInMeters, 0);
        if (response != null) {
            predictions = response.getPredictions();
        }
        return predictions;
    }

    /**
     * Only HTTP failures are retried, up to MAX_TRIES extra calls (four in total); a status other
     * than OK or ZERO_RESULTS is reported once and returns null with no retry. radiusInMeters is
     * not used; the radius is
     * always fixed at 50000 in the URL.
     */
    private GooglePlaceResponse search(String input, LatLng filterByLocation, Integer radiusInMeters, int tries) {
        String url;
        // The two listed company codes restrict results to country ao; every other code uses
        // country br.
        if(TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0218") || TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0224")) {
            url = String.format(Locale.ENGLISH, PLACE_AUTOCOMPLETE_URL + "json?key=%s&language=pt&components=country:ao&radius=50000&input=%s", apiKey, StringUtils.urlEncode(input));
        } else {
            url = String.format(Locale.ENGLISH, PLACE_AUTOCOMPLETE_URL + "json?key=%s&language=pt&components=country:br&radius=50000&input=%s", apiKey, StringUtils.urlEncode(input));
        }
        if (filterByLocation != null) {
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f writes six decimals, for
            // example -23.550520,-46.633308.
            url += String.format(Locale.ENGLISH, "&location=%f,%f", filterByLocation.latitude, filterByLocation.longitude);
        }
        if (sessionToken != null) {
            url += String.format(Locale.ENGLISH, "&sessiontoken=%s", sessionToken);
        }

        Log.d(TAG, "realizando pesquisa autocomplete google; url: " + url);
        try {
            HttpRequest request = HttpRequest.get(url);
            if(request.ok()) {
                Gson gson = new Gson();
                GooglePlaceResponse response = gson.fromJson(request.body(), GooglePlaceResponse.class);

                if (response != null && (response.getStatus().equals("OK") || response.getStatus().equals("ZERO_RESULTS"))) {
                    return response;
                } else {
                    if(getConfig().isReportServiceError()) {
                        String status = "";
                        if (response != null) {
                            status = response.getStatus();
                        }
                        TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", apiKey, status, null);
                    }
                }
            } else {
                if(tries < MAX_TRIES) {
                    return search(input, filterByLocation, radiusInMeters, ++tries);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return null;
    }

    /**
     * Returns null for a null or empty placeId without calling the service.
     */
    public GooglePlaceDetailsResult fetchPlaceDetails(String placeId) {
        if(StringUtils.isNullOrEmpty(placeId)) return null;
        return fetchPlaceDetails(placeId, 0);
    }

    private GooglePlaceDetailsResult fetchPlaceDetails(String placeId, int tries) {
        // The fields parameter limits the reply to address components, formatted address,
        // geometry, name, type and vicinity.
        String url = String.format(Locale.ENGLISH, PLACE_DETAILS_URL + "json?key=%s&language=pt&placeid=%s&fields=address_component,formatted_address,geometry,name,type,vicinity", apiKey, placeId);
        if (sessionToken != null) {
            url += String.format(Locale.ENGLISH, "&sessiontoken=%s", sessionToken);
        }
        Log.d(TAG, "obtendo detalhes do local google; url: " + url);
        try {
            HttpRequest request = HttpRequest.get(url);
            if(request.ok()) {
                Gson gson = new Gson();
                GooglePlaceDetailsResponse response = gson.fromJson(request.body(), GooglePlaceDetailsResponse.class);

                // Only OK is accepted here, so ZERO_RESULTS is reported as an error and returns
                // null, unlike in search.
                if(response != null && response.getStatus().equals("OK")) {
                    return response.getResult();
                } else {
                    if(getConfig().isReportServiceError()) {
                        String status = "";
                        if (response != null) {
                            status = response.getStatus();
                        }
                        TaxifoneServiceClientFactory.create().serviceError("google_place_details", apiKey, status, null);
                    }
                }
            } else {
                // As in search, only an HTTP failure is retried. An exception or a bad status
                // returns null at once.
                if(tries < MAX_TRIES) {
                    return fetchPlaceDetails(placeId, ++tries);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return null;
    }

    /**
     * The config is loaded from Preferences the first time an error is reported and is then cached
     * for the life of this instance.
     */
    private ConfigResponse getConfig() {
        if(config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }
}
