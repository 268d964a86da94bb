/*
 * Checks the ride price estimate both on the confirmation screen, opened through
 * CallTaxiTest.open, and through CalculateRideCostAsyncTask subclasses run directly. Local tasks
 * price the route from the config's fares, or from a fare lookup for another city. Remote tasks
 * read car types, prices and coupon validity from the route reply. Each task is configured with
 * chained setters and then execute(); its onSuccess callback stores the finished task in an
 * AtomicReference, and waitFor polls that reference until it is non-null, so assertions only run
 * after completion. Before each test, CallTaxiTest.signedIn stores the config and a signed-in user
 * in Preferences, which the tasks and screens read.
 */
package br.com.renrabex.taxifonecliente;

import static br.com.renrabex.taxifonecliente.CallTaxiTest.open;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.origin;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renrabex.taxifonecliente.adapter.CarTypesAdapter;
import br.com.renrabex.taxifonecliente.asyncTask.CalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.LocalCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.RemoteCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The price estimate: on the confirmation screen, and the local and remote tasks MapFragment runs, against
 * the stand-ins (directions, fare lookup, /route).
 */
@RunWith(RobolectricTestRunner.class)
public class PriceEstimateTest {

    /**
     * The destination shared by every task and by the Address given to the confirmation screen, so
     * all estimates are priced to the same point.
     */
    private static final LatLng DESTINATION = new LatLng(-23.5614, -46.6559);

    @Before
    public void signedIn() throws Exception {
        // Reuses CallTaxiTest's setup so the config and the session it stores in Preferences are
        // present for every test here.
        new CallTaxiTest().signedIn();
    }

