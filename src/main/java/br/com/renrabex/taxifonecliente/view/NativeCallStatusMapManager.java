/*
 * Shows the passenger, taxi and destination as Google Maps markers inside a SupportMapFragment
 * that onCreateView adds once to the call status fragment's child fragment manager. The map
 * arrives through onMapReady but is used only after onMapLoaded. Until isMapLoaded is set, each
 * show and goToLocation call is stored in pendingActions under its kind and replayed when the load
 * callback fires. Markers are created on the first show call and moved on later ones, while
 * fitContent frames whichever markers exist. Marker icons are drawable resources scaled from dp
 * sizes by the screen density.
 */
package br.com.renrabex.taxifonecliente.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.fragment.app.FragmentTransaction;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NativeCallStatusMapManager extends CallStatusMapManager
    implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    private static final String TAG = NativeCallStatusMapManager.class.getSimpleName();
    /**
     * Zoom level used both when the passenger marker first appears and when fitContent has a
     * single point to show.
     */
    private static final int ZOOM_DEFAULT = 18;

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    private Marker passengerMarker;
    private Marker taxiMarker;
    private Marker destinationMarker;

    private LatLng taxiLatLng;
    private boolean isShowPassenger = true;
    /**
     * False until onMapLoaded runs; every show method and goToLocation checks it to decide between
     * drawing now and deferring.
     */
    private boolean isMapLoaded;
    /**
     * Single replay callback installed by deferUntilLoaded and run once by onMapLoaded; null when
     * nothing is waiting.
     */
    private GoogleMap.OnMapLoadedCallback onMapLoadedCallback;
    /**
     * Latest deferred action per kind ("camera", "passenger", "taxi", "destination"); the
     * LinkedHashMap's insertion order sets the replay order.
     */
    private final Map<String, GoogleMap.OnMapLoadedCallback> pendingActions = new LinkedHashMap<>();

    private ConfigResponse config;

    public NativeCallStatusMapManager(CallStatusFragment callStatusFragment) {
        super(callStatusFragment);
    }

    @Override
    public void onCreateView() {
        //Create fragment only on first instance
        if (mapFragment == null) {
            // The config is read here because onMapReady consults it for the night style, and
            // onMapReady can only be reached after createMap below.
            config = PreferencesUtils.getObject("config", ConfigResponse.class);
            isMapLoaded = false;
            this.createMap();
        }
    }

    @Override
    public void onStart() {

    }

    private void createMap() {
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = callStatusFragment.getChildFragmentManager().beginTransaction();
        transaction.add(R.id.map_conteiner, mapFragment);
        transaction.commit();
        // The fragment is committed before the map is requested, and the map arrives later through
        // onMapReady, not during this call.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // The custom raw style is applied only when the app's night mode is on and the config's
        // enableModeDayNight returns false; otherwise the default map style stays.
        if (TaxifoneClientApplication.getInstance().isNightModeEnabled() && !config.enableModeDayNight()) {
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.google_map_style));
        }
        this.map.getUiSettings().setZoomControlsEnabled(false);
        // Registering for the load event is what eventually sets isMapLoaded and flushes the
        // deferred calls.
        this.map.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapLoaded() {
        // The flag is set before the replay so the replayed calls take their loaded branch instead
        // of deferring themselves again.
        this.isMapLoaded = true;
        this.map.setOnMapLoadedCallback(null);

        // Deferred calls are kept in this one pending action, the latest of each kind, so every
        // show/go call that arrived before load is replayed in the order it arrived.
        if (onMapLoadedCallback != null) {
            onMapLoadedCallback.onMapLoaded();
            onMapLoadedCallback = null;
        }
    }

    /**
     * Removing before putting moves an existing kind to the end of the LinkedHashMap, so a
     * repeated call replaces the older action of that kind and also takes the newest replay
     * position. For example, the calls passenger, taxi, passenger queue taxi first and then
     * passenger. The same replay lambda is installed each time, so pendingActions is what actually
     * holds the work.
     */
    private void deferUntilLoaded(String kind, GoogleMap.OnMapLoadedCallback action) {
        pendingActions.remove(kind);
        pendingActions.put(kind, action);
        onMapLoadedCallback = () -> {
            // Iterating over a copy lets a replayed action alter pendingActions without a
            // ConcurrentModificationException.
            for (GoogleMap.OnMapLoadedCallback pending : new ArrayList<>(pendingActions.values())) {
                pending.onMapLoaded();
            }
            pendingActions.clear();
        };
    }

    @Override
    public void goToLocation(LatLng targetLatLng, int zoom) {
        // A null target is dropped and never deferred.
        if (targetLatLng == null) {
            return;
        }

        if (isMapLoaded) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(targetLatLng, zoom);
            this.map.animateCamera(cameraUpdate);
        } else {
            // Only the newest pending camera move is kept, with its own target and zoom.
            deferUntilLoaded("camera", () -> goToLocation(targetLatLng, zoom));
        }
    }

    @Override
    public void showPassenger(LatLng passengerLatLng) {
        if (isMapLoaded) {
            //Update passenger position
            if (passengerMarker == null) {
                // Once hidePassenger has cleared isShowPassenger, a call with no marker draws
                // nothing, and no method shown here sets the flag back to true.
                if (this.isShowPassenger) {
                    BitmapDescriptor passengerBitmap = createPassengerBitmap();
                    passengerMarker = this.map.addMarker(new MarkerOptions()
                        .position(passengerLatLng)
                        .icon(passengerBitmap));
                    // The camera moves to the passenger only when the marker is first created;
                    // later position updates leave the camera where it is.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(passengerLatLng, ZOOM_DEFAULT);
                    this.map.animateCamera(cameraUpdate);
                }
            } else {
                passengerMarker.setPosition(passengerLatLng);
            }
        } else {
            deferUntilLoaded("passenger", () -> showPassenger(passengerLatLng));
        }
    }

    @Override
    public void hidePassenger() {
        // Clearing the flag stops later showPassenger calls from recreating the marker. A
        // passenger call that was already deferred still replays, but it draws nothing because of
        // this flag.
        this.isShowPassenger = false;
        if (passengerMarker != null) {
            passengerMarker.remove();
            passengerMarker = null;
        }
    }

    @Override
    public void clearMap() {

    }

    @Override
    public void showTaxi(LatLng taxiLatLng, String driverStatusDescription) {

        // A null or empty description becomes an empty string before it is carried into a deferred
        // call.
        if (StringUtils.isNullOrEmpty(driverStatusDescription)) {
            driverStatusDescription = "";
        }

        if (isMapLoaded) {
            this.taxiLatLng = taxiLatLng;

            //Update taxi position
            if (taxiMarker == null) {
                BitmapDescriptor taxiBitmap = createTaxiBitmap();
                taxiMarker = this.map.addMarker(new MarkerOptions()
                    .position(this.taxiLatLng)
                    .icon(taxiBitmap));
            } else {
                taxiMarker.setPosition(taxiLatLng);
            }

        } else {
            // The parameter is reassigned above, so it is not effectively final; this copy is what
            // the lambda can capture.
            String status = driverStatusDescription;
            deferUntilLoaded("taxi", () -> showTaxi(taxiLatLng, status));
        }
    }

    @Override
    public void hideTaxi() {
        // Dropping the pending taxi action keeps a hide that arrives before map load from being
        // undone by a queued showTaxi replay.
        pendingActions.remove("taxi");
        if (taxiMarker != null) {
            taxiMarker.remove();
            taxiMarker = null;
            taxiLatLng = null;
        }
    }

    @Override
    public void showDestination(LatLng destinationLatLng) {
        if (isMapLoaded) {
            // Showing a destination hides the passenger marker for good, since hidePassenger also
            // clears isShowPassenger.
            this.hidePassenger();
            //Update destination position
            if (destinationMarker == null) {
                BitmapDescriptor destinationBitmap = createDestinationBitmap();
                destinationMarker = this.map.addMarker(new MarkerOptions()
                    .position(destinationLatLng)
                    .icon(destinationBitmap));
            } else {
                destinationMarker.setPosition(destinationLatLng);
            }

        } else {
            deferUntilLoaded("destination", () -> showDestination(destinationLatLng));
        }
    }

    /**
     * Markers are only assigned in the loaded branches, so map is set whenever a point is found
     * here; with no markers the camera is left unchanged.
     */
    @Override
    public void fitContent() {
        List<LatLng> points = new ArrayList<>();

        if (passengerMarker != null) {
            points.add(passengerMarker.getPosition());
        }
        if (taxiMarker != null) {
            points.add(taxiMarker.getPosition());
        }
        if (destinationMarker != null) {
            points.add(destinationMarker.getPosition());
        }

        if (points.size() == 1) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(points.get(0), ZOOM_DEFAULT);
            this.map.animateCamera(cameraUpdate);
        } else if (points.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : points) {
                builder.include(point);
            }

            float density = this.mapFragment.getContext().getResources().getDisplayMetrics().density;
            // 45 dp of padding converted to pixels, e.g. 90 px at density 2.0, keeps the included
            // markers inset from the edges of the map view.
            int padding = (int) (45 * density);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

            this.map.animateCamera(cameraUpdate);
        }
    }

    private BitmapDescriptor createPassengerBitmap() {
        int width = 40;
        int height = 40;
        int localIcon = R.drawable.ic_map_marker;

        return createMarkerBitmapFromResources(width, height, localIcon);
    }

    private BitmapDescriptor createTaxiBitmap() {
        int width = 40;
        int height = 40;
        int localIcon = R.drawable.ic_map_taxi;

        return createMarkerBitmapFromResources(width, height, localIcon);
    }

    private BitmapDescriptor createDestinationBitmap() {
        int width = 52;
        int height = 40;
        int localIcon = R.drawable.ic_flag_centralized;

        return createMarkerBitmapFromResources(width, height, localIcon);
    }

    /**
     * Decodes the drawable at its resource size and passes it to scaleMarkerBitmap; both steps use
     * mapFragment's context, so they need createMap to have run.
     */
    private BitmapDescriptor createMarkerBitmapFromResources(int width, int height, int localIcon) {
        Resources resources = this.mapFragment.getContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, localIcon);
        return scaleMarkerBitmap(width, height, bitmap);
    }

    /**
     * Sizes are in dp: for example, 40 x 40 dp at density 3.0 becomes 120 x 120 px, and the
     * destination flag's 52 x 40 dp becomes 156 x 120 px. The filter argument is false, so the
     * scaling applies no bilinear smoothing.
     */
    private BitmapDescriptor scaleMarkerBitmap(int width, int height, Bitmap localimageBitmap) {
        float density = this.mapFragment.getContext().getResources().getDisplayMetrics().density;
        int markerWidth = (int) (width * density);
        int markerHeight = (int) (height * density);

        Bitmap smallBitmap = Bitmap.createScaledBitmap(localimageBitmap, markerWidth, markerHeight, false);
        return BitmapDescriptorFactory.fromBitmap(smallBitmap);
    }
}
