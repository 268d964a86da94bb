/*
 * Drives the ride payment choice under Robolectric the way the ride confirmation does: a
 * CallTaxiRequest goes in the launch intent, and the chosen payment comes back in the result
 * intent once the activity finishes. Each test stores its config, and any saved cards, before
 * start, because assertions made right after setup already depend on them. Choices are made by
 * clicking a payment view's description area, and dialogs and results are awaited by pumping until
 * the screen reaches the expected state. The static helpers card, start, click and result are also
 * used by CreditCardTest.
 */
package br.com.renrabex.taxifonecliente.payment;

import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pump;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pumpUntil;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.storeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalSetupActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;
import br.com.renrabex.taxifonecliente.view.PaymentSelectableView;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The payment choice, started as the ride confirmation starts it (the request as extra, for a result). */
@RunWith(RobolectricTestRunner.class)
public class CallTaxiPaymentTest {

    /**
     * Of these five methods, Cartão de Crédito and Paypal get their own views, so the in-taxi list
     * holds three rows: Dinheiro, Voucher and e-Ticket, in that order. The tests below pick rows
     * by index 0, 1 and 2 on that order.
     */
    private static final String METHODS = "Dinheiro|Cartão de Crédito|Voucher|e-Ticket|Paypal";

    @Test
    public void offersTheConfiguredMethodsAndReturnsTheChosenOne() throws Exception {
        // The PayPal setup test stores formaPgto without a paypalUser entry and gets the setup
        // screen instead, so this entry belongs here.
        storeConfig("formaPgto", METHODS, "paypalUser", "");
        CallTaxiPaymentActivity activity = start("particular");

        assertEquals("Pagamento", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paypalPaymentView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.creditCardPaymentView).getVisibility());
        LinearLayout inTaxi = activity.findViewById(R.id.inTaxiPaymentItemsLayout);
        // Three rows out of the five configured methods, since the card and PayPal views are
        // counted separately above.
        assertEquals(3, inTaxi.getChildCount());

        // Choosing Dinheiro finishes the activity with no OK press, unlike Voucher and e-Ticket,
        // which need input first.
        click(inTaxi.getChildAt(0));

