/*
 * Estimates route distance and travel time between two map points. create() picks
 * HereDirectionsService when the stored config holds a Here geocode key, and
 * GoogleDirectionsService otherwise. That subclass implements calculateDistanceAndTime, which
 * estimateTimeInMinutes calls. The base class adds shared pieces: a straight-line estimate scaled
 * by the config's straight-line factor, a Bing Maps driving-time query, a Multispectral route
 * request, coordinate conversions, and a per-instance cached copy of the stored config.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.Coordinate;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DirectionsService {
    private static final String TAG = DirectionsService.class.getSimpleName();

    private ConfigResponse config;

    public static DirectionsService create() {
        String apiKey = Preferences.getConfigResponse().getGeocodeKeyHere();
        DirectionsService directionsService;
        if(!StringUtils.isNullOrEmpty(apiKey)) {
            directionsService = new HereDirectionsService();
        }else {
            directionsService = new GoogleDirectionsService();
        }
        return directionsService;
    }

    public abstract DistanceAndTime calculateDistanceAndTime(LatLng origin, LatLng destination, boolean calculateTimeOnly);

    protected DistanceAndTime createStraightLineDistanceAndTime(LatLng origin, LatLng destination) {
        Log.d(TAG, String.format("calculando tempo e distância em linha reta; origem: %f,%f; destino: %f,%f",
                origin.latitude, origin.longitude, destination.latitude, destination.longitude));

        Location originLocation = new Location("");
        originLocation.setLatitude(origin.latitude);
        originLocation.setLongitude(origin.longitude);

        Location destinationLocation = new Location("");
        destinationLocation.setLatitude(destination.latitude);
        destinationLocation.setLongitude(destination.longitude);

        DistanceAndTime result = new DistanceAndTime();
        result.isStraightLine = true;
        // Location.distanceTo gives meters; multiplying by the configured factor and dividing by
        // 1000 gives kilometers. For example, 1500 m with factor 1.3 is 1.95 km, and the time
        // below becomes (int) 3.9 = 3 minutes because the cast truncates.
        result.distanceInKm = originLocation.distanceTo(destinationLocation) * getConfig().getStraightLineFactor() / 1000;
        //1km = 2 min, portanto mulplicar por 2
        result.timeInMinutes = (int)(result.distanceInKm * 2);

        return result;
    }

    /**
     * Returns null when the HTTP status is not OK and 0 when the request or parsing throws.
     * Otherwise it returns at least 1 minute, read from the first route of the first resource set.
     */
    public Integer estimateTimeInMinutesBing(LatLng origin, LatLng destination, String bingMapsKey) {
        Integer estimatedTimeInMinutes = 0;
        try {
            String url = String.format(Locale.US, "http://dev.virtualearth.net/REST/V1/Routes/Driving?o=json&avoid=minimizeTolls&wp.0=%f,%f&wp.1=%f,%f&key=%s",
                    origin.latitude, origin.longitude,
                    destination.latitude, destination.longitude,
                    bingMapsKey);
            // The URL is logged only up to "&key=", so the key itself is not written to the log.
            Log.d(LogUtil.getTag(getClass()), "estimando tempo de trajeto: " + url.substring(0, url.indexOf("&key=")));

            HttpRequest req = HttpRequest.get(url);

            if(!req.ok()) {
                return null;
            }

            JSONObject jsonObject = new JSONObject(req.body());
            //Obter o tempo de viagem (travelDuration) para o caminho recomendado (índice 0 de "resources")
            //Converter para minutos
            int travelDuration = (Integer) ((JSONObject)((JSONArray)((JSONObject) ((JSONArray)jsonObject.get("resourceSets")).get(0)).get("resources")).get(0)).getInt("travelDuration");

            // Seconds are rounded to the nearest minute, so 119 seconds gives 2 minutes.
            estimatedTimeInMinutes = (int) Math.round(travelDuration / 60.0);

            //Mínimo deve ser 1 min
            estimatedTimeInMinutes = estimatedTimeInMinutes != 0 ? estimatedTimeInMinutes : 1;
        }catch (Exception e) {
            Log.e(TAG, "erro ao estimar tempo de trajeto", e);
        }
        return estimatedTimeInMinutes;
    }

    protected DistanceAndTime calculateDistanceAndTimeMultispectral(LatLng origin, LatLng destination) {
        Map<String, String> params = new LinkedHashMap<>();
        // Coordinates are sent as longitude then latitude, origin first, all joined by semicolons
        // into one string.
        params.put("coordenadas", TextUtils.join(";", new String[] {String.valueOf(origin.longitude), String.valueOf(origin.latitude), String.valueOf(destination.longitude), String.valueOf(destination.latitude)}));
        params.put("evitaAreaDeRisco", "false");
        params.put("evitaCondominio", "true");
        params.put("executaRotaIncompleta", "true");
        params.put("exibeCaminhoDetalhado", "false");
        params.put("nome", "MinhaRota");
        params.put("ordenada", "false");
        params.put("resumido", "true");
        params.put("tipo", "distancia");
        params.put("ticket", Preferences.getConfigResponse().getMultispectralApiKey());
        Gson gson = new Gson();
        // The parameters are sent as a JSON object in the POST body; a non-OK status returns null.
        HttpRequest req = HttpRequest.post("http://www.geoportal.com.br/WS/service.asmx/rota").send(gson.toJson(params));
        DistanceAndTime distanceAndTime = null;
        if(!req.ok()) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(req.body());
            JSONArray jsonArray = jsonObject.getJSONArray("");
        } catch (Exception e) {
            Log.e(TAG, "erro ao estimar trajeto", e);
        }

        return distanceAndTime;
    }

    /**
     * Delegates to the subclass route calculation, asking for distance as well as time, and maps a
     * null result to 0 minutes.
     */
    public Integer estimateTimeInMinutes(LatLng origin, LatLng destination, String mapType, String mapKey) {
        DistanceAndTime distanceAndTime = calculateDistanceAndTime(origin, destination, false);
        return distanceAndTime != null ? distanceAndTime.timeInMinutes : 0;
    }

    public static LatLng toLatLng(Coordinate coord) {
        return new LatLng(coord.getLatitude(), coord.getLongitude());
    }

    public static LatLng toCoordinate(LatLng latLng) {
        return new LatLng(latLng.latitude, latLng.longitude);
    }

    /**
     * Reads the stored config on first use and reuses it for the life of this instance.
     */
    protected ConfigResponse getConfig() {
        if(config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }
}
