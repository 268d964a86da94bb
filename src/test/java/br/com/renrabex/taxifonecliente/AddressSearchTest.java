/*
 * Robolectric tests that drive AddressSearchActivity and GeocodeActivity from start to the
 * returned result, against a local dispatch server on port 8887 that answers the config and
 * provider requests. Before each test the config is fetched and stored in Preferences and the
 * database is emptied. Tests then change config fields by reflection, start the screen with a base
 * address, and pump the main looper until lists fill or the activity finishes. Each test clicks a
 * row and checks the Address in the result intent. The static helpers are shared with
 * AddressRulesTest.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.GeocodeActivity;
import br.com.renrabex.taxifonecliente.adapter.GooglePlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.view.adapter.SimpleAddressAdapter;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The address search screen as the map screen starts it (base address and position in), against the
 * stand-in server's Google Places, HERE and Foursquare replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    /**
     * This base position is used for the origin that startSearch passes in and for the saved
     * recent address that must be left out of the offer.
     */
    static final double BASE_LAT = -23.529895;
    static final double BASE_LNG = -46.663829;

    @Before
    public void storeConfigWithNoSavedAddresses() throws Exception {
        // The config is stored before the tables are cleared, so every test starts with provider
        // settings present and no saved addresses.
        loadConfig();
        MainDB.getInstance().clearAllTables();
    }

    /** The config the splash stores, fetched from the stand-in dispatch server. */
    static ConfigResponse loadConfig() throws Exception {
        // Points the service client at localhost:8887, so these tests need the dispatch server
        // listening there.
        Preferences.service.setHostsString("localhost");
        Preferences.service.setHostsPort("8887");
        ConfigResponse config = TaxifoneServiceClientFactory.create().configSync(new ConfigRequest());
        // Stamps the config with the current time before it is stored in Preferences.
        config.setLastUpdateDate(new java.util.Date());
        Preferences.setConfigResponse(config);
        return config;
    }

    static void setConfig(String field, String value) throws Exception {
        ConfigResponse config = Preferences.getConfigResponse();
        Field f = ConfigResponse.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(config, value);
        Preferences.setConfigResponse(config);
    }

    @Test
    public void withNoSavedAddressesListsNearbyPlacesThenAutocompletesAndReturnsPickedPlace() {
        Activity activity = startSearch();
        ListView list = activity.findViewById(R.id.listView);

        // no favourites or recents: the nearby venues, with the config's points of interest first
        waitFor(() -> list.getAdapter() instanceof SimpleAddressAdapter && list.getAdapter().getCount() > 1);
        // The configured points of interest are listed first, so row 0 is Ponto 1 and row 1 is the
        // first nearby venue.
        assertEquals("Ponto 1", ((Address) list.getAdapter().getItem(0)).getThoroughfare());
        assertEquals("Padaria Exemplo", ((Address) list.getAdapter().getItem(1)).getFeatureName());

        ((EditText) activity.findViewById(R.id.addressEditText)).setText("paulista");
        // Typing replaces the venue adapter with the autocomplete adapter, so the test waits for
        // the adapter type, not just a row count.
        waitFor(() -> list.getAdapter() instanceof GooglePlaceAutocompleteAdapter && list.getAdapter().getCount() > 0);
        click(list, 0);
        // The activity finishes once it has set its result, which may happen only after background
        // lookups complete.
        waitFor(activity::isFinishing);

        Address picked = result(activity);
        assertEquals("Avenida Paulista", picked.getThoroughfare());
        assertEquals("1578", picked.getSubThoroughfare());
        assertEquals("SP", picked.getAdminArea());
        assertEquals(-23.561414, picked.getLatitude(), 1e-6);
    }

    @Test
    public void nearbyVenuePickedTakesStateFromReverseGeocoder() throws Exception {
        // Without autocomplete or points of interest the list holds only venues. Row 1 is
        // therefore a venue, and its state and sub-locality must come from HERE reverse geocoding.
        setConfig("geocodeKeyHere", "stand-in-app:stand-in-code");
        setConfig("placeAutocompleteKey", "");
        setConfig("points", "");
        Activity activity = startSearch();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() instanceof SimpleAddressAdapter && list.getAdapter().getCount() > 1);

        click(list, 1);
        waitFor(activity::isFinishing);

        Address picked = result(activity);
        assertEquals("Memorial da América Latina", picked.getFeatureName());
        assertEquals("Avenida Auro Soares de Moura Andrade", picked.getThoroughfare());
        assertEquals("SP", picked.getAdminArea());
        assertEquals("Barra Funda", picked.getSubLocality());
    }

    @Test
    public void pointOfInterestPickedReturnsItsNameWithGeocodedState() throws Exception {
        setConfig("geocodeKeyHere", "stand-in-app:stand-in-code");
        Activity activity = startSearch();
        // The points-of-interest list sits inside contentLayout and is filled right away from the
        // two configured points, so no wait is needed.
        ListView points = activity.findViewById(R.id.contentLayout).findViewById(R.id.listView);
        assertEquals(2, points.getAdapter().getCount());

        click(points, 1);
        waitFor(activity::isFinishing);

        Address picked = result(activity);
        assertEquals("Ponto 2", picked.getThoroughfare());
        assertEquals("SP", picked.getAdminArea());
    }

    @Test
    public void savedFavouriteAndRecentAreOfferedAndPickedFavouriteWithoutStateGetsIt() throws Exception {
        TaxifoneAddress favorite = saved("Casa", TaxifoneAddress.TYPE_FAVORITE, -23.531640, -46.657660);
        favorite.setState(null);
        MainDB.getInstance().taxifoneAddressDao().insertSingle(favorite).blockingGet();
        MainDB.getInstance().taxifoneAddressDao().insertSingle(saved(null, TaxifoneAddress.TYPE_RECENT, -23.52738, -46.66477)).blockingGet();
        // the base address itself is saved too, and left out of the offer
        MainDB.getInstance().taxifoneAddressDao().insertSingle(saved(null, TaxifoneAddress.TYPE_RECENT, BASE_LAT, BASE_LNG)).blockingGet();
        setConfig("geocodeKeyHere", "stand-in-app:stand-in-code");

        Activity activity = startSearch();
        ListView saved = activity.findViewById(R.id.defaultSearchLayout).findViewById(R.id.listView);
        // Exactly two rows are expected, the favourite and the other recent, since the recent at
        // the base position is excluded. The favourite comes first.
        waitFor(() -> saved.getAdapter() != null && saved.getAdapter().getCount() == 2);
        assertEquals("Casa", ((TaxifoneAddress) saved.getAdapter().getItem(0)).getName());

        click(saved, 0);
        waitFor(activity::isFinishing);

        Address picked = result(activity);
        assertEquals("SP", picked.getAdminArea());
        assertEquals("Rua Barra Funda", picked.getThoroughfare());
        waitFor(() -> "SP".equals(MainDB.getInstance().taxifoneAddressDao()
                .findByNameAndType("Casa", TaxifoneAddress.TYPE_FAVORITE).blockingGet().getStateCode()));
    }

    @Test
    public void withoutPlacesProviderTypedAddressIsGeocodedAndPickedResultReturned() throws Exception {
        // With no autocomplete key, the typed street, number and city are geocoded when the search
        // button is pressed.
        setConfig("placeAutocompleteKey", "");
        Activity activity = startSearch();
        ListView list = activity.findViewById(R.id.fragment_container).findViewById(R.id.listView);
        // the nearby venues come first, as with autocomplete
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        ((EditText) activity.findViewById(R.id.addressEditText)).setText("Avenida Paulista");
        ((EditText) activity.findViewById(R.id.numberEditText)).setText("1578");
        ((EditText) activity.findViewById(R.id.cityEditText)).setText("São Paulo");
        activity.findViewById(R.id.searchButton).performClick();
        // The venues already fill the list, so the wait is for the first row to become the
        // geocoded street.
        waitFor(() -> list.getAdapter().getCount() > 0
                && "Avenida Paulista".equals(((Address) list.getAdapter().getItem(0)).getThoroughfare()));
        click(list, 0);
        waitFor(activity::isFinishing);

        Address picked = result(activity);
        assertEquals("Avenida Paulista", picked.getThoroughfare());
        assertEquals("Bela Vista", picked.getSubLocality());
        assertEquals("SP", picked.getAdminArea());
    }

    @Test
    public void geocodeScreenSearchesTypedAddressAndReturnsPickedOne() {
        // GeocodeActivity receives only the base position, not a base address.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, new LatLng(BASE_LAT, BASE_LNG));
        GeocodeActivity activity = Robolectric.buildActivity(GeocodeActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.location_search_edit_text)).setText("Praça da Liberdade");
        ((EditText) activity.findViewById(R.id.cityEditText)).setText("Belo Horizonte");
        activity.findViewById(R.id.searchButton).performClick();
        waitFor(() -> activity.getListView().getAdapter() != null);
        click(activity.getListView(), 0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // This screen returns its address under the literal key "address".
        Address picked = shadowOf(activity).getResultIntent().getParcelableExtra("address");
        assertEquals("MG", picked.getAdminArea());
    }

    /**
     * A null name gives the Avenida Auro Soares de Moura Andrade, 664 street. Any name gives Rua
     * Barra Funda, 930. Both use São Paulo and SP.
     */
    static TaxifoneAddress saved(String name, String type, double lat, double lng) {
        TaxifoneAddress a = new TaxifoneAddress();
        a.setName(name);
        a.setType(type);
        a.setStreet(name == null ? "Avenida Auro Soares de Moura Andrade" : "Rua Barra Funda");
        a.setNumber(name == null ? "664" : "930");
        a.setCity("São Paulo");
        a.setState("SP");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** Started as the map screen starts it for the origin: base address and its position. */
    static Activity startSearch() {
        Address origin = new Address(new Locale("pt", "BR"));
        origin.setThoroughfare("Rua Exemplo");
        origin.setSubThoroughfare("100");
        origin.setSubAdminArea("São Paulo");
        origin.setAdminArea("SP");
        origin.setLatitude(BASE_LAT);
        origin.setLongitude(BASE_LNG);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, origin)
                .putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(BASE_LAT, BASE_LNG));
        // setup() drives the activity through creation and resume, so its initial lookups are
        // already started when it is returned.
        return Robolectric.buildActivity(AddressSearchActivity.class, intent).setup().get();
    }

    static Address result(Activity activity) {
        // Fails unless the activity set RESULT_OK with a non-null address that AddressService
        // accepts as an origin or destination.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Address address = shadowOf(activity).getResultIntent().getParcelableExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS);
        assertNotNull(address);
        assertTrue(AddressService.isOriginOrDestinationValid(address));
        return address;
    }

    static void click(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Builds the row view and calls performItemClick, so the list's item-click listener runs
        // as it would for a tap.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /**
     * Polls the condition up to 300 times. Each miss advances the main looper by 100 ms of
     * simulated time and sleeps 50 ms of real time so background network and database work can
     * finish. In total this allows about 15 seconds of real time before throwing AssertionError.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }
}