    @Test
    public void confirmationScreenShowsTheEstimateForTheDestination() {
        Address destination = origin("Avenida Paulista", "1000", "São Paulo");
        // origin() builds the Address; its coordinates are set afterwards so the screen has a
        // point to route to.
        destination.setLatitude(DESTINATION.latitude);
        destination.setLongitude(DESTINATION.longitude);

        Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), destination);
        TextView price = screen.findViewById(R.id.priceDescriptionTextView);
        // waitFor stops once the lambda returns non-null, so the ternary maps a visible price view
        // to the view and anything else to null.
        waitFor(() -> price.getVisibility() == View.VISIBLE ? price : null);

        assertTrue(price.getText().toString(), price.getText().toString().contains("R$"));
        // a payment named in the config has no tip option; the fare band is shown
        assertEquals(View.GONE, screen.findViewById(R.id.tipLayout).getVisibility());
        TextView band = screen.findViewById(R.id.priceTypeTextView);
        assertEquals(View.VISIBLE, band.getVisibility());
        assertTrue(band.getText().toString().startsWith("Bandeira"));
    }

    @Test
    public void localEstimateTakesFaresOfOtherCitiesFromTheLookup() {
        // Both tasks share the destination: São Paulo is the config's city, while Campinas needs
        // the fare lookup.
        CalculateRideCostAsyncTask configCity = runLocal(origin("Rua Exemplo", "100", "São Paulo"));
        CalculateRideCostAsyncTask otherCity = runLocal(origin("Rua Barão de Jaguara", "10", "Campinas"));

        // The config's own city needs no lookup, so no lookup reply is kept. For Campinas, the
        // lookup's start fare of 4.5 is used.
        assertNull(configCity.getValorBandeiradaResponse());
        assertEquals(4.5, otherCity.getValorBandeiradaResponse().getValorBandeirada(), 0.001);
        // same route, Campinas' fares are higher than the config's
        assertEquals(configCity.getDistanceAndTime().distanceInKm, otherCity.getDistanceAndTime().distanceInKm, 0.001);
        assertTrue(otherCity.getPrice().getValue().doubleValue() > configCity.getPrice().getValue().doubleValue());
        // the lookup holds no motorcycle band 2 rate, so the config's stays
        assertEquals(2.0, otherCity.getMotorcycleCalculator().getPriceKmB2(), 0.001);
    }

    @Test
    public void cityTheLookupDoesNotKnowIsPricedWithConfigFaresAfterAWarning() {
        // A real Activity is used instead of the Application because this task is asked to show
        // dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        new LocalCalculateRideCostAsyncTask(activity, Preferences.getConfigResponse())
                .setCallTaxiRequest(new CallTaxiRequest())
                .setOriginAddress(origin("Rua Um", "1", "Vila Desconhecida"))
                .setDestination(DESTINATION)
                .setShowEstimationDialog(true)
                .setShowCityWithoutValuesDialog(true)
                .setOnSuccess(done::set)
                .execute();
        CalculateRideCostAsyncTask task = waitFor(done::get);

        // The lookup marks the unknown city as an error. The warning dialog comes first, and only
        // after it is confirmed does the estimate dialog, beginning "Trajeto:", appear.
        assertTrue(task.getValorBandeiradaResponse().isErro());
        assertTrue(CallTaxiTest.text(CallTaxiTest.dialog()).startsWith("Não possuímos valores exatos para a cidade Vila Desconhecida"));
        CallTaxiTest.confirm(CallTaxiTest.dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(CallTaxiTest.text(CallTaxiTest.dialog()).startsWith("Trajeto:"));
    }

    @Test
    public void remoteEstimateReadsCarTypesPricesAndCouponFromRoute() {
        ConfigResponse config = Preferences.getConfigResponse();
        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        // The application context is enough here because the estimate dialog is turned off.
        new RemoteCalculateRideCostAsyncTask(RuntimeEnvironment.getApplication(), config)
                .setCallTaxiRequest(new CallTaxiRequest())
                .setOriginAddress(origin("Rua Exemplo", "100", "São Paulo"))
                .setDestination(DESTINATION)
                .setCoupon("bemvindo")
                .setShowEstimationDialog(false)
                .setOnSuccess(done::set)
                .execute();
        RouteData route = waitFor(done::get).getRouteData();

        // The route reply lists three car types, with "A" first.
        assertEquals(3, route.getCarTypes().size());
        RouteCarType first = route.getCarTypes().get(0);
        assertEquals("A", first.getType());
        assertEquals(Boolean.TRUE, route.getCouponValid());
        // particular prices carry the coupon's 10 %, company ones none
        double particular = first.getPrice().getValues("particular").get(0).getPrice().doubleValue();
        double withCoupon = first.getPrice().getValues("particular").get(0).getPriceWithDiscount().doubleValue();
        // The discounted particular price is 90% of the base but never below 8. For example, 20
        // gives 18, and 8.5 gives max(7.65, 8) = 8. The 0.011 tolerance allows for rounding to
        // cents.
        assertEquals(Math.max(particular * 0.9, 8.0), withCoupon, 0.011);
        // The company ("empresa") list of the first car type holds five price values.
        assertEquals(5, first.getPrice().getValues("empresa").size());
    }

    @Test
    public void carTypesListShowsEachTypesPriceAndSelectsTheTappedOne() {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setRequestType("particular");
        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        new RemoteCalculateRideCostAsyncTask(RuntimeEnvironment.getApplication(), Preferences.getConfigResponse())
                .setCallTaxiRequest(request)
                .setOriginAddress(origin("Rua Exemplo", "100", "São Paulo"))
                .setDestination(DESTINATION)
                .setShowEstimationDialog(false)
                .setOnSuccess(done::set)
                .execute();
        request.setRouteData(waitFor(done::get).getRouteData());
        // The first car type is selected so the adapter has a current selection to start from.
        request.setRouteCarType(request.getRouteData().getCarTypes().get(0));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        activity.setContentView(list);
        list.setAdapter(new CarTypesAdapter(activity, request, list));
        // A RecyclerView creates its child views only after measure and layout. A width of 2000
        // pixels in a horizontal layout gives room for all three items, so getChildCount returns
        // 3.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 800);

        assertEquals(3, list.getChildCount());
        // Child index 2 is the third car type, which is expected to be the motorcycle one.
        CarTypesAdapter.ViewHolder moto = (CarTypesAdapter.ViewHolder) list.getChildViewHolder(list.getChildAt(2));
        assertEquals("Moto-Táxi", moto.titleTextView.getText().toString());
        assertTrue(moto.priceTextView.getText().toString().startsWith("R$"));
        assertTrue(moto.priceTitleTextView.getText().toString().startsWith("Valor"));
        // Tapping the item's content layout replaces the request's car type in place, which the
        // next line reads back as "moto".
        moto.contentLayout.performClick();
        assertEquals("moto", request.getRouteCarType().getType());
    }

    @Test
    public void remotePricesOnConfirmationTakeDiscountSwitchAndCoupon() throws Exception {
        // the config of a company whose prices come from /route
        ConfigResponse config = Preferences.getConfigResponse();
        // remoteRouteCalc is set through reflection, and the config is written back to
        // Preferences, so the confirmation screen that reads it prices through the route reply.
        java.lang.reflect.Field remote = ConfigResponse.class.getDeclaredField("remoteRouteCalc");
        remote.setAccessible(true);
        remote.set(config, "1");
        Preferences.setConfigResponse(config);
        Address origin = origin("Rua Exemplo", "100", "São Paulo");
        Address destination = origin("Avenida Paulista", "1000", "São Paulo");
        destination.setLatitude(DESTINATION.latitude);
        destination.setLongitude(DESTINATION.longitude);
        // as MapFragment leaves the request: the route and its first car type; cash paid last time
        CallTaxiRequest request = new CallTaxiRequest();
        request.setDriverLanguage("Inglês");
        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        new RemoteCalculateRideCostAsyncTask(RuntimeEnvironment.getApplication(), config)
                .setCallTaxiRequest(request).setOriginAddress(origin).setDestination(DESTINATION)
                .setShowEstimationDialog(false).setOnSuccess(done::set).execute();
        request.setRouteData(waitFor(done::get).getRouteData());
        request.setRouteCarType(request.getRouteData().getCarTypes().get(0));
        // The first particular price value is stored as the last payment type, matching the cash
        // payment the comment above describes.
        Preferences.setLastRoutePaymentTypeParticular(request.getRouteCarType().getPrice().getValues("particular").get(0));

        Activity screen = open(request, origin, destination);
        TextView price = screen.findViewById(R.id.priceDescriptionTextView);
        waitFor(() -> price.getVisibility() == View.VISIBLE ? price : null);
        // Discount is off at first, so the price text reads "sem desconto" while the discount row
        // is offered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.discountLayout).getVisibility());
        assertTrue(price.getText().toString(), price.getText().toString().contains("sem desconto"));

        ((android.widget.Switch) screen.findViewById(R.id.discountSwitch)).setChecked(true);
        // Turning the switch on opens a dialog. Confirming it with the positive button applies the
        // discount, and the price text then shows "5% de desconto".
        CallTaxiTest.confirm(CallTaxiTest.dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> price.getText().toString().contains("5% de desconto") ? price : null);

        ((android.widget.EditText) screen.findViewById(R.id.couponEditText)).setText("BEMVINDO");
        // The coupon is typed in capitals while the remote test sent it in lower case; the applied
        // text reports the coupon's 10%.
        CallTaxiTest.click(screen, R.id.couponApplyButton);
        TextView applied = screen.findViewById(R.id.couponAppliedTextView);
        waitFor(() -> applied.getVisibility() == View.VISIBLE ? applied : null);
        assertEquals("Cupom aplicado: 10% de desconto.", applied.getText().toString());
    }

    /**
     * Runs a local estimate for the given origin with both dialogs off, so the Application context
     * is enough. It waits for the callback and requires a price before returning the finished
     * task.
     */
    private static CalculateRideCostAsyncTask runLocal(Address origin) {
        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        new LocalCalculateRideCostAsyncTask(RuntimeEnvironment.getApplication(), Preferences.getConfigResponse())
                .setCallTaxiRequest(new CallTaxiRequest())
                .setOriginAddress(origin)
                .setDestination(DESTINATION)
                .setShowEstimationDialog(false)
                .setShowCityWithoutValuesDialog(false)
                .setOnSuccess(done::set)
                .execute();
        CalculateRideCostAsyncTask task = waitFor(done::get);
        assertNotNull(task.getPrice());
        return task;
    }
}
