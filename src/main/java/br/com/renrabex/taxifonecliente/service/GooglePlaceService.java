/*
 * Runs Google Places autocomplete searches over HTTP and turns each JSON prediction into an
 * AutocompletePrediction that the Play Services UI types can consume. A list of API keys is held,
 * with the first entry as the primary key and the second as a backup. The key that last gave a
 * successful search is stored in a static field shared by every instance and read by
 * GoogleDirectionsService through getCurrentApiKey. autocompleteSearch seeds that key and calls
 * doAutocompleteSearch, which retries HTTP failures with the same key and answers a bad status by
 * trying the backup key once. The JSON is then parsed into CustomAutocompletePrediction objects.
 */
package br.com.renrabex.taxifonecliente.service;

import android.text.style.CharacterStyle;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlaceService {
    private static final String PLACE_AUTOCOMPLETE_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/";

    private static final String TAG = GooglePlaceService.class.getName();
    /**
     * Index 0 is the default key and index 1 the backup; an empty list makes autocompleteSearch
     * throw when it seeds the current key.
     */
    private final List<String> apiKeyList;
    private ConfigResponse config;
    /**
     * The field is static, so a key stored by one instance is used by every later instance and by
     * directions requests, even if that instance was built with a different list.
     */
    private static String currentApiKey;

    public GooglePlaceService(List<String> apiKeyList) {
        this.apiKeyList = apiKeyList;
    }

    private static final int MAX_TRIES = 3;

    /**
     * Blank text returns an empty list without any request. The search starts from the shared
     * current key, not necessarily the first entry of this instance's list.
     */
    public ArrayList<AutocompletePrediction> autocompleteSearch(String text, LatLng latLng, Integer radiusInMeters) {
        if(StringUtils.isNullOrEmpty(text)) {
            return new ArrayList<>();
        }
        // This seeding sits outside the try block, so a failure here reaches the caller.
        if(currentApiKey == null) {
            currentApiKey = apiKeyList.get(0);
        }
        JSONObject jsonObject = doAutocompleteSearch(text, latLng, radiusInMeters, currentApiKey, 0);

        // Both a failed search and a status of ZERO_RESULTS lead to an empty list, the latter
        // because its predictions array is empty.
        if(jsonObject == null) return new ArrayList<>();
        ArrayList<AutocompletePrediction> autocompletePredictionArrayList = new ArrayList<>();
        try {
            JSONArray predictionList = (JSONArray) jsonObject.get("predictions");
            // If one prediction is missing a required field, the exception ends the loop and the
            // predictions parsed before it are still returned.
            for(int i = 0; i < predictionList.length(); i++) {
                JSONObject prediction = predictionList.getJSONObject(i);
                AutocompletePrediction autocompletePrediction = createAutocompletePredictionFromJson(prediction);

                autocompletePredictionArrayList.add(autocompletePrediction);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return autocompletePredictionArrayList;
    }

    /**
     * place_id, description and main_text are required, so a missing one throws JSONException to
     * the caller's loop.
     */
    private AutocompletePrediction createAutocompletePredictionFromJson(JSONObject prediction) throws JSONException {
        CustomAutocompletePrediction autocompletePrediction = new CustomAutocompletePrediction();
        autocompletePrediction.setPlaceId(prediction.getString("place_id"));
        autocompletePrediction.setFullText(prediction.getString("description"));
        JSONObject structuredFormatting = prediction.getJSONObject("structured_formatting");
        autocompletePrediction.setPrimaryText(structuredFormatting.getString("main_text"));
        // optString gives an empty secondary text when "secondary_text" is absent.
        autocompletePrediction.setSecondaryText(structuredFormatting.optString("secondary_text"));
        return autocompletePrediction;
    }

    private JSONObject doAutocompleteSearch(String input, LatLng filterByLocation, Integer radiusInMeters, String key, int tries) {
        String url;
        // A null radius defaults to 50000 metres, and the radius is always written into the URL.
        int radius = radiusInMeters != null ? radiusInMeters : 50000;
        // The two listed company codes search country ao; every other code searches country br.
        if(TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0218") || TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0224")) {
            url = String.format(Locale.ENGLISH, PLACE_AUTOCOMPLETE_URL + "json?key=%s&language=pt&components=country:ao&radius=%d&input=%s", key, radius, StringUtils.urlEncode(input));
        } else {
            url = String.format(Locale.ENGLISH, PLACE_AUTOCOMPLETE_URL + "json?key=%s&language=pt&components=country:br&radius=%d&input=%s", key, radius, StringUtils.urlEncode(input));
        }


        if(filterByLocation != null) {
            url += String.format(Locale.ENGLISH, "&location=%f,%f", filterByLocation.latitude, filterByLocation.longitude);
        }

        Log.d(TAG, "realizando pesquisa autocomplete; url: " + url);
        try {
            HttpRequest request = HttpRequest.get(url);
            if(request.ok()) {
                JSONObject resposta = new JSONObject(request.body());
                String status = resposta.getString("status");
                if(status.equals("OK") || status.equals("ZERO_RESULTS")) {
                    // Storing the key that worked makes a successful backup key the default for
                    // all later searches and directions requests.
                    currentApiKey = key;
                    return resposta;
                } else {
                    if(getConfig().isReportServiceError()) {
                        TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", key, status, null);
                    }
                    // On a non-OK status the search moves to the second key once; backupKey
                    // returns null when that key is already current, and the recursion ends when
                    // the second key is the one that just failed.
                    String key2 = backupKey();
                    if(key2 != null && !key2.equals(key)) {
                        return doAutocompleteSearch(input, filterByLocation, radiusInMeters, key2, tries);
                    } else {
                        return null;
                    }
                }
            } else {
                // An HTTP failure retries with the same key while tries is below MAX_TRIES, four
                // requests at most. The counter is not reset when the search switches to the
                // backup key.
                if(tries < MAX_TRIES) {
                    return doAutocompleteSearch(input, filterByLocation, radiusInMeters, key, ++tries);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return null;
    }

    private JSONObject doAutocompleteSearchRotatingKey(String input, LatLng filterByLocation, Integer radiusInMeters, String key, List<String> apiKeyList) {
        String url = String.format(Locale.ENGLISH, PLACE_AUTOCOMPLETE_URL + "json?key=%s&language=pt&components=country:br&input=%s", key, StringUtils.urlEncode(input));
        if(filterByLocation != null) {
            url += String.format(Locale.ENGLISH, "&location=%f,%f", filterByLocation.latitude, filterByLocation.longitude);
        }

        if(radiusInMeters != null) {
            url += String.format(Locale.ENGLISH, "&radius=%d", radiusInMeters);
        }

        Log.d(TAG, "realizando pesquisa autocomplete; url: " + url);
        try {
            HttpRequest request = HttpRequest.get(url);
            if(request.ok()) {
                JSONObject resposta = new JSONObject(request.body());
                String status = resposta.getString("status");
                if(status.equals("OK")) {
                    currentApiKey = key;
                    return resposta;
                } else {
                    String key2 = nextKeyRotating(key, apiKeyList);
                    if(key2 != null) {
                        return doAutocompleteSearchRotatingKey(input, filterByLocation, radiusInMeters, key2, apiKeyList);
                    } else {
                        if(getConfig().isReportServiceError()) {
                            TaxifoneServiceClientFactory.create().serviceError("google_place_autocomplete", key, status, null);
                        }
                        return null;
                    }
                }
            } else {
                String key2 = nextKeyRotating(key, apiKeyList);
                if(key2 != null) {
                    return doAutocompleteSearchRotatingKey(input, filterByLocation, radiusInMeters, key2, apiKeyList);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return null;
    }

    private String nextKeyRotating(String key, List<String> apiKeyList) {
        String result;
        int index = apiKeyList.indexOf(key);
        if(index != -1) {
            if(apiKeyList.indexOf(key) < apiKeyList.size()-1) {
                result = apiKeyList.get(index+1);
            } else {
                result = null;
            }
        } else {
            result = apiKeyList.get(0);
        }
        return result;
    }

    /**
     * Returns the second key, or null when the list has fewer than two entries or the second key
     * is already the current one.
     */
    private String backupKey() {
        String result;
        if(apiKeyList.size() > 1) {
            result = apiKeyList.get(1);
        } else {
            result = null;
        }
        if(result != null && result.equals(currentApiKey)) {
            result = null;
        }
        return result;
    }

    // rotates the list so that the given key comes first
    private List<String> queueApiKeys(List<String> apiKeyList, String key) {
        if(apiKeyList.size() != 1 && apiKeyList.contains(key)) {
            int newIndex;
            String [] rodizio = new String[apiKeyList.size()];
            int oldIndex = apiKeyList.indexOf(key);
            if(oldIndex == 0) {
                return  apiKeyList;
            } else {
                newIndex = apiKeyList.size() - oldIndex;
                for(int i = 0; i < apiKeyList.size(); i++) {
                    if(i < oldIndex) {
                        rodizio[i+newIndex] = apiKeyList.get(i);
                    } else {
                        rodizio[i-oldIndex] = apiKeyList.get(i);
                    }
                }
                apiKeyList = Arrays.asList(rodizio);
            }
        }
        return apiKeyList;
    }

    /**
     * Holds the fields read from the JSON so that parsed results fit the AutocompletePrediction
     * interface.
     */
    class CustomAutocompletePrediction implements AutocompletePrediction{

        private CharSequence fullText;
        private CharSequence primaryText;
        private CharSequence secondaryText;
        private String placeId;

        /**
         * All three text getters ignore the CharacterStyle argument and return plain text with no
         * highlighted spans.
         */
        @Override
        public CharSequence getFullText(CharacterStyle characterStyle) {
            return fullText;
        }

        public void setFullText(CharSequence fullText) {
            this.fullText = fullText;
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle characterStyle) {
            return primaryText;
        }

        public void setPrimaryText(CharSequence primaryText) {
            this.primaryText = primaryText;
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle characterStyle) {
            return secondaryText;
        }

        public void setSecondaryText(CharSequence secondaryText) {
            this.secondaryText = secondaryText;
        }

        @Override
        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        /**
         * Type data is not parsed, so each call returns a new empty list.
         */
        @Override
        public List<Integer> getPlaceTypes() {
            return new ArrayList<>();
        }

        /**
         * Returns the same instance rather than a copy.
         */
        @Override
        public AutocompletePrediction freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    /**
     * The config is read from Preferences the first time an error is reported and is then reused
     * by this instance.
     */
    private ConfigResponse getConfig() {
        if(config == null) {
            config = Preferences.getConfigResponse();
        }
        return config;
    }

    /**
     * Returns the last key that gave a successful search. Only when none exists yet is the first
     * entry of the given list used, and that choice is not stored.
     */
    public static String getCurrentApiKey(List<String> apiKeyList) {
        if(currentApiKey == null) {
            return apiKeyList.get(0);
        } else {
            return currentApiKey;
        }
    }
}
