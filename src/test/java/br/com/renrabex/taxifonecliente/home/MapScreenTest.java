package br.com.renrabex.taxifonecliente.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map screen from the start (signed in with the demo account), against the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /** The map screen keeps its origin in static fields, which outlive one test in this JVM. */
    @After
    public void forgetOrigin() throws Exception {
        closeOpened();
        for (String name : new String[] {"origin", "lastLatLng"}) {
            Field field = MapFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void signedInStartOpensMapWithPickupAddressOfDeviceLocation() {
        MapActivity map = openMapAt(-23.561500, -46.655900);

        TextView origin = map.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        assertEquals("Avenida Paulista, 1578", origin.getText().toString());
        assertEquals("1578", MapFragment.getOrigin().getSubThoroughfare());
        // the radar ran for the shown point: the stand-in's taxi 101 stands some 80 m away
        TextView eta = map.findViewById(R.id.etaMinsTextView);
        waitFor(() -> eta.getText().toString().equals("1 min"));
    }

    @Test
    public void radarEtaFollowsTheNearestTaxiAndNoneInRangeShowsNone() {
        // the stand-in's nearest taxi stands some 230 m from Praça da Sé: farther than at the Avenida Paulista
        MapActivity map = openMapAt(-23.550520, -46.633308);
        TextView eta = map.findViewById(R.id.etaMinsTextView);
        waitFor(() -> eta.getText().toString().equals("2 min"));

        // dragged to Belo Horizonte, where no taxi stands within the map's radius
        Fragment home = map.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map_conteiner)).getMapAsync(m -> googleMap[0] = m);
        googleMap[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-19.932000, -43.938000), googleMap[0].getCameraPosition().zoom));
        waitFor(() -> eta.getText().toString().equals("? min"));
    }

    @Test
    public void zoomButtonsAndDraggingTheMapMoveThePickup() {
        MapActivity map = openMapAt(-23.561500, -46.655900);
        TextView origin = map.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        Fragment home = map.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map_conteiner)).getMapAsync(m -> googleMap[0] = m);
        float zoom = googleMap[0].getCameraPosition().zoom;

        map.findViewById(R.id.zoomInButton).performClick();
        assertEquals(zoom + 1, googleMap[0].getCameraPosition().zoom, 0);
        map.findViewById(R.id.zoomOutButton).performClick();
        assertEquals(zoom, googleMap[0].getCameraPosition().zoom, 0);

        // a drag ends with the camera on another point: its address becomes the pickup
        googleMap[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-23.550520, -46.633308), zoom));
        waitFor(() -> origin.getText().toString().startsWith("Praça da Sé"));
        assertEquals(-23.550520, MapFragment.getOrigin().getLatitude(), 0.0001);

        // "my location" takes the pickup back to the device
        map.findViewById(R.id.myLocationImageButton).performClick();
        waitFor(() -> origin.getText().toString().equals("Avenida Paulista, 1578"));
    }

    @Test
    public void legacyLocationApiGivesThePickupToo() {
        MapActivity map = build(LegacyLocationMapActivity.class, signInAt(-23.561500, -46.655900)).setup().get();

        TextView origin = map.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        assertEquals("Avenida Paulista, 1578", origin.getText().toString());
    }

    /** The map screen of a build whose R.bool.use_legacy_location_api is true: LocationManager's fixes instead of the fused provider. */
    public static class LegacyLocationMapActivity extends MapActivity {
        private Resources legacy;

        @Override
        public Resources getResources() {
            if (legacy == null) {
                legacy = withTrue(super.getResources(), R.bool.use_legacy_location_api);
            }
            return legacy;
        }
    }

    /** These resources, but with the boolean resource boolId true, as a build that sets it. */
    public static Resources withTrue(Resources base, int boolId) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == boolId || super.getBoolean(id);
            }
        };
    }

    @Test
    public void locationNextToPointOfInterestSnapsPickupToIt() {
        MapActivity map = openMapAt(-23.529870, -46.663800);

        TextView origin = map.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        // the config's "Ponto 1" lies a few metres away
        assertEquals("Ponto 1", origin.getText().toString());
    }

    @Test
    public void locationOffAsksToTurnItOnAndNoFixLeavesPickupEmpty() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        MapActivity map = build(MapActivity.class, signInAt(-23.561500, -46.655900)).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(map.getString(R.string.enable_gps), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.originHintTextView).getVisibility());
    }

    @Test
    public void radarTimerOffStopsRadar() {
        Intent intent = signInAt(-23.561500, -46.655900);
        ConfigResponse config = Preferences.getConfigResponse();
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(config).getAsJsonObject();
        json.addProperty("radarTimer", "0");
        Preferences.setConfigResponse(gson.fromJson(json, ConfigResponse.class));

        MapActivity map = build(MapActivity.class, intent).setup().get();

        TextView origin = map.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        // no radar pass: the ETA keeps its first label
        assertEquals("Embarque", ((TextView) map.findViewById(R.id.etaMinsTextView)).getText().toString());
    }

    /** The screens the tests opened, closed after each test so that no config tracking of theirs runs on into the next. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static <A extends Activity> ActivityController<A> build(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller;
    }

    private static void closeOpened() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    /** Signs in through the splash with the demo account, then opens the screen it asks for at the given fix. */
    static MapActivity openMapAt(double lat, double lng) {
        return build(MapActivity.class, signInAt(lat, lng)).setup().get();
    }

    /** Signs in through the splash with the demo account at the given fix; returns the map screen's intent. */
    static Intent signInAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        LoginRequest account = new LoginRequest();
        account.setEmail("cliente@mail.example");
        account.setPassword(AuthenticationService.createPasswordHash("1234"));
        PreferencesUtils.setObject("account", account);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setLocation(lat, lng);

        build(SplashScreenActivity.class, null).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MapActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    public static void setLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // the looper's clock at half the wall clock's pace: the map manager debounces drags by the
            // wall clock against the looper's delays, as on a device where both go together
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