        assertEquals("Dinheiro", result(activity).getPayment().getType());
    }

    @Test
    public void everyMethodShowsTheEstimatedPriceWithItsDiscount() throws Exception {
        // Only two methods are configured, so the loop below checks both rows against the same
        // estimate.
        storeConfig("formaPgto", "Dinheiro|Voucher", "paypalUser", "");
        // the price as the local estimate leaves it on the request: one value, with its discount
        RoutePriceValue estimate = new RoutePriceValue().setPrice(new BigDecimal("23.40"))
                .setPriceWithDiscount(new BigDecimal("22.23")).setDiscount("5%");
        // The route car type carries one price value: 23.40 before and 22.23 after the 5%
        // discount.
        RouteCarType carType = new RouteCarType().setPrice(new RoutePrice()
                .setDiscountConfig(new RouteDiscountConf()).setValues(Collections.singletonList(estimate)));
        // The car type travels inside the request, so the price each row shows comes from the
        // launch extra.
        CallTaxiPaymentActivity activity = start("particular", carType);

        LinearLayout inTaxi = activity.findViewById(R.id.inTaxiPaymentItemsLayout);
        for (int i = 0; i < inTaxi.getChildCount(); i++) {
            TextView price = inTaxi.getChildAt(i).findViewById(R.id.priceTextView);
            // Every row shows 22.23, the discounted value, never 23.40. The text is trimmed so
            // surrounding spacing does not matter.
            assertEquals("R$ 22.23", price.getText().toString().trim());
        }
    }

    @Test
    public void companyRidesUseTheCompanyListAndHideWhatIsNotOffered() throws Exception {
        storeConfig("formaPgtoEmpresa", "Dinheiro|Outros");
        // A company ride reads formaPgtoEmpresa instead of formaPgto. The whole in-app block (card
        // and PayPal) is hidden, and the in-taxi list has two rows, Dinheiro and Outros.
        CallTaxiPaymentActivity activity = start("empresa");

        assertEquals(View.GONE, activity.findViewById(R.id.inAppPaymentLayout).getVisibility());
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.inTaxiPaymentItemsLayout)).getChildCount());
    }

    @Test
    public void voucherAndETicketAskForTheirInput() throws Exception {
        storeConfig("formaPgto", METHODS, "paypalUser", "");
        CallTaxiPaymentActivity activity = start("particular");
        LinearLayout inTaxi = activity.findViewById(R.id.inTaxiPaymentItemsLayout);
        // Row 1 is Voucher, by the order described at METHODS.
        PaymentSelectableView voucher = (PaymentSelectableView) inTaxi.getChildAt(1);

        click(voucher);
        // Pressing OK with the voucher field empty does not finish the activity. A dialog is shown
        // and the choice stays open.
        shadowOf(activity).clickMenuItem(R.id.ok_action);
        pump();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());

        ((EditText) voucher.findViewById(R.id.inputEditText)).setText("12345");
        // With a number typed, the same OK press finishes the activity and returns the request.
        shadowOf(activity).clickMenuItem(R.id.ok_action);

        CallTaxiRequest request = result(activity);
        assertEquals("Voucher", request.getPayment().getType());
        assertEquals("12345", request.getNumeroBoleto());
        // Only the voucher field was filled, so the e-Ticket password stays null.
        assertNull(request.getSenhaEticket());
    }

    @Test
    public void backKeepsTheChoice() throws Exception {
        storeConfig("formaPgto", METHODS, "paypalUser", "");
        CallTaxiPaymentActivity activity = start("particular");
        // Row 2 is e-Ticket.
        PaymentSelectableView eticket = (PaymentSelectableView) ((LinearLayout) activity.findViewById(R.id.inTaxiPaymentItemsLayout)).getChildAt(2);
        click(eticket);
        // Back behaves like OK here. With the password empty it keeps the activity open and shows
        // a dialog; once the password is filled, back returns RESULT_OK with the choice.
        activity.onBackPressed();
        pump();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());

        ((EditText) eticket.findViewById(R.id.inputEditText)).setText("senha");
        activity.onBackPressed();

        CallTaxiRequest request = result(activity);
        assertEquals("e-Ticket", request.getPayment().getType());
        assertEquals("senha", request.getSenhaEticket());
    }

    @Test
    public void savedCardAsksForAValidCpfThenIsChosen() throws Exception {
        storeConfig("formaPgto", METHODS, "paypalUser", "");
        CreditCardValues card = card("VISA 1111");
        // The saved card carries "123" as its CPF, and tapping it opens a dialog that asks for the
        // CPF.
        card.setHolderCpf("123");
        new CreditCardRepository().save(card);
        CallTaxiPaymentActivity activity = start("particular");
        LinearLayout cards = activity.findViewById(R.id.creditCardsLayout);
        assertEquals(1, cards.getChildCount());

        click(cards.getChildAt(0));
        AlertDialog dialog = latestDialog();
        EditText cpf = dialog.findViewById(R.id.cpfEditText);
        cpf.setText("111.111.111-11");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first CPF is refused and the dialog stays open. The second closes it, and the choice
        // is returned.
        assertTrue(dialog.isShowing());
        cpf.setText("529.982.247-25");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        CallTaxiRequest request = result(activity);
        assertEquals("Cartão de Crédito", request.getPayment().getType());
        assertEquals("VISA 1111", request.getCreditCardOption());
        assertEquals("529.982.247-25", request.getCreditCard().getHolderCpf());
        // The accepted CPF is also written back to the stored card, not only to the request.
        assertEquals("529.982.247-25", new CreditCardRepository().findByAlias("VISA 1111").getHolderCpf());
    }

    @Test
    public void passportCardAsksForTheCvv() throws Exception {
        storeConfig("formaPgto", METHODS, "paypalUser", "");
        CreditCardValues card = card("MASTERCARD 4444");
        // This card has a passport instead of a CPF, so the dialog that opens asks for the CVV.
        card.setHolderPassport("X1234567");
        new CreditCardRepository().save(card);
        CallTaxiPaymentActivity activity = start("particular");

        // Clicking the card payment view itself, with one card saved, opens the dialog for that
        // card.
        click(activity.findViewById(R.id.creditCardPaymentView));
        AlertDialog dialog = latestDialog();
        EditText cvv = dialog.findViewById(R.id.cvvEditText);
        // A two-digit CVV is refused and the dialog stays open; "123" is accepted and returned as
        // the security code.
        cvv.setText("12");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        cvv.setText("123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals("123", result(activity).getCreditCard().getSecurityCode());
    }

    @Test
    public void payPalWithoutAgreementAsksForItsSetup() throws Exception {
        // Without a paypalUser entry, choosing PayPal starts PaypalSetupActivity. The payment
        // screen stays open, and the PayPal view is left unselected.
        storeConfig("formaPgto", METHODS);
        CallTaxiPaymentActivity activity = start("particular");

        click(activity.findViewById(R.id.paypalPaymentView));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaypalSetupActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        assertFalse(((PaymentSelectableView) activity.findViewById(R.id.paypalPaymentView)).isSelected());
    }

    /**
     * Builds a card whose network is the alias's first word ("VISA 1111" gives "VISA"), with a
     * fixed number and a 12/30 expiry.
     */
    static CreditCardValues card(String alias) {
        CreditCardValues card = new CreditCardValues();
        card.setAlias(alias);
        card.setNetwork(alias.split(" ")[0]);
        card.setNumber("4111111111111111");
        card.setExpirationDate("12/30");
        return card;
    }

    static CallTaxiPaymentActivity start(String requestType) {
        // No car type, so these requests carry no price estimate.
        return start(requestType, null);
    }

    /**
     * setup() moves the activity through create, start and resume, so its views are filled when it
     * returns. carType may be null.
     */
    static CallTaxiPaymentActivity start(String requestType, RouteCarType carType) {
        CallTaxiRequest request = new CallTaxiRequest();
        request.setRequestType(requestType);
        request.setRouteCarType(carType);
        // The request goes in under the same extra key that result reads it back from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallTaxiPaymentActivity.class);
        intent.putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);
        ActivityController<CallTaxiPaymentActivity> controller = Robolectric.buildActivity(CallTaxiPaymentActivity.class, intent).setup();
        return controller.get();
    }

    static void click(View paymentView) {
        // The click goes to the descriptionLayout child rather than to the payment view itself,
        // then pending work is pumped so the click's effects show.
        paymentView.findViewById(R.id.descriptionLayout).performClick();
        pump();
    }

    static AlertDialog latestDialog() {
        // Waits until a dialog exists and is showing, then casts it, which assumes it is an
        // androidx AlertDialog.
        pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CallTaxiRequest result(Activity activity) {
        // Waits for the activity to finish and requires RESULT_OK, so a cancel or an unfinished
        // choice fails the test here.
        pumpUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (CallTaxiRequest) shadowOf(activity).getResultIntent()
                .getSerializableExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST);
    }
}
