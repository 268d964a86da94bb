/*
 * Turns coordinates into Android addresses. The HERE reverse geocoder is asked first; if that
 * request yields no response, a Multispectral XML service is used instead. The first address may
 * then be replaced by a configured point of interest located at the same spot. The Multispectral
 * reply is parsed with Simple XML into the two nested static classes, and its INFO entries are
 * copied into one Address by category. Lookups by name and by place id return null.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.util.Log;

import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderResponseRoot;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderResult;
import br.com.renrabex.taxifonecliente.valueobject.HereGeocoderView;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;

public class HereWebTaxifoneGeocoder extends TaxifoneGeocoder {

    private static final String TAG = HereWebTaxifoneGeocoder.class.getSimpleName();

    /**
     * Expected as appId:appCode; findFromLocation splits it on the colon when it is not empty.
     */
    private String key;
    private ConfigResponse config;

    public HereWebTaxifoneGeocoder(String key, LatLng location) {
        super(location);

        this.key = key;
    }

    @Override
    public List<Address> findFromLocationName(String name, int maxResults) {
        return null;
    }

    /**
     * Makes one attempt; currentTry appears only in the log. Returns null on a non-OK status, on
     * any exception, or when Gson yields null for the body.
     */
    private HereGeocoderResponseRoot doRequest(String url, int currentTry) {
        // app_code is a credential and is kept out of the log
        Log.d(TAG, "realizando geocodificação; tentativas: " + currentTry + "; url: " + url.replaceAll("app_code=[^&]*", "app_code=***"));

        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                return new Gson().fromJson(request.body(), HereGeocoderResponseRoot.class);
            }
        } catch (Exception ex) {
            Log.e(TAG, "erro inesperado", ex);
        }

        return  null;
    }

    @Override
    public List<Address> findFromLocation(Double latitude, Double longitude) {

        List<Address> result = new ArrayList<>();

        String url = "https://reverse.geocoder.api.here.com/6.2/reversegeocode.json?prox=%s,%s&mode=retrieveAddresses&maxresults=1";

        // With an empty key the request is sent without app_id and app_code.
        if (!StringUtils.isNullOrEmpty(key)) {
            String[] apiKey = key.split(":");
            String auth = String.format("&app_id=%s&app_code=%s", apiKey[0], apiKey[1]);
            url += auth;
        }

        // The credentials are appended before formatting, so this fills only the two prox
        // placeholders; Double.toString keeps a dot as the decimal mark whatever the locale.
        url = String.format(url, latitude.toString(), longitude.toString());

        HereGeocoderResponseRoot response = doRequest(url, 0);

        // The fallback runs only when no response came back; a response with no view or result
        // throws inside the try below and leaves the list empty instead.
        if (response == null) {
            result = findFromLocationMultispectral(latitude, longitude);
        } else {
            // processar resultado
            try {
                HereGeocoderView herePlace = response.getResponse().getView().get(0);
                HereGeocoderResult hereResult = herePlace.getResult().get(0);
                Address address = AddressService.toAndroidAddress(hereResult);
                // The position is overwritten with the queried coordinates, not the one HERE
                // matched.
                address.setLatitude(latitude);
                address.setLongitude(longitude);

                result.add(address);
            }  catch (Exception ex) {
                Log.e(TAG, "erro inesperado ao pesquisar endereço", ex);
            }
        }

        // The first configured point whose coordinates AddressService.isSameLocation treats as
        // equal to the query wins.
        Optional<PointOfInterest> pointOfInterest = Stream.of(getConfig().getPointsItems())
                .filter(p -> AddressService.isSameLocation(new LatLng(latitude, longitude), new LatLng(p.lat, p.lng)))
                .findFirst();

        if (pointOfInterest.isPresent() && !result.isEmpty()) {
            // result.get(0) needs at least one address, so a point-of-interest match applies
            // only when a geocoder produced one.
            return Arrays.asList(AddressService.createPointOfInterestAddress(pointOfInterest.get(), null, result.get(0)));
        }

        return result;
    }

    public List<Address> findFromLocationMultispectral(Double latitude, Double longitude) {

        // Read fresh on each call rather than through the cached getConfig.
        ConfigResponse configResponse = Preferences.getConfigResponse();

        // Multispectral takes x as longitude and y as latitude, hence the swapped argument order;
        // %f uses a dot as the decimal mark whatever the default locale.
        String url = String.format(Locale.US, "https://www.geoportal.com.br/xgeocoder/cxinfo.aspx?Ticket=%s&x=%f&y=%f", configResponse.getMultispectralApiKey(), longitude, latitude);

        // the ticket is a credential and is kept out of the log
        Log.d(TAG, "realizando geocodificação multispectral: " + url.replaceAll("Ticket=[^&]*", "Ticket=***"));

        List<Address> result = new ArrayList<>();

        try {
            HttpRequest request = HttpRequest.get(url);
            if (request.ok()) {
                String xml = request.body();
                // Persister.read throws on malformed XML or a missing Categoria attribute, which
                // the catch below turns into an empty list.
                MultispectralGeocodeServMapa servmapa = parseMultispectralGeocodeResult(xml);
                if (servmapa == null) return result;
                // Each matching INFO entry overwrites fields set by an earlier one, so the last
                // entry of a category wins; categories other than the four handled here are
                // skipped.
                Address address = new Address(new Locale("pt", "BR"));
                address.setLatitude(latitude);
                address.setLongitude(longitude);

                for (MultispectralGeocodeInfo info : servmapa.infoList) {
                    // A street entry carries the street name as its text and the number, district
                    // and postal code as attributes; only the starting number is used.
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

                // The feature name and subtitle are computed from the fields filled above, so they
                // must be set after the loop.
                TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(address);
                address.setFeatureName(taxifoneAddress.computePlaceName());
                AddressService.setPlaceSubtitle(address, taxifoneAddress.computePlaceSubtitle());
                result.add(address);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return result;
    }

    public MultispectralGeocodeServMapa parseMultispectralGeocodeResult(String xml) throws Exception {
        Serializer serializer = new Persister();
        return serializer.read(MultispectralGeocodeServMapa.class, xml);
    }

    @Override
    public Address findFromPlaceId(String placeId) {
        return null;
    }

    private ConfigResponse getConfig() {
        if (config == null) {
            config = Preferences.getConfigResponse();
        }

        return config;
    }

    /**
     * One INFO element; strict = false lets the parser ignore attributes and elements not mapped
     * here, and only Categoria is required.
     */
    @Root(strict = false)
    public static class MultispectralGeocodeInfo {

        public static final String CATEGORIA_LOGRADOUROS = "Logradouros";
        public static final String CATEGORIA_CIDADE = "Cidade";
        public static final String CATEGORIA_ESTADO = "Estado";
        public static final String CATEGORIA_PAIS = "Pais";
        public static final String CATEGORIA_KM_LEVE = "KmLeve";
        public static final String CATEGORIA_KM_PESADO = "KmPesado";

        @Attribute(name = "Bairro", required = false)
        public String bairro;

        @Attribute(name = "CEP", required = false)
        public String cep;

        @Attribute(name = "Categoria")
        public String categoria;

        @Attribute(name = "NroIni", required = false)
        public String nroIni;

        @Attribute(name = "NroFim", required = false)
        public String nroFim;

        @Text
        public String body;
    }

    /**
     * Root SERVMAPA element whose INFO children appear directly under it, which is what inline =
     * true maps.
     */
    @Root(name = "SERVMAPA", strict = false)
    public static class MultispectralGeocodeServMapa {

        @ElementList(entry = "INFO", inline = true)
        public List<MultispectralGeocodeInfo> infoList;
    }
}
