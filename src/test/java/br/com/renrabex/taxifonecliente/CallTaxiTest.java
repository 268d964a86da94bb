/*
 * Tests the ride confirmation screen against the dispatch server at localhost:8887 and holds the
 * helpers the other ride tests import. Every test signs in first: it saves an account, then
 * fetches and stores the server's config. A test opens the screen through CallTaxiActivity.show,
 * clicks views and answers the latest dialog. It then polls with waitFor until the server's answer
 * shows up as a dialog, a started activity or a database row. Nothing moves on its own. pump
 * advances the main looper by 100 ms and sleeps briefly so background work can finish, and every
 * helper that acts on the screen pumps afterwards.
 */
package br.com.renrabex.taxifonecliente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.time.Duration;
import java.util.Calendar;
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
 * The ride confirmation screen and the call, as MapFragment opens it (CallTaxiActivity.show), against the
 * stand-in dispatch server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiTest {

    /**
     * Public so that the other ride test classes can run the same sign-in from their own setup.
     */
    @Before
    public void signedIn() throws Exception {
        signInPassenger();
    }

    /** Signs in as the user whose rides the ride tests call, against the stand-in server, with its config. */
    public static void signInPassenger() throws Exception {
        // Set before the config is fetched below, which goes to this host and port.
        Preferences.service.setHostsString("localhost");
        Preferences.service.setHostsPort("8887");
        LoginRequest account = new LoginRequest();
        account.setEmail("passageiro@mail.example");
        // Stored hashed, as a sign-in leaves it; passwordChangedElsewhereSendsToLogin relies on
        // this by storing the hash of another password.
        account.setPassword(AuthenticationService.createPasswordHash("1234"));
        account.setName("Passageiro Exemplo");
        account.setMobile("5514900000004");
        PreferencesUtils.setObject("account", account);
        // configSync fetches the config on the test thread. Saving it lets later screens and
        // bookedRideShowsItsCode read it through Preferences.getConfigResponse.
        ConfigResponse config = TaxifoneServiceClientFactory.create().configSync(new ConfigRequest());
        new ConfigService().saveConfig(config);
        // the payment chosen on an earlier ride, which the screen restores
        Preferences.setLastPaymentTypeParticular("Dinheiro");
    }

    @Test
    public void immediateRideGoesToStatusScreenAndASecondOneIsAskedAbout() {
        // Each pass builds a fresh screen, because the previous one finishes when the status
        // screen is started.
        for (int call = 0; call < 2; call++) {
            Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), null);
            click(screen, R.id.btnNext);
            confirm(dialog(), DialogInterface.BUTTON_POSITIVE);
            boolean[] asked = {false};
            // Each poll answers the open-ride question if it is showing and returns the started
            // activity once there is one; asked records whether the question came up.
            Intent next = waitFor(() -> {
                AlertDialog question = latestAlert();
                if (question != null && question.isShowing() && text(question).startsWith("Você já tem o pedido")) {
                    asked[0] = true;
                    confirm(question, DialogInterface.BUTTON_POSITIVE);
                }
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            });
            // an earlier ride of this user is open from the second call on at the latest
            assertTrue(call == 0 || asked[0]);
            assertEquals(CallStatusActivity.class.getName(), next.getComponent().getClassName());
            // Starting the status screen also finishes the ride screen.
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void bookedRideShowsItsCode() {
        // The number of booked rides in the saved config, read before booking so it can be
        // compared afterwards.
        int booked = Preferences.getConfigResponse().getQtdePedidosAgendadosAsInt();
        Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), null);
        click(screen, R.id.bookingDateLayout);
        setBookingAnHourAhead(dialog());
        click(screen, R.id.btnNext);
        // With a booking time set, the first dialog asks to confirm a booking rather than a plain
        // call.
        assertTrue(text(dialog()).startsWith("Confirma o agendamento"));
        confirm(dialog(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog done = waitFor(() -> {
            AlertDialog alert = latestAlert();
            return alert != null && alert.isShowing() && text(alert).startsWith("Código do agendamento") ? alert : null;
        });
        assertTrue(text(done).contains("Agendado para"));
        // The count in the saved config goes up by one, so a successful booking also updates the
        // stored config.
        assertEquals(booked + 1, Preferences.getConfigResponse().getQtdePedidosAgendadosAsInt());
    }

    @Test
    public void serverErrorIsShown() {
        // an origin with no street: the server refuses it
        Address noStreet = origin("", "", "São Paulo");
        // origin sets the street and number to empty strings, so they are nulled here to leave no
        // street at all.
        noStreet.setThoroughfare(null);
        noStreet.setSubThoroughfare(null);
        Activity screen = open(noStreet, null);
        click(screen, R.id.btnNext);
        confirm(dialog(), DialogInterface.BUTTON_POSITIVE);

        // Any latest dialog is checked, not only an AlertDialog, and it is recognised by its
        // message prefix.
        Dialog error = waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && text(dialog).startsWith("Não foi possível fazer o pedido") ? dialog : null;
        });
        assertTrue(text(error).contains("Endereço de origem não informado."));
        // The ride screen stays open after the error.
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void passwordChangedElsewhereSendsToLogin() {
        // The stored account gets the hash of a different password, so the saved credentials no
        // longer match on the call.
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        account.setPassword(AuthenticationService.createPasswordHash("antiga"));
        PreferencesUtils.setObject("account", account);
        Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), null);
        click(screen, R.id.btnNext);
        confirm(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The answer here is a started LoginActivity rather than a dialog, and the ride screen
        // finishes along with it.
        Intent next = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void validationStepsStopAtTheFirstMissingChoice() {
        // With no last payment the screen has none to restore, so Next stops at the payment check
        // first.
        Preferences.setLastPaymentTypeParticular(null);
        Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), null);
        click(screen, R.id.btnNext);
        assertEquals(screen.getString(R.string.select_a_form_of_payment), text(dialog()));

        Preferences.setLastPaymentTypeParticular("Dinheiro");
        CallTaxiRequest noLanguage = new CallTaxiRequest();
        // The three-argument open leaves this request without a driver language, which is the next
        // check once payment is restored.
        screen = open(noLanguage, origin("Rua Exemplo", "100", "São Paulo"), null);
        click(screen, R.id.btnNext);
        assertEquals(screen.getString(R.string.driver_lang_required), text(dialog()));
    }

    @Test
    public void favouriteCheckBoxSavesAndRemovesTheOrigin() {
        Activity screen = open(origin("Rua Exemplo", "100", "São Paulo"), null);
        ((EditText) screen.findViewById(R.id.text_reference)).setText("Portão azul");
        // Ticking favourite opens a naming dialog, and the reference typed before it is saved with
        // the address.
        click(screen, R.id.favoriteCheckBox);
        Dialog naming = dialog();
        ((EditText) naming.findViewById(R.id.favoriteNameEditText)).setText("Casa");
        confirm(naming, DialogInterface.BUTTON_POSITIVE);

        TaxifoneAddressDao dao = MainDB.getInstance().taxifoneAddressDao();
        // Maybe.blockingGet gives null while no row exists yet, which waitFor treats as a reason
        // to keep polling.
        TaxifoneAddress saved = waitFor(() -> dao.findByNameAndType("Casa", TaxifoneAddress.TYPE_FAVORITE).blockingGet());
        assertEquals("Portão azul", saved.getReference());

        // Unticking removes the favourite; Boolean.TRUE turns the null lookup into the non-null
        // value waitFor needs to stop.
        click(screen, R.id.favoriteCheckBox);
        waitFor(() -> dao.findByNameAndType("Casa", TaxifoneAddress.TYPE_FAVORITE).blockingGet() == null ? Boolean.TRUE : null);
    }

    // ---- helpers ----

    static Address origin(String street, String number, String city) {
        // A pt-BR address at a fixed position; only the street, number and city vary between
        // tests.
        Address address = new Address(new Locale("pt", "BR"));
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setSubLocality("Centro");
        address.setSubAdminArea(city);
        address.setAdminArea("SP");
        address.setLatitude(-23.5299);
        address.setLongitude(-46.6638);
        return address;
    }

    /**
     * Sets the driver language, which validation requires; the three-argument form passes the
     * caller's request as given.
     */
    static Activity open(Address origin, Address destination) {
        CallTaxiRequest request = new CallTaxiRequest();
        // the driver's language, as chosen on the preferences screen
        request.setDriverLanguage("Inglês");
        return open(request, origin, destination);
    }

    static Activity open(CallTaxiRequest request, Address origin, Address destination) {
        // show only starts the activity. The started intent is taken back from the shadow
        // application and the screen is built from it, extras included.
        CallTaxiActivity.show(request, origin, destination, null, null, RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(CallTaxiActivity.class, intent).setup().get();
        // Lets work posted during setup run before the test acts on the screen.
        pump();
        return activity;
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with a clear assertion on a missing view instead of a NullPointerException.
        assertNotNull(view);
        view.performClick();
        pump();
    }

    /**
     * Picks a time an hour ahead in the booking dialog, as a user does, and sets it: the dialog's
     * own proposal is only a fraction of a minute past the 30-minute minimum.
     */
    public static void setBookingAnHourAhead(Dialog dialog) {
        // One hour ahead by the device clock; near midnight add rolls over into the next day,
        // which is why the date is set as well as the time.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        DateTimePicker picker = dialog.findViewById(R.id.DateTimePicker);
        picker.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // SetDateTime applies the picked date and time to the booking.
        dialog.findViewById(R.id.SetDateTime).performClick();
        pump();
    }

    static Dialog dialog() {
        // The latest dialog may already have been dismissed, so callers waiting for a new one also
        // check isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null for a platform dialog, so a poll using it simply keeps waiting.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static String text(Dialog dialog) {
        // Only dialogs with the standard message view have text. Any other dialog gives an empty
        // string, which no prefix check matches.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static void confirm(Dialog dialog, int which) {
        // Handles both the AndroidX and the platform AlertDialog; any other dialog type makes the
        // cast fail.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        pump();
    }

    public static <T> T waitFor(Supplier<T> condition) {
        // 600 tries, each with a pump of 100 ms of looper time and at least 30 ms of sleep: 60 s
        // of looper time and at least 18 s of wall clock before giving up.
        for (int i = 0; i < 600; i++) {
            T value = condition.get();
            if (value != null) {
                return value;
            }
            // Pumping between checks lets posted callbacks and the results of background work
            // reach the main thread.
            pump();
        }
        // Includes the latest toast, because the app may have reported a failure only as a toast.
        throw new AssertionError("nothing came; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    public static void pump() {
        // Moves the looper's clock 100 ms forward and runs everything that falls due within it,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // The short real sleep gives background threads time to post their results before the
            // next pump.
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
