/*
 * Runs the ride status screen end to end under Robolectric against the dispatch server, with the
 * passenger signed in before each test. Four of the five tests call a ride on CallTaxiActivity
 * through callRide and open the CallStatusActivity it starts. They then wait with
 * CallTaxiTest.waitFor, whose supplier returns null until the polled answer shows up. Every
 * activity goes through open, which records its controller in the static opened list. After each
 * test, closeOpened takes the controllers still alive through pause, stop and destroy and clears
 * the list, so no screen keeps polling into the next test.
 */
package br.com.renrabex.taxifonecliente.ride;

import static br.com.renrabex.taxifonecliente.CallTaxiTest.pump;
import static br.com.renrabex.taxifonecliente.CallTaxiTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.CallTaxiTest;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallStatusActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The ride status screen as the ride confirmation opens it, polling the stand-in dispatch server of stubs/
 * for a ride called there: its statuses, cancelling and rating.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStatusTest {

    /** The screens opened, closed at the end so that no config tracking or polling of theirs runs on into the next test. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs after each test, however the test ended.
     */
    @After
    public void closeScreens() {
        closeOpened();
    }

    /**
     * Controllers whose activity is already destroyed are skipped. The rest are paused, stopped
     * and destroyed in that order.
     */
    static void closeOpened() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Cleared so that the next test starts with an empty list.
        opened.clear();
    }

    /**
     * Signs the passenger in before each test, so the dispatch server knows the account.
     */
    @Before
    public void signedIn() throws Exception {
        CallTaxiTest.signInPassenger();
    }

    /**
     * Follows the titles through the polls until the rating dialog appears, then checks the
     * vehicle, the driver photo and the two rating attempts.
     */
    @Test
    public void rideMovesThroughItsStatusesAndIsRated() {
        Activity screen = callRide();
        // Only changed titles are added. For polls showing open, on the way, on the way and rate,
        // the list ends with three titles because the repeat is dropped.
        List<String> titles = new ArrayList<>();
        Dialog rating = waitFor(() -> {
            String title = screen.getTitle().toString();
            // the generic title stands until the first poll answers, which may come after the screen is set up
            boolean answered = !title.equals(screen.getString(R.string.request));
            if (answered && (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title))) {
                titles.add(title);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The loop ends when a shown dialog holding the rating items layout appears, and that
            // dialog is returned.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.ratingItensLinearLayout) != null ? dialog : null;
        });
        // the first poll runs as the screen opens: open, on its way (twice: then started), to rate
        assertEquals(List.of(screen.getString(R.string.locating_vehicle),
                screen.getString(R.string.vehicle_on_the_way), screen.getString(R.string.rate)), titles);
        // Only the first character of the prefix text is checked.
        assertTrue(((TextView) screen.findViewById(R.id.prefixTextView)).getText().toString().startsWith("7"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prefixLayout).getVisibility());
        // the driver's photo from /driverpicture
        android.widget.ImageView photo = screen.findViewById(R.id.driverPictureImageView);
        // The photo must be visible and decoded into a bitmap drawable.
        assertTrue(photo.getVisibility() == View.VISIBLE && photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // the config's rating items, one row each
        android.widget.LinearLayout items = rating.findViewById(R.id.ratingItensLinearLayout);
        assertEquals(3, items.getChildCount());
        assertEquals("Motorista", ((TextView) items.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());

        // nothing rated and no skip: not sent
        ((android.app.AlertDialog) rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // Sending with nothing rated gives only a toast, and the screen stays open.
        assertEquals(screen.getString(R.string.rate_an_item_or_check_the_do_not_rate_now_option), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());

        // the rate button of the screen opens it again with the items: one rated, the others left out
        screen.findViewById(R.id.multipleRatingButton).performClick();
        pump();
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog object is shown, not the first one again.
        assertTrue(again != rating && again.isShowing());
        android.widget.LinearLayout againItems = again.findViewById(R.id.ratingItensLinearLayout);
        assertEquals(3, againItems.getChildCount());
        ((android.widget.RatingBar) againItems.getChildAt(0).findViewById(R.id.ratingBar)).setRating(4);
        ((android.app.AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Rating one item of the three is enough: the screen finishes, then the success toast is
        // checked.
        waitFor(() -> screen.isFinishing() ? Boolean.TRUE : null);
        assertEquals(screen.getString(R.string.rating_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Once the cancel layout shows, the first reason in the list cancels the ride, and the toast
     * names the ride number.
     */
    @Test
    public void openRideIsCancelledWithAReason() {
        Activity screen = callRide();
        waitFor(() -> screen.findViewById(R.id.layout_cancel).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        screen.findViewById(R.id.buttonCancel).performClick();
        pump();
        android.app.AlertDialog reasons = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // A null view at position 0 picks the first reason.
        reasons.getListView().performItemClick(null, 0, 0);
        waitFor(() -> screen.isFinishing() ? Boolean.TRUE : null);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Pedido \\d+ cancelado\\."));
    }

    /**
     * CALL_PHONE is granted up front so that the call option can start an ACTION_CALL intent.
     */
    @Test
    public void contactMenuSendsAMessageCallsTheDriverAndSharesTheRoute() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Activity screen = callRide();
        // with a driver assigned (before, the menu offers only the company and the share), and the
        // menu's button set up by that same answer
        waitFor(() -> screen.findViewById(R.id.prefixLayout).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.callDriverButton).hasOnClickListeners() ? Boolean.TRUE : null);

        // the config's chat messages first: "Ok" goes with the next poll
        contact(screen, 0);
        // The sent message appears in text_obs once a poll has carried it.
        waitFor(() -> ((TextView) screen.findViewById(R.id.text_obs)).getText().toString()
                .equals("Mensagem enviada ao motorista: Ok") ? Boolean.TRUE : null);

        // then the driver (after the three messages), confirmed: the phone call
        contact(screen, 3);
        // Picking the driver asks for confirmation before any call starts.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().startsWith("Ligar para "));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Only the start of the tel: URI is checked.
        assertTrue(call.getData().toString().startsWith("tel:119"));

        // last, the route's link to share
        contact(screen, 5);
        // waitFor keeps reading the next started activity until one appears.
        Intent share = waitFor(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is a fixed phrase followed by an https link that ends in a number.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Acompanhe meu trajeto: https://\\S+/\\d+"));
    }

    /**
     * Changes the destination from the search screen. Its result is fed back by hand, confirmed,
     * and the new street then shows on the status screen.
     */
    @Test
    public void destinationIsChangedFromTheAddressSearch() {
        Activity screen = callRide();
        waitFor(() -> screen.findViewById(R.id.layout_cancel).getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        screen.findViewById(R.id.searchDestinationImageButton).performClick();
        pump();
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(br.com.renrabex.taxifonecliente.activity.AddressSearchActivity.class.getName(), search.getComponent().getClassName());

        // Built from origin() and then changed to another street, with no number and new
        // coordinates.
        android.location.Address destination = origin();
        destination.setThoroughfare("Avenida Paulista");
        destination.setSubThoroughfare(null);
        destination.setLatitude(-23.5614);
        destination.setLongitude(-46.6559);
        shadowOf(screen).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(br.com.renrabex.taxifonecliente.activity.AddressSearchActivity.EXTRA_OUT_ADDRESS, destination));
        pump();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().startsWith("Alterar o destino para "));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog that reports the change and returns it, so it can be closed.
        android.app.AlertDialog done = waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Skips a dialog that is gone or has no message view.
            TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
            return message != null && message.getText().toString().startsWith("Destino alterado") ? (android.app.AlertDialog) dialog : null;
        });
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The destination field shows the new street only after the done dialog is closed.
        waitFor(() -> ((TextView) screen.findViewById(R.id.destinationEditText)).getText().toString()
                .startsWith("Avenida Paulista") ? Boolean.TRUE : null);
    }

    @Test
    public void screenWithoutARideInProgressClosesAndAnUnknownUserSignsInAgain() {
        // a user with no ride: the server answers FECHAR and the screen goes back home
        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
        // Changing the stored account's mobile makes the next status request come from another
        // user.
        account.setMobile("5511900000002");
        PreferencesUtils.setObject("account", account);
        // Opened with no intent and no ride called beforehand.
        Activity screen = open(Robolectric.buildActivity(CallStatusActivity.class));
        waitFor(() -> screen.isFinishing() ? Boolean.TRUE : null);

        // a number the server does not know: authentication error, to the login screen
        account.setMobile("5599999999999");
        PreferencesUtils.setObject("account", account);
        Activity unknown = open(Robolectric.buildActivity(CallStatusActivity.class));
        // The login screen is started and the unknown user's status screen finishes.
        Intent next = waitFor(() -> shadowOf(unknown).getNextStartedActivity());
        assertEquals(br.com.renrabex.taxifonecliente.activity.LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(unknown.isFinishing());
    }

    /** Opens the contact menu of the screen and picks an item. */
    private static void contact(Activity screen, int item) {
        screen.findViewById(R.id.callDriverButton).performClick();
        pump();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        pump();
    }

    /** Calls an immediate ride on the confirmation screen and opens the status screen it asks for. */
    private static Activity callRide() {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setDriverLanguage("Inglês");
        // show starts the confirmation screen through the application, so its intent is read from
        // the application's shadow.
        CallTaxiActivity.show(request, origin(), null, null, null, RuntimeEnvironment.getApplication());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity confirmation = open(Robolectric.buildActivity(CallTaxiActivity.class, intent));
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
        return open(Robolectric.buildActivity(CallStatusActivity.class, next));
    }

    /**
     * The pickup used for every ride: street and number, district, city and state under a pt-BR
     * locale, with coordinates.
     */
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

    /**
     * Every screen a test opens comes through here so closeOpened can destroy it. setup takes the
     * activity through creation up to visible.
     */
    static <A extends Activity> A open(ActivityController<A> controller) {
        opened.add(controller);
        return controller.setup().get();
    }
}
