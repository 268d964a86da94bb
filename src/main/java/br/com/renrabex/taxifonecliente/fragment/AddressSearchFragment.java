/*
 * Lets the user pick an address in one of two modes, chosen by whether a Foursquare query argument
 * is present. With a query, the manual fields are hidden and doInitialSearch runs a Foursquare
 * search around baseLatLng, putting configured points of interest within 300 metres ahead of the
 * venues. Without one, the fields are prefilled from the base address and the search button
 * geocodes the joined text. Both background tasks replace addressList on the UI thread and rebuild
 * the list through showItems. Tapping a row reverse-geocodes it, merges locality fields into it
 * and, if it passes validation, returns it to the hosting activity as the result.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.FoursquareService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.view.adapter.SimpleAddressAdapter;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddressSearchFragment extends Fragment {
    private static final String TAG = "AddressSearchFragment";

    /**
     * Every argument is optional, so newInstance stores only non-null values and the readers check
     * containsKey before using one.
     */
    private static final String ARG_BASE_ADDRESS = "ARG_BASE_ADDRESS";
    private static final String ARG_BASE_LATLNG = "ARG_BASE_LATLNG";
    private static final String ARG_FOURSQUARE_QUERY = "ARG_FOURSQUARE_QUERY";
    private static final String ARG_FOURSQUARE_FILTER_BY_STATE = "ARG_FOURSQUARE_FILTER_BY_STATE";

    /**
     * Created only in manual-search mode, where AddressSearchAsyncTask is the only user.
     */
    private TaxifoneGeocoder geocoder;
    private ListView listView;
    /**
     * Rows currently shown. The click listener indexes into this list by position, so it must be
     * the same list that showItems handed to the adapter. Each task replaces it rather than adding
     * to it.
     */
    private List<Address> addressList = new ArrayList<>();
    private ProgressBar progressBar;
    private LatLng baseLatLng;
    private EditText addressEditText;
    private EditText cityEditText;
    private EditText numberEditText;
    private LinearLayout searchFieldsLayout;
    private String foursquareQuery;
    private ConfigResponse config;

    /**
     * Makes doInitialSearch run its body at most once per fragment instance.
     */
    private boolean initialSearchDone = false;

    public AddressSearchFragment() {

    }

    /**
     * A null parameter is left out of the bundle instead of being stored. For example, passing
     * null for foursquareFilterByState leaves the key absent, and the Foursquare task then does no
     * state filtering.
     */
    public static AddressSearchFragment newInstance(
            Address baseAddress,
            LatLng baseLatlng,
            String foursquareQuery,
            Boolean foursquareFilterByState
            ) {
        AddressSearchFragment fragment = new AddressSearchFragment();
        Bundle args = new Bundle();

        if (baseAddress != null) {
            args.putParcelable(ARG_BASE_ADDRESS, baseAddress);
        }

        if (baseLatlng != null) {
            args.putParcelable(ARG_BASE_LATLNG, baseLatlng);
        }

        if (foursquareQuery != null) {
            args.putString(ARG_FOURSQUARE_QUERY, foursquareQuery);
        }

        if (foursquareFilterByState != null) {
            args.putBoolean(ARG_FOURSQUARE_FILTER_BY_STATE, foursquareFilterByState);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_search_fragment, container, false);

        searchFieldsLayout = (LinearLayout) view.findViewById(R.id.searchFieldsLayout);
        addressEditText = (EditText)  view.findViewById(R.id.addressEditText);
        numberEditText = (EditText)  view.findViewById(R.id.numberEditText);
        cityEditText = (EditText)  view.findViewById(R.id.cityEditText);

        progressBar = (ProgressBar)  view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        listView = (ListView) view.findViewById(R.id.listView);
        // Saves the current time under a preferences key, then takes the row at position i. That
        // works because the adapter's order matches addressList.
        listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());

            final Address selectedAddress = addressList.get(i);

            //faz o geocoder do item selecionado para saber o endereço correspondente
            new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {
                @Override
                protected Address doInBackground() {
                    TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(baseLatLng, getActivity());
                    return geocoder
                            .findFromLocation(selectedAddress.getLatitude(), selectedAddress.getLongitude())
                            .get(0);
                }

                @Override
                protected void onError() {
                    Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onSuccess(Address geocodedAddress) {
                    // Only locality, admin area and postal code are copied. The row's own name,
                    // street and coordinates are kept, so a Foursquare venue keeps its name while
                    // gaining city and postal data.
                    selectedAddress.setSubLocality(geocodedAddress.getSubLocality());
                    selectedAddress.setSubAdminArea(geocodedAddress.getSubAdminArea());
                    selectedAddress.setAdminArea(geocodedAddress.getAdminArea());
                    selectedAddress.setPostalCode(geocodedAddress.getPostalCode());

                    // The subtitle is computed from the merged address and written back before
                    // validation, so both the check and the caller receive it.
                    TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(selectedAddress);
                    String placeSubtitle = taxifoneAddress.computePlaceSubtitle();

                    AddressService.setPlaceSubtitle(selectedAddress, placeSubtitle);

                    // An invalid address only shows a toast and leaves the screen open for another
                    // choice.
                    if (!AddressService.isOriginOrDestinationValid(selectedAddress)) {
                        Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, selectedAddress);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            }.execute();
        });

        // baseLatLng stays null when the argument is absent. doInitialSearch then skips the
        // Foursquare search.
        if (getArguments().containsKey(ARG_BASE_LATLNG)) {
            baseLatLng = (LatLng) getArguments().getParcelable(ARG_BASE_LATLNG);
        }

        foursquareQuery = getArguments().getString(ARG_FOURSQUARE_QUERY);

        // A null or empty query selects manual-search mode.
        if (StringUtils.isNullOrEmpty(foursquareQuery)) {
            Address baseAddress = null;

            if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
            } 

            if (baseAddress != null) {
                TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(baseAddress);

                // The street field gets the combined title and subtitle. Number comes from
                // subThoroughfare and city from subAdminArea.
                addressEditText.setText(taxifoneAddress.getTitleAndSubtitle());
                numberEditText.setText(baseAddress.getSubThoroughfare());
                cityEditText.setText(baseAddress.getSubAdminArea());
            }

            geocoder = TaxifoneGeocoder.create(baseLatLng, getActivity());

            View searchButton = view.findViewById(R.id.searchButton);
            searchButton.setOnClickListener(view12 -> {
                UiUtils.hideKeyboard(getActivity());

                // Only non-empty fields are joined. For example, street "Rua A", number empty and
                // city "Campinas" give "Rua A, Campinas". If all three are empty, no search
                // starts.
                List<String> tokens = new ArrayList<>();

                if (!addressEditText.getText().toString().isEmpty()) {
                    tokens.add(addressEditText.getText().toString());
                }

                if (!numberEditText.getText().toString().isEmpty()) {
                    tokens.add(numberEditText.getText().toString());
                }

                if (!cityEditText.getText().toString().isEmpty()) {
                    tokens.add(cityEditText.getText().toString());
                }

                String searchText = TextUtils.join(", ", tokens);

                if (!searchText.isEmpty()) {
                    AddressSearchAsyncTask task = new AddressSearchAsyncTask();
                    task.execute(searchText);
                }
            });
        } else {
            // In Foursquare mode the fields are hidden, so results arrive only through
            // doInitialSearch.
            searchFieldsLayout.setVisibility(View.GONE);
        }

        // config must be set here, before doInitialSearch reads its client id and points list.
        config = Preferences.getConfigResponse();

        return view;
    }

    /**
     * Starts the Foursquare task only when a base location and a non-empty client id exist. The
     * flag is set even when the task is skipped, so a later call does not try again.
     */
    public void doInitialSearch() {
        if (!initialSearchDone) {
            if (baseLatLng != null && !StringUtils.isNullOrEmpty(config.getFoursquareClientId())) {
                FoursquareSearchAsyncTask task = new FoursquareSearchAsyncTask();
                task.execute();
            }
            initialSearchDone = true;
        }
    }

    /**
     * Builds a new adapter over the current addressList on each call, rather than notifying an
     * existing one.
     */
    public void showItems() {
        SimpleAddressAdapter addressAdapter = new SimpleAddressAdapter(getActivity(), addressList);
        listView.setAdapter(addressAdapter);
    }

    /**
     * Runs the Foursquare venue search off the UI thread and merges nearby configured points into
     * the results.
     */
    class FoursquareSearchAsyncTask extends AsyncTask<Void, Void, Void> {
        private List<Address> resultList;
        private final Integer SEARCH_RESULTS = 30;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A state code is sent only when the filter flag is true and the base address has an
            // admin area. Otherwise stateCode stays null.
            String stateCode = null;
            Boolean filterByStateBoolean = null;

            if (getArguments().containsKey(ARG_FOURSQUARE_FILTER_BY_STATE)) {
                filterByStateBoolean = getArguments().getBoolean(ARG_FOURSQUARE_FILTER_BY_STATE);
            }

            if (filterByStateBoolean != null && filterByStateBoolean) {
                Address baseAddress = null;

                if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
                    baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
                }

                if (baseAddress != null) {
                    String stateName = baseAddress.getAdminArea();

                    if (stateName != null) {
                        // Surrounding spaces are trimmed before the state name is converted to a
                        // code.
                        stateCode = BrazilUtils.stateNameToCode(stateName.trim());
                    }
                }
            }

            FoursquareService fs = new FoursquareService();

            // baseLatLng is used without a null check here. doInitialSearch starts the task only
            // when it is non-null.
            resultList = fs.search(
                    baseLatLng.latitude,
                    baseLatLng.longitude,
                    foursquareQuery,
                    stateCode,
                    true
            );

            // When this resource flag is on, the feature name and thoroughfare of every result are
            // swapped.
            if (getResources().getBoolean(R.bool.foursquare_use_airport_terminal)) {
                for (Address address : resultList) {
                    String featureName = address.getFeatureName();
                    String thoroughfare = address.getThoroughfare();

                    address.setThoroughfare(featureName);
                    address.setFeatureName(thoroughfare);
                }
            }

            // Each configured point within 300 metres of the base location becomes an Address with
            // only coordinates and thoroughfare set. For example, a point 250 m away is kept and
            // one 350 m away is dropped. The kept points are placed before the Foursquare results.
            if (baseLatLng != null) {
                List<PointOfInterest> poiList = config.getPointsItems();
                if (!poiList.isEmpty()) {
                    int distance = 300;

                    final List<Address> nearbyAddresses = Stream.of(poiList)
                            .filter(poi -> {
                                // Location.distanceBetween writes the distance in metres into
                                // results[0].
                                float[] results = new float[]{0L};
                                Location.distanceBetween(baseLatLng.latitude, baseLatLng.longitude, poi.lat, poi.lng, results);
                                return results[0] <= distance;
                            })
                            .map(poi -> {
                                Address address = new Address(LocaleUtil.getCurrent(getContext()));
                                address.setLatitude(poi.lat);
                                address.setLongitude(poi.lng);
                                address.setThoroughfare(poi.name);
                                return address;
                            })
                            .toList();

                    nearbyAddresses.addAll(resultList);
                    resultList = nearbyAddresses;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled task leaves the list and the progress bar untouched.
            if (isCancelled()) {
                return;
            }

            // The list is assigned on the UI thread right before showItems, so click positions
            // line up with the new rows.
            addressList = resultList;
            progressBar.setVisibility(View.GONE);
            showItems();
        }
    }

    /**
     * Geocodes the joined search text off the UI thread, asking for up to SEARCH_RESULTS (30)
     * matches, and shows them the same way the Foursquare task does.
     */
    class AddressSearchAsyncTask extends AsyncTask<String, Void, Void> {
        private List<Address> resultList;
        private final Integer SEARCH_RESULTS = 30;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... query) {
            resultList = geocoder.findFromLocationNameAndSort(query[0], SEARCH_RESULTS);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled()) {
                return;
            }

            addressList = resultList;
            progressBar.setVisibility(View.GONE);
            showItems();
        }
    }
}
