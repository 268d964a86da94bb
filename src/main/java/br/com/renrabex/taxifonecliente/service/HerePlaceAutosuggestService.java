/*
 * Gets address and place suggestions for a typed query from the HERE autosuggest endpoint and
 * returns them as result items. A blank query or a failed search gives an empty list. search picks
 * a key and calls doSearch, which builds the URL and sends it. On a non-OK reply doSearch may
 * report the error and retry with the key chosen by backupKey. The last key that got an OK reply
 * is kept in a static field shared by all instances, so later searches start with it.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResult;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HerePlaceAutosuggestService {
    private static final String TAG = HerePlaceAutosuggestService.class.getName();
    private static final String PLACE_AUTOCOMPLETE_URL = "https://places.api.here.com/places/v1/autosuggest";

    private static final int MAX_TRIES = 3;

    /**
     * Static, so every instance shares it; it is set on first use in search and after each OK
     * reply in doSearch.
     */
    private static String currentApiKey;

    /**
     * Each entry must have the form appId:appCode because doSearch splits it on the colon; only
     * the first two entries are ever used.
     */
    private final List<String> apiKeyList;
    private ConfigResponse config;

    public HerePlaceAutosuggestService(List<String> apiKeys) {
        this.apiKeyList = apiKeys;
    }

    public List<HereAutoSuggestResultItem> search(String query, LatLng origin, Integer radius) {
        if (StringUtils.isNullOrEmpty(query)) {
            return new ArrayList<>();
        }

        // The key list must be non-empty on the first call; after that the last working key is
        // reused.
        if (currentApiKey == null) {
            currentApiKey = apiKeyList.get(0);
        }

        HereAutoSuggestResult result = doSearch(query, origin, radius, currentApiKey, 0);
        return result == null ? new ArrayList<>() : result.getResults();
    }

    private HereAutoSuggestResult doSearch(String query, LatLng origin, Integer radius, String apiKey, int tries) {
        String paramCountry;
        String paramAddressCountry;

        // The country list depends on the company code resource; below, the map origin's country
        // code can replace it, but only for companies outside the two listed groups.
        if (TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0217")) {
            paramCountry = "ARG, PRY, BRA";
            paramAddressCountry = paramCountry;
        } else if (TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0218") ||
                TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0224")) {
            paramCountry = "AGO";
            paramAddressCountry = paramCountry;
        } else {
            paramCountry = "BRA";
            paramAddressCountry = paramCountry;
        }

        Address address = MapFragment.getOrigin();

        // Example: for a company outside the two groups, an origin whose country code is PY yields
        // country=PY and addressFilter=countryCode=PY.
        if (address != null && StringUtils.isNotNullOrEmpty(address.getCountryCode())){
            paramCountry = address.getCountryCode();
            if (TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0217")) {
                paramAddressCountry = "ARG, PRY, BRA";
            } else if (TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0218") ||
                    TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0224")) {
                paramAddressCountry = "AGO";
            } else {
                paramAddressCountry = paramCountry;
            }
        }

        // A key without a colon throws here, outside the try block, so the exception reaches the
        // caller of search.
        String appId = apiKey.split(":")[0];
        String appCode = apiKey.split(":")[1];

        // The one filter value fills both the country and addressFilter parameters, and the query
        // is URL-encoded so spaces and accents survive.
        String url = String.format(Locale.ENGLISH, "%s?app_id=%s&app_code=%s&country=%s&addressFilter=countryCode=%s&result_types=address,place&size=10&q=%s",
                PLACE_AUTOCOMPLETE_URL,
                appId,
                appCode,
                paramAddressCountry,
                paramAddressCountry,
                StringUtils.urlEncode(query));

        if (origin != null) {
            // Locale.ENGLISH keeps a dot as the decimal mark, and %f gives six decimals, so -23.5
            // becomes -23.500000.
            url += String.format(Locale.ENGLISH, "&at=%f,%f", origin.latitude, origin.longitude);
        }

        // app_code is a credential and is kept out of the log
        Log.d(TAG, "realizando pesquisa autosuggest here; url: " + url.replaceAll("app_code=[^&]*", "app_code=***"));

        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                // The key is stored only on success, so a key that fails stays current and is
                // tried first again on the next search.
                currentApiKey = apiKey;
                return new Gson().fromJson(request.body(), HereAutoSuggestResult.class);
            } else if (tries < MAX_TRIES) {
                if (getConfig().isReportServiceError()) {
                    TaxifoneServiceClientFactory.create().serviceError("here_place_autocomplete", apiKey, String.valueOf(request.code()), null);
                }

                String backupKey = backupKey();
                if (backupKey != null && !backupKey.equals(apiKey)) {
                    return doSearch(query, origin, radius, backupKey, tries + 1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return null;
    }

    private String backupKey() {

        // Prefers the second key and falls back to the first when the second is already current,
        // e.g. keys [A, B] with B current give A.
        String backupKey = apiKeyList.size() > 1 ? apiKeyList.get(1) : null;
        if (backupKey != null && backupKey.equals(currentApiKey)) {
            backupKey = apiKeyList.get(0);
        }

        // Returns null when there is no second key or no key other than the current one, which
        // stops the retry chain.
        return backupKey == null || backupKey.equals(currentApiKey) ? null : backupKey;
    }

    private ConfigResponse getConfig() {
        // Read on the first failure and then reused for the life of this instance.
        if (config == null) {
            config = Preferences.getConfigResponse();
        }

        return config;
    }
}
