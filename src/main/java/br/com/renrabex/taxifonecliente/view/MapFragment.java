/*
 * Runs the map screen where a rider picks a pickup origin and an optional destination, sees a
 * price estimate and nearby cars, and starts a taxi call. Pending deep-link ride data is read in
 * onCreate, the map manager is built from the stored configuration in onCreateView, and views that
 * the activity owns are bound and wired in onActivityCreated. onStart and onResume obtain the
 * device position through either the legacy LocationManager path or the fused provider, and
 * onResume starts a radar loop driven by a Handler and a generation counter. setOrigin and
 * setDestination keep the static origin and the destination field in step with the map, and
 * calculateRideCost fills the shared CallTaxiRequest. The call button runs a chain of checks, from
 * callTaxiStart through callTaxiShowConfirm, that ends by opening CallTaxiActivity.
 */
package br.com.renrabex.taxifonecliente.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.GPSUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.GeocodeActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.adapter.CarTypesAdapter;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.asyncTask.CalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.LocalCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.RemoteCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.RadarResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.CostMaxPriceCalculator;
import br.com.renrabex.taxifonecliente.service.GoogleWebTaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.ServersByLocationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.usecase.deeplink.ExternalLinkHandler;
import br.com.renrabex.taxifonecliente.usecase.deeplink.ExternalLinkManager;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.Callback;
import br.com.renrabex.taxifonecliente.util.CallbackProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.DoubleUtil;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.CallTaxiLinkData;
import br.com.renrabex.taxifonecliente.valueobject.DistanceAndTime;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;
import br.com.renrabex.taxifonecliente.view.adapter.UserAddressAdapter;

