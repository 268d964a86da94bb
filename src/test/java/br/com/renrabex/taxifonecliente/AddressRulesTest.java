/*
 * Robolectric tests of AddressService's static address helpers and of the Google and HERE web
 * geocoders. They check that sorting puts the nearest result first, that state names are turned
 * into codes, and that a saved address keeps its type and titles after converting to an Android
 * Address and back. The last test reuses AddressSearchTest's config loading and swaps
 * HttpRequest's static connection factory so that every request fails. It restores the default
 * factory in a finally block.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Address;

import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.GoogleWebTaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.service.HereWebTaxifoneGeocoder;

import com.github.kevinsawicki.http.HttpRequest;

import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The address rules the search screens rest on: distance sort, state normalising, saved-address round trip. */
@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    @Test
    public void resultsSortNearestFirstAndStateNamesBecomeCodes() {
        // The reference point is about 0.4 km from near and about 3.5 km from far, so sorting the
        // list in place must swap the two entries.
        Address far = address("Avenida Paulista", -23.561414, -46.655881);
        Address near = address("Rua Exemplo", -23.529895, -46.663829);
        List<Address> found = new ArrayList<>(Arrays.asList(far, near));

        AddressService.sortByDistance(found, new LatLng(-23.53, -46.66));
        assertEquals(Arrays.asList(near, far), found);

        // A known state name is replaced in place by its two-letter code, while an unrecognised
        // name is left exactly as it was.
        near.setAdminArea("São Paulo");
        AddressService.normalizeState(near);
        assertEquals("SP", near.getAdminArea());
        far.setAdminArea("Província Desconhecida");
        AddressService.normalizeState(far);
        assertEquals("Província Desconhecida", far.getAdminArea());
    }

    @Test
    public void savedFavouriteComesBackAsAddressWithItsTypeAndTitles() {
        // Because a name is given, the helper fills in Rua Barra Funda, 930, São Paulo, SP.
        TaxifoneAddress saved = AddressSearchTest.saved("Casa", TaxifoneAddress.TYPE_FAVORITE, -23.53164, -46.65766);
        saved.setNeighborhood("Barra Funda");

        // The favourite type survives the conversion to an Android Address and can be read back
        // from it.
        Address address = AddressService.toAndroidAddress(saved);
        assertEquals(TaxifoneAddress.TYPE_FAVORITE, AddressService.getTaxifoneAddressType(address));
        assertEquals("SP", address.getAdminArea());

        TaxifoneAddress back = AddressService.toTaxifoneAddress(address);
        // The title joins street and number, and the subtitle joins neighbourhood, city and state
        // code.
        assertEquals("Rua Barra Funda, 930", back.computePlaceName());
        assertEquals("Barra Funda, São Paulo, SP", back.computePlaceSubtitle());
    }

    @Test
    public void reverseGeocodeAtAPointOfInterestWithEveryRequestFailingFindsNothing() throws Exception {
        AddressSearchTest.loadConfig(); // its points of interest include "Ponto 1" at -23.529919, -46.663746
        // Every connection HttpRequest opens is redirected to port 1 on localhost, so each
        // geocoder request fails to connect.
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws java.io.IOException {
                return (HttpURLConnection) new URL("http://localhost:1/").openConnection();
            }

            // The proxied variant ignores the proxy and fails the same way.
            public HttpURLConnection create(URL url, Proxy proxy) throws java.io.IOException {
                return create(url);
            }
        });
        try {
            assertTrue(new GoogleWebTaxifoneGeocoder("fake-google-key", null).findFromLocation(-23.529919, -46.663746).isEmpty());
            assertTrue(new HereWebTaxifoneGeocoder(null, null).findFromLocation(-23.529919, -46.663746).isEmpty());
        } finally {
            // The factory is static, so leaving it replaced would break HTTP in later tests
            // running in the same JVM.
            HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
        }
    }

    /**
     * Builds a pt-BR Address with only a street and coordinates, which is all the distance sort
     * needs.
     */
    private static Address address(String street, double lat, double lng) {
        Address a = new Address(new Locale("pt", "BR"));
        a.setThoroughfare(street);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }
}
