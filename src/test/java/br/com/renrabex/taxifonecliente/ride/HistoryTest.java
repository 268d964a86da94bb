/*
 * Drives the booking list and the ride history end to end under Robolectric, with a passenger
 * signed in before each test. book() goes through the confirmation screen to book a ride an hour
 * ahead and reads the booking's code from the dialog that follows. open() starts
 * HistoryListActivity with cancelAgenda true to find, show and cancel that booking, or false to
 * read the history. Each lambda handed to waitFor gives null until the awaited state exists and a
 * value once it does, and waitFor hands that value back.
 */
package br.com.renrabex.taxifonecliente.ride;

import static br.com.renrabex.taxifonecliente.CallTaxiTest.pump;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.setBookingAnHourAhead;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.CallTaxiTest;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.HistoryListActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The bookings and the history as the drawer opens them (HistoryListActivity with "cancelAgenda"), against
 * the stand-in dispatch server of stubs/: a booking made on the confirmation screen, its detail, its cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** The screens opened (CallStatusTest's list), closed at the end so that no config tracking or polling of theirs runs on into the next test. */
    @After
    public void closeScreens() {
        CallStatusTest.closeOpened();
    }

    @Before
    public void signedIn() throws Exception {
        CallTaxiTest.signInPassenger();
    }

    @Test
    public void bookingIsListedShownAndCancelledThenInTheHistory() {
        String code = book();
        // Read after booking, so the check after the cancel is relative and holds whatever
        // bookings were already counted.
        int booked = Preferences.getConfigResponse().getQtdePedidosAgendadosAsInt();

        Activity bookings = open(true);
        ListView list = waitForList(bookings);
        // Found by code rather than taken as row 0, since the list can hold other bookings too.
        int position = positionOf(list, code);
        assertTrue(text(list.getAdapter().getView(position, null, list), R.id.text_status_code).startsWith("Agendado - " + code + " - "));

        // The row's position also serves as its id; the detail opens inside the same activity.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        pump();
        // The detail loads after the click, so the test waits until its content layout is visible.
        waitFor(() -> bookings.findViewById(R.id.contentLinearLayout) != null
                && bookings.findViewById(R.id.contentLinearLayout).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        assertEquals(code, text(bookings.getWindow().getDecorView(), R.id.codeTextView));
        assertEquals("Agendado", text(bookings.getWindow().getDecorView(), R.id.statusTextView));
        // Built from book()'s origin: the thoroughfare "Rua Exemplo", then ", ", then the
        // sub-thoroughfare "100".
        assertEquals("Rua Exemplo, 100", text(bookings.getWindow().getDecorView(), R.id.addressTextView));

        // The cancel first asks for confirmation in an AlertDialog, and only its positive button
        // goes on.
        bookings.findViewById(R.id.btnCancel).performClick();
        pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is the only sign on screen that the server accepted the cancel.
        waitFor(() -> ("Pedido " + code + " cancelado.").equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null);
        // one booking less, kept for the drawer's counter
        assertEquals(booked - 1, Preferences.getConfigResponse().getQtdePedidosAgendadosAsInt());

        Activity history = open(false);
        ListView all = waitForList(history);
        // With cancelAgenda false the screen is titled as the request history.
        assertEquals(history.getString(R.string.request_history), history.getTitle().toString());
        // the latest ride first
        assertTrue(text(all.getAdapter().getView(0, null, all), R.id.text_status_code).startsWith("Cancelado - " + code));
    }

    @Test
    public void detailLeftBeforeItsRideOrItsCancelAnswersIsLeftAlone() {
        // Leaving the detail while its ride or its cancel is still being answered must neither
        // break the list nor undo the cancel.
        String code = book();
        Activity bookings = open(true);
        ListView list = waitForList(bookings);
        int position = positionOf(list, code);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Only the main looper's queue is run here, not a full pump.
        shadowOf(Looper.getMainLooper()).idle();
        // back before the ride's detail has come
        bookings.onBackPressed();
        // The list is fetched again after going back, since the detail replaced what was on
        // screen.
        list = waitForList(bookings);
        // Lets the late detail answer arrive while the list is shown; the test goes on only if
        // nothing breaks.
        for (int i = 0; i < 10; i++) {
            pump();
        }

        position = positionOf(list, code);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor(() -> bookings.findViewById(R.id.contentLinearLayout) != null
                && bookings.findViewById(R.id.contentLinearLayout).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        bookings.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // back before the cancel has answered; the ride is cancelled all the same
        bookings.onBackPressed();
        // Gives the outstanding cancel time to complete after its screen was left.
        for (int i = 0; i < 20; i++) {
            pump();
        }
        ListView all = waitForList(open(false));
        assertTrue(text(all.getAdapter().getView(0, null, all), R.id.text_status_code).startsWith("Cancelado - " + code));
    }

    /** Books a ride on the confirmation screen, as CallTaxiTest does, and gives its code (with an estimate, shown as its final price). */
    private static String book() {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setDriverLanguage("Inglês");
        request.setEstimatedValue(20.0);
        android.location.Address origin = new android.location.Address(new Locale("pt", "BR"));
        origin.setThoroughfare("Rua Exemplo");
        origin.setSubThoroughfare("100");
        origin.setSubLocality("Centro");
        origin.setSubAdminArea("São Paulo");
        origin.setAdminArea("SP");
        origin.setLatitude(-23.5299);
        origin.setLongitude(-46.6638);
        // show() only starts an intent; it is read back from the application and built here, since
        // Robolectric launches no activity itself.
        CallTaxiActivity.show(request, origin, null, null, null, RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = CallStatusTest.open(Robolectric.buildActivity(CallTaxiActivity.class, intent));
        pump();
        screen.findViewById(R.id.bookingDateLayout).performClick();
        pump();
        // The booking date dialog is set an hour ahead, so that the booking is for later.
        setBookingAnHourAhead(ShadowDialog.getLatestDialog());
        screen.findViewById(R.id.btnNext).performClick();
        pump();
        positive(ShadowDialog.getLatestDialog());
        String done = waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A missing or dismissed dialog gives "", which does not match, so the waiting goes
            // on.
            String text = dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView(), android.R.id.message);
            return text.startsWith("Código do agendamento") ? text : null;
        });
        // A message like "Código do agendamento: 4711" gives "4711".
        Matcher code = Pattern.compile("Código do agendamento: (\\d+)").matcher(done);
        assertTrue(code.find());
        return code.group(1);
    }

    private static Activity open(boolean cancelAgenda) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryListActivity.class);
        intent.putExtra("cancelAgenda", cancelAgenda);
        return CallStatusTest.open(Robolectric.buildActivity(HistoryListActivity.class, intent));
    }

    /**
     * An adapter with no rows counts as not ready, since the list fills in after its data arrives.
     */
    private static ListView waitForList(Activity activity) {
        return waitFor(() -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
        });
    }

    private static int positionOf(ListView list, String code) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The code is matched between " - " separators, so code 12 does not match a row for
            // 123.
            if (text(list.getAdapter().getView(i, null, list), R.id.text_status_code).contains(" - " + code + " - ")) {
                return i;
            }
        }
        throw new AssertionError("booking " + code + " not listed");
    }

    /**
     * A missing view gives "", so a following startsWith or equals fails as an assertion rather
     * than throwing.
     */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static void positive(Dialog dialog) {
        // The confirmation may be an AppCompat or a platform AlertDialog; both are handled, then
        // the answer is pumped.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        pump();
    }
}
