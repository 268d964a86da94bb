/*
 * Lets the user search for an address and returns the chosen one to the hosting activity as an OK
 * result. onCreateView picks a suggestion adapter from the saved config: a Play Services places
 * client, a plain HTTP Google adapter, or a Here adapter; a try-again button can later swap in a
 * Google adapter that uses another key. With a base position and a Foursquare client id, the
 * initial search lists nearby venues, with configured points of interest first. A tapped row is
 * resolved to a full Address in a background task and either returned or reported with a toast.
 * Lifecycle hooks connect the Play Services client and tally autocomplete filter calls.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.adapter.AddressPlaceSearchAdapter;
import br.com.renrabex.taxifonecliente.adapter.GooglePlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.adapter.HerePlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.adapter.OriginalPlaceAutocompleteAdapter;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.FoursquareService;
import br.com.renrabex.taxifonecliente.service.GooglePlacePlainService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.valueobject.GooglePlacePrediction;
import br.com.renrabex.taxifonecliente.valueobject.HereAutoSuggestResultItem;
import br.com.renrabex.taxifonecliente.valueobject.HerePlacesResultItem;
import br.com.renrabex.taxifonecliente.view.adapter.SimpleAddressAdapter;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the Play Services connection callbacks itself so the client built in onCreateView
 * reports back here; onConnected reruns the current text through the adapter.
 */
