/*
 * Exercises the flows reached from the map screen and the app's start: drawer items, what the
 * config hides, calling a taxi, config refresh, server messages, a ride already open, the menu
 * report, partners, deep links, push registration and the web map. Sign-in, activity building and
 * waitFor come from MapScreenTest, whose build records each controller so its forgetOrigin can
 * destroy them. The @After here runs that and also clears the dispatch host overrides, so a test
 * aimed at a dead port does not affect the next one. setConfig changes one field of the stored
 * ConfigResponse by its serialized name before the screen that reads it is built.
 */
package br.com.renrabex.taxifonecliente.home;

import static br.com.renrabex.taxifonecliente.home.MapScreenTest.build;
import static br.com.renrabex.taxifonecliente.home.MapScreenTest.openMapAt;
import static br.com.renrabex.taxifonecliente.home.MapScreenTest.signInAt;
import static br.com.renrabex.taxifonecliente.home.MapScreenTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;
import br.com.renrabex.taxifonecliente.view.CallStatusFragment;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.activity.ExternalLinkHandlerActivity;
import br.com.renrabex.taxifonecliente.activity.HistoryListActivity;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.activity.MapActivity;
import br.com.renrabex.taxifonecliente.activity.MenuReportActivity;
import br.com.renrabex.taxifonecliente.activity.PartnerListActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalManageActivity;
import br.com.renrabex.taxifonecliente.activity.SignupActivity;
import br.com.renrabex.taxifonecliente.activity.SplashScreenActivity;
import br.com.renrabex.taxifonecliente.activity.UserAddressListActivity;
import br.com.renrabex.taxifonecliente.androidservice.RegistrationIntentService;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.CallTaxiFragment;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The home jobs reached from the map screen or the start, against the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The application context: deep-link resolution goes through its package manager, and starts
     * made from it, such as the splash a link handler opens, are read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void forgetOriginAndHostOverride() throws Exception {
        // A fresh instance's forgetOrigin destroys every activity built through build and nulls
        // MapFragment's static origin fields.
        new MapScreenTest().forgetOrigin();
        // Null removes the host overrides set by the server-down test, so later tests reach the
        // configured host again.
        Preferences.service.setHostsStringOverride(null);
        Preferences.service.setHostsPortOverride(null);
        Preferences.service.setHostsCurrentHostOverride(null);
    }

    @Test
    public void drawerItemsOpenTheirScreensAsTheConfigSays() {
        MapActivity map = openMapAt(-23.561500, -46.655900);

        assertOpens(map, R.id.meusDadosLayout, SignupActivity.class.getName());
        assertOpens(map, R.id.enderecosFavoritosLayout, UserAddressListActivity.class.getName());
        // Both history items open the same screen and differ only in the cancelAgenda extra: false
        // for the order history, true for cancelling bookings. Each read defaults to the opposite
        // value, so a missing extra fails the check.
        assertEquals(false, assertOpens(map, R.id.historicoDePedidosLayout, HistoryListActivity.class.getName()).getBooleanExtra("cancelAgenda", true));
        assertEquals(true, assertOpens(map, R.id.cancelarAgendamentosLayout, HistoryListActivity.class.getName()).getBooleanExtra("cancelAgenda", false));
        assertOpens(map, R.id.cartoesDeCreditoLayout, CreditCardListActivity.class.getName());
        assertOpens(map, R.id.paypalLayout, PaypalManageActivity.class.getName());
        assertOpens(map, R.id.partnersLayout, PartnerListActivity.class.getName());
        // Share starts an ACTION_SEND intent with no component to compare, so its action is
        // checked instead.
        map.findViewById(R.id.shareLayout).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_SEND, shadowOf(map).getNextStartedActivity().getAction());
        // the settings name no menu report, client site or WhatsApp number
        assertEquals(View.GONE, map.findViewById(R.id.menuReportLayout).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.clientSiteTextView).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.whatsAppTextView).getVisibility());
        // Close finishes the map screen itself instead of starting another.
        map.findViewById(R.id.closeLayout).performClick();
        waitFor(map::isFinishing);
    }

    @Test
    public void drawerHidesWhatTheConfigLeavesOut() {
        // signInAt stops short of building the map, so the config can be edited before the screen
        // first reads it.
        Intent mapIntent = signInAt(-23.561500, -46.655900);
        // no card brands, PayPal Plus or iPag tokens: no cards; no PayPal user; no bookings; a menu report
        setConfig("bandeirasCCred", "");
        setConfig("paypalUser", "");
        setConfig("agenda", "0");
        setConfig("menuReport", "Meu relatório");

        // Built only now, so the drawer is laid out from the edited config.
        MapActivity map = build(MapActivity.class, mapIntent).setup().get();

        assertEquals(View.GONE, map.findViewById(R.id.cartoesDeCreditoLayout).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.paypalLayout).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.cancelarAgendamentosLayout).getVisibility());
        assertEquals("Meu relatório", ((TextView) map.findViewById(R.id.menuReportTextView)).getText().toString());
        // Once the config names a menu report, its item is shown with that title and opens the
        // report screen.
        assertOpens(map, R.id.menuReportLayout, MenuReportActivity.class.getName());
    }

    /**
     * Clicks a drawer item, waits until an activity start is queued, takes it and checks its
     * class. peek is used in the wait because getNextStartedActivity removes the start, which lets
     * the next assertOpens see only its own; the intent is returned for checks on its extras.
     */
    private Intent assertOpens(MapActivity map, int item, String activity) {
        map.findViewById(item).performClick();
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(activity, next.getComponent().getClassName());
        return next;
    }

    @Test
    public void homeScreenShowsTheMapWithoutRideInProgress() {
        // The map intent that signInAt returns is not needed: HomeActivity is built on its own.
        signInAt(-23.561500, -46.655900);

        HomeActivity home = build(HomeActivity.class, null).setup().get();

        // With no ride in progress the fragment tagged "home" is the map.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("home") instanceof MapFragment);
        TextView origin = home.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        assertEquals("Avenida Paulista, 1578", origin.getText().toString());
    }

    @Test
    public void callingFromOutsideTheFareCityAsksTheServerForItsTerms() {
        // A device fix in another city, outside the one the local fare covers.
        MapActivity map = openMapAt(-22.214300, -49.946000);
        TextView origin = map.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        assertEquals("Avenida Sampaio Vidal, 500", origin.getText().toString());

        // For this origin the call first asks the server for terms, which then go to the
        // confirmation as its config.
        map.findViewById(R.id.callTaxiButton).performClick();

        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(CallTaxiActivity.class.getName(), next.getComponent().getClassName());
        // only the server's terms for a non-standard origin go along as the confirmation's config
        assertNotNull(next.getSerializableExtra(CallTaxiFragment.EXTRA_CONFIG));
    }

    @Test
    public void callingFromOutsideTheFareCityWithServerDownShowsUnavailable() {
        MapActivity map = openMapAt(-22.214300, -49.946000);
        TextView origin = map.findViewById(R.id.originTitleTextView);
        waitFor(() -> origin.getText().length() > 0);
        // nothing answers at the dispatch host from now on
        Preferences.service.setHostsStringOverride("localhost");
        Preferences.service.setHostsPortOverride("1");

        map.findViewById(R.id.callTaxiButton).performClick();

        // The checks are chained so the message view is looked up only once a dialog exists and is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && map.getString(R.string.msg_service_unavailable).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // The failure stops the flow: no confirmation screen was started.
        assertEquals(null, shadowOf(map).peekNextStartedActivity());
    }

    @Test
    public void staleConfigIsTrackedThroughCurrentStatus() {
        Intent mapIntent = signInAt(-23.561500, -46.655900);
        ConfigResponse config = Preferences.getConfigResponse();
        // Backdating lastUpdateDate by two minutes leads the map to fetch its status on start; the
        // fetch is seen by the date moving past stale.
        Date stale = new Date(System.currentTimeMillis() - 2 * 60 * 1000);
        config.setLastUpdateDate(stale);
        // A message is planted so that its clearing shows the stored config was replaced by the
        // server's answer.
        config.setMsgClient("velha");
        Preferences.setConfigResponse(config);

        build(MapActivity.class, mapIntent).setup();

        waitFor(() -> Preferences.getConfigResponse().getLastUpdateDate().after(stale));
        // the stand-in's status: no ride in progress, no message
        assertTrue(StringUtils.isNullOrEmpty(Preferences.getConfigResponse().getMsgClient()));
        assertEquals(false, Preferences.getConfigResponse().isTemPedidoEmAndamento());
    }

    @Test
    public void serverMessageOfTheConfigIsShown() {
        Intent mapIntent = signInAt(-23.561500, -46.655900);
        ConfigResponse config = Preferences.getConfigResponse();
        // A message already in the stored config is shown in a dialog as the map starts.
        config.setMsgClient("Aviso da central");
        Preferences.setConfigResponse(config);
        // the device's notification sound, which the message plays
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        build(MapActivity.class, mapIntent).setup();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "Aviso da central".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }

    @Test
    public void rideInProgressOpensTheStatusScreen() {
        Intent mapIntent = signInAt(-23.561500, -46.655900);
        // another user of the stand-in, with an immediate ride open there
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        account.setEmail("passageiro@mail.example");
        account.setMobile("5514900000004");
        PreferencesUtils.setObject("account", account);
        // An immediate cash ride from the Avenida Paulista is placed straight through the service
        // client, before any screen exists.
        CallTaxiRequest ride = new CallTaxiRequest();
        ride.setEmail(account.getEmail());
        ride.setPassword(account.getPassword());
        Address pickup = new Address(new Locale("pt", "BR"));
        pickup.setThoroughfare("Avenida Paulista");
        pickup.setSubThoroughfare("1578");
        pickup.setLatitude(-23.561500);
        pickup.setLongitude(-46.655900);
        ride.setOrigin(pickup);
        RoutePriceValue cash = new RoutePriceValue();
        cash.setType("Dinheiro");
        ride.setPayment(cash);
        ride.setAnswer("yes");
        // A one-slot array lets the anonymous handler hand back either the response or the failure
        // message; either one ends the wait, and the instanceof check then tells success from
        // failure.
        Object[] called = new Object[1];
        TaxifoneServiceClientFactory.create().call(ride, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object result) {
                called[0] = result;
            }

            @Override
            public void onFailure(String message) {
                called[0] = message;
            }
        });
        waitFor(() -> called[0] != null);
        assertTrue(called[0] instanceof CallTaxiResponse);
        ConfigResponse config = Preferences.getConfigResponse();
        // Backdated, as in the stale config test, so the map fetches the current status that
        // reports the open ride.
        config.setLastUpdateDate(new Date(System.currentTimeMillis() - 2 * 60 * 1000));
        Preferences.setConfigResponse(config);

        MapActivity map = build(MapActivity.class, mapIntent).setup().get();

        // the tracker's /currentStatus names the ride: the status screen opens
        waitFor(() -> shadowOf(map).peekNextStartedActivity() != null);
        assertEquals(CallStatusActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // The fetched status also marks a ride in progress in the stored config.
        assertTrue(Preferences.getConfigResponse().isTemPedidoEmAndamento());
        // and the home screen opens on it instead of the map
        HomeActivity home = build(HomeActivity.class, null).setup().get();
        // With that flag set, the home screen shows the fragment tagged "call_status" instead of
        // the map.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("call_status") instanceof CallStatusFragment);
    }

    @Test
    public void menuReportShowsTheServersReport() {
        signInAt(-23.561500, -46.655900);
        // The config's menuReport supplies the screen title; the body comes from the server and
        // begins with the account's name and email.
        setConfig("menuReport", "Meu relatório");

        MenuReportActivity report = build(MenuReportActivity.class, null).setup().get();

        assertEquals("Meu relatório", report.getTitle().toString());
        TextView message = report.findViewById(R.id.messageTextView);
        waitFor(() -> message.getText().length() > 0);
        assertTrue(message.getText().toString().startsWith("Relatório de Cliente Exemplo (cliente@mail.example)"));
    }

    @Test
    public void partnersAreListedByTheChosenState() {
        signInAt(-23.561500, -46.655900);
        PartnerListActivity partners = build(PartnerListActivity.class, null).setup().get();
        Spinner states = partners.findViewById(R.id.stateSpinner);
        ListView list = partners.findViewById(R.id.listView);

        // config: two partners in SP, one in MG; the states are sorted by name after "Selecione"
        assertEquals(3, states.getCount());
        // With "Selecione" at index 0 and the states sorted by name, MG is 1 and SP is 2, so index
        // 2 lists the two SP partners.
        states.setSelection(2);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The placeholder selection clears the list and shows the empty-state text.
        states.setSelection(0);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, partners.findViewById(R.id.noItemFoundTextView).getVisibility());
    }

    @Test
    public void deepLinkOpensTheMapWithItsPickupAndDropOff() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "taxifone://corrida?pickup_lat=-23.561500&pickup_lng=-46.655900&dropoff_lat=-23.746500&dropoff_lng=-46.577700"));
        // The manifest routes the link to ExternalLinkHandlerActivity.
        assertEquals(ExternalLinkHandlerActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        link.setClassName(app, ExternalLinkHandlerActivity.class.getName());
        build(ExternalLinkHandlerActivity.class, link).setup();
        // The handler passes the link on to the splash, started from the application context, so
        // it is read from the app's shadow.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The device fix here is the one MapScreenTest snaps to "Ponto 1", yet the pickup shown is
        // the link's Avenida Paulista point, so the link's pickup takes precedence over the
        // device.
        MapActivity map = openMapAt(-23.529870, -46.663800);

        TextView destination = map.findViewById(R.id.destinationTitleTextView);
        waitFor(() -> destination.getText().length() > 0);
        assertEquals("Rua Destino Exemplo, 200", destination.getText().toString());
        assertEquals("Avenida Paulista, 1578", ((TextView) map.findViewById(R.id.originTitleTextView)).getText().toString());
        // priced as a chosen destination: the config's fares over the straight-line route
        TextView price = map.findViewById(R.id.priceTextView);
        waitFor(() -> price.getText().toString().startsWith("R$"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.estimationLayout).getVisibility());
        // a local price has no price type label to append
        assertEquals("Valor estimado (5% de desconto)", ((TextView) map.findViewById(R.id.priceTitleTextView)).getText().toString());
    }

    @Test
    public void badDeepLinkShowsItsMessageAndOpensNothing() {
        // Non-numeric coordinates make the handler show its error toast, start nothing and finish.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taxifone://corrida?pickup_lat=abc&pickup_lng=x&dropoff_lat=1&dropoff_lng=2"));
        link.setClassName(app, ExternalLinkHandlerActivity.class.getName());

        ExternalLinkHandlerActivity handler = build(ExternalLinkHandlerActivity.class, link).setup().get();

        assertEquals(app.getString(R.string.link_error_open_app), ShadowToast.getTextOfLatestToast());
        // Nothing was started from the application: no splash.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void deepLinkWithABareParameterShowsItsMessageAndOpensNothing() {
        // pickup_lat appears with no value at all, which is handled like an unreadable one.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "taxifone://corrida?pickup_lat&pickup_lng=-46.655900&dropoff_lat=-23.746500&dropoff_lng=-46.577700"));
        link.setClassName(app, ExternalLinkHandlerActivity.class.getName());

        ExternalLinkHandlerActivity handler = build(ExternalLinkHandlerActivity.class, link).setup().get();

        assertEquals(app.getString(R.string.link_error_open_app), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void callTaxiLinkOpensTheMapWithItsPlaces() {
        // The start and end coordinates are JSON strings, while the estimates, distance and time
        // are numbers.
        String json = "{\"startLatitude\":\"-23.561500\",\"startLongitude\":\"-46.655900\",\"startPlace\":\"Hotel Exemplo\","
                + "\"endLatitude\":\"-23.746500\",\"endLongitude\":\"-46.577700\",\"endPlace\":\"Rua Destino Exemplo\","
                + "\"estimateMin\":20.0,\"estimateMax\":30.0,\"distance\":25.0,\"timeInSeconds\":1800}";
        // Uri.encode keeps the JSON whole inside the query; unlike the corrida link, this one
        // resolves straight to the splash.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("taxifone://chamar?json=" + Uri.encode(json)));
        assertEquals(SplashScreenActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        link.setClassName(app, SplashScreenActivity.class.getName());
        build(SplashScreenActivity.class, link).setup();

        // The device fix is away from the link's start, so the origin shown later can only have
        // come from the link.
        Intent mapIntent = signInAt(-23.550600, -46.633400);
        // With "range" the price shows the link's minimum and maximum, 20.0 and 30.0, as "R$ 20.00
        // - R$ 30.00".
        setConfig("rideCost", "range");
        MapActivity map = build(MapActivity.class, mapIntent).setup().get();

        TextView destination = map.findViewById(R.id.destinationTitleTextView);
        waitFor(() -> destination.getText().length() > 0);
        assertEquals("Rua Destino Exemplo", destination.getText().toString());
        // the link's own estimate, as a range
        TextView price = map.findViewById(R.id.priceTextView);
        waitFor(() -> price.getText().length() > 0);
        assertEquals("R$ 20.00 - R$ 30.00", price.getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.estimationLayout).getVisibility());
        // calling goes on to the confirmation with the link's ride and its route price
        map.findViewById(R.id.callTaxiButton).performClick();
        Intent[] confirmation = new Intent[1];
        // Started activities are taken from the application one by one until the first
        // CallTaxiActivity; other starts may be queued ahead of it, and each call removes the one
        // it returns.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && CallTaxiActivity.class.getName().equals(next.getComponent().getClassName())) {
                confirmation[0] = next;
            }
            return confirmation[0] != null;
        });
        assertNotNull(confirmation[0].getSerializableExtra(CallTaxiFragment.EXTRA_CALL_TAXI_LINK_DATA));
        assertNotNull(((CallTaxiRequest) confirmation[0].getSerializableExtra(CallTaxiFragment.EXTRA_REQUEST)).getRouteCarType());
        // the link's place names win over the device location (the first origin change is skipped)
        TextView origin = map.findViewById(R.id.originTitleTextView);
        TextView eta = map.findViewById(R.id.etaMinsTextView);
        // An ETA of the form "N min" means the map has finished with the origin, and it still
        // shows the link's place name, not the device's address.
        waitFor(() -> eta.getText().toString().matches("\\d+ min"));
        assertEquals("Hotel Exemplo", origin.getText().toString());
    }

    @Test
    public void startRegistersForPushAndSignInSendsTheToken() {
        // Starting the splash queues the push registration service.
        build(SplashScreenActivity.class, null).setup();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());

        // The service is not run by the queued start, so it is built and started by hand with the
        // same intent.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().get().onStart(service, 1);

        waitFor(() -> !RegistrationIntentService.getRegistrationToken(app).isEmpty());
        // Registration stores a token, read through getRegistrationToken, that ends in this fixed
        // suffix.
        assertTrue(RegistrationIntentService.getRegistrationToken(app).endsWith(":GCM-000000000000"));
    }

    @Test
    public void webMapTypeLoadsItsPage() {
        Intent mapIntent = signInAt(-23.561500, -46.655900);
        // Map type "google" replaces the native map with a WebView page from the app's assets;
        // anything after "#" in the loaded URL is cut off before comparing.
        setConfig("mapType", "google");

        MapActivity map = build(MapActivity.class, mapIntent).setup().get();

        WebView web = map.findViewById(R.id.mapWebView);
        assertEquals("file:///android_asset/selecionar_endereco_google.html", shadowOf(web).getLastLoadedUrl().split("#")[0]);
    }

    /**
     * Serializes the stored config to a JSON tree, sets one property as a string and deserializes
     * it back, so a test can change any field by its serialized name. A name matching no field is
     * ignored by Gson and leaves the config unchanged.
     */
    private static void setConfig(String field, String value) {
        Gson gson = new Gson();
        JsonObject json = gson.toJsonTree(Preferences.getConfigResponse()).getAsJsonObject();
        json.addProperty(field, value);
        Preferences.setConfigResponse(gson.fromJson(json, ConfigResponse.class));
    }
}
