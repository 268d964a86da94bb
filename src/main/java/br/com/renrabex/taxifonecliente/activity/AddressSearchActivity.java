package br.com.renrabex.taxifonecliente.activity;

import android.location.Address;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.fragment.AddressPlaceSearchFragment;
import br.com.renrabex.taxifonecliente.fragment.UserAddressSelectFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Busca de endereço, started for a result. The search field with its results
 * (AddressPlaceSearchFragment) starts from the base address and position; below it the favourite
 * and recent addresses (UserAddressSelectFragment) are offered, leaving out the base and the
 * secondary address, which are already chosen. Whichever fragment the user picks from answers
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

    private AddressPlaceSearchFragment placeSearchFragment;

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

            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container,
                            AddressPlaceSearchFragment.newInstance(baseAddress, baseLatLng, null, null, false),
                            TAG_PLACE_SEARCH)
                    .add(R.id.defaultSearchLayout,
                            UserAddressSelectFragment.newInstance(UserAddressSelectFragment.LIST_TYPE_FAVORITE_AND_RECENT,
                                    baseAddress, secondaryAddress),
                            TAG_USER_ADDRESS_SELECT)
                    .commitNow();
        }
        placeSearchFragment = (AddressPlaceSearchFragment) fragmentManager.findFragmentByTag(TAG_PLACE_SEARCH);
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
        if (placeSearchFragment != null && placeSearchFragment.getView() != null) {
            placeSearchFragment.doInitialSearch();
        }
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