public class AddressPlaceSearchFragment extends Fragment
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  private static final String TAG = "AddressPlaceSearchFragment";

  /**
   * Bundle keys written by newInstance; optional values are left out of the bundle when null, so
   * readers check containsKey first or rely on Bundle.getString returning null for a missing key.
   */
  private static final String ARG_BASE_ADDRESS = "ARG_BASE_ADDRESS";
  private static final String ARG_BASE_LATLNG = "ARG_BASE_LATLNG";
  private static final String ARG_FOURSQUARE_QUERY = "ARG_FOURSQUARE_QUERY";
  private static final String ARG_FOURSQUARE_FILTER_BY_STATE = "ARG_FOURSQUARE_FILTER_BY_STATE";
  private static final String ARG_DO_INITIAL_SEARCH = "ARG_DO_INITIAL_SEARCH";

  private LinearLayout searchFieldsLayout;
  private EditText addressEditText;
  private ListView listView;
  private FrameLayout tryAgainLayout;
  private Button tryAgainButton;
  private LatLng baseLatLng;
  private Address baseAddress;
  private AddressPlaceSearchAdapter mAdapter;

  private GoogleApiClient mGoogleApiClient;
  /**
   * Holds the Foursquare venues, with points of interest first, shown through
   * SimpleAddressAdapter; while isShowingFoursquareResults is true a clicked row position indexes
   * straight into this list.
   */
  private List<Address> addressList = new ArrayList<>();
  private ConfigResponse config;
  /**
   * Set when the try-again button is pressed and not cleared in this class; while true the
   * try-again hint is no longer shown and Google lookups use the try-again key instead of the
   * first place key.
   */
  private boolean isTemporaryGoogleSearchActive = false;
  /**
   * True while the list shows Foursquare rows; the first text edit clears it and hands the list
   * back to the autocomplete adapter, and row clicks branch on it.
   */
  private boolean isShowingFoursquareResults;
  private String foursquareQuery;
  /**
   * Random UUID made with each new Google adapter and reused by the place-details request, so the
   * suggestions and the details call share one session token.
   */
  private String googlePlaceSessionToken;
  /**
   * Guards doInitialSearch so the first listing runs at most once per fragment instance.
   */
  private boolean initialSearchDone = false;
  /**
   * Counts filter calls made since the last onResume; onPause adds it to the application-wide
   * total and onResume zeroes it, so each resumed period is added once and not again on the next
   * pause.
   */
  private int placeAutocompleteCallCount;
  /**
   * Null until isPlaceOldApiActive first runs; afterwards it keeps that answer, so onCreateView,
   * onStart and onStop all agree on whether the Play Services client exists.
   */
  private Boolean cachedIsPlaceOldApiActive;

  /**
   * Stores each optional value only when non-null, so later containsKey checks tell absent from
   * present; doInitialSearch is always stored and read with getBoolean.
   */
  public static AddressPlaceSearchFragment newInstance(
      Address baseAddress,
      LatLng baseLatlng,
      String foursquareQuery,
      Boolean foursquareFilterByState,
      boolean doInitialSearch) {
    final AddressPlaceSearchFragment f = new AddressPlaceSearchFragment();
    final Bundle args = new Bundle();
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
    args.putBoolean(ARG_DO_INITIAL_SEARCH, doInitialSearch);
    f.setArguments(args);
    return f;
  }

  /**
   * True only when the resource flag is set and the config lists at least one place key. Needs
   * config, which onCreate loads before any view exists; the result is computed once and reused.
   */
  private boolean isPlaceOldApiActive() {
    if (cachedIsPlaceOldApiActive == null) {
      cachedIsPlaceOldApiActive =
          getResources().getBoolean(R.bool.place_old_api_active)
              && !config.getPlaceAutocompleteKeyList().isEmpty();
    }
    return cachedIsPlaceOldApiActive;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Loaded here because isPlaceOldApiActive and the adapter selection in onCreateView both read
    // it.
    this.config = Preferences.getConfigResponse();
    this.foursquareQuery = getArguments().getString(ARG_FOURSQUARE_QUERY);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.address_place_search_fragment, container, false);

    searchFieldsLayout = rootView.findViewById(R.id.searchFieldsLayout);
    addressEditText = rootView.findViewById(R.id.addressEditText);
    listView = rootView.findViewById(R.id.listView);
    tryAgainLayout = rootView.findViewById(R.id.tryAgainLayout);
    tryAgainButton = rootView.findViewById(R.id.tryAgainButton);

    if (getArguments().containsKey(ARG_BASE_LATLNG)) {
      baseLatLng = getArguments().getParcelable(ARG_BASE_LATLNG);
    }

    // Construct a GoogleApiClient for the {@link Places#GEO_DATA_API}; connect() and
    // disconnect() are called explicitly in onStart() and onStop().
    if (isPlaceOldApiActive()) {
      mGoogleApiClient =
          new GoogleApiClient.Builder(getContext())
              .addApi(Places.GEO_DATA_API)
              .addConnectionCallbacks(this)
              .addOnConnectionFailedListener(this)
              .build();
    }

    // Bounds for place search
    LatLngBounds BOUNDS = null;
    // The box reaches 50000 meters on each side of the base point and is passed only to the Play
    // Services adapter; without a base position the bounds stay null.
    if (baseLatLng != null) {
      double[] boundingBox = getBoundingBox(baseLatLng.latitude, baseLatLng.longitude, 50000);
      BOUNDS = new LatLngBounds(new LatLng(boundingBox[0], boundingBox[1]), new LatLng(boundingBox[2], boundingBox[3]));
    }

    // Adapter choice is ordered: Play Services client, then plain Google key, then Here key. If
    // none applies mAdapter stays null and typing just sets a null adapter on the list without
    // filtering.
    if (isPlaceOldApiActive()) {
      mAdapter = new OriginalPlaceAutocompleteAdapter(getActivity(), mGoogleApiClient, BOUNDS, null);
    } else if (!StringUtils.isNullOrEmpty(config.getPlaceAutocompleteKey())) {
      mAdapter = setupGooglePlaceAdapter();
    } else if(!StringUtils.isNullOrEmpty(config.getGeocodeKeyHere())) {
      mAdapter = new HerePlaceAutocompleteAdapter(getActivity(), baseLatLng, 5000000);
    }

    // Focuses the search field and asks for the soft keyboard so typing can start at once.
    mostrarTeclado(addressEditText);

    Toast toastAddAddress = new Toast(getContext());
    toastAddAddress.setGravity(Gravity.BOTTOM, 0, 250);
    toastAddAddress.setDuration(Toast.LENGTH_LONG);
    View view = inflater.inflate(R.layout.address_search_activity, container, false);
    Boolean useGoogleApi = false;

    addressEditText.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable s) {
            // Skips changes made while not resumed, such as the base address text set later in
            // onCreateView, so they neither filter nor count as autocomplete calls.
            if (!isResumed()) {
              return;
            }
            // The first edit after a venue listing leaves that mode, so clicks resolve through the
            // autocomplete adapter again and text filtering is re-enabled.
            if (isShowingFoursquareResults) {
              isShowingFoursquareResults = false;
              listView.setTextFilterEnabled(true);
            }
            // Set again on every edit because doInitialSearch or the Foursquare task may have put
            // a different adapter on the list.
            listView.setAdapter(mAdapter);
            if (mAdapter != null) {
              mAdapter.getFilter().filter(s.toString());
              placeAutocompleteCallCount++;
            }

            // Reveals the try-again option once the trimmed text has three or more characters,
            // only when a try-again key exists and the fallback is not yet in use: "Av " trims to
            // 2 characters and shows nothing, "Av P" has 4 and shows it.
            if (!isTemporaryGoogleSearchActive
                && !StringUtils.isNullOrEmpty(config.getGeocodeKeyTryAgain())) {
              if (s.toString().trim().length() >= 3) {
                tryAgainLayout.setVisibility(View.VISIBLE);
              }
            }
          }
        });

    rootView
        .findViewById(R.id.clearButton)
        .setOnClickListener(
            view12 -> {
              // Goes through the text watcher, so the empty query is filtered and counted like any
              // other edit.
              addressEditText.setText("");
            });

    listView.setOnItemClickListener((parent, view1, position, id) -> listViewOnItemClick(position));

    // Hidden at start; only the text watcher reveals it.
    tryAgainLayout.setVisibility(View.GONE);
    // Builds a Google adapter with the try-again key and a fresh session token, installs it and
    // reruns the current text through it.
    tryAgainButton.setOnClickListener(
        view1 -> {
          isTemporaryGoogleSearchActive = true;
          tryAgainLayout.setVisibility(View.GONE);
          mAdapter = setupGooglePlaceAdapter();
          listView.setAdapter(mAdapter);
          mAdapter.getFilter().filter(addressEditText.getText().toString());
        });

    // Without a Foursquare query the field is prefilled with the base address's place name and the
    // cursor put at its end; with a query the search row is hidden and only the venue list is
    // used.
    if (StringUtils.isNullOrEmpty(foursquareQuery)) {
      if (getArguments().containsKey(ARG_BASE_ADDRESS)) {
        baseAddress = getArguments().getParcelable(ARG_BASE_ADDRESS);
      }
      if (baseAddress != null) {
        TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(baseAddress);
        addressEditText.setText(taxifoneAddress.computePlaceName());
        addressEditText.setSelection(addressEditText.getText().length());
      }
    } else {
      searchFieldsLayout.setVisibility(View.GONE);
    }

    if (getArguments().getBoolean(ARG_DO_INITIAL_SEARCH)) {
      doInitialSearch();
    }

    return rootView;
  }

  /**
   * Shows the soft keyboard only if the view actually took focus; SHOW_IMPLICIT marks the request
   * as not explicitly made by the user.
   */
  private void mostrarTeclado(View view) {
    if (view.requestFocus()) {
      InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The client exists only when isPlaceOldApiActive is true, so connect and disconnect are
    // guarded by the same cached flag.
    if (isPlaceOldApiActive()) {
      mGoogleApiClient.connect();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    placeAutocompleteCallCount = 0;
  }

  @Override
  public void onPause() {
    super.onPause();
    TaxifoneClientApplication.State.placeAutocompleteCalls += placeAutocompleteCallCount;
  }

  @Override
  public void onStop() {
    super.onStop();
    if (isPlaceOldApiActive()) {
      mGoogleApiClient.disconnect();
    }
  }

  /**
   * With a base position and a Foursquare client id it starts the venue search; otherwise it
   * filters the autocomplete adapter with the text already in the field, such as the prefilled
   * base address name.
   */
  public void doInitialSearch() {
    if (!initialSearchDone) {
      // Com posição base e Foursquare configurado, mostra os locais próximos
      if (baseLatLng != null && !StringUtils.isNullOrEmpty(config.getFoursquareClientId())) {

        isShowingFoursquareResults = true;
        new FoursquareSearchAsyncTask(getActivity()).execute();
      } else {
        listView.setAdapter(mAdapter);
        listView.setTextFilterEnabled(true);
        mAdapter.getFilter().filter(addressEditText.getText());
      }
      initialSearchDone = true;
    }
  }

  /**
   * Each call creates a new session token; the key is the try-again key once that mode is on, else
   * the first entry of the place key list, which must then hold at least one key.
   */
  private GooglePlaceAutocompleteAdapter setupGooglePlaceAdapter() {
    googlePlaceSessionToken = UUID.randomUUID().toString();
    String apiKey = isTemporaryGoogleSearchActive ? config.getGeocodeKeyTryAgain() : config.getPlaceAutocompleteKeyList().get(0);
    return new GooglePlaceAutocompleteAdapter(
            getActivity(),
            baseLatLng,
            5000000,
            apiKey,
            googlePlaceSessionToken);
  }

  /**
   * Branches on what the list shows: Foursquare rows, Google predictions (plain key or try-again
   * mode) or Here suggestions. Each branch resolves the row to an Address, then returns it with
   * RESULT_OK or shows a toast and keeps the screen open.
   */
  private void listViewOnItemClick(int position) {
    UiUtils.hideKeyboard(getActivity());

    // find address and send result back
    if (isShowingFoursquareResults) {
      // Stores the current time under this preference key before the lookup starts; the Play
      // Services path stores it too, after its lookup.
      PreferencesUtils.setLong(
          "LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());

      Address selectedAddress = addressList.get(position);
      new ProgressDialogAsyncTask<Address>(getActivity(), getString(R.string.loading)) {
        @Override
        protected Address doInBackground() {
          // Reverse geocodes the venue's coordinates and takes the first result to supply the
          // district, region and postal fields a venue lacks.
          return TaxifoneGeocoder.create(baseLatLng, getActivity())
              .findFromLocation(selectedAddress.getLatitude(), selectedAddress.getLongitude())
              .get(0);
        }

        @Override
        protected void onSuccess(Address geocodedAddress) {
          // Only these four fields are copied; the venue's name and coordinates stay as the venue
          // search gave them.
          selectedAddress.setSubLocality(geocodedAddress.getSubLocality());
          selectedAddress.setSubAdminArea(geocodedAddress.getSubAdminArea());
          selectedAddress.setAdminArea(geocodedAddress.getAdminArea());
          selectedAddress.setPostalCode(geocodedAddress.getPostalCode());

          TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(selectedAddress);
          // The subtitle is computed from the merged address, so it reflects the fields just
          // copied in.
          AddressService.setPlaceSubtitle(selectedAddress, taxifoneAddress.computePlaceSubtitle());

          if (!AddressService.isOriginOrDestinationValid(selectedAddress)) {
            Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
          } else {
            // Hands the address back under EXTRA_OUT_ADDRESS and closes the host activity.
            Intent returnIntent = new Intent();
            returnIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, selectedAddress);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
          }
        }

        @Override
        protected void onError() {
          Toast.makeText(activity, R.string.could_not_get_address, Toast.LENGTH_SHORT).show();;
        }
      }.execute();
    } else if (!StringUtils.isNullOrEmpty(config.getPlaceAutocompleteKey())
            || isTemporaryGoogleSearchActive) {
      // Try-again mode reaches this branch even without a place key, since the try-again button
      // always installs a Google adapter; the cast expects mAdapter to be that adapter type.
      GooglePlaceAutocompleteAdapter adapter = (GooglePlaceAutocompleteAdapter) mAdapter;
      GooglePlacePrediction predict = adapter.getItem(position);
      final String placeId = predict.getPlaceId();

      // With the Play Services client the details arrive asynchronously through
      // mUpdatePlaceDetailsCallback; otherwise a plain HTTP details request runs in a background
      // task.
      if (isPlaceOldApiActive()) {
        Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
            .setResultCallback(mUpdatePlaceDetailsCallback);
      } else {
        new ProgressDialogAsyncTask<Address>(getActivity(), getString(R.string.loading)) {
          @Override
          protected Address doInBackground() {
            // Repeats the key choice of setupGooglePlaceAdapter and reuses its session token, so
            // the details call belongs to the session of the adapter that produced the prediction.
            String apiKey = isTemporaryGoogleSearchActive ? config.getGeocodeKeyTryAgain() : config.getPlaceAutocompleteKeyList().get(0);
            GooglePlacePlainService service = new GooglePlacePlainService(apiKey, googlePlaceSessionToken);
            return AddressService.toAndroidAddress(service.fetchPlaceDetails(placeId), predict.getDescription());
          }

          @Override
          protected void onSuccess(Address geocodedAddress) {
            // When a street number is required, a result that is not an establishment and has no
            // number is not returned: the field becomes the main text plus ", ", e.g. "Rua A, ",
            // with the cursor at the end, and that edit refires the search.
            if (config.isMustHaveStreetNumber()) {
              // Set in this mode before the checks, so even an accepted result shows its main text
              // while the activity closes.
              addressEditText.setText(adapter.getItem(position).getStructuredFormatting().getMainText());
              if (!geocodedAddress.getPremises().contains("establishment")
                      && StringUtils.isNullOrEmpty(geocodedAddress.getSubThoroughfare())) {
                String label = adapter.getItem(position).getStructuredFormatting().getMainText() + ", ";
                addressEditText.setText(label);
                addressEditText.setSelection(label.length());
                Toast.makeText(getContext(), R.string.enter_address_number, Toast.LENGTH_LONG).show();
              } else if (!AddressService.isOriginOrDestinationValid(geocodedAddress)) {
                Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
              } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocodedAddress);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
              }
            } else {
              if (!AddressService.isOriginOrDestinationValid(geocodedAddress)) {
                Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
              } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocodedAddress);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
              }
            }
          }

          @Override
          protected void onError() {
            Toast.makeText(activity, R.string.could_not_get_address, Toast.LENGTH_SHORT).show();
          }
        }.execute();
      }
    } else if(!StringUtils.isNullOrEmpty(config.getGeocodeKeyHere())){
      // The suggestion's href is fetched directly and parsed as a place; a non-OK response or a
      // place without a location leaves the result null.
      final AddressPlaceSearchAdapter adapter = mAdapter;
      final HereAutoSuggestResultItem autoSuggestItem = (HereAutoSuggestResultItem) adapter.getItem(position);
      new ProgressDialogAsyncTask<Address>(getActivity(), getString(R.string.loading)) {
        @Override
        protected Address doInBackground() {
          HttpRequest request = HttpRequest.get(autoSuggestItem.getHref());
          Address geocodeAddress = null;
          if (request.ok()) {
            Gson gson = new Gson();
            HerePlacesResultItem place = gson.fromJson(request.body(), HerePlacesResultItem.class);
            if(place.getLocation() != null) {
              geocodeAddress = AddressService.toAndroidAddress(
                  place, autoSuggestItem.getVicinityNormalized());
            }
            // Se o estado ou a cidade vierem inválidos, completa com o geocoder
            if(geocodeAddress != null &&(!BrazilUtils.stateExists(geocodeAddress.getAdminArea())
                  || StringUtils.isNullOrEmpty(geocodeAddress.getSubAdminArea()))) {
              // When BrazilUtils does not recognise the state or the city is empty, the first
              // reverse-geocode result supplies both and the state is normalized; an empty result
              // list keeps the values from the place lookup.
              List<Address> addresses = TaxifoneGeocoder.create(getActivity()).findFromLocation(geocodeAddress.getLatitude(), geocodeAddress.getLongitude());
              if(!addresses.isEmpty()) {
                geocodeAddress.setAdminArea(addresses.get(0).getAdminArea());
                geocodeAddress.setSubAdminArea(addresses.get(0).getSubAdminArea());
                AddressService.normalizeState(geocodeAddress);
              }
            }
          }

          return geocodeAddress;
        }

        @Override
        protected void onSuccess(Address geocodedAddress) {
          // Same street-number rule as the Google branch, except the number is asked for only when
          // the category is "building" or "street-square" and no street number is present.
          if (config.isMustHaveStreetNumber()) {
            addressEditText.setText(((HereAutoSuggestResultItem) adapter.getItem(position)).getTitle());
            if (Arrays.asList(new String[] {"building", "street-square"})
                    .contains(AddressService.getAddressCategory(geocodedAddress))
                    && StringUtils.isNullOrEmpty(geocodedAddress.getSubThoroughfare())) {
              String label = ((HereAutoSuggestResultItem) adapter.getItem(position)).getTitle() + ", ";
              addressEditText.setText(label);
              addressEditText.setSelection(label.length());
              Toast.makeText(getContext(), R.string.enter_address_number, Toast.LENGTH_LONG).show();
            } else if (!AddressService.isOriginOrDestinationValid(geocodedAddress)) {
              Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
            } else {
              Intent returnIntent = new Intent();
              returnIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocodedAddress);
              getActivity().setResult(Activity.RESULT_OK, returnIntent);
              getActivity().finish();
            }
          } else {
            if (!AddressService.isOriginOrDestinationValid(geocodedAddress)) {
              Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
            } else {
              Intent returnIntent = new Intent();
              returnIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, geocodedAddress);
              getActivity().setResult(Activity.RESULT_OK, returnIntent);
              getActivity().finish();
            }
          }
        }

        @Override
        protected void onError() {
          Toast.makeText(activity, R.string.could_not_get_address, Toast.LENGTH_SHORT).show();;
        }
      }.execute();
    }
  }

  /**
   * Releases the buffer on both paths; the first place is frozen before release so
   * onGooglePlaceSelected can keep using it.
   */
  private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback =
      places -> {
        if (!places.getStatus().isSuccess()) {
          Log.e(
              TAG, "Place query did not complete. Error: " + places.getStatus().toString());
          places.release();
          return;
        }

        Place place = places.get(0);
        onGooglePlaceSelected(place.freeze());
        places.release();
      };

  /**
   * Without a reverse-geocode key it reverse geocodes the place's coordinates; with one it looks
   * the place id up and sets the place name as feature name when it differs from the street, e.g.
   * "Central Station" versus "Rua X". Exceptions are logged and give null, which onSuccess
   * replaces with an Address built from the place's own name, address text and coordinates.
   */
  private void onGooglePlaceSelected(final Place place) {
    new ProgressDialogAsyncTask<Address>(getActivity(), getString(R.string.loading)) {
      @Override
      protected Address doInBackground() {
        Address address = null;
        try {
          String reverseGeocodeKey = getString(R.string.places_reverse_geocode_key);
          if (StringUtils.isNullOrEmpty(reverseGeocodeKey)) {
            List<Address> addresses = TaxifoneGeocoder.create(null, getActivity())
                    .findFromLocation(place.getLatLng().latitude, place.getLatLng().longitude);
            if (!addresses.isEmpty()) {
              address = addresses.get(0);
            }
          } else {
            TaxifoneGeocoder geocoder = TaxifoneGeocoder.createGoogleGeocoder(
                    reverseGeocodeKey, place.getLatLng(), getActivity());
            address = geocoder.findFromPlaceId(place.getId());
            if (!LangUtil.valueOrElse(place.getName(), "").equals(address.getThoroughfare())) {
              address.setFeatureName(place.getName().toString());
            }
          }
        } catch (Exception e) {
          Log.d(TAG, "erro inesperado", e);
        }
        return address;
      }

      @Override
      protected void onSuccess(Address address) {
        if (address == null) {
          address = new Address(Locale.getDefault());
          String name = place.getName().toString();
          if(!StringUtils.isNullOrEmpty(name)) {
            address.setFeatureName(name);
          }
          address.setThoroughfare(place.getAddress().toString());
          address.setLatitude(place.getLatLng().latitude);
          address.setLongitude(place.getLatLng().longitude);
        }
        PreferencesUtils.setLong(
                "LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());

        if (!AddressService.isOriginOrDestinationValid(address)) {
          Toast.makeText(getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
        } else {
          Intent returnIntent = new Intent();
          returnIntent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
          // Checked because the activity can be gone by the time the background lookup finishes.
          if(getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
          }
        }
      }
    }.execute();
  }

  /**
   * Returns {minLat, minLong, maxLat, maxLong} for a box reaching pDistanceInMeters each way,
   * using fixed km per degree of latitude and km per degree of longitude scaled by cos(latitude).
   * For 50000 m at latitude 0, deltaLat = 50 / 110.574235 ≈ 0.452 and deltaLong ≈ 0.452; at
   * latitude 60, cos = 0.5, so deltaLong ≈ 50 / 55.286 ≈ 0.904.
   */
  private double[] getBoundingBox(
          final double pLatitude, final double pLongitude, final int pDistanceInMeters) {
    final double latRadian = Math.toRadians(pLatitude);

    final double degLatKm = 110.574235;
    final double degLongKm = 110.572833 * Math.cos(latRadian);
    final double deltaLat = pDistanceInMeters / 1000.0 / degLatKm;
    final double deltaLong = pDistanceInMeters / 1000.0 / degLongKm;

    final double minLat = pLatitude - deltaLat;
    final double minLong = pLongitude - deltaLong;
    final double maxLat = pLatitude + deltaLat;
    final double maxLong = pLongitude + deltaLong;

    // Order matches the southwest and northeast corners that onCreateView passes to LatLngBounds.
    return new double[] {minLat, minLong, maxLat, maxLong};
  }

  @Override
  public void onConnected(@Nullable Bundle bundle) {
    mAdapter.getFilter().filter(addressEditText.getText().toString());
  }

  @Override
  public void onConnectionSuspended(int i) {
    Log.d(TAG, "conexão suspensa");
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    Log.d(TAG,"falha na conexão: " + connectionResult);
  }

  /**
   * Loads venues near the base position, optionally limited to the base address's state, puts
   * configured points of interest first, and shows the combined list through SimpleAddressAdapter.
   */
  class FoursquareSearchAsyncTask extends ProgressDialogAsyncTask<Void> {
    private final Integer SEARCH_RESULTS = 30;

    public FoursquareSearchAsyncTask(Activity activity) {
      super(activity, activity.getResources().getString(R.string.loading));
    }

    @Override
    protected Void doInBackground() {

      String state = null;
      // The state filter applies only when the flag argument was given and true; the base
      // address's state name is trimmed and converted to a code, and with no state on the address
      // the search runs without a state filter.
      if (getArguments().containsKey(ARG_FOURSQUARE_FILTER_BY_STATE)
          && getArguments().getBoolean(ARG_FOURSQUARE_FILTER_BY_STATE)) {
        Address address = getArguments().containsKey(ARG_BASE_ADDRESS) ?
                getArguments().getParcelable(ARG_BASE_ADDRESS) : null;
        if (address != null) {
          state = address.getAdminArea();
          if (address.getAdminArea() != null) {
            state = BrazilUtils.stateNameToCode(address.getAdminArea().trim());
          }
        }
      }

      // Replaced from the background thread; onSuccess and later row clicks read the new list.
      addressList =
          new FoursquareService()
              .search(baseLatLng.latitude, baseLatLng.longitude, foursquareQuery, state, true);

      // Acrescenta PoI no resultado da busca
      if (baseLatLng != null) {
        List<PointOfInterest> pointsOfInterestItems = config.getPointsItems();
        if (!pointsOfInterestItems.isEmpty()) {
          // Points of interest are kept by distance from the base using 300 as the limit, sorted,
          // then placed ahead of the venues so they fill the first rows.
          List<Address> pointsOfInterestAddress =
              AddressService.filterByDistanceAndSortAndMapToAddress(
                  300, baseLatLng, pointsOfInterestItems);
          pointsOfInterestAddress.addAll(addressList);
          addressList = pointsOfInterestAddress;
        }
      }
      return null;
    }

    @Override
    protected void onSuccess(Void arg0) {
      // A cancelled task leaves the list as it was.
      if (isCancelled()) {
        return;
      }
      SimpleAddressAdapter simpleAdapter =
          new SimpleAddressAdapter(getActivity(), addressList);
      listView.setAdapter(simpleAdapter);
    }
  }
}