import com.annimon.stream.Optional;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapFragment extends Fragment implements LocationListener, GoogleApiClient.ConnectionCallbacks {

    public static final String FRAGMENT_TAG = MapFragment.class.getName();
    /**
     * Preference key for the epoch-millisecond time of the last location fetch;
     * getCurrentLatLngLegacy and showFavoritesDialog write it, and onResume reads it to decide
     * whether a five-minute refresh of the origin is due.
     */
    public static final String LOCATION_LAST_UPDATE_TIME_PREFS_KEY = "LOCATION_LAST_UPDATE_TIME_PREFS_KEY";
    public static final String TAG = MapFragment.class.getName();
    /**
     * Shares the value 0 with REQUEST_CODE_SEARCH_ADDRESS without conflict, since permission
     * results arrive in onRequestPermissionsResult and search results arrive in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 0;
    /**
     * Both limits are passed to requestLocationUpdates for the network and GPS providers in
     * setUpLocationManager.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5; // 5 metros
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5; // 5 segundos
    private static final int REQUEST_CODE_SEARCH_ADDRESS = 0;
    private static final int REQUEST_CODE_SEARCH_DESTINATION = 1;
    /**
     * Static, so it outlives this fragment instance; only the legacy location path writes it, and
     * getLastLatLng exposes it, returning null until that path has had a fix.
     */
    private static LatLng lastLatLng;
    /**
     * Static and shared by every instance, exposed through getOrigin; it stays null until a search
     * result, favorite, link or map update sets it, which is why the call, search and map methods
     * check it for null first.
     */
    private static Address origin;

    private FusedLocationProviderClient fusedLocationClient;
    private ExternalLinkHandler externalLinkHandler;
    /**
     * Non-null only while a deep link's ride is on screen; setOrigin and setDestination clear it,
     * loadInformationOnMap uses it to pick the link's estimate over a fresh calculation, and it is
     * handed to CallTaxiActivity.
     */
    private CallTaxiLinkData callTaxiLinkData;
    /**
     * Built in onActivityCreated; calculateRideCost writes route data, car type, distance and time
     * into it, setDestination clears the route fields, and it is handed to CallTaxiActivity and
     * CarTypesAdapter.
     */
    private CallTaxiRequest request;
    /**
     * Created once in onCreateView and kept when the view is recreated, so the map state survives
     * a view rebuild.
     */
    private AddressSelectionMapManager mapManager;
    private Address destination;
    /**
     * Loaded from preferences in onCreateView; the radar, price and call methods dereference it,
     * so they need onCreateView to have run first.
     */
    private ConfigResponse config;

    private TextView originHintTextView;
    private TextView originTitleTextView;
    private TextView originDescriptionTextView;
    private ImageView originFixedMarker;
    private TextView destinationHintTextView;
    private TextView destinationTitleTextView;
    private TextView destinationDescriptionTextView;
    private FrameLayout clearDestinationLayout;
    private LinearLayout estimationLayout;
    private LinearLayout estimationSelectableLayout;
    private TextView priceTitleTextView;
    private TextView priceTextView;
    private TextView priceOrMoreTextView;
    private TextView distanceTextView;
    private TextView timeTextView;
    private FrameLayout carTypesLayout;
    private RecyclerView carTypesRecyclerView;
    private RecyclerView.LayoutManager carTypesLayoutManager;
    private ImageButton favoriteImageButton;
    private ImageButton myLocationImageButton;
    private TextView etaMinsTextView;
    private Button callTaxiButton;

    protected GoogleApiClient mGoogleApiClient;
    private LocationManager locationManager;

    /**
     * Set by setUpLocationManager. canGetLocation becomes true once either provider is enabled and
     * is never reset, and onStart retries the location while it is still false.
     */
    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;
    private boolean canGetLocation = false;

    /**
     * Latest fix for each provider, seeded with the last known location and updated by
     * onLocationChanged; getCurrentLatLngLegacy picks the better of the two.
     */
    private Location networkLocation;
    private Location gpsLocation;

    private ProgressDialog loadingProgressDialog;

    private String reference;

    /**
     * Checked at the start of each radar run, so a runnable that an in-flight radar task posts
     * after stopUpdatingRadar returns at once instead of restarting the loop.
     */
    private boolean shouldUpdateRadar;

    /**
     * Incremented by each startUpdatingRadar; a radar task captures the value when it starts and
     * re-posts the runnable only if it still matches, so a task from an earlier loop cannot start
     * a second, parallel loop.
     */
    private int radarGeneration;

    /**
     * Created in onCreate, so it posts to the main thread; the radar runs and the location retries
     * go through it, and onPause removes everything queued on it.
     */
    private Handler handler;

    /**
     * One radar step. While the map is still loading, it only re-posts itself; once the map is
     * loaded it asks the map manager for radar data, and the loop continues only if that leads to
     * updateRadarAndScheduleNewExecution, the other place that posts this runnable.
     */
    private Runnable updateRadarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!shouldUpdateRadar) {
                return;
            }
            try {
                if (!mapManager.isMapLoaded()) {
                    // The radar timer is in seconds; a timer of 10 retries after 10 * 1000 = 10000
                    // ms.
                    handler.postDelayed(this, config.getRadarTimer() * 1000);
                    return;
                }

                mapManager.getDataForRadarAndExecute();
                // The boarding text stays until the radar task's onPostExecute replaces it with
                // the ETA.
                etaMinsTextView.setText(R.string.boarding_in);
            } catch (Exception e) {
                Log.e(TAG, "erro inesperado", e);
            }
        }
    };

    /**
     * True from the moment the GPS dialog is shown until either button is pressed; onStart skips
     * its extra location retry while it is set.
     */
    private boolean isShowingGpsSettingsDialog;
    private boolean didDismissGpsSettingsDialog;
    /**
     * Set when the user opens the location settings from the dialog, so that the next onStart
     * retries the location instead of checking GPS again.
     */
    private boolean didGoToGpsSettings;

    /**
     * Set after deep-link data is applied; setOrigin consumes it by ignoring exactly one origin
     * change.
     */
    private boolean skipNextOriginChange;
    /**
     * The current fused-location callback; getCurrentLatLngFused replaces it on each request and
     * onPause unregisters it.
     */
    private LocationCallback locationCallback;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A message passed in the intent is shown in a dialog when the user already logged in this
        // session; otherwise it goes to the login screen, which is started with CLEAR_TOP.
        if (getActivity().getIntent().hasExtra(MapActivity.EXTRA_IN_MESSAGE)) {
            String message = getActivity().getIntent().getStringExtra(MapActivity.EXTRA_IN_MESSAGE);
            if (TaxifoneClientApplication.getLoginDoneInCurrentSession()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.message)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                Intent loginIntent = new Intent(getActivity(), LoginTabsActivity.class);
                loginIntent.putExtra(LoginTabsActivity.EXTRA_IN_MESSAGE, message);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
            }
        }

        handler = new Handler();

        if (!TaxifoneClientApplication.isDebuggable()) {
            Preferences.getCallTaxiLinkData();
        }
        // Link data is stored as JSON. It is parsed and shown, then cleared from preferences so it
        // is applied only once.
        String callTaxiLinkDataString = Preferences.getCallTaxiLinkData();
        if (!StringUtils.isNullOrEmpty(callTaxiLinkDataString)) {
            callTaxiLinkData = new Gson().fromJson(callTaxiLinkDataString, CallTaxiLinkData.class);
            showCallTaxiLinkData();

            Preferences.setCallTaxiLinkData(null);

            skipNextOriginChange = true;
        }

        // The fused client is created here for every instance, though it is only used when the
        // legacy-location resource flag is off.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // The handler's link points are consumed in onStart.
        externalLinkHandler = ExternalLinkManager.getExternalLinkHandler(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        // The configuration is read each time the view is built, so each view uses the stored
        // values current at that moment.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);

        if (mapManager == null) {
            String mapType = config.getMapType();
            // For the native map type, the cross-lines view is switched to a software layer
            // through reflection; any Throwable is ignored, leaving the view on its default layer
            // type.
            if (mapType.equals("native")) {
                View crossLines = view.findViewById(R.id.cross_lines);
                try {
                    Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
                    method.invoke(crossLines, View.LAYER_TYPE_SOFTWARE, null);
                } catch (Throwable ignored) {}
            }

            // The map manager's kind depends on the configured map type string, and it receives
            // this fragment.
            mapManager = AddressSelectionMapManager.create(this, mapType);
        }
        // Runs on every view creation, including when an existing manager is reused.
        mapManager.onCreateView();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Built with the Places geo-data API; onStart connects it and onStop disconnects it, and
        // both connection callbacks are empty.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .build();

        // The views are looked up through the activity, not the inflated fragment view, so these
        // IDs must already be in the activity's hierarchy when this runs.
        originHintTextView = (TextView) getActivity().findViewById(R.id.originHintTextView);
        originTitleTextView = (TextView) getActivity().findViewById(R.id.originTitleTextView);
        originDescriptionTextView = (TextView) getActivity().findViewById(R.id.originDescriptionTextView);
        destinationHintTextView = (TextView) getActivity().findViewById(R.id.destinationHintTextView);
        destinationTitleTextView = (TextView) getActivity().findViewById(R.id.destinationTitleTextView);
        destinationDescriptionTextView = (TextView) getActivity().findViewById(R.id.destinationDescriptionTextView);
        clearDestinationLayout = (FrameLayout) getActivity().findViewById(R.id.clearDestinationLayout);
        estimationLayout = (LinearLayout) getActivity().findViewById(R.id.estimationLayout);
        estimationSelectableLayout = (LinearLayout) getActivity().findViewById(R.id.estimationSelectableLayout);
        priceTitleTextView = (TextView) getActivity().findViewById(R.id.priceTitleTextView);
        priceTextView = (TextView) getActivity().findViewById(R.id.priceTextView);
        priceOrMoreTextView = (TextView) getActivity().findViewById(R.id.priceOrMoreTextView);
        distanceTextView = (TextView) getActivity().findViewById(R.id.distanceTextView);
        timeTextView = (TextView) getActivity().findViewById(R.id.timeTextView);
        carTypesLayout = (FrameLayout) getActivity().findViewById(R.id.carTypesLayout);
        carTypesRecyclerView = (RecyclerView) getActivity().findViewById(R.id.carTypesRecyclerView);
        favoriteImageButton = (ImageButton) getActivity().findViewById(R.id.favoriteImageButton);
        myLocationImageButton = (ImageButton) getActivity().findViewById(R.id.myLocationImageButton);
        originFixedMarker = (ImageView) getActivity().findViewById(R.id.originFixedMarker);
        etaMinsTextView = (TextView) getActivity().findViewById(R.id.etaMinsTextView);
        callTaxiButton = (Button) getActivity().findViewById(R.id.callTaxiButton);

        // A new request on every activity creation, so route data from an earlier view is dropped.
        request = new CallTaxiRequest();

        // A null title shows the hint text in place of the title and description.
        setOriginTitleAndDescription(null, null);
        getActivity().findViewById(R.id.originLayout).setOnClickListener(view -> showOriginSearch());

        setDestinationTitleAndDescription(null, null);
        getActivity().findViewById(R.id.destinationLayout).setOnClickListener(view -> showDestinationSearch());

        // Clearing the destination goes through setDestination(null), which also resets the route
        // fields on the request.
        clearDestinationLayout.setOnClickListener(view -> setDestination(null));
        clearDestinationLayout.setVisibility(View.GONE);

        favoriteImageButton.setOnClickListener(view -> showFavoritesDialog());

        myLocationImageButton.setOnClickListener(view -> getCurrentLocationAndShow());

        estimationLayout.setVisibility(View.GONE);

        // Tapping the estimate recalculates the cost and shows the price together with the price
        // dialog and the city-without-values dialog.
        estimationSelectableLayout.setOnClickListener(view -> calculateRideCost(true, true, true, null));

        carTypesLayout.setVisibility(View.GONE);

        getActivity().findViewById(R.id.zoomInButton).setOnClickListener(view -> mapManager.zoomIn());
        getActivity().findViewById(R.id.zoomOutButton).setOnClickListener(view -> mapManager.zoomOut());

        // When the company_code resource is 0089, the call button loses its icons and gets the
        // plain call text.
        if (getResources().getString(R.string.company_code).equals("0089")) {
            callTaxiButton.setCompoundDrawables(null, null, null ,null);
            callTaxiButton.setText(R.string.call);
        }
        originFixedMarker.setVisibility(View.GONE);

        etaMinsTextView.setText("Embarque");

        callTaxiButton.setOnClickListener(view -> callTaxiStart());

        // With fine location already granted, the providers are registered now. Otherwise an
        // explanation dialog asks for both fine and coarse location on accept, and
        // onRequestPermissionsResult handles the answer; cancel leaves the legacy providers
        // unregistered.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setUpLocationManager();
        } else {
            String appName = getString(R.string.app_name);
            String message = getString(R.string.Location_permission_message);

            AlertDialog.Builder permissionAlert = new AlertDialog.Builder(getActivity());
            permissionAlert.setTitle(R.string.attention);
            permissionAlert.setMessage(appName + " " + message);
            permissionAlert.setPositiveButton(R.string.accept, (dialogInterface, i) ->
                    requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                            PERMISSION_REQUEST_ACCESS_LOCATION));
            permissionAlert.setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    public void originFixedMarkerSetVisible(boolean visible) {
        originFixedMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty title shows only the hint and clears both texts. Otherwise the title is
     * shown and the description appears only when it is non-empty.
     */
    private void setTitleAndDescription(TextView hintTextView, TextView titleTextView, TextView descriptionTextView,
                                        String title, String description) {
        if (StringUtils.isNullOrEmpty(title)) {
            hintTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);

            titleTextView.setText("");
            descriptionTextView.setText("");
        } else {
            hintTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(StringUtils.isNullOrEmpty(description) ? View.GONE : View.VISIBLE);

            // When company_code is 0218, or it is 0224 and the title contains "+" and the
            // geocoder's static road value is non-empty, the title is replaced by "* " plus that
            // road value; for example, under 0224 a title "AB+12" with road "Rua X" is shown as "*
            // Rua X".
            if (getContext().getResources().getString(R.string.company_code).equals("0218") || (getContext().getResources().getString(R.string.company_code).equals("0224") && title.contains("+") && !StringUtils.isNullOrEmpty(GoogleWebTaxifoneGeocoder.road))) {
                titleTextView.setText("* " + GoogleWebTaxifoneGeocoder.road);
            } else {
                titleTextView.setText(title);
            }
            descriptionTextView.setText(StringUtils.isNullOrEmpty(description) ? "" : description);
        }
    }

    private void setOriginTitleAndDescription(String title, String description) {
        setTitleAndDescription(originHintTextView, originTitleTextView, originDescriptionTextView, title, description);
    }

    private void setDestinationTitleAndDescription(String title, String description) {
        setTitleAndDescription(destinationHintTextView, destinationTitleTextView, destinationDescriptionTextView, title, description);
    }

    /**
     * Start of the call chain: callTaxiStart, then callTaxiCheckOrigin,
     * callTaxiCheckOriginNonStandard, possibly callTaxiGetOriginNonStandard and
     * callTaxiCheckDestination, and finally callTaxiShowConfirm. Without an origin it stops here
     * with a toast.
     */
    private void callTaxiStart() {
        if (origin != null) {
            callTaxiCheckOrigin();
        } else {
            AppUtils.showToastLong(getActivity(), getResources().getString(R.string.incorrect_address));
        }
    }

    private void callTaxiCheckOrigin() {
        // The server list is refreshed first only when the servers_by_location resource is on, no
        // last city and state have been saved, and the service says the origin needs it.
        if (getResources().getBoolean(R.bool.servers_by_location) && StringUtils.isNullOrEmpty(Preferences.getServersByLocationLastCityAndState())) {
            if (new ServersByLocationService().shouldUpdateServers(origin)) {
                new ProgressDialogAsyncTask<Boolean>(getActivity(), getString(R.string.loading)) {
                    @Override
                    protected Boolean doInBackground() {
                        try {
                            return new ServersByLocationService().update(origin);
                        } catch (Exception e) {
                            Log.e(TAG, "erro inesperado", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onSuccess(Boolean success) {
                        // The chain goes on only when the update returned TRUE; false, or null
                        // after an exception, shows a toast and stops it.
                        if (Boolean.TRUE.equals(success))
                            callTaxiCheckOriginNonStandard();
                        else
                            Toast.makeText(activity, "Não foi obter servidores da localização.", Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            } else {
                callTaxiCheckOriginNonStandard();
            }
        } else {
            callTaxiCheckOriginNonStandard();
        }
    }

    private void callTaxiCheckOriginNonStandard() {
        // A standard city goes straight to confirmation with a null per-call configuration, so
        // CallTaxiActivity gets no overrides.
        if (AddressService.isStandardCity(origin, config)) {
            callTaxiShowConfirm(null);
        } else {
            callTaxiGetOriginNonStandard();
        }
    }

    /**
     * Asks the server about an origin outside the standard cities, using the saved account. The
     * call runs on the IO scheduler and the result is handled on the main thread, with the loading
     * dialog posted to the main thread on subscribe and dismissed on success or error.
     */
    private void callTaxiGetOriginNonStandard() {
        LoginRequest login = PreferencesUtils.getObject("account", LoginRequest.class);

        // Função que exibe o AlertDialog
        final Function<String, Void> showDialog = message -> {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return null;
        };

        Observable.fromCallable(() -> {
            return TaxifoneServiceClientFactory.create().originNonStandard(origin, login);
        }).doOnSubscribe(disposable -> {
            showLoadingProgressDialog();
        }).doFinally(this::dismissLoadingProgressDialog)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        // A null response or an unsuccessful status shows the server's error text,
                        // or the generic unavailable text when none is given, and ends the chain.
                        if (response == null || !response.isStatusSuccess()) {
                            showDialog.apply(response == null ? getString(R.string.msg_service_unavailable) : LangUtil.valueOrElse(response.getError(), getString(R.string.msg_service_unavailable)));
                            return;
                        }

                        // The configuration is read again from preferences, not taken from the
                        // config field. The response's non-empty values are set on the object read
                        // here, and that object is passed down the chain to the confirm screen.
                        ConfigResponse confirmCallConfig = PreferencesUtils.getObject("config", ConfigResponse.class);

                        if (!StringUtils.isNullOrEmpty(response.getDesconto())) {
                            confirmCallConfig.setDesconto(response.getDesconto());
                        }
                        if (!StringUtils.isNullOrEmpty(response.getDescontoMsg())) {
                            confirmCallConfig.setDescontoMsg(response.getDescontoMsg());
                        }
                        if (!StringUtils.isNullOrEmpty(response.getDescontoValor())) {
                            // A discount value of "0" is stored as null, while "5" would be stored
                            // as "5"; an empty value leaves the stored one as it was.
                            confirmCallConfig.setDescontoValor(response.getDescontoValor().equals("0") ? null : response.getDescontoValor());
                        }
                        if (!StringUtils.isNullOrEmpty(response.getFixedPrice())) {
                            confirmCallConfig.setFixedPrice(response.getFixedPrice());
                        }
                        if (!StringUtils.isNullOrEmpty(response.getRideCostDescrParticular())) {
                            confirmCallConfig.setRideCostDescrParticular(response.getRideCostDescrParticular());
                        }
                        if (!StringUtils.isNullOrEmpty(response.getRideCostDescrCompany())) {
                            confirmCallConfig.setRideCostDescrCompany(response.getRideCostDescrCompany());
                        }

                        // A non-empty server message is shown in a dialog that cannot be
                        // cancelled, and the chain goes on only when the user presses OK.
                        if (!StringUtils.isNullOrEmpty(response.getMsg())) {
                            new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle(R.string.attention)
                                    .setMessage(response.getMsg())
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> callTaxiCheckDestination(confirmCallConfig))
                                    .show();
                        } else {
                            callTaxiCheckDestination(confirmCallConfig);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                }, throwable -> showDialog.apply(getString(R.string.msg_service_unavailable)));
    }

    /**
     * When remote route calculation is on and there is no destination, the route cost is
     * calculated first without showing the price or any dialog, and confirmation runs as that
     * calculation's runAfter, after the request has been filled.
     */
    private void callTaxiCheckDestination(ConfigResponse confirmCallConfig) {
        if (new ConfigService().remoteRouteCalcEnabled() && destination == null) {
            calculateRideCost(false, false, false, () ->
                    callTaxiShowConfirm(confirmCallConfig));
        } else {
            callTaxiShowConfirm(confirmCallConfig);
        }
    }

    /**
     * When the configuration asks for a destination and none is set, a dialog stops the call.
     * Otherwise the origin goes into the request and CallTaxiActivity receives the request, both
     * addresses, the per-call configuration (null for a standard city) and any link data.
     */
    private void callTaxiShowConfirm(ConfigResponse confirmCallConfig) {
        boolean askDestination = config.askDestination();
        if (askDestination && destination == null) {
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.destination_required)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            request.setOrigin(origin);
            CallTaxiActivity.show(request, origin, destination, confirmCallConfig, callTaxiLinkData, getContext());
        }
    }

    /**
     * With an origin, the search opens centered on it and gets the destination as its secondary
     * address. Without one, it waits for the current position.
     */
    private void showOriginSearch() {
        try {
            Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
            if (origin != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, origin);
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(origin.getLatitude(), origin.getLongitude()));
                if (destination != null) {
                    intent.putExtra(AddressSearchActivity.EXTRA_IN_SECONDARY_ADDRESS, destination);
                }
                startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
            } else {
                // If the Maybe ends empty, the search screen opens without a base location.
                getCurrentLatLng()
                        .doOnSuccess((current) -> {
                            if (current != null) {
                                intent.putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, current);
                            }

                            startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
                        })
                        .doOnComplete(() -> startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS))
                        .subscribe();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Não foi possível obter localização.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The base depends on what is set. With a destination, the search is centered on it and the
     * origin goes as secondary; with only an origin, the origin's point is the base and the origin
     * is also the secondary address; with neither, the current position is used.
     */
    private void showDestinationSearch() {
        try {
            Intent intent = new Intent(getActivity(), AddressSearchActivity.class);
            if (destination != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, destination);
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(destination.getLatitude(), destination.getLongitude()));
                if (origin != null) {
                    intent.putExtra(AddressSearchActivity.EXTRA_IN_SECONDARY_ADDRESS, origin);
                }
                startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
            } else if (origin != null) {
                intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, new LatLng(origin.getLatitude(), origin.getLongitude()));
                intent.putExtra(AddressSearchActivity.EXTRA_IN_SECONDARY_ADDRESS, origin);
                startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
            } else {
                getCurrentLatLng()
                        .doOnSuccess((current) -> {
                            if (current != null) {
                                intent.putExtra(GeocodeActivity.EXTRA_IN_BASE_LATLNG, current);
                            }

                            startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION);
                        })
                        .doOnComplete(() -> startActivityForResult(intent, REQUEST_CODE_SEARCH_DESTINATION))
                        .subscribe();
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Não foi possível obter localização.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches taxis around the given center on a background thread, passing the radius truncated
     * to an int (1234.9 becomes 1234) and a fixed 50 as the last argument. On completion it draws
     * the cars and the ETA and schedules the next radar run.
     */
    public void updateRadarAndScheduleNewExecution(int zoom, final double centerLat, final double centerLng, final double radius) {
        Log.d(TAG, "atualizando radar...");

        // Captured before the request starts; a startUpdatingRadar that runs while the request is
        // in flight changes radarGeneration, and this task then does not schedule.
        final int generation = radarGeneration;

        AsyncTask<Void, Void, RadarResponse> radarTask = new AsyncTask<Void, Void, RadarResponse>() {
            boolean isError;

            @Override
            protected RadarResponse doInBackground(Void... params) {
                RadarResponse radarResponse = null;

                try {
                    // Any exception is logged and leaves the response null; onPostExecute's try
                    // absorbs the resulting failure.
                    radarResponse = TaxifoneServiceClientFactory.create().radar(centerLat, centerLng, (int)radius, 50);
                } catch (Exception e) {
                    Log.e(TAG, "erro ao atualizar radar", e);
                }

                return radarResponse;
            }
            @Override
            protected void onPostExecute(RadarResponse result) {
                try {
                    if (!isError)
                    {
                        // The car list is wrapped in brackets to form an array string, so
                        // "{a},{b}" is passed as "[{a},{b}]"; an empty list leaves the drawn cars
                        // unchanged.
                        if (!StringUtils.isNullOrEmpty(result.getCarlist())) {
                            mapManager.showTaxis("[" + result.getCarlist() + "]");
                        }
                        // An ETA of "7" is shown as "7 min"; an empty ETA is shown as "? min".
                        etaMinsTextView.setText(StringUtils.isNullOrEmpty(result.getEta()) ? "? min" : result.getEta() + " min");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }

                // Scheduled outside the try so that a null or failed response does not stop the
                // polling loop. A task from an earlier start of the loop does not schedule.
                if (generation == radarGeneration) {
                    handler.postDelayed(updateRadarRunnable, config.getRadarTimer() * 1000);
                }
            }
        };
        radarTask.execute((Void)null);

    }

    /**
     * A null or zero radar timer turns polling off altogether. Otherwise any queued run is
     * removed, the generation advances so that tasks already in flight will not reschedule, and
     * the first run is posted at once.
     */
    public void startUpdatingRadar() {
        if (config.getRadarTimer() == null || config.getRadarTimer() == 0) {
            return;
        }

        stopUpdatingRadar();

        radarGeneration++;
        shouldUpdateRadar = true;
        handler.post(updateRadarRunnable);
    }

    /**
     * Removing the queued runnable is not enough on its own, because a radar task already running
     * still posts one when it finishes; the cleared flag makes that run return.
     */
    private void stopUpdatingRadar() {
        handler.removeCallbacks(updateRadarRunnable);
        shouldUpdateRadar = false;
    }

    /**
     * With both points set, the map frames the route. Otherwise the biased current position is
     * shown as the origin, and nothing happens when no position is available.
     */
    private void getCurrentLocationAndShow() {
        if (origin != null && destination != null) {
            mapManager.showOriginAndDestination(new LatLng(origin.getLatitude(), origin.getLongitude()),
                    new LatLng(destination.getLatitude(), destination.getLongitude()));
        } else {
            getLocationWithBias()
                    .doOnSuccess(currentLatLng -> mapManager.showOrigin(currentLatLng, true, false)).subscribe();
        }
    }

    private void tryGetCurrentLocationAndShowUpToMaxTimes() {
        tryGetCurrentLocationAndShow(1);
    }

    /**
     * One attempt re-registers the providers, then asks for the biased position. A fix shows it as
     * the origin and ends the attempts; an empty result posts the next attempt 1 s later. Attempt
     * 1 runs at once and attempt 6 returns without doing anything, so at most five attempts run,
     * and onPause cancels any attempt still queued.
     */
    private void tryGetCurrentLocationAndShow(final int currentTry) {
        Runnable task = () -> {
            if (currentTry > 5) {
                return;
            }

            Log.i(TAG, "tentando obter localização; tentativa " + currentTry);

            setUpLocationManager();
            getLocationWithBias()
                    .doOnSuccess(currentLatLng -> mapManager.showOrigin(currentLatLng, true))
                    .doOnComplete(() -> tryGetCurrentLocationAndShow(currentTry + 1)).subscribe();
        };

        if (currentTry == 1) {
            task.run();
        } else {
            handler.postDelayed(task, 1_000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_LOCATION:
                // Only the first permission and its first result are checked; granting either fine
                // or coarse location there registers the providers and shows the current position.
                if (permissions.length >= 1 &&
                        (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpLocationManager();
                    getCurrentLocationAndShow();
                } else {
                    Toast.makeText(getActivity(),
                            "Permissão para obter localização negada. Não será possível exibir localização atual do dispositivo.",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first location branch that applies wins. After a return from the settings screen, the
     * attempts are retried; with GPS off, the settings dialog is shown; with no origin yet, the
     * attempts are retried.
     */
    @Override
    public void onStart() {
        super.onStart();

        mGoogleApiClient.connect();

        mapManager.onStart();

        if (didGoToGpsSettings) {
            didGoToGpsSettings = false;
            tryGetCurrentLocationAndShowUpToMaxTimes();
        } else if (!isGPSEnabled()) {
            showGpsSettingsDialog();
        } else if (origin == null) {
            tryGetCurrentLocationAndShowUpToMaxTimes();
        }

        // This check is separate from the branches above, so when no provider could be registered
        // and the dialog is not showing it starts a retry sequence even if one was just started.
        if (!canGetLocation && !isShowingGpsSettingsDialog) {
            tryGetCurrentLocationAndShowUpToMaxTimes();
        }

        // An external link supplies both points as bare coordinates. The handler is cleared so the
        // link is applied once, and loadInformationOnMap reverse-geocodes the points because they
        // have no street. This path does not set callTaxiLinkData, so the price is calculated
        // normally.
        if (externalLinkHandler.isActivated()) {
            LatLng originLatLng = externalLinkHandler.getPointFromOrigin();
            LatLng destinationLatLng = externalLinkHandler.getPointFromDestination();
            origin = createNewAddress(originLatLng.latitude, originLatLng.longitude);
            destination = createNewAddress(destinationLatLng.latitude, destinationLatLng.longitude);

            externalLinkHandler.clearData();
            loadInformationOnMap();
        }
    }

    /**
     * The address carries only coordinates and the pt-BR locale, and its empty thoroughfare is
     * what makes loadInformationOnMap reverse-geocode it.
     */
    @NonNull
    private Address createNewAddress(double latitude, double longitude) {
        Address addressLatLng = new Address(new Locale("pt", "BR"));
        addressLatLng.setLatitude(latitude);
        addressLatLng.setLongitude(longitude);
        return addressLatLng;
    }

    /**
     * Queries the system directly each time rather than using the isGPSEnabled field, so it
     * reflects changes made in the settings screen.
     */
    private boolean isGPSEnabled() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onStop() {
        super.onStop();

        mGoogleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the new-request flag is set, the result is wrapped in an Optional so that an empty
        // location still reaches doOnSuccess. The destination is then cleared and the flag reset
        // even when no position is found.
        if (TaxifoneClientApplication.State.NewRequest.cleanData) {
            getLocationWithBias()
                    .map(Optional::of)
                    .switchIfEmpty(Maybe.just(Optional.empty()))
                    .doOnSuccess(currentLatLng -> {
                        if (currentLatLng.isPresent()) {
                            mapManager.showOrigin(currentLatLng.get(), true);
                        }

                        setDestination(null);

                        TaxifoneClientApplication.State.NewRequest.cleanData = false;
                    }).subscribe();
        } else {
            // A stored time of 0 means no fetch was ever recorded, and no refresh is done.
            // Otherwise the origin is refreshed after more than 300000 ms; for example, a fetch
            // 400000 ms ago triggers it and one 200000 ms ago does not.
            long lastLocationUpdateTime = PreferencesUtils.getLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY);
            if (lastLocationUpdateTime != 0) {
                long timeElapsed = new Date().getTime() - lastLocationUpdateTime;
                if (timeElapsed > 5 * 60 * 1000) {
                    getLocationWithBias()
                            .doOnSuccess(currentLatLng -> mapManager.showOrigin(currentLatLng, true)).subscribe();
                }
            }
        }

        // The favorites button is shown only when at least one favorite exists; an empty query
        // result is treated as an empty list.
        new TaxifoneAddressService().findAllFavorite()
                .compose(AppSchedulers.maybeIO())
                .switchIfEmpty(Maybe.just(new ArrayList<>()))
                .doOnSuccess(favorites -> favoriteImageButton.setVisibility(favorites.isEmpty() ? View.GONE : View.VISIBLE))
                .subscribe();

        startUpdatingRadar();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes everything queued on the handler, which covers the radar runs and any pending
        // location retries.
        handler.removeCallbacksAndMessages(null);

        stopUpdatingRadar();

        // Only the fused updates are stopped here; the legacy LocationManager listener stays
        // registered until onDestroyView.
        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SEARCH_ADDRESS:
                // The field is written before setOrigin is called, so it holds the search result
                // even when setOrigin returns early for skipNextOriginChange. A null extra sets
                // the origin to null and updates nothing else.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Address newAddress = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                    origin = newAddress;
                    if (newAddress != null) {
                        setOrigin(newAddress, true);
                    }
                }
                break;
            case REQUEST_CODE_SEARCH_DESTINATION:
                // The same pattern applies to the destination; setDestination writes the field
                // again and refreshes the route.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Address newAddress = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                    this.destination = newAddress;
                    if (newAddress != null) {
                        setDestination(newAddress);
                    }
                }
                break;
        }
    }

    /**
     * The remote or local calculator is chosen by the configuration service each time a
     * calculation starts.
     */
    private CalculateRideCostAsyncTask createCalculateRideCostAsyncTask() {
        return new ConfigService().remoteRouteCalcEnabled() ? new RemoteCalculateRideCostAsyncTask(getContext(), config) : new LocalCalculateRideCostAsyncTask(getContext(), config);
    }

    /**
     * Dialogs are switched off when the task is built and switched on by the arguments only inside
     * onSuccess, after the request has its route, so any dialog shown reflects the filled request.
     * runAfter runs only after a successful calculation.
     */
    private void calculateRideCost(boolean showPrice, boolean showPriceDialog,
                                   boolean showCityWithoutValuesDialog, Runnable runAfter) {
        CalculateRideCostAsyncTask calculateRideCostTask = createCalculateRideCostAsyncTask()
                .setCallTaxiRequest(request).setOriginAddress(origin)
                .setShowCityWithoutValuesDialog(false).setShowEstimationDialog(false)
                .setOnSuccess(task -> {
                    try {
                        RouteData routeData = task.getRouteData();
                        request.setRouteData(routeData);
                        // The first car type becomes the default selection; an empty list throws
                        // here, the catch below logs it, and runAfter is then skipped.
                        request.setRouteCarType(routeData.getCarTypes().get(0));
                        request.setRouteDistanceInKm(task.getDistanceAndTime().distanceInKm);
                        request.setRouteTimeInMinutes(task.getDistanceAndTime().timeInMinutes);
                        request.setValorBandeiradaResponse(task.getValorBandeiradaResponse());

                        if (showPrice) {
                            showPrice(task);
                        }

                        task.setShowEstimationDialog(showPriceDialog);
                        task.setShowCityWithoutValuesDialog(showCityWithoutValuesDialog);
                        task.setEstimationDialogTitle(priceTitleTextView.getText());
                        task.showDialogs();

                        if (runAfter != null) {
                            runAfter.run();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                    }
                });
        if (destination != null) {
            calculateRideCostTask.setDestination(new LatLng(destination.getLatitude(), destination.getLongitude()));
        }
        calculateRideCostTask.execute();
    }

    private void showPrice(CalculateRideCostAsyncTask calculateRideCostTask) throws Exception {
        // With several car types, the single estimate is hidden and a car-type list is shown; with
        // one type, the estimate view is filled according to its price type.
        int routeCarTypeCount = request.getRouteData().getCarTypes().size();
        if (routeCarTypeCount > 1) {
            estimationLayout.setVisibility(View.GONE);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The screen width in pixels is converted to dp for the width comparison below.
            float screenWidthInDP = metrics.widthPixels / metrics.density;
            float itemTypeWidthInDP = getResources().getDimension(R.dimen.car_types_item_width) / metrics.density;
            float itemTypesWidth = routeCarTypeCount * itemTypeWidthInDP;
            // The check compares widths in dp with an 8 dp margin on each side. For example, 1080
            // px at density 2.75 is about 392.7 dp; with 120 dp items, four items (480 dp) exceed
            // 376.7 and scroll horizontally, while three items (360 dp) fit and are laid out in
            // one right-aligned, non-wrapping row.
            if (itemTypesWidth > (screenWidthInDP - 16)) {
                carTypesLayoutManager = new LinearLayoutManager(getContext(),
                        RecyclerView.HORIZONTAL, false);
                carTypesRecyclerView.setLayoutManager(carTypesLayoutManager);
            } else {
                FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
                flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
                flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_END);
                flexboxLayoutManager.setFlexWrap(FlexWrap.NOWRAP);
                carTypesRecyclerView.setLayoutManager(flexboxLayoutManager);
            }

            CarTypesAdapter carTypesAdapter = new CarTypesAdapter(getContext(), request, carTypesRecyclerView);
            carTypesRecyclerView.setAdapter(carTypesAdapter);
            carTypesLayout.setVisibility(View.VISIBLE);
        } else {
            carTypesLayout.setVisibility(View.GONE);

            RidePrice price = calculateRideCostTask.getPrice();
            RoutePriceType priceType = request.getRouteCarType().getPrice().getType();

            // An empty type name is treated as hidden, and an unknown name leaves the estimate
            // view as it was.
            String priceTypeName = StringUtils.isNullOrEmpty(priceType.getName()) ? "hidden" : priceType.getName();
            switch (priceTypeName) {
                case "range":
                    showPriceRange(price);
                    break;
                case "fixed_with_discount":
                    showPriceFixedWithDiscount(price);
                    break;
                case "fixed_without_discount":
                    showPriceFixedWithoutDiscount(price);
                    break;
                case "estimation_with_discount":
                    showPriceEstimationWithDiscount(price);
                    break;
                case "estimation_without_discount":
                    showPriceEstimationWithoutDiscount(price);
                    break;
                case "hidden":
                    estimationLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            // Distance and time are filled only when a price branch showed the estimate. For
            // example, 12.34 km becomes "12.3 km" with the locale's separator, and a straight-line
            // distance is marked as "12.3 km*".
            if (estimationLayout.getVisibility() == View.VISIBLE) {
                DistanceAndTime distanceAndTime = calculateRideCostTask.getDistanceAndTime();
                String distance = String.format(LocaleUtil.getCurrent(getContext()), "%.1f km", distanceAndTime.distanceInKm);
                if (distanceAndTime.isStraightLine) {
                    distance += "*";
                }
                distanceTextView.setText(distance);
                timeTextView.setText(String.format(LocaleUtil.getCurrent(getContext()), "%d mins", distanceAndTime.timeInMinutes));
            }
        }
    }

    /**
     * Builds the price title from an optional discount text and chooses the fixed or estimated
     * title format, then renders it as HTML. fixedIfAvailable allows the fixed title, and
     * showDiscountIfExists allows the discount text when the price has a discount.
     */
    private void showPriceTitleWithDiscount(RidePrice price, boolean fixedIfAvailable, boolean showDiscountIfExists) {
        RoutePrice routePrice = request.getRouteCarType().getPrice();
        Log.d("DebugRouterPrice", "RoutePrice: " +routePrice);
        // Exibe o label de tipo de preço no mapa somente se o hideMapPriceLabel for false
        boolean showPriceLabel = !config.hideMapPriceLabel();
        // The price type label, when the price has one, is appended after a comma unless the configuration hides it.
        String priceTypeLabel = showPriceLabel && price.getPriceTypeLabel() != null ? ", " + price.getPriceTypeLabel() : "";
        String discountText = "";
        // Verifica se o valor do desconto deve ser utilizado no nome
        if (PaymentService.showDiscountValue(routePrice.getDiscountConfig())) {
            // Whether the discount value is formatted into the title or a generic with-discount
            // text is used depends on the route price's discount configuration.
            String discountValue = PaymentService.formatDiscountValue(price.getDiscountString(), getContext());
            // Verifica se o showDiscount é true e se o retorno contem discount
            if (showDiscountIfExists && price.hasDiscount()) {
                // Verifica se e nesessario exibir o limite do desconto
                String upTo = (price.getDiscountStep() != null) ? getString(R.string.discount_description_up_to) : "";
                discountText = getString(R.string.price_title_discount, upTo, discountValue, priceTypeLabel);
                Log.d("DebugDiscountText", "DiscountText: " + discountText);
            }
        } else {
            if (showDiscountIfExists && price.hasDiscount()) {
                discountText = String.format(" %s", getString(R.string.with_discount, priceTypeLabel));
                Log.d("DebugDiscountText", "DiscountText: " + discountText);
            }
        }

        // The fixed title is used only when the caller allows it and the route price is fixed;
        // showPriceRange and both estimation methods pass false, so they always get the estimated
        // title.
        int format = fixedIfAvailable && routePrice.isFixed() ? R.string.price_title_fixed : R.string.price_title_estimated;
        String priceTitle = getString(format, discountText);

        priceTitleTextView.setText(Html.fromHtml(priceTitle));
        if (getResources().getString(R.string.company_code).equals("0011")) {
            // For company_code 0011, the title is opaque red for a fixed price and opaque black
            // otherwise.
            priceTitleTextView.setTextColor(routePrice.isFixed() ? 0xFFFF0000 : 0xFF000000);
        }
    }

    /**
     * Shows one value, or a low-to-high range when the price has a discount. The discounted value
     * comes first and getValue second; for example, 18.00 and 20.00 are shown as the RS prefix
     * with 18.00 - 20.00, and equal values collapse into one.
     */
    private void showPriceRange(RidePrice price) {
        Double priceValue;
        Double priceDiscountedValue;

        if (price.hasDiscount()) {
            priceValue = price.getWithDiscount().doubleValue();
            priceDiscountedValue = price.getValue().doubleValue();
        } else {
            priceValue = price.get().doubleValue();
            priceDiscountedValue = null;
        }

        // The range never adds discount text to the title, since both values are already shown.
        showPriceTitleWithDiscount(price, false, false);

        if (priceDiscountedValue == null || priceDiscountedValue.doubleValue() == priceValue.doubleValue()) {
            priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()),
                    getContext().getResources().getString(R.string.RS) + "%.2f", priceValue));
        } else {
            priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()),
                    getContext().getResources().getString(R.string.RS) + "%.2f - " + getContext().getResources().getString(R.string.RS) + "%.2f",
                    priceValue, priceDiscountedValue));
        }

        RoutePrice routePrice = request.getRouteCarType().getPrice();
        // The "or more" label is hidden only for a fixed route price.
        priceOrMoreTextView.setVisibility(routePrice.isFixed() ? View.GONE : View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * With a variation, the price is followed by a small red label in parentheses, flag_one for
     * VARIATION_B1 and flag_two for any other variation; without one, plain text is shown. For
     * example, 25.5 is shown as the RS prefix with 25.50, in the locale's format.
     */
    private void setPriceFixed(Double value, String variation) {
        if (!StringUtils.isNullOrEmpty(variation)) {
            String label = null;
            if (variation.equals(RidePrice.VARIATION_B1))
                label = getString(R.string.flag_one);
            else
                label = getString(R.string.flag_two);

            String format = getContext().getResources().getString(R.string.RS) + "%.2f <small><font color='%s'>(%s)</font></small>";
            String formatted = String.format(LocaleUtil.getCurrent(getContext()), format, value, "#FF0000", label);
            Spanned html = Html.fromHtml(formatted);
            priceTextView.setText(html);
        } else {
            String format = getContext().getResources().getString(R.string.RS) + "%.2f";
            String formatted = String.format(LocaleUtil.getCurrent(getContext()), format, value);
            priceTextView.setText(formatted);
        }
    }

    private void showPriceFixedWithDiscount(RidePrice price) {
        showPriceTitleWithDiscount(price, true, true);

        // get(true) here and get(false) in showPriceFixedWithoutDiscount are the only difference
        // between the two fixed-price views, apart from the title's discount flag.
        setPriceFixed(price.get(true).doubleValue(), price.getVariation());

        RoutePrice routePrice = request.getRouteCarType().getPrice();
        priceOrMoreTextView.setVisibility(routePrice.isFixed() ? View.GONE : View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showPriceFixedWithoutDiscount(RidePrice price) {
        showPriceTitleWithDiscount(price, true, false);

        setPriceFixed(price.get(false).doubleValue(), price.getVariation());

        RoutePrice routePrice = request.getRouteCarType().getPrice();
        priceOrMoreTextView.setVisibility(routePrice.isFixed() ? View.GONE : View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Estimation views always show the "or more" label, whatever the route price type.
     */
    private void showPriceEstimationWithDiscount(RidePrice price) {
        showPriceTitleWithDiscount(price, false, true);

        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()),
                getContext().getResources().getString(R.string.RS) + "%.2f", price.get()));
        priceOrMoreTextView.setVisibility(View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showPriceEstimationWithoutDiscount(RidePrice price) throws Exception {
        showPriceTitleWithDiscount(price, false, false);

        priceTextView.setText(String.format(LocaleUtil.getCurrent(getContext()),
                getContext().getResources().getString(R.string.RS) + "%.2f", price.get()));
        priceOrMoreTextView.setVisibility(View.VISIBLE);

        estimationLayout.setVisibility(View.VISIBLE);
    }

    private void showFavoritesDialog() {
        // Restarts the time that onResume measures against, so its five-minute refresh counts from
        // the moment this dialog is opened.
        PreferencesUtils.setLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY, new Date().getTime());

        new TaxifoneAddressService().findAllFavorite()
                .compose(AppSchedulers.maybeIO())
                .switchIfEmpty(Maybe.just(new ArrayList<>()))
                .doOnSuccess((favorites) -> {
                    // An empty favorites list gets a notice instead of the picker.
                    if (favorites.isEmpty()) {
                        new AlertDialog.Builder(getContext())
                                .setCancelable(false)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.no_favorites)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    } else {
                        UserAddressAdapter adapter = new UserAddressAdapter(getActivity(), R.layout.favorite_list_row, favorites);
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(R.string.my_favorites)
                                .setAdapter(adapter, (dialogInterface, i) -> {
                                    if (i < 0 || favorites == null) {
                                        return;
                                    }

                                    dialogInterface.dismiss();

                                    TaxifoneAddress favorite = favorites.get(i);
                                    Address address = AddressService.toAndroidAddress(favorite);

                                    // A favorite without a state is reverse-geocoded first to fill
                                    // it; otherwise it becomes the origin at once.
                                    if (StringUtils.isNullOrEmpty(address.getAdminArea()))
                                        favoriteFillState(favorite, address);
                                    else
                                        favoriteSelectFinish(address);
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }).subscribe();
    }

    /**
     * Runs on a background task. It takes the first reverse-geocoding result's state, normalizes
     * it onto the address, saves the state code to the favorite in the database asynchronously,
     * and then selects the address on success.
     */
    private void favoriteFillState(TaxifoneAddress favorite, Address address) {
        new ProgressDialogAsyncTask<Void>(getActivity(), getString(R.string.loading)) {
            @Override
            protected Void doInBackground() {
                List<Address> list = TaxifoneGeocoder.create(getActivity()).findFromLocation(address.getLatitude(), address.getLongitude());
                Address tmpAddress = null;
                if (list != null && !list.isEmpty()) {
                    tmpAddress = list.get(0);
                }
                address.setAdminArea(tmpAddress.getAdminArea());
                AddressService.normalizeState(address);
                favorite.setStateCode(address.getAdminArea());
                MainDB.getInstance().taxifoneAddressDao().update(favorite)
                        .compose(AppSchedulers.completableIO())
                        .subscribe();
                return null;
            }

            @Override
            protected void onSuccess(Void param) {
                favoriteSelectFinish(address);
            }

            @Override
            protected void onError() {
                Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    private void favoriteSelectFinish(Address address) {
        setOrigin(address, true);
    }

    /**
     * Wraps the server update in a progress task. onSuccess runs only when the update returns
     * TRUE; false, or null after an exception, shows a toast and runs onError, and either callback
     * may be null.
     */
    private void updateServersByLocation(Address address, Callback onSuccess, Callback onError) {
        new ProgressDialogAsyncTask<Boolean>(getActivity(), getString(R.string.loading)) {
            @Override
            protected Boolean doInBackground() {
                try {
                    return new ServersByLocationService().update(address);
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }
                return null;
            }

            @Override
            protected void onSuccess(Boolean success) {
                if (Boolean.TRUE.equals(success)) {
                    if (onSuccess != null)
                        onSuccess.execute();
                } else {
                    Toast.makeText(activity, "Não foi obter servidores da localização.", Toast.LENGTH_SHORT).show();
                    if (onError != null) {
                        onError.execute();
                    }
                }
            }
        }.execute();
    }



    /**
     * Builds the origin from the link's start coordinates, with 0.0 as the fallback passed to
     * DoubleUtil, and its place name. A destination exists only when both end coordinates are
     * non-empty. A non-empty place name keeps loadInformationOnMap from reverse-geocoding that
     * point.
     */
    public void showCallTaxiLinkData() {
        origin = new Address(new Locale("pt", "BR"));
        origin.setLatitude(DoubleUtil.toDouble(callTaxiLinkData.startLatitude, 0.0));
        origin.setLongitude(DoubleUtil.toDouble(callTaxiLinkData.startLongitude, 0.0));
        origin.setThoroughfare(callTaxiLinkData.startPlace);
        // Realiza o tratamento para não exibir o número no endereço
        AddressService.setAddressWithoutNumber(origin, true);

        destination = null;
        if (!StringUtils.isNullOrEmpty(callTaxiLinkData.endLatitude) && !StringUtils.isNullOrEmpty(callTaxiLinkData.endLongitude)) {
            destination = new Address(new Locale("pt", "BR"));
            destination.setLatitude(DoubleUtil.toDouble(callTaxiLinkData.endLatitude, 0.0));
            destination.setLongitude(DoubleUtil.toDouble(callTaxiLinkData.endLongitude, 0.0));
            destination.setThoroughfare(callTaxiLinkData.endPlace);
        }

        loadInformationOnMap();
    }

    /**
     * The background step reverse-geocodes any point without a street, keeping the first result,
     * and refreshes the servers for the origin when required. The completion step, on the UI
     * thread, fills the titles, enables the call button and draws the map. With no link data it
     * may calculate the price; with link data it shows the link's own estimate.
     */
    private void loadInformationOnMap() {
        new CallbackProgressDialogAsyncTask<Void>(getActivity(), getString(R.string.loading))
                .setDoInBackground(v -> {
                    TaxifoneGeocoder tg = TaxifoneGeocoder.create(null, getActivity());
                    if (StringUtils.isNullOrEmpty(origin.getThoroughfare())) {
                        List<Address> list = tg.findFromLocation(origin.getLatitude(), origin.getLongitude());
                        if (!list.isEmpty())
                            origin = list.get(0);
                    }
                    if (destination != null && StringUtils.isNullOrEmpty(destination.getThoroughfare())) {
                        List<Address> list = tg.findFromLocation(destination.getLatitude(), destination.getLongitude());
                        if (!list.isEmpty())
                            destination = list.get(0);
                    }

                    if (getResources().getBoolean(R.bool.servers_by_location)) {
                        if (new ServersByLocationService().shouldUpdateServers(origin)) {
                            try {
                                new ServersByLocationService().update(origin);
                            } catch (Exception e) {
                                Log.e(TAG, "erro inesperado", e);
                                // The toast is posted to the UI thread because this block runs in
                                // the background.
                                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Não foi obter servidores da localização.", Toast.LENGTH_SHORT).show());
                            }
                        }
                    }

                    return null;
                }).setOnComplete((v) -> {
            String str = formatAddress(origin);
            // The call button is enabled only when the origin formats to non-empty text.
            callTaxiButton.setEnabled(!str.isEmpty());

            // A feature name becomes the title with the formatted address as its description;
            // without one, the formatted address is the title.
            if (!StringUtils.isNullOrEmpty(origin.getFeatureName()))
                setOriginTitleAndDescription(origin.getFeatureName(), str);
            else
                setOriginTitleAndDescription(str, null);
            if (!StringUtils.isNullOrEmpty(origin.getAdminArea()))
                TaxifoneClientApplication.setCurrentState(origin.getAdminArea());

            if (destination == null) {
                setDestinationTitleAndDescription(null, null);
                estimationLayout.setVisibility(View.GONE);
            } else {
                String destinationStr = formatAddress(destination);
                if (!StringUtils.isNullOrEmpty(destination.getFeatureName()))
                    setDestinationTitleAndDescription(destination.getFeatureName(), destinationStr);
                else
                    setDestinationTitleAndDescription(destinationStr, null);
            }

            LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
            if (destination == null) {
                mapManager.showOrigin(originLatLng, true, true);
            } else {
                LatLng destinationLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
                mapManager.showOriginAndDestination(originLatLng, destinationLatLng);

                // A deep link's points carry no estimate: the ride is priced as for a chosen destination.
                if (callTaxiLinkData == null) {
                    if (config.isCalcularValorCorrida()) {
                        calculateRideCost(true, false, true, null);
                    }
                    // Leaves the completion step; the link-price code below runs only when link
                    // data is present.
                    return null;
                }

                try {
                    CostMaxPriceCalculator priceCalculator = new CostMaxPriceCalculator();

                    // The link's minimum estimate is always set and its maximum only when present;
                    // the same calculator prices both cars and motorcycles.
                    priceCalculator.setCostMin(callTaxiLinkData.estimateMin);
                    if (callTaxiLinkData.estimateMax != null) {
                        priceCalculator.setCostMax(callTaxiLinkData.estimateMax);
                    }

                    LocalCalculateRideCostAsyncTask calculateRideCostTask = new LocalCalculateRideCostAsyncTask(getActivity(), config);
                    calculateRideCostTask.setDistanceAndTime(callTaxiLinkData.distance, callTaxiLinkData.timeInSeconds / 60)
                            .setCarCalculator(priceCalculator).setMotorcycleCalculator(priceCalculator)
                            .setShowEstimationDialog(false).setShowCityWithoutValuesDialog(false)
                            .setCallTaxiRequest(request);
                    // The link's estimate becomes the request's route price, as a calculation would.
                    calculateRideCostTask.buildRouteData();

                    // Both estimates show a range, and only a minimum shows an estimation; with no
                    // minimum, neither is shown here.
                    if (callTaxiLinkData.estimateMin != null && callTaxiLinkData.estimateMax != null) {
                        showPriceRange(priceCalculator.getPrice());
                    } else if (callTaxiLinkData.estimateMin != null) {
                        showPriceEstimationWithoutDiscount(priceCalculator.getPrice());
                    }

                    calculateRideCostTask.setEstimationDialogTitle(priceTitleTextView.getText());
                    request.setRouteDistanceInKm(calculateRideCostTask.getDistanceAndTime().distanceInKm);
                    request.setRouteTimeInMinutes(calculateRideCostTask.getDistanceAndTime().timeInMinutes);

                    // showPrice then applies the route's car types: with several it replaces the
                    // estimate with the car-type list, and with one it shows the price for the
                    // route's price type and fills distance and time.
                    showPrice(calculateRideCostTask);

                    calculateRideCostTask.showDialogs();
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                }
            }
            return null;
        }).execute();
    }

    public void setOrigin(Address address, boolean adjustZoom) {
        // The first origin change after a link (the map's own) is ignored once, so the link's
        // origin stays; later searches and favorites apply.
        if (skipNextOriginChange) {
            skipNextOriginChange = false;
            return;
        }

        // Any origin change that is accepted drops the link data, so later prices are calculated
        // rather than taken from the link.
        callTaxiLinkData = null;

        origin = address;

        AddressService.normalizeState(address);

        // The state is normalized before the point is saved as the last origin, and the map update
        // below runs later.
        Preferences.setLastOriginLatlng(new LatLng(origin.getLatitude(), origin.getLongitude()));

        // Refreshes the title, the state, the map and, when a destination exists and the
        // configuration allows it, the price without dialogs. This update is deferred so it can
        // run after a server refresh.
        Callback updateMap = () -> {
            String originStr = AddressService.formatWithoutPlaceName(origin);
            callTaxiButton.setEnabled(!originStr.isEmpty());

            TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(origin);
            setOriginTitleAndDescription(taxifoneAddress.getPlaceName(), taxifoneAddress.getPlaceSubtitle());

            if (!StringUtils.isNullOrEmpty(origin.getAdminArea())) {
                TaxifoneClientApplication.setCurrentState(origin.getAdminArea());
            }

            LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
            if (destination == null) {
                mapManager.showOrigin(originLatLng, adjustZoom, true);
            } else {
                LatLng destinationLatLng = new LatLng(this.destination.getLatitude(), this.destination.getLongitude());
                mapManager.showOriginAndDestination(originLatLng, destinationLatLng);
                if (config.isCalcularValorCorrida()) {
                    calculateRideCost(true, false, false, null);
                }
            }
        };

        if (getResources().getBoolean(R.bool.servers_by_location)) {
            if (new ServersByLocationService().shouldUpdateServers(origin)) {
                // The same callback is passed for success and error, so the map is updated whether
                // or not the server refresh worked.
                updateServersByLocation(address, updateMap, updateMap);
            } else {
                updateMap.execute();
            }
        } else {
            updateMap.execute();
        }
    }

    /**
     * Clears the link data and the request's route data, car type and estimated value, so a call
     * never carries the price of an earlier destination. A null destination hides the estimate and
     * car types and recenters on the origin.
     */
    private void setDestination(Address destination) {
        callTaxiLinkData = null;

        this.destination = destination;

        request.setRouteData(null);
        request.setRouteCarType(null);
        request.setEstimatedValue(null);

        if (destination == null) {
            setDestinationTitleAndDescription(null, null);
            estimationLayout.setVisibility(View.GONE);
            carTypesLayout.setVisibility(View.GONE);

            if (origin != null) {
                LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
                mapManager.showOrigin(originLatLng, true, true);
            }

            clearDestinationLayout.setVisibility(View.GONE);
        } else {
            TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(destination);
            setDestinationTitleAndDescription(taxifoneAddress.getPlaceName(), taxifoneAddress.getPlaceSubtitle());

            // Without an origin yet, the route and price are shown later by setOrigin.
            if (origin != null) {
                LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
                LatLng destinationLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
                mapManager.showOriginAndDestination(originLatLng, destinationLatLng);

                if (config.isCalcularValorCorrida()) {
                    // Unlike the recalculation in setOrigin, this one allows the
                    // city-without-values dialog.
                    calculateRideCost(true, false, true, null);
                }
            }

            clearDestinationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A feature name is used as it is. Otherwise the street, number, sublocality, sub-admin area
     * (skipped when it repeats an entry already in the list) and admin area are joined with ", ",
     * so "Rua A", "100", "Centro", "SP" becomes "Rua A, 100, Centro, SP". With neither a feature
     * name nor a street, or on any exception, the result is an empty string.
     */
    private String formatAddress(Address a) {
        String str = "";

        try {
            if (!StringUtils.isNullOrEmpty(a.getFeatureName())) {
                str = a.getFeatureName();
            } else if (!StringUtils.isNullOrEmpty(a.getThoroughfare())) {
                ArrayList<CharSequence> list = new ArrayList<>();

                list.add(a.getThoroughfare());

                if (!StringUtils.isNullOrEmpty(a.getSubThoroughfare())) {
                    list.add(a.getSubThoroughfare());
                }

                if (!StringUtils.isNullOrEmpty(a.getSubLocality())) {
                    list.add(a.getSubLocality());
                }

                if (!StringUtils.isNullOrEmpty(a.getSubAdminArea())) {
                    if (!list.contains(a.getSubAdminArea())) {
                        list.add(a.getSubAdminArea());
                    }
                }

                if (!StringUtils.isNullOrEmpty(a.getAdminArea())) {
                    list.add(a.getAdminArea());
                }

                str = TextUtils.join(", ", list);
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }

        return str;
    }

    /**
     * The legacy listener is unregistered here, not in onPause; a SecurityException from the
     * removal is only logged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.e(LogUtil.getTag(this.getClass()), "erro ao obter localização", e);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {}

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * Only GPS and network fixes are kept, one per provider; fixes from other providers are
     * ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            gpsLocation = location;
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String s) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    /**
     * The use_legacy_location_api resource chooses between the synchronous legacy path and the
     * fused request.
     */
    private Maybe<LatLng> getCurrentLatLng() {
        return getResources().getBoolean(R.bool.use_legacy_location_api) ?
                getCurrentLatLngLegacy() : getCurrentLatLngFused();
    }

    /**
     * Returns at once, from the fixes already cached. Of the network and GPS fixes, the one
     * GPSUtils rates better is used; with neither, the result is empty. A fix also records the
     * fetch time and the static lastLatLng.
     */
    @SuppressLint("MissingPermission")
    private Maybe<LatLng> getCurrentLatLngLegacy() {
        Location currentLocation;
        if (GPSUtils.isBetterLocation(networkLocation, gpsLocation)) {
            currentLocation = networkLocation;
        } else {
            currentLocation = gpsLocation;
        }

        if (currentLocation == null) {
            return Maybe.empty();
        }

        PreferencesUtils.setLong(LOCATION_LAST_UPDATE_TIME_PREFS_KEY, new Date().getTime());

        lastLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        return Maybe.just(lastLatLng);
    }

    /**
     * Each subscription unregisters any earlier callback, so only one fused request is active, and
     * then asks for high-accuracy updates with no interval. The first non-null fix is emitted and
     * unregisters the callback. Without a fix the Maybe never ends, and if onPause unregisters the
     * callback first it emits nothing. Unlike the legacy path, it does not write lastLatLng or the
     * fetch time.
     */
    @SuppressLint("MissingPermission")
    private Maybe<LatLng> getCurrentLatLngFused() {
        return Maybe.create(emitter -> {
            if (locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }

            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationCallback = new LocationCallback() {
                int locationCount = 0;
                @Override
                public void onLocationResult(LocationResult result) {
                    if (result == null || result.getLastLocation() == null) {
                        return;
                    }

                    Location currentLocation = result.getLastLocation();

                    Log.d(TAG, "onLocationResult: " + currentLocation);

                    if (++locationCount >= 1) {
                        LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

                        emitter.onSuccess(latLng);
                        emitter.onComplete();

                        fusedLocationClient.removeLocationUpdates(locationCallback);
                    }
                }
            };
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        });
    }

    /**
     * The bias runs on the IO scheduler only after a position is found; an empty position leaves
     * the result empty.
     */
    public Maybe<LatLng> getLocationWithBias() {
        return getCurrentLatLng()
                .flatMap((latLng) ->
                        AddressService.applyLocationBias(latLng)
                                .compose(AppSchedulers.singleIO())
                                .toMaybe()); //APPLY A BIAS
    }

    /**
     * Registers this fragment for each enabled provider and seeds the cached fixes from the last
     * known locations, so the legacy path can answer before the first update arrives. A
     * SecurityException without the permission, or any other failure, is only logged.
     */
    @SuppressLint({"MissingPermission", "DefaultLocale"})
    private void setUpLocationManager() {
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                canGetLocation = true;

                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) {
                        gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(LogUtil.getTag(this.getClass()), "erro ao obter localização", e);
        } catch (Exception e) {
            Log.e(LogUtil.getTag(this.getClass()), "erro ao obter localização", e);
        }
    }

    /**
     * Marks the dialog as showing after it opens. Yes opens the location settings and sets
     * didGoToGpsSettings for the next onStart; No only cancels the dialog.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(getResources().getString(R.string.gps_config));
        alertDialog.setMessage(getResources().getString(R.string.enable_gps));

        alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivity().startActivity(intent);

            isShowingGpsSettingsDialog = false;
            didGoToGpsSettings = true;
        });

        alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {
            dialog.cancel();

            isShowingGpsSettingsDialog = false;
            didDismissGpsSettingsDialog = true;
        });

        alertDialog.show();

        isShowingGpsSettingsDialog = true;
    }

    /**
     * Any dialog already showing is dismissed first, so at most one loading dialog is tracked.
     */
    private void showLoadingProgressDialogFromUIThread() {
        if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
            dismissLoadingProgressDialogFromUIThread();
        }
        loadingProgressDialog = new ProgressDialog(getContext(), 0);
        loadingProgressDialog.setCancelable(false);
        loadingProgressDialog.setTitle(R.string.wait);
        loadingProgressDialog.setMessage(getResources().getString(R.string.loading));
        loadingProgressDialog.show();
    }

    private void dismissLoadingProgressDialogFromUIThread() {
        try {
            if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
                loadingProgressDialog.dismiss();
                loadingProgressDialog = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "erro ao fechar ProgressDialog", e);
        }
    }

    /**
     * Posted to the main looper because doOnSubscribe and doFinally in
     * callTaxiGetOriginNonStandard may run on the IO thread.
     */
    private void showLoadingProgressDialog() {
        new Handler(Looper.getMainLooper()).post(this::showLoadingProgressDialogFromUIThread);
    }

    private void dismissLoadingProgressDialog() {
        new Handler(Looper.getMainLooper()).post(this::dismissLoadingProgressDialogFromUIThread);
    }

    public static LatLng getLastLatLng() {
        return lastLatLng;
    }

    public CallTaxiRequest getRequest() {
        return request;
    }

    /**
     * The padding is given in dp and converted to pixels; for example, 40 at density 2.0 gives 80
     * px of bottom padding on the fixed origin marker.
     */
    public void setOriginMarkerBottomPadding(int padding) {
        float density = getContext().getResources().getDisplayMetrics().density;
        originFixedMarker.setPadding(0, 0, 0, (int) (padding * density));
    }

    public static Address getOrigin() {
        return origin;
    }
}
