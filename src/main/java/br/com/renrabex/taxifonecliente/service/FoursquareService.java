/*
 * Looks up places near a point through the Foursquare venues search and turns them into Android
 * Address objects. search tries each configured client id and secret in turn. A request that
 * cannot be sent, a non-200 reply, or a parse failure moves on to the next pair, while the first
 * 200 reply that parses returns its list, even when empty. Venues are kept only if they carry
 * coordinates, match the requested state when one is given, and have an address when
 * requireAddressOrFail is set. Each completed request increments the shared call counter that
 * ConfigTracker reports.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoursquareService {
    private static final String TAG = FoursquareService.class.getSimpleName();

    private static final String BASE_URL = "https://api.foursquare.com/v2/venues";

    /**
     * Already carries the API version parameter, so every further parameter is appended with '&'.
     */
    private static final String SEARCH_URL = BASE_URL + "/search?v=20180323";
    /**
     * Refreshed from stored preferences at the start of each search.
     */
    private ConfigResponse config;

    public FoursquareService() {
    }

    /**
     * Retorna a lista de endereços encontrados por local de destino, sendo tentada uma chamada por app id/app secret configurado
     */
    public List<Address> search(Double latitude, Double longitude, String query, String state, boolean requireAddressOrFail) {
        config = Preferences.getConfigResponse();
        // Pairs are tried in the order of the map from the config; an empty map goes straight to
        // the empty result.
        for(Map.Entry<String, String> appIdAndSecret : config.getFoursquareClientIdsAndSecrets().entrySet()) {
            //Consultar no Foursquare
            String url = String.format("%s&client_id=%s&client_secret=%s&ll=%s,%s", SEARCH_URL, appIdAndSecret.getKey(), appIdAndSecret.getValue(), latitude, longitude);
            if(!StringUtils.isNullOrEmpty(query)) {
                // query is appended right after the ll value with no separator, so it must bring
                // its own '&name=' prefix to form a separate parameter.
                url = url + query;
            }
            // The secret is masked before the URL is logged.
            Log.d(TAG, "pesquisando no foursquare: " + url.replace("client_secret=" + appIdAndSecret.getValue(), "client_secret=***"));

            // Allows 15 s to connect and 10 s to read. req.code() below performs the request, so a
            // network failure surfaces there and skips to the next pair without counting a call.
            HttpRequest req = HttpRequest.get(url).connectTimeout(15000).readTimeout(10000);
            int responseCode;
            try{
                responseCode = req.code();

                //Contabilizar chamada
                TaxifoneClientApplication.State.foursquareVenuesSearchCalls++;
            }catch (Exception e) {
                Log.d(TAG, "erro inesperado", e);
                continue;
            }

            //Ler conteúdo json
            try {
                List<Address> addresses = new ArrayList<>();
                JSONObject jResponse = new JSONObject(req.body());
                // A 200 reply returns below even with no usable venue, so later credentials are
                // not tried.
                if (responseCode == 200) {
                    JSONObject jResponseFoursquare = jResponse.getJSONObject("response");
                    JSONArray jVenues = jResponseFoursquare.getJSONArray("venues");
                    for (int i = 0; i < jVenues.length(); i++) {
                        JSONObject jVenue = jVenues.getJSONObject(i);
                        JSONObject jLocation = jVenue.getJSONObject("location");

                        //Filtrar por UF se o filtro foi objeto de pesquisa
                        if(!StringUtils.isNullOrEmpty(state)) {
                            // The state must match exactly, including case; when a filter is
                            // given, venues with no state are dropped.
                            String venueState = jLocation.has("state") ? jLocation.getString("state") : null;
                            if(venueState == null || !venueState.equals(state)) {
                                continue;
                            }
                        }

                        Address address = new Address(Locale.getDefault());
                        address.setFeatureName(jVenue.getString("name"));

                        //Ler split entre endereço e número
                        if (jLocation.has("address")) {
                            String addressString = jLocation.getString("address");
                            List<String> tokens = new ArrayList<>();
                            String streetName = addressString;
                            String streetNumber = null;

                            // Only a last comma-separated part made entirely of digits becomes the
                            // number. "Rua A, 123" gives street "Rua A" and number "123", while
                            // "Rua A, 12B" keeps the whole string as the street with no number.
                            if(addressString.contains(",")) {
                                tokens.addAll(Arrays.asList(addressString.split(",")));
                                if (tokens.size() > 1) {
                                    String last = tokens.remove(tokens.size() - 1);
                                    String matcher = last.trim();
                                    if (matcher.matches("\\d+")) {
                                        streetName = TextUtils.join(",", tokens);
                                        streetNumber = last.trim();
                                    }
                                }
                            }
                            address.setThoroughfare(streetName);
                            address.setSubThoroughfare(streetNumber);
                        }else if(requireAddressOrFail){
                            continue;
                        }

                        // A venue missing either coordinate is dropped even after passing the
                        // checks above.
                        if (jLocation.has("lat") && jLocation.has("lng")) {
                            address.setLatitude(jLocation.getDouble("lat"));
                            address.setLongitude(jLocation.getDouble("lng"));
                            addresses.add(address);
                        }
                    }
                }else {
                    // Errors are reported only when the config enables it, using the meta block's
                    // errorType and errorDetail. If those fields are missing, the exception is
                    // logged below and the next pair is tried all the same.
                    if(config.isReportServiceError()){
                        //Reportar ao servidor o erro da API
                        JSONObject jMeta = jResponse.getJSONObject("meta");
                        TaxifoneServiceClient taxiClient = TaxifoneServiceClientFactory.create();
                        taxiClient.serviceError("foursquare_venues_search", appIdAndSecret.getKey(), jMeta.getString("errorType"), jMeta.getString("errorDetail"));
                    }
                    continue;
                }
                return addresses;
            }catch (Exception e) {
                Log.e(TAG, "erro ao ler resposta foursquare", e);
            }
        }
        // Reached when every pair failed or none is configured.
        return new ArrayList<>();
    }
}
