package br.com.renrabex.taxifonecliente.activity;

import android.location.Address;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.fragment.AddressPlaceSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.AddressSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.PointOfInterestListFragment;
import br.com.renrabex.taxifonecliente.fragment.UserAddressSelectFragment;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Busca de endereço, started for a result. The search field with its results starts from the base
 * address and position: autocomplete (AddressPlaceSearchFragment) when the config names a places
 * provider, otherwise the typed-address geocoder search (AddressSearchFragment). Below it the
 * favourite and recent addresses (UserAddressSelectFragment) are offered, leaving out the base and
 * the secondary address, which are already chosen, and the config's points of interest
 * (PointOfInterestListFragment) when it has any. Whichever fragment the user picks from answers
 * RESULT_OK with the address in EXTRA_OUT_ADDRESS.
 */
public class AddressSearchActivity extends AppCompatActivity {

    public static final String EXTRA_IN_BASE_ADDRESS = "EXTRA_IN_BASE_ADDRESS";
    // Same key as GeocodeActivity.EXTRA_IN_BASE_LATLNG, which MapFragment also puts on this intent.
    public static final String EXTRA_IN_BASE_LATLNG = "EXTRA_IN_BASE_LATLNG";
    public static final String EXTRA_IN_SECONDARY_ADDRESS = "EXTRA_IN_SECONDARY_ADDRESS";
    public static final String EXTRA_OUT_ADDRESS = "EXTRA_OUT_ADDRESS";

    private static final String TAG_PLACE_SEARCH = "place_search";
    private static final String TAG_USER_ADDRESS_SELECT = "user_address_select";
    private static final String TAG_POINTS_OF_INTEREST = "points_of_interest";

    private Fragment placeSearchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_search_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.address_search_screen_title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            Address baseAddress = getIntent().getParcelableExtra(EXTRA_IN_BASE_ADDRESS);
            LatLng baseLatLng = getIntent().getParcelableExtra(EXTRA_IN_BASE_LATLNG);
            Address secondaryAddress = getIntent().getParcelableExtra(EXTRA_IN_SECONDARY_ADDRESS);

            ConfigResponse config = Preferences.getConfigResponse();
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, hasPlaceProvider(config)
                                    ? AddressPlaceSearchFragment.newInstance(baseAddress, baseLatLng, null, null, false)
                                    : AddressSearchFragment.newInstance(baseAddress, baseLatLng, null, null),
                            TAG_PLACE_SEARCH)
                    .add(R.id.defaultSearchLayout,
                            UserAddressSelectFragment.newInstance(UserAddressSelectFragment.LIST_TYPE_FAVORITE_AND_RECENT,
                                    baseAddress, secondaryAddress),
                            TAG_USER_ADDRESS_SELECT);
            if (!config.getPointsItems().isEmpty()) {
                transaction.add(R.id.contentLayout, PointOfInterestListFragment.newInstance(), TAG_POINTS_OF_INTEREST);
            }
            transaction.commitNow();
        }
        placeSearchFragment = fragmentManager.findFragmentByTag(TAG_PLACE_SEARCH);
    }

    /**
     * Told by UserAddressSelectFragment which favourite and recent addresses it offers. With none
     * to offer, their area is hidden and the search starts at once (nearby places, or the base
     * address text).
     */
    public void onDidSearchRecent(List<TaxifoneAddress> items) {
        if (items != null && !items.isEmpty()) {
            return;
        }
        View defaultSearchLayout = findViewById(R.id.defaultSearchLayout);
        if (defaultSearchLayout != null) {
            defaultSearchLayout.setVisibility(View.GONE);
        }
        if (placeSearchFragment instanceof AddressPlaceSearchFragment && placeSearchFragment.getView() != null) {
            ((AddressPlaceSearchFragment) placeSearchFragment).doInitialSearch();
        } else if (placeSearchFragment instanceof AddressSearchFragment && placeSearchFragment.getView() != null) {
            ((AddressSearchFragment) placeSearchFragment).doInitialSearch();
        }
    }

    /** The providers AddressPlaceSearchFragment picks from: the old Places API, a Google key, a HERE key. */
    private boolean hasPlaceProvider(ConfigResponse config) {
        return (getResources().getBoolean(R.bool.place_old_api_active) && !config.getPlaceAutocompleteKeyList().isEmpty())
                || !StringUtils.isNullOrEmpty(config.getPlaceAutocompleteKey())
                || !StringUtils.isNullOrEmpty(config.getGeocodeKeyHere());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
