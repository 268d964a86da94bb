/*
 * Estimates road distance and travel time between two points with the HERE routing API, returning
 * a straight-line estimate from the parent class whenever the route cannot be obtained.
 * calculateDistanceAndTime splits the configured credentials, builds the request and converts the
 * first route's summary into kilometres and minutes. doRequest retries replies that lack a
 * response object, and reports a final failure when the configuration enables it.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HereDirectionsService extends DirectionsService {

    private static final String TAG = HereDirectionsService.class.getSimpleName();
    private ConfigResponse config;

    @Override
    public DistanceAndTime calculateDistanceAndTime(LatLng origin, LatLng destination, boolean shorterRoute) {
        try {
            // The stored value holds the app id and app code separated by a colon. A value without
            // a colon throws here and falls through to the straight-line estimate.
            String keyRawValue = this.getConfig().getGeocodeKeyHere();
            String[] keySplit = keyRawValue.split(":");
            // Locale.US keeps dots as decimal separators in the coordinates. The shortest mode is
            // used when a shorter route is requested and the fastest mode otherwise, always with
            // traffic disabled.
            String url = String.format(Locale.US, "https://route.api.here.com/routing/7.2/calculateroute.json?app_id=%s&app_code=%s&waypoint0=geo!%f,%f&waypoint1=geo!%f,%f&mode=%s;car;traffic:disabled",
                    keySplit[0], keySplit[1], origin.latitude, origin.longitude, destination.latitude, destination.longitude, shorterRoute ? "shortest" : "fastest");
            JSONObject res = doRequest(url, keyRawValue, 0);
            if (res == null) {
                return createStraightLineDistanceAndTime(origin, destination);
            } else {
                JSONArray routes = res.getJSONObject("response").getJSONArray("route");
                if (routes.length() >= 1) {
                    JSONObject route = routes.getJSONObject(0);
                    JSONObject summary = route.getJSONObject("summary");
                    DistanceAndTime retorno = new DistanceAndTime();
                    // Metres become kilometres, for example 1500 becomes 1.5.
                    retorno.distanceInKm = summary.getInt("distance") / 1000d;
                    int numSegundos = summary.getInt("travelTime");
                    // Seconds are rounded up to whole minutes with a minimum of one: 125 s gives
                    // ceil(2.08) = 3, and 45 s gives 1.
                    if (numSegundos >= 60) {
                        retorno.timeInMinutes = (int) Math.ceil(numSegundos / 60d);
                    } else {
                        retorno.timeInMinutes = 1;
                    }
                    return retorno;
                } else {
                    return createStraightLineDistanceAndTime(origin, destination);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "erro inesperado", e);
            return createStraightLineDistanceAndTime(origin, destination);
        }
    }

    private JSONObject doRequest(String url, String keyRawValue, int tentativa) {
        // Only the part before the query string is logged, so the app id and app code stay out of
        // the log.
        Log.d(TAG, "chamando serviço here routing; tentativas: " + tentativa + "; url: " + url.split("\\?")[0]);
        HttpRequest request = HttpRequest.get(url);
        if (request.ok()) {
            try {
                JSONObject res = new JSONObject(request.body());
                if (res.has("response")) {
                    return res;
                } else if (tentativa < 2) {
                    Thread.sleep(500);
                    return doRequest(url, keyRawValue, tentativa + 1);
                } else {
                    //erro
                    if (this.getConfig().isReportServiceError()) {
                        // The raw credential string is sent with an empty status, since this
                        // service has no status field to report.
                        TaxifoneServiceClientFactory.create().serviceError("here_directions", keyRawValue, "", null);
                    }
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG, "erro inesperado", e);
                return null;
            }
        } else {
            return null;
        }
    }
}
