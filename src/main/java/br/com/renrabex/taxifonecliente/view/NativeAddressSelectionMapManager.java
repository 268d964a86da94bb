/*
 * Runs a Google Map inside the map fragment so the user can pick a pickup origin by dragging the
 * map, and also shows an origin/destination pair and nearby taxis. Map creation is asynchronous:
 * once the map is ready, initializeMap installs a camera-idle listener and replays the one pending
 * call stored in mapOnLoadCallback. Each idle event goes to originOnDrag, which debounces into
 * notifyCenterChange and then setCurrentPosition. That last step either snaps the camera to a
 * nearby point of interest or reverse-geocodes the center and starts the radar. The one-shot
 * skipNotifyCenterChange flag is shared by these steps so that a camera move made by code does not
 * count as a user drag. Radar results rebuild taxiMarkers, keyed by driver number.
 */
package br.com.renrabex.taxifonecliente.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.asyncTask.ReverseGeocodeAndShowAddressTask;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.Callback;

import com.annimon.stream.Optional;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAddressSelectionMapManager extends AddressSelectionMapManager {

    private static final String TAG = NativeAddressSelectionMapManager.class.getSimpleName();
    /**
     * Zoom used for an explicit initial origin, and the fallback when the config gives no default
     * zoom.
     */
    private static final int ZOOM_DEFAULT = 17;
    /**
     * Debounce window: a drag is only reported if no other drag started within this many
     * milliseconds after it.
     */
    private static final long NOTIFY_CENTER_CHANGE_DELAY = 300L; // 300ms

    private SupportMapFragment supportMapFragment;
    private ConfigResponse config;
    private GoogleMap map;
    /**
     * One-shot flag that suppresses the next center-change notification. It is cleared by the idle
     * listener, originOnDrag or setCurrentPosition, whichever sees it first.
     */
    private boolean skipNotifyCenterChange;
    /**
     * Last center accepted as the origin; a camera-idle event at exactly this target is ignored.
     */
    private LatLng currentLatLng;
    /**
     * When set, the next notifyCenterChange reports this position instead of the camera target and
     * then clears it.
     */
    private LatLng initLatLng;
    private LatLng destinationLatLng;
    private LatLng originLatLng;
    private Marker destinationMarker;
    private Marker originMarker;
    private Polyline originToDestinationLine;
    /**
     * Marker per driver_number, reconciled on every showTaxis call.
     */
    private Map<String, Marker> taxiMarkers = new HashMap<>();
    /**
     * Holds only one deferred call; a second call made before the map loads replaces the first.
     */
    private Callback mapOnLoadCallback;
    private boolean isMapLoaded;
    private Marker centerMarker;
    private Date lastDragTime;
    private Runnable lastDragRunnable;
    /**
     * Handed to the next reverse-geocode task and cleared right after, so it is used at most once.
     */
    private Address address;

    public NativeAddressSelectionMapManager(MapFragment mapFragment) {
        super(mapFragment);
    }

    @Override
    public void onCreateView() {
        // Runs only once per manager; later view creations reuse the existing map fragment and the
        // config loaded here.
        if (supportMapFragment == null) {
            config = PreferencesUtils.getObject("config", ConfigResponse.class);
            isMapLoaded = false;
            createMap();
        }
    }

    private void createMap() {
        supportMapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = mapFragment.getChildFragmentManager().beginTransaction();
        transaction.add(R.id.map_conteiner, supportMapFragment);
        transaction.commit();
        // The callback fires once the map is ready; until then map is null, which is why zoomIn,
        // zoomOut, getZoom and showTaxis check for null.
        supportMapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            // Custom raw style is applied only when the app is in night mode and the config turns
            // off day/night mode.
            if (TaxifoneClientApplication.getInstance().isNightModeEnabled() && !config.enableModeDayNight()) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.google_map_style));
            }
            getLastOriginAndInit();
        });
    }

    private void getLastOriginAndInit() {
        initializeMap(null);
    }

    private void initializeMap(LatLng defaultOrigin) {
        if (defaultOrigin != null) {
            initLatLng = defaultOrigin;
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(defaultOrigin, ZOOM_DEFAULT);
            map.moveCamera(update);
        }
        updateMapPaddingWithOnlyOrigin();
        map.getUiSettings().setZoomControlsEnabled(false);
        // Camera-idle events are the only route into the origin-drag flow.
        map.setOnCameraIdleListener(() -> {
            // While a destination marker is shown the camera moves only to frame both points, so
            // idle events must not be taken as an origin drag, and the skip set for that framing
            // is consumed here.
            if (destinationMarker != null) {
                skipNotifyCenterChange = false;
                return;
            }
            if (map.getCameraPosition().target.equals(currentLatLng)) {
                // o centro já é a posição atual; não há mudança a notificar
                Log.d(TAG, "center é igual a currentLatLng; ignorando map OnCameraIdle");
                skipNotifyCenterChange = false;
                return;
            }
            originOnDrag();
        });
        // Marked loaded before the callback is replayed, so a replayed showOrigin takes the loaded
        // branch instead of storing itself again.
        isMapLoaded = true;
        if (mapOnLoadCallback != null) {
            Log.d(TAG, "executando mapOnLoadCallback");
            mapOnLoadCallback.execute();
            // Cleared so the deferred call runs only once.
            mapOnLoadCallback = null;
        }
    }

    private void updateMapPaddingWithOnlyOrigin() {
        // Padding is given in dp and converted to pixels. At density 2 this becomes 60px
        // left/right and 120px top/bottom.
        float scale = supportMapFragment.getResources().getDisplayMetrics().density;
        map.setPadding((int) (30 * scale), (int) (60 * scale), (int) (30 * scale), (int) (60 * scale));
    }

    private void updateMapPaddingWithOriginAndDestination() {
        CallTaxiRequest request = mapFragment.getRequest();
        int carTypesCount = (request != null && request.getRouteData() != null) ? request.getRouteData().getCarTypes().size() : 0;
        // With two or more car types, top padding drops to 10dp and bottom padding rises to 180dp;
        // otherwise they are 45dp and 60dp.
        int paddingTop = carTypesCount > 1 ? 10 : 45;
        int paddingBottom = carTypesCount > 1 ? 180 : 60;
        float scale = supportMapFragment.getResources().getDisplayMetrics().density;
        map.setPadding((int) (30 * scale), (int) (paddingTop * scale), (int) (30 * scale), (int) (paddingBottom * scale));
    }

    /**
     * acionado ao arrastar o mapa
     */
    private void originOnDrag() {
        // The center is recorded before the delay, so a repeated idle at the same target is
        // dropped by the listener.
        currentLatLng = map.getCameraPosition().target;
        mapFragment.originFixedMarkerSetVisible(true);
        if (skipNotifyCenterChange) {
            skipNotifyCenterChange = false;
        } else {
            lastDragTime = new Date();
            // Each drag posts a new runnable; older ones are not cancelled but return early in
            // notifyCenterChange. The time is taken when the runnable runs, not when it is posted.
            lastDragRunnable = () -> notifyCenterChange(new Date());
            // The no-argument Handler posts to the looper of the thread running the idle listener.
            new Handler().postDelayed(lastDragRunnable, NOTIFY_CENTER_CHANGE_DELAY);
        }
    }

    /**
     * Only the latest drag gets through. Example: a drag at t=0 posts for t=300 and a drag at
     * t=200 posts for t=500. At 300 the delta is 100 (<300), so it returns; at 500 the delta is
     * 300, so it proceeds.
     */
    private void notifyCenterChange(Date dragTime) {
        if (lastDragTime != null) {
            long dragTimeDelta = dragTime.getTime() - lastDragTime.getTime();
            Log.d(TAG, "dragTimeDelta: " + dragTimeDelta);
            if (dragTimeDelta < NOTIFY_CENTER_CHANGE_DELAY) {
                return;
            }
        }
        // An explicit initial origin wins once over the camera target and is then cleared.
        LatLng center = initLatLng != null ? initLatLng : map.getCameraPosition().target;
        if (initLatLng != null) {
            initLatLng = null;
        }
        Log.d(TAG, "notifyCenterChange: " + center);
        setCurrentPosition(center);
    }

    /**
     * The parameter shadows the field; the field is assigned first so the later comparisons read
     * the new value.
     */
    private void setCurrentPosition(LatLng currentLatLng) {
        this.currentLatLng = currentLatLng;
        if (skipNotifyCenterChange) {
            skipNotifyCenterChange = false;
        } else {
            // If a nearby point of interest is at a different spot, the camera is moved onto it.
            // That move comes back through idle, drag and this method with the POI position,
            // instead of reverse-geocoding here.
            Optional<PointOfInterest> pointOfInterest = AddressService.getNearPointOfInterest(currentLatLng, config.getPointsItems());
            // só usa o ponto de interesse se ele não estiver na mesma localização da posição atual
            if (pointOfInterest.isPresent()
                    && ! AddressService.isSameLocation(this.currentLatLng, pointOfInterest.get().getLatLng())) {
                PointOfInterest poi = pointOfInterest.get();
                // The map call is posted to the UI thread.
                mapFragment.getActivity().runOnUiThread(() ->
                        showOrigin(new LatLng(poi.lat, poi.lng), false));
            } else {
                showCurrentPosition();
                mapFragment.startUpdatingRadar();
            }
        }
    }

    private void showCurrentPosition() {
        // EXECUTE TASK EM SEGUNDO PLANO
        new ReverseGeocodeAndShowAddressTask(activity, mapFragment, address).execute(currentLatLng);
        address = null; // usa apenas uma vez
    }

    @Override
    public void showOrigin(final LatLng latlng, final boolean isFirstLocation) {
        if (latlng == null) {
            return;
        }
        if (isMapLoaded) {
            Log.d(TAG, String.format("showOrigin: %s", latlng == null ? "" : latlng.toString()));
            float zoom = map.getCameraPosition().zoom;
            if (isFirstLocation) {
                zoom = getZoomDefault();
            }
            // Clearing destinationMarker lets the idle listener treat later camera moves as origin
            // drags again.
            removeOriginAndDestination();
            mapFragment.originFixedMarkerSetVisible(true);
            updateMapPaddingWithOnlyOrigin();
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, zoom);
            // The animation ends in a camera-idle event, which starts the drag/notify flow unless
            // skipNotifyCenterChange is set.
            map.animateCamera(update);
        } else {
            Log.d(TAG, "showOrigin: mapa não carregado, estabelecendo mapOnLoadCallback");
            mapOnLoadCallback = () -> showOrigin(latlng, isFirstLocation);
        }
    }

    private int getZoomDefault() {
        Integer zoomDefaultConfig = config.getZoomDefault();
        // A null config zoom falls back to 17.
        return (zoomDefaultConfig == null ? ZOOM_DEFAULT : zoomDefaultConfig);
    }

    @Override
    public void showOrigin(LatLng latlng, boolean isFirstLocation, boolean skipAddressUpdate) {
        // The flag is set before the camera moves so that the resulting idle event consumes it and
        // no address lookup follows.
        this.skipNotifyCenterChange = skipAddressUpdate;
        showOrigin(latlng, isFirstLocation);
    }

    private void removeOriginAndDestination() {
        if (originMarker != null) {
            originMarker.remove();
            originMarker = null;
            originLatLng = null;
        }
        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
            destinationLatLng = null;
        }
        if (originToDestinationLine != null) {
            originToDestinationLine.remove();
            originToDestinationLine = null;
        }
    }

    @Override
    public void showOriginAndDestination(LatLng originLatLng, LatLng destinationLatLng) {
        if (originLatLng == null || destinationLatLng == null) {
            return;
        }
        if (isMapLoaded) {
            mapFragment.originFixedMarkerSetVisible(false);
            removeOriginAndDestination();
            originMarker = map.addMarker(new MarkerOptions().position(originLatLng).icon(createOriginBitmap()));
            destinationMarker = map.addMarker(new MarkerOptions().position(destinationLatLng).icon(createDestinationBitmap()));
            // The curve bulge factor is 0.5; see drawCurvedPolyline.
            if (config.showCurvedPolylineInMap()) {
                drawCurvedPolyline(originLatLng, destinationLatLng, 0.5);
            }
            updateMapPaddingWithOriginAndDestination();
            // Sets skipNotifyCenterChange before the fitting animation; the idle listener clears
            // it.
            mapFitContent();
        } else {
            mapOnLoadCallback = () -> showOriginAndDestination(originLatLng, destinationLatLng);
        }
    }

    /**
     * Draws a circular arc through both points. k is the ratio of the arc's height to half the
     * chord. For d=1000m and k=0.5: r=625m, the center lies e=375m from the midpoint, and the arc
     * rises r−e=250m. Since 375²+500²=625², both endpoints lie on the circle.
     */
    private void drawCurvedPolyline(LatLng originLatLng, LatLng destLatLng, double k) {
// Elevação da curva na altura do ponto médio(d/2)
        double d = SphericalUtil.computeDistanceBetween(originLatLng, destLatLng);
// Cálculo do angulo de inclinação do segmente passando por x,
// em relação ao eixo longitudinal
        double h = SphericalUtil.computeHeading(originLatLng, destLatLng);
        LatLng x = SphericalUtil.computeOffset(originLatLng, d * 0.5, h);
        double r = ((d * 0.5) * (k * k + 1)) / (2 * k);
// h2 é o angulo entre a perpendicular h1, no ponto x,
// e o segmento R, que passa pelo centro da circunferência
        double e = (d * 0.5) * (1 - (k * k)) / (2 * k);
        // The circle center is placed 90° clockwise from the travel heading, so the short arc
        // bulges to the other side.
        double h2 = h + 90;
        LatLng c = SphericalUtil.computeOffset(x, e, h2);

        PolylineOptions pOptions = new PolylineOptions();

        float pattern = 20;
        List<PatternItem> patternItem = Arrays.asList(
                new Dash(pattern * 1.5f),
                new Gap(pattern)
        );
// calculando o angulo inicial no somatório do espaçamento dos pontos
// (h + begin1)
        double a1 = SphericalUtil.computeHeading(c, originLatLng);
// calculando o angulo final da circunferência
        double a2 = SphericalUtil.computeHeading(c, destLatLng);
// gerando a listagem de latlngs que formam a circunferencia entre o origin e a origemDestino
        double sweep = a2 - a1;
        // Headings lie in [-180,180), so the raw difference is wrapped to take the short way
        // round. Example: a1=170 and a2=-170 give -340, which wraps to +20.
        if (sweep > 180) {
            sweep -= 360;
        } else if (sweep < -180) {
            sweep += 360;
        }
        double step = sweep / 100;
        // i runs from 0 to 100 inclusive: 101 points, with the first and last on the two
        // endpoints.
        for (int i = 0; i <= 100; i++) {
            pOptions.add(SphericalUtil.computeOffset(c, r, (a1 + (step * i))));
        }

        // The dash pattern is 30 on, 20 off. geodesic is false because the arc points are already
        // computed on the sphere.
        originToDestinationLine = map.addPolyline(pOptions
                .width(10)
                .color(activity.getResources().getColor(R.color.myPrimaryColor))
                .geodesic(false)
                .pattern(patternItem));
    }

    private void mapFitContent() {
        // Marks the coming camera animation as programmatic so it does not count as a user drag.
        skipNotifyCenterChange = true;
        List<LatLng> listLatLng = new ArrayList<>();
        if (originMarker != null) {
            listLatLng.add(originMarker.getPosition());
        }
        if (destinationMarker != null) {
            listLatLng.add(destinationMarker.getPosition());
        }
        // One point centers the map at the default zoom, two are framed by bounds, and none leaves
        // the camera still.
        if (listLatLng.size() == 1) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(listLatLng.get(0), getZoomDefault());
            map.animateCamera(update);
        } else if (listLatLng.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng ponto : listLatLng) {
                builder.include(ponto);
            }
            float scale = mapFragment.getContext().getResources().getDisplayMetrics().density;
            // 45dp margin around the bounds, in pixels.
            int padding = (int) (45 * scale);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            map.animateCamera(update);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void zoomIn() {
        if (map == null) {
            return;
        }
        float zoom = map.getCameraPosition().zoom + 1;
        // Not clamped: at zoom 20.5 the step would give 21.5, so nothing happens. zoomOut has the
        // same rule at 5.
        if (zoom <= 21) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom);
            map.animateCamera(update);
        }
    }

    @Override
    public void zoomOut() {
        if (map == null) {
            return;
        }
        float zoom = map.getCameraPosition().zoom - 1;
        if (zoom >= 5) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, zoom);
            map.animateCamera(update);
        }
    }

    @Override
    public int getZoom() {
        if (map == null) {
            return 0;
        } else {
            // Fractional zoom is truncated, e.g. 16.8 becomes 16.
            return (int) map.getCameraPosition().zoom;
        }
    }

    @Override
    public boolean isMapLoaded() {
        return isMapLoaded;
    }

    @Override
    public void getDataForRadarAndExecute() {
        if (!isMapLoaded) {
            return;
        }
        int zoom = (int) map.getCameraPosition().zoom;
        LatLng center = map.getCameraPosition().target;
        // The radar radius is the distance in meters from the center to the northeast corner of
        // the visible region, which is half the visible diagonal.
        LatLng northeast = map.getProjection().getVisibleRegion().latLngBounds.northeast;
        float[] distanceBetweenTwoPoints = new float[1];
        Location.distanceBetween(center.latitude, center.longitude, northeast.latitude, northeast.longitude, distanceBetweenTwoPoints);
        mapFragment.updateRadarAndScheduleNewExecution(zoom, center.latitude, center.longitude, distanceBetweenTwoPoints[0]);
    }

    /**
     * Parses the list of drivers, removes markers for drivers that are gone, moves the ones still
     * present and adds new ones.
     */
    @Override
    public void showTaxis(String listDriversJson) {
        if (map == null) {
            return;
        }
        try {
            // constrói Map com os novos taxis
            Map<String, JSONObject> taxis = new HashMap<>();
            JSONArray arrayTaxis = new JSONArray(listDriversJson);
            for (int i = 0; i < arrayTaxis.length(); i++) {
                JSONObject taxi = arrayTaxis.getJSONObject(i);
                // If a driver_number appears twice, the later entry replaces the earlier one.
                taxis.put(taxi.getString("driver_number"), taxi);
            }
            // remove os taxis não recebidos no novo radar
            Map<String, Marker> keptTaxiMarkers = new HashMap<>();
            // Removal comes after all parsing, so malformed JSON throws before any marker is
            // touched.
            for (Map.Entry<String, Marker> entry : taxiMarkers.entrySet()) {
                if (!taxis.containsKey(entry.getKey())) {
                    entry.getValue().remove();
                } else {
                    keptTaxiMarkers.put(entry.getKey(), entry.getValue());
                }
            }
            this.taxiMarkers = keptTaxiMarkers;
            // Icons are sized for the current zoom once per call. Existing markers keep the icon
            // they were created with and only move.
            BitmapDescriptor taxiIcon = createVehicleBitmap("ic_taxi.png");
            BitmapDescriptor motorbikeIcon = createVehicleBitmap("ic_motorbike.png");
            for (Map.Entry<String, JSONObject> entry : taxis.entrySet()) {
                String driverNumber = entry.getKey();
                JSONObject taxi = entry.getValue();
                double latitude = taxi.getDouble("taxi_lat");
                double longitude = taxi.getDouble("taxi_lng");
                LatLng newPosition = new LatLng(latitude, longitude);
                if (taxiMarkers.containsKey(driverNumber)) {
                    taxiMarkers.get(driverNumber).setPosition(newPosition);
                } else {
                    Marker newMarker = map.addMarker(new MarkerOptions()
                            .position(newPosition)
                            .icon(taxi.getInt("moto_taxi") == 0 ? taxiIcon : motorbikeIcon));
                    taxiMarkers.put(driverNumber, newMarker);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "erro inesperado", e);
        }
    }

    private BitmapDescriptor createVehicleBitmap(String assetName) throws Exception {
        if (map == null) {
            return null;
        }
        float zoom = map.getCameraPosition().zoom;
        int iconSize = 25;
        // Icon size in dp by zoom: below 12 it is 13, from 12 up to 14 it is 19, and from 14 on it
        // is 25. At zoom 13.5 the icon is 19dp.
        if (zoom < 12) {
            iconSize = 13;
        } else if (zoom >= 12 && zoom < 14) {
            iconSize = 19;
        }
        return createMarkerBitmapFromAssets(iconSize, iconSize, assetName);
    }

    private BitmapDescriptor createOriginBitmap() {
        return createMarkerBitmapFromResources(40, 40, R.drawable.ic_map_marker);
    }

    private BitmapDescriptor createDestinationBitmap() {
        // The destination flag is 52dp wide and 40dp high, unlike the square 40dp origin pin.
        return createMarkerBitmapFromResources(52, 40, R.drawable.ic_flag_centralized);
    }

    private BitmapDescriptor createMarkerBitmapFromResources(int w, int h, int bitmapRef) {
        Bitmap bitmap = BitmapFactory.decodeResource(mapFragment.getContext().getResources(), bitmapRef);
        return scaleMarkerBitmap(w, h, bitmap);
    }
    private BitmapDescriptor createMarkerBitmapFromAssets(int w, int h, String assetName) {
        // try-with-resources closes the asset stream; an IOException is rethrown unchecked and
        // caught by showTaxis.
        try (InputStream in = mapFragment.getActivity().getAssets().open(assetName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return scaleMarkerBitmap(w, h, bitmap);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private BitmapDescriptor scaleMarkerBitmap(int width, int height, Bitmap bitmap) {
        float scale = mapFragment.getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, e.g. 40dp at density 3 gives 120px, with filtering off for the
        // scaling.
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) (width * scale), (int) (height * scale), false));
    }

}
