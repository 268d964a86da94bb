/*
 * Turns coordinates, free-text queries and place ids into android.location.Address objects through
 * the Google Geocoding web API, falling back to an XML reverse-geocoding service when Google gives
 * no usable reply. Every Google call goes through doRequest, which retries non-OK replies and
 * counts successful calls in the application state. findFromLocation, findFromLocationName and
 * findFromPlaceId build the URL and pass each JSON result to createFromJsonObject, which maps
 * address components into Address fields and two display lines. Configuration is read lazily once
 * per instance. For the two special company codes, the static road field is also filled from an
 * OpenStreetMap Nominatim reverse reply.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;

public class GoogleWebTaxifoneGeocoder extends TaxifoneGeocoder {

    private static final String TAG = GoogleWebTaxifoneGeocoder.class.getSimpleName();
    /**
     * Cached by getConfig on first use; later changes to the stored configuration are not seen by
     * this instance.
     */
    private ConfigResponse config;
    /**
     * A null or empty key makes the Google URLs use plain http with no key parameter. doRequest
     * counts a call as keyless only when the key is null, so an empty key still counts as a keyed
     * call.
     */
    private String key;
    /**
     * Static, so it is shared by all instances. Only findFromLocation writes it, and only for the
     * two special company codes; it keeps its previous value when the Nominatim lookup fails.
     */
    public static String road;
    public static Boolean hasRuaInTheName;

    public GoogleWebTaxifoneGeocoder(String key, LatLng place) {
        super(place);
        this.key = key;
    }

    private JSONObject doRequest(String url, int tentativa) {
        // When there is a key, it is replaced by *** in the logged URL.
        Log.d(TAG, "realizando geocodificação; tentativas: " + tentativa + "; url: "
                + (StringUtils.isNullOrEmpty(key) ? url : url.replace(key, "***")));
        try {
            HttpRequest request = HttpRequest.get(url);
            // An HTTP failure returns null at once. Only a reply that parses but has a non-OK
            // status is retried.
            if (request.ok()) {
                if(key == null)
                    TaxifoneClientApplication.State.geocodeWithoutKeyCalls++;
                else
                    TaxifoneClientApplication.State.geocodeWithKeyCalls++;
                JSONObject res = new JSONObject(request.body());
                // These companies also read Nominatim's reply, which has no status.
                if((TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0218")
                ||  TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0224")) && !res.has("status")){
                    return res;
                }else {
                    // getString throws when status is absent. The catch below turns that into a
                    // null result.
                    String status = res.getString("status");
                    if (status.equals("OK")) {
                        return res;
                    } else {
                        // tentativa starts at 0, so a request runs at most three times (0, 1, 2),
                        // 500 ms apart, before giving up.
                        if (tentativa < 2) {
                            Thread.sleep( 500);
                            return doRequest(url, tentativa + 1);
                        } else {
                            //erro
                            if (this.getConfig().isReportServiceError()) {
                                TaxifoneServiceClientFactory.create().serviceError("google_geocode", key, status, null);
                            }
                            return null;
                        }
                    }
                }
            } else
                return null;
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
            return null;
        }
    }

    @Override
    public List<Address> findFromLocation(Double latitude, Double longitude) {
        // Starts empty. Callers get an empty list when Google fails and the fallback finds
        // nothing, or when parsing throws before the add.
        List<Address> listRetorno = new ArrayList<Address>();
        // The two company codes take a branch that matches the general one except for the extra
        // Nominatim lookup after the Google result is parsed.
        if(TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0218") ||
           TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0224")) {
            JSONObject res = doRequest(String.format(
                    (!StringUtils.isNullOrEmpty(key)) ? "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%s,%s&key="+key :
                            "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%s,%s",
                            !StringUtils.isNullOrEmpty(key) ?
                            "https":"http", latitude.toString(), longitude.toString()), 0);
            // A null reply means every attempt failed, the HTTP call failed or an exception
            // occurred; the XML service is then tried instead.
            if (res == null) {
                listRetorno = findFromLocationMultispectral(latitude, longitude);
            } else {
                try {
                    JSONArray results = (JSONArray) res.get("results");

                    // Only the first, most relevant result is used. An empty results array throws
                    // here and leaves the list empty.
                    JSONObject result = (JSONObject) results.get(0);
                    String address = result.getString("formatted_address");
                    JSONArray addressComponents = (JSONArray) result.get("address_components");
                    JSONObject geo = (JSONObject) result.get("geometry");
                    JSONObject location = (JSONObject) geo.get("location");
                    listRetorno.add(createFromJsonObject(address, addressComponents, location));
                    // This call also goes through doRequest, so it raises the geocode call
                    // counters. Because the reply has no status field, doRequest returns it
                    // unchanged for these companies.
                    JSONObject nominatimReply=  doRequest(String.format("https://nominatim.openstreetmap.org/reverse?format=json&lat=%s&lon=%s",latitude.toString(), longitude.toString()), 0);
                    JSONObject nominatimAddress = (JSONObject) nominatimReply.get("address");
                    // Any exception here, for example a reply without address or road, is only
                    // logged; the Google address already added stays in the list.
                    road = nominatimAddress.getString("road");
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado ao pesquisar endereço", e);
                 }
            }
            // Comparação: Se o endereço estiver próximo a algum Ponto de Interesse, então ambos serão exibidos.
            Optional<PointOfInterest> pointOfInterest =
                    Stream.of(getConfig().getPointsItems())
                            .filter(pi -> AddressService.isSameLocation(new LatLng(latitude, longitude), new LatLng(pi.lat, pi.lng)))
                            .findFirst();
            // The list is replaced by a single point-of-interest address built from the first
            // geocoded address, even when that address came from the XML fallback.
            if (pointOfInterest.isPresent() && !listRetorno.isEmpty()) {
                // The point-of-interest address is built from the first configured point that
                // AddressService.isSameLocation treats as the same place as the queried
                // coordinates.
                return Arrays.asList(AddressService.createPointOfInterestAddress(pointOfInterest.get(), null, listRetorno.get(0)));
            }
        }else {
            JSONObject res = doRequest(String.format(
                    (!StringUtils.isNullOrEmpty(key)) ? "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%s,%s&key="+key :
                            "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=%s,%s",
                    !StringUtils.isNullOrEmpty(key) ?
                            "https":"http", latitude.toString(), longitude.toString()), 0);
            if (res == null) {
                listRetorno = findFromLocationMultispectral(latitude, longitude);
            } else {
                try {
                    JSONArray results = (JSONArray) res.get("results");

                    JSONObject result = (JSONObject) results.get(0);
                    String address = result.getString("formatted_address");
                    JSONArray addressComponents = (JSONArray) result.get("address_components");
                    JSONObject geo = (JSONObject) result.get("geometry");
                    JSONObject location = (JSONObject) geo.get("location");
                    listRetorno.add(createFromJsonObject(address, addressComponents, location));
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado ao pesquisar endereço", e);
                }
            }
            // Comparação: Se o endereço estiver próximo a algum Ponto de Interesse, então ambos serão exibidos.
            Optional<PointOfInterest> pointOfInterest =
                    Stream.of(getConfig().getPointsItems())
                            .filter(pi -> AddressService.isSameLocation(new LatLng(latitude, longitude), new LatLng(pi.lat, pi.lng)))
                            .findFirst();
            if (pointOfInterest.isPresent() && !listRetorno.isEmpty()) {
                return Arrays.asList(AddressService.createPointOfInterestAddress(pointOfInterest.get(), null, listRetorno.get(0)));
            }
        }
        return listRetorno;
    }

    public List<Address> findFromLocationMultispectral(Double latitude, Double longitude) {
        // Locale.US makes %f use a dot as the decimal separator. x is the longitude and y is the
        // latitude, so the two arguments come in that order.
        String url = String.format(Locale.US, "https://www.geoportal.com.br/xgeocoder/cxinfo.aspx?Ticket=%s&x=%f&y=%f", Preferences.getConfigResponse().getMultispectralApiKey(), longitude, latitude);
        // Only the part before the query string is logged, so the ticket does not appear in the
        // log.
        Log.d(TAG, "realizando geocodificação multispectral: " + url.split("\\?")[0]);
        List<Address> listRetorno = new ArrayList<Address>();
        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                // Parsing errors throw, and the catch below turns them into an empty list.
                MultispectralGeocodeServMapa servMapa = parseMultispectralGeocodeResult(request.body());
                if (servMapa == null) {
                    return listRetorno;
                }
                // Fields missing from the reply stay unset. Coordinates are the queried ones, not
                // ones from the reply.
                Address address = new Address(new Locale("pt", "BR"));
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                // When several INFO entries share a category, the later one overwrites the earlier
                // fields. KmPesado and KmLeve entries are ignored.
                for (MultispectralGeocodeInfo info : servMapa.infoList) {
                    if (MultispectralGeocodeInfo.CATEGORIA_LOGRADOUROS.equals(info.categoria)) {
                        address.setThoroughfare(info.body);
                        address.setSubThoroughfare(info.nroIni);
                        address.setSubLocality(info.bairro);
                        address.setPostalCode(info.cep);
                    } else if (MultispectralGeocodeInfo.CATEGORIA_CIDADE.equals(info.categoria)) {
                        address.setSubAdminArea(info.body);
                    } else if (MultispectralGeocodeInfo.CATEGORIA_ESTADO.equals(info.categoria)) {
                        address.setAdminArea(info.body);
                    } else if (MultispectralGeocodeInfo.CATEGORIA_PAIS.equals(info.categoria)) {
                        address.setCountryName(info.body);
                    }
                }

                // Name and subtitle are computed only after all fields are filled, since they are
                // derived from them.
                TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(address);
                address.setFeatureName(taxifoneAddress.computePlaceName());
                AddressService.setPlaceSubtitle(address, taxifoneAddress.computePlaceSubtitle());

                listRetorno.add(address);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
        return listRetorno;
    }

    public MultispectralGeocodeServMapa parseMultispectralGeocodeResult(String response) throws Exception {
        // Uses the Simple XML Persister with the annotated classes below. Because both roots are
        // non-strict, unknown elements and attributes in the reply are ignored.
        Serializer serializer = new Persister();
        return serializer.read(MultispectralGeocodeServMapa.class, response);
    }

    @Root(name = "SERVMAPA", strict = false)
    public static class MultispectralGeocodeServMapa {

        /**
         * Inline means the INFO elements sit directly under SERVMAPA, with no wrapping list
         * element.
         */
        @ElementList(inline = true, entry = "INFO")
        public List<MultispectralGeocodeInfo> infoList;
    }

    @Root(strict = false)
    public static class MultispectralGeocodeInfo {

        public static final String CATEGORIA_LOGRADOUROS = "Logradouros";
        public static final String CATEGORIA_KM_PESADO = "KmPesado";
        public static final String CATEGORIA_KM_LEVE = "KmLeve";
        public static final String CATEGORIA_PAIS = "Pais";
        public static final String CATEGORIA_ESTADO = "Estado";
        public static final String CATEGORIA_CIDADE = "Cidade";

        @Attribute(name = "Categoria")
        public String categoria;

        /**
         * The element's text, such as the street, city, state or country name, depending on the
         * category.
         */
        @Text
        public String body;

        @Attribute(name = "Bairro", required = false)
        public String bairro;

        @Attribute(name = "CEP", required = false)
        public String cep;

        @Attribute(name = "NroIni", required = false)
        public String nroIni;

        /**
         * Parsed but not used by findFromLocationMultispectral.
         */
        @Attribute(name = "NroFim", required = false)
        public String nroFim;
    }

    @Override
    public List<Address> findFromLocationName(String name, int max) {
        List<Address> listRetorno = new ArrayList<Address>();
        JSONObject res = doRequest(String.format(
                (!StringUtils.isNullOrEmpty(key)) ? "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s&components=country:BR&language=pt&region=BR&key="+key :
                        "%s://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=%s&components=country:BR&language=pt&region=BR" ,
                !StringUtils.isNullOrEmpty(key) ?
                        "https":"http", URLEncoder.encode(name)), 0);
        // There is no fallback service for text search; a failed request simply gives an empty
        // list.
        if (res == null) {
            return new ArrayList<Address>();
        } else {
            try {
                JSONArray results = (JSONArray) res.get("results");
                // If one result fails to parse, the loop stops, but results already added are
                // kept.
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = (JSONObject) results.get(i);
                    String address = result.getString("formatted_address");
                    JSONArray addressComponents = (JSONArray) result.get("address_components");
                    JSONObject geo = (JSONObject) result.get("geometry");
                    JSONObject location = (JSONObject) geo.get("location");
                    listRetorno.add(createFromJsonObject(address, addressComponents, location));
                }
            } catch (Exception e) {
                Log.d(TAG, "erro ao ler json", e);
            }
        }
        return listRetorno;
    }

    @Override
    public Address findFromPlaceId(String placeId) {
        // Always uses https, even without a key.
        JSONObject res = doRequest(String.format(
                (!StringUtils.isNullOrEmpty(key)) ? "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&place_id=%s&key="+key :
                        "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&place_id=%s",
                placeId), 0);
        if (res == null) {
            return null;
        } else
            try {
                Log.i("Root", res.toString());
                JSONArray results = (JSONArray) res.get("results");
                JSONObject result = (JSONObject) results.get(0);
                String address = result.getString("formatted_address");
                JSONArray addressComponents = (JSONArray) result.get("address_components");
                JSONObject geo = (JSONObject) result.get("geometry");
                JSONObject location = (JSONObject) geo.get("location");
                JSONArray types = (JSONArray) result.get("types");
                // The non-empty branch uses the overload that stores the result types in premises
                // and skips the computed name and subtitle.
                if(types.toString().isEmpty())
                    return createFromJsonObject(address, addressComponents, location);
                else
                    return createFromJsonObject(address, addressComponents, location, types);
            } catch (Exception e) {
                Log.e(TAG, "erro inesperado", e);
            }
        return null;
    }


    private Address createFromJsonObject(String address, JSONArray addressComponents, JSONObject location) throws Exception {

        Map<String, String> end = new HashMap<>();
        for (int n = 0; n < addressComponents.length(); n++) {
            JSONObject addr = addressComponents.getJSONObject(n);
            JSONArray jarray = addr.getJSONArray("types");
            List<String> listdata = new ArrayList<String>();
            if (jarray != null) {
                for (int i = 0; i < jarray.length(); i++) {
                    listdata.add(jarray.getString(i));
                }
            }
            if (!listdata.isEmpty()) {
                String tipo = listdata.get(0);
                // The state keeps its short name (for example SP), while most other components
                // keep their long name.
                if (tipo.equals("administrative_area_level_1")) {
                    String value = addr.getString("short_name");
                    if (!StringUtils.isNullOrEmpty(value)) {
                        end.put(tipo, value);
                    }
                }else if(!listdata.contains("sublocality") && !listdata.contains("sublocality_level_1")) {
                    String value = addr.getString("long_name");
                    if (!StringUtils.isNullOrEmpty(value)) {
                        end.put(tipo, value);
                    }
                }else{
                    String value = addr.getString("short_name");
                    if (!StringUtils.isNullOrEmpty(value)) {
                        end.put("sublocality_level_1", value);
                    }
                }
            }
        }

        Address retorno = new Address(Locale.getDefault());
        String route = end.get("route");
        if (!StringUtils.isNullOrEmpty(route)) {
            retorno.setThoroughfare(route);
        }
        if (StringUtils.isNullOrEmpty(route)) {
            retorno.setThoroughfare(address);
        }

        String subthorou = end.get("street_number");
        if (!StringUtils.isNullOrEmpty(subthorou)) {
            retorno.setSubThoroughfare(subthorou);
        }
        String sublocal = end.get("neighborhood");
        if (!StringUtils.isNullOrEmpty(sublocal)) {
            retorno.setSubLocality(sublocal);
        }
        String subLocality = end.get("sublocality_level_1");
        // When both are present, the sublocality overrides the neighborhood.
        if (!StringUtils.isNullOrEmpty(subLocality)) {
            retorno.setSubLocality(subLocality);
        }
        String subadmin = end.get("administrative_area_level_2");
        // The municipality falls back to locality. It is set even when both are missing, leaving
        // the field null.
        if (StringUtils.isNullOrEmpty(subadmin)) {
            subadmin = end.get("locality");
        }
        retorno.setSubAdminArea(subadmin);

        String admin = end.get("administrative_area_level_1");
        if (!StringUtils.isNullOrEmpty(admin)) {
            retorno.setAdminArea(admin);
        }

        String country = end.get("country");
        if (!StringUtils.isNullOrEmpty(country)) {
            retorno.setCountryName(country);
        }

        String postalCode = end.get("postal_code");
        if (!StringUtils.isNullOrEmpty(postalCode)) {
            retorno.setPostalCode(postalCode);
        }

        retorno.setLatitude(location.getDouble("lat"));
        retorno.setLongitude(location.getDouble("lng"));

        List<String> items = new ArrayList<String>();
        if (!StringUtils.isNullOrEmpty(route)) {
            items.add(route);
        }
        if (!StringUtils.isNullOrEmpty(subthorou)) {
            items.add(subthorou);
        }
        retorno.setAddressLine(0, TextUtils.join(", ", items));

        List<String> items1 = new ArrayList<String>();
        if (!StringUtils.isNullOrEmpty(subadmin)) {
            items1.add(subadmin);
        }
        if (!StringUtils.isNullOrEmpty(admin)) {
            items1.add(admin);
        }
        retorno.setAddressLine(1, TextUtils.join(" - ", items1));

        // The feature name and subtitle depend on the fields set above, so this must run last.
        TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(retorno);
        retorno.setFeatureName(taxifoneAddress.computePlaceName());
        AddressService.setPlaceSubtitle(retorno, taxifoneAddress.computePlaceSubtitle());

        return retorno;

    }

    /**
     * Same mapping as the three-argument overload, and the lines below repeat the same steps. It
     * differs only at the end: it stores the raw types JSON text in premises and does not compute
     * a feature name or subtitle.
     */
    private Address createFromJsonObject(String address, JSONArray addressComponents, JSONObject location, JSONArray types) throws Exception {

        Map<String, String> end = new HashMap<>();
        for (int n = 0; n < addressComponents.length(); n++) {
            JSONObject addr = addressComponents.getJSONObject(n);
            JSONArray jarray = addr.getJSONArray("types");
            List<String> listdata = new ArrayList<String>();
            if (jarray != null) {
                for (int i = 0; i < jarray.length(); i++) {
                    listdata.add(jarray.getString(i));
                }
            }
            if (!listdata.isEmpty()) {
                String tipo = listdata.get(0);
                if (tipo.equals("administrative_area_level_1")) {
                    String value = addr.getString("short_name");
                    if (!StringUtils.isNullOrEmpty(value)) {
                        end.put(tipo, value);
                    }
                }else if(!listdata.contains("sublocality") && !listdata.contains("sublocality_level_1")) {
                    String value = addr.getString("long_name");
                    if (!StringUtils.isNullOrEmpty(value)) {
                        end.put(tipo, value);
                    }
                }else{
                    String value = addr.getString("short_name");
                    if (!StringUtils.isNullOrEmpty(value)) {
                        end.put("sublocality_level_1", value);
                    }
                }
            }
        }

        Address retorno = new Address(Locale.getDefault());
        String route = end.get("route");
        if (!StringUtils.isNullOrEmpty(route)) {
            retorno.setThoroughfare(route);
        }
        if (StringUtils.isNullOrEmpty(route)) {
            retorno.setThoroughfare(address);
        }

        String subthorou = end.get("street_number");
        if (!StringUtils.isNullOrEmpty(subthorou)) {
            retorno.setSubThoroughfare(subthorou);
        }
        String sublocal = end.get("neighborhood");
        if (!StringUtils.isNullOrEmpty(sublocal)) {
            retorno.setSubLocality(sublocal);
        }
        String subLocality = end.get("sublocality_level_1");
        if (!StringUtils.isNullOrEmpty(subLocality)) {
            retorno.setSubLocality(subLocality);
        }
        String subadmin = end.get("administrative_area_level_2");
        if (StringUtils.isNullOrEmpty(subadmin)) {
            subadmin = end.get("locality");
        }
        retorno.setSubAdminArea(subadmin);

        String admin = end.get("administrative_area_level_1");
        if (!StringUtils.isNullOrEmpty(admin)) {
            retorno.setAdminArea(admin);
        }

        String country = end.get("country");
        if (!StringUtils.isNullOrEmpty(country)) {
            retorno.setCountryName(country);
        }

        String postalCode = end.get("postal_code");
        if (!StringUtils.isNullOrEmpty(postalCode)) {
            retorno.setPostalCode(postalCode);
        }

        retorno.setLatitude(location.getDouble("lat"));
        retorno.setLongitude(location.getDouble("lng"));

        List<String> items = new ArrayList<String>();
        if (!StringUtils.isNullOrEmpty(route)) {
            items.add(route);
        }
        if (!StringUtils.isNullOrEmpty(subthorou)) {
            items.add(subthorou);
        }
        retorno.setAddressLine(0, TextUtils.join(", ", items));

        List<String> items1 = new ArrayList<String>();
        if (!StringUtils.isNullOrEmpty(subadmin)) {
            items1.add(subadmin);
        }
        if (!StringUtils.isNullOrEmpty(admin)) {
            items1.add(admin);
        }
        retorno.setAddressLine(1, TextUtils.join(" - ", items1));

        // Premises holds the JSON array text, for example ["street_address"], and not a building
        // name.
        retorno.setPremises(types.toString());
        return retorno;

    }



    /**
     * Lazy and unsynchronized. It reads the stored configuration the first time it is needed and
     * reuses it afterwards.
     */
    private ConfigResponse getConfig() {
        if (this.config == null) {
            this.config = Preferences.getConfigResponse();
        }
        return config;
    }
}
