/*
 * Checks both forms of the ride preferences screen under Robolectric, after the shared passenger
 * sign-in. The first test follows the intent the ride screen starts for result and picks the
 * second entry of two spinners. It then passes the result back and reads the summary the ride
 * screen builds. The second test first runs a remote ride-cost calculation to get the server's car
 * types and puts the first one on a request. It gives that request straight to the route form,
 * whose option views come from that car type.
 */
package br.com.renrabex.taxifonecliente;

import static br.com.renrabex.taxifonecliente.CallTaxiTest.click;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.open;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.origin;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.pump;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.activity.CallTaxiPreferencesActivity;
import br.com.renrabex.taxifonecliente.activity.RouteCallTaxiPreferencesActivity;
import br.com.renrabex.taxifonecliente.asyncTask.CalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.RemoteCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.view.PreferenceSpinnerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ride preferences: the config's options (old form) and the chosen car type's options (route form). */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiPreferencesTest {

    @Before
    public void signedIn() throws Exception {
        // The passenger sign-in saves the config whose options the first test's spinners list.
        new CallTaxiTest().signedIn();
    }

    @Test
    public void configOptionsChosenOnPreferencesScreenReachTheRequest() {
        // A fresh request with no driver language is passed, so the language in the summary can
        // only come from the preferences screen.
        Activity screen = open(new CallTaxiRequest(), origin("Rua Exemplo", "100", "São Paulo"), null);
        click(screen, R.id.preferencesLayout);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CallTaxiPreferencesActivity.class.getName(), asked.getComponent().getClassName());

        Activity preferences = Robolectric.buildActivity(CallTaxiPreferencesActivity.class, asked).setup().get();
        Spinner language = preferences.findViewById(R.id.driverLanguageSpinner);
        // Index 1 is the second entry of each spinner; these two picks give the summary asserted
        // at the end.
        language.setSelection(1);
        Spinner carType = preferences.findViewById(R.id.carTypeSpinner);
        carType.setSelection(1);
        click(preferences, R.id.okButton);
        // Pressing OK sets the result and finishes the screen. The result is then handed back by
        // hand, because Robolectric does not deliver it to the caller itself.
        assertTrue(preferences.isFinishing());
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(preferences).getResultIntent());
        pump();

        TextView description = screen.findViewById(R.id.preferencesDescriptionTextView);
        // The summary lists the car type before the language, separated by a comma.
        assertEquals("B, Inglês", description.getText().toString());
    }

    @Test
    public void carTypeOptionsAreOfferedAndSavedAsPreferences() {
        // The task reports through a callback, so the AtomicReference holds the finished task
        // until waitFor sees it as non-null.
        AtomicReference<CalculateRideCostAsyncTask> done = new AtomicReference<>();
        CallTaxiRequest request = new CallTaxiRequest();
        // The estimate dialog is switched off, because only the route data the task gathers is
        // needed here.
        new RemoteCalculateRideCostAsyncTask(RuntimeEnvironment.getApplication(), Preferences.getConfigResponse())
                .setCallTaxiRequest(request)
                .setOriginAddress(origin("Rua Exemplo", "100", "São Paulo"))
                .setDestination(new LatLng(-23.5614, -46.6559))
                .setShowEstimationDialog(false)
                .setOnSuccess(done::set)
                .execute();
        // The route's first car type is put on the request as if the user had picked it.
        request.setRouteCarType(waitFor(done::get).getRouteData().getCarTypes().get(0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteCallTaxiPreferencesActivity.class)
                .putExtra(RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST, request);
        Activity preferences = Robolectric.buildActivity(RouteCallTaxiPreferencesActivity.class, intent).setup().get();
        // The options are PreferenceSpinnerView children of the container, and the first child is
        // expected to be the driver language.
        PreferenceSpinnerView language = (PreferenceSpinnerView) ((android.view.ViewGroup) preferences.findViewById(R.id.containerLinearLayout)).getChildAt(0);
        assertEquals("driver_language", language.getKey());
        // The value set here is read back from the returned request under the same key.
        language.setValue("Espanhol");
        click(preferences, R.id.okButton);

        CallTaxiRequest saved = (CallTaxiRequest) shadowOf(preferences).getResultIntent()
                .getSerializableExtra(RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST);
        assertEquals("Espanhol", saved.getPreference("driver_language"));
    }
}
