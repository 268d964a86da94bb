/*
 * Estimates driving distance and travel time between two points by calling the Google Directions
 * web service and reading the first leg of one route from the JSON reply. calculateDistanceAndTime
 * builds the URL, doRequest fetches it with retries on a non-OK status, and the chosen route is
 * reduced to kilometres and whole minutes. Every failure path, whether a null reply, an empty
 * route list or any exception while parsing, returns createStraightLineDistanceAndTime for the
 * same two points instead. The API key comes from the key that GooglePlaceService currently holds
 * in its static state.
 */
package br.com.renrabex.taxifonecliente.service;

import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleDirectionsService extends DirectionsService {
    private static final String TAG = GoogleDirectionsService.class.getSimpleName();
    private ConfigResponse config;

    @Override
    public DistanceAndTime calculateDistanceAndTime(LatLng origin, LatLng destination, boolean useShorterRoute) {
        try {
            String urlString;
            String key = null;
            // With no autocomplete key configured, the URL carries no key and no alternatives
            // parameter, and key stays null for doRequest and any error report.
            if(StringUtils.isNullOrEmpty(getConfig().getPlaceAutocompleteKey())) {
                urlString = String.format("https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s",
                        Double.toString(origin.latitude),Double.toString(origin.longitude),
                        Double.toString(destination.latitude),Double.toString(destination.longitude));
            } else {
                // getCurrentApiKey returns the key that last gave a successful autocomplete
                // search, or the first entry of the list if none has yet.
                key = GooglePlaceService.getCurrentApiKey(getConfig().getPlaceAutocompleteKeyList());
                urlString = String.format("https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s&alternatives=true&key=%s",
                        Double.toString(origin.latitude),Double.toString(origin.longitude),
                        Double.toString(destination.latitude),Double.toString(destination.longitude), key);
            }
            // doRequest returns only a reply whose status is OK; anything else comes back as null.
            JSONObject jsonObject = doRequest(urlString, key, 0);
            if(jsonObject == null) return createStraightLineDistanceAndTime(origin, destination);

            // A reply without "routes" makes get throw, which the catch below turns into the
            // fallback result.
            JSONArray routesArray = (JSONArray) jsonObject.get("routes");
            if(routesArray.length() == 0) {
                return createStraightLineDistanceAndTime(origin, destination);
            }


            // picks the route whose first leg has the smallest distance
            int routeIndex = 0;
            // Without useShorterRoute, index 0 is kept. The loop reads each route's first-leg
            // distance in metres, and the check on i == 0 seeds the minimum from the first route.
            if(useShorterRoute) {
                int smallestTime = 0;
                for (int i = 0; i < routesArray.length(); i++) {
                    JSONObject routeJSON = (JSONObject) routesArray.get(i);
                    JSONArray legsArray = (JSONArray) routeJSON.get("legs");
                    JSONObject actualLegObj = (JSONObject) legsArray.get(0);
                    actualLegObj = (JSONObject) actualLegObj.get("distance");
                    int time = actualLegObj.getInt("value");
                    // For example, with distances 5200, 4800 and 4800, routeIndex ends at 1,
                    // because a tie does not replace the earlier route.
                    if(i == 0 || time < smallestTime) {
                        smallestTime = time;
                        routeIndex = i;
                    }
                }
            }

            // Only the first leg is read, so a route with several legs is measured by its first
            // leg alone.
            JSONArray routeArray = (JSONArray) ((JSONObject) routesArray.get(routeIndex)).get("legs");
            JSONObject obj = (JSONObject) routeArray.get(0);

            DistanceAndTime distanceAndTime = new DistanceAndTime();

            JSONObject distanceJsonObj = (JSONObject) obj.get("distance");
            int distanceValue = distanceJsonObj.getInt("value");
            // The distance value is in metres: 12345 becomes 12.345 km.
            double distanceInKm = (double)distanceValue / 1000.0;
            distanceAndTime.distanceInKm = distanceInKm;

            JSONObject timeJsonObj = (JSONObject) obj.get("duration");
            int timeValue = timeJsonObj.getInt("value");
            // Durations under 60 seconds, including 0, count as one minute. Longer ones round up,
            // so 61 s becomes 2 and 120 s stays 2.
            int timeInMinutes = 1;
            if(timeValue >= 60) {
                timeInMinutes = (int)Math.ceil((double) timeValue / 60.0);
            }
            distanceAndTime.timeInMinutes = timeInMinutes;

            return distanceAndTime;
        } catch (Exception e) {
            // Any exception, such as a missing field or a failed cast, is only logged, and the
            // method then returns the fallback estimate.
            Log.d(TAG, "erro inesperado", e);
        }
        return createStraightLineDistanceAndTime(origin, destination);
    }

    /**
     * tries counts retries already made, so the first call passes 0. The method returns the parsed
     * reply only when its status is OK, and null in every other case.
     */
    private JSONObject doRequest(String url, String key, int tries) {
        Log.d(TAG, "chamando serviço directions; tentativas: " + tries + "; url: " + url);
        HttpRequest request = HttpRequest.get(url);
        // An HTTP failure is not retried and returns null straight away.
        if(request.ok()) {
            try {
                JSONObject resposta = new JSONObject(request.body());
                String status = resposta.getString("status");
                if(status.equals("OK")) {
                    return resposta;
                } else {
                    // A non-OK status is retried after a 500 ms pause while tries is below 2,
                    // which gives at most three requests in all.
                    if(tries < 2) {
                        Thread.sleep(500);
                        return doRequest(url, key, ++tries);
                    } else {
                        // The error is reported only after the last attempt, with the key in use,
                        // which may be null.
                        if(getConfig().isReportServiceError()) {
                            TaxifoneServiceClientFactory.create().serviceError("google_directions", key, status, null);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "erro inesperado", e);
            }
        }
        return null;
    }
}
