package br.com.renrabex.taxifonecliente.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The ride status screen as the ride confirmation opens it, polling the stand-in dispatch server of stubs/
 * for a ride called there: its statuses, cancelling and rating.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStatusTest {

    @Before
    public void signedIn() throws Exception {
        Preferences.service.setHostsString("localhost");
        Preferences.service.setHostsPort("8887");
        LoginRequest account = new LoginRequest();
        account.setEmail("cliente@mail.example");
        account.setPassword(AuthenticationService.createPasswordHash("1234"));
        account.setName("Cliente Exemplo");
        account.setMobile("5514900000000");
        PreferencesUtils.setObject("account", account);
        ConfigResponse config = TaxifoneServiceClientFactory.create().configSync(new ConfigRequest());
        new ConfigService().saveConfig(config);
        Preferences.setLastPaymentTypeParticular("Dinheiro");
    }

    @Test
    public void rideMovesThroughItsStatusesAndIsRated() {
        Activity screen = callRide();
        List<String> titles = new ArrayList<>();
        Dialog rating = waitFor(() -> {
            String title = screen.getTitle().toString();
            if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) {
                titles.add(title);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ratingItensLinearLayout) != null ? dialog : null;
        });
        // the first poll runs as the screen opens: open, on its way (twice: then started), to rate
        assertEquals(List.of(screen.getString(R.string.locating_vehicle),
                screen.getString(R.string.vehicle_on_the_way), screen.getString(R.string.rate)), titles);
        assertTrue(((TextView) screen.findViewById(R.id.prefixTextView)).getText().toString().startsWith("7"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prefixLayout).getVisibility());

        // nothing rated and no skip: not sent
        ((android.app.AlertDialog) rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(screen.getString(R.string.rate_an_item_or_check_the_do_not_rate_now_option), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());

        // the rate button of the screen opens it again; with no items in the config only the skip is left
        screen.findViewById(R.id.multipleRatingButton).performClick();
        pump();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != rating && again.isShowing());
        again.findViewById(R.id.skipRatingCheckBox).performClick();
        ((android.app.AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.isFinishing() ? Boolean.TRUE : null);
        assertEquals(screen.getString(R.string.rating_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openRideIsCancelledWithAReason() {
        Activity screen = callRide();
        waitFor(() -> screen.findViewById(R.id.layout_cancel).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        screen.findViewById(R.id.buttonCancel).performClick();
        pump();
        android.app.AlertDialog reasons = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        reasons.getListView().performItemClick(null, 0, 0);
        waitFor(() -> screen.isFinishing() ? Boolean.TRUE : null);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Pedido \\d+ cancelado\\."));
    }

    /** Calls an immediate ride on the confirmation screen and opens the status screen it asks for. */
    private static Activity callRide() {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setDriverLanguage("Inglês");
        CallTaxiActivity.show(request, origin(), null, null, null, RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity confirmation = Robolectric.buildActivity(CallTaxiActivity.class, intent).setup().get();
        pump();
        confirmation.findViewById(R.id.btnNext).performClick();
        pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent next = waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView message = dialog.findViewById(android.R.id.message);
                if (message != null && message.getText().toString().startsWith("Você já tem o pedido")) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            }
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        });
        assertEquals(CallStatusActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CallStatusActivity.class, next).setup().get();
    }

    private static android.location.Address origin() {
        android.location.Address address = new android.location.Address(new Locale("pt", "BR"));
        address.setThoroughfare("Rua Exemplo");
        address.setSubThoroughfare("100");
        address.setSubLocality("Centro");
        address.setSubAdminArea("São Paulo");
        address.setAdminArea("SP");
        address.setLatitude(-23.5299);
        address.setLongitude(-46.6638);
        return address;
    }

    private static <T> T waitFor(Supplier<T> condition) {
        for (int i = 0; i < 600; i++) {
            T value = condition.get();
            if (value != null) {
                return value;
            }
            pump();
        }
        throw new AssertionError("nothing came");
    }

    private static void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
