/*
 * Drives the add-card screens under Robolectric with iPag card tokens turned on, taking config and
 * sign-in from the dispatch server through PaymentTestSupport. Each test first stores a config
 * with the iPag settings, then opens the screens by hand from the intents Robolectric records.
 * Between steps it waits on the main looper with pump or pumpUntil. The first and third tests
 * expect the registration to fail and check that the screen stays open and no token is kept. The
 * last test swaps HttpRequest's static connection factory so that a token comes back. The After
 * method puts the default factory back after every test.
 */
package br.com.renrabex.taxifonecliente.payment;

import static br.com.renrabex.taxifonecliente.payment.CreditCardTest.text;
import static br.com.renrabex.taxifonecliente.payment.CreditCardTest.type;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pump;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pumpUntil;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.signIn;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.storeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import br.com.renrabex.taxifonecliente.view.PaymentSelectableView;
import com.github.kevinsawicki.http.HttpRequest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import org.junit.After;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardAddActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardAddScanActivity;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Cards kept as iPag tokens: the billing stand-in declines the card, and the card stays unregistered. */
@RunWith(RobolectricTestRunner.class)
public class IpagCardTokenTest {

    /**
     * Tests a saved card with no iPag token. Choosing it and confirming sends the user to the add
     * screen in token mode, prefilled from the saved card, and the refusal leaves the card still
     * without a token.
     */
    @Test
    public void cardWithoutTokenIsRegisteredAgainAndTheDeclineIsShown() throws Exception {
        // storeConfig overwrites these ConfigResponse fields, given as name, value pairs, on top
        // of the served /config reply. With ipagCardToken set to 1 and the iPag credentials
        // present, the assertions below expect token mode.
        storeConfig("formaPgto", "Dinheiro|Cartão de Crédito|Paypal", "paypalUser", "", "bandeirasCCred", "",
                "ipagAuth", "ipag-auth", "ipagId", "ipag-id", "ipagKey", "ipag-key", "ipagCardToken", "1");
        signIn();
        CreditCardValues card = CallTaxiPaymentTest.card("Visa 1111");
        card.setExpirationDate("12 / 30");
        card.setSecurityCode("123");
        // The add screen is expected to show this same CPF in its CPF field later on.
        card.setHolderCpf("529.982.247-25");
        // The card is saved with no iPag token, which is the case this test covers.
        new CreditCardRepository().save(card);
        CallTaxiPaymentActivity payment = CallTaxiPaymentTest.start("particular");

        // The first row of creditCardsLayout is the saved card. Picking it shows a confirmation
        // dialog before anything else is started.
        CallTaxiPaymentTest.click(((android.widget.LinearLayout) payment.findViewById(R.id.creditCardsLayout)).getChildAt(0));
        AlertDialog confirm = CallTaxiPaymentTest.latestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        // Robolectric records started activities instead of launching them. The intent is read
        // back here and the add screen is built from it by hand.
        Intent register = shadowOf(payment).getNextStartedActivity();
        assertEquals(CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN, register.getStringExtra(CreditCardAddScanActivity.EXTRA_MODE));

        CreditCardAddScanActivity add = Robolectric.buildActivity(CreditCardAddScanActivity.class, register).setup().get();
        // The saved number comes back prefilled, grouped in blocks of four digits.
        assertEquals("4111 1111 1111 1111", text(add, R.id.cardNumberEditText));
        assertEquals("529.982.247-25", text(add, R.id.cpfEditText));
        // Birth date, phone and address are not on the saved card, so they are typed here. Token
        // mode refuses to save without holder data, as the next test shows.
        type(add, R.id.birthDateEditText, "01021980");
        type(add, R.id.phoneEditText, "14900000000");
        type(add, R.id.addressEditText, "Rua Exemplo");
        type(add, R.id.addressCityEditText, "São Paulo");
        type(add, R.id.addressStateEditText, "SP");
        add.findViewById(R.id.saveButton).performClick();
        // Saving runs off the main thread. pumpUntil pumps up to 300 times until this toast
        // appears, and throws "timed out" otherwise.
        pumpUntil(() -> "Não foi possível cadastrar o cartão.".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(add.isFinishing());
        // A fresh repository read shows that the decline stored no token for the card.
        assertNull(new CreditCardRepository().findByAlias("Visa 1111").getIpagToken());
    }

    /**
     * Saving in token mode stops at the first missing holder field and shows a dialog. The test
     * fills the fields one at a time and checks each dialog as it comes.
     */
    @Test
    public void addingACardInTokenModeNeedsTheHolderData() throws Exception {
        storeConfig("ipagAuth", "ipag-auth", "ipagCardToken", "1");
        signIn();
        // The intent carries only the mode extra. Its component is set to the add screen's class
        // on the next line.
        Intent intent = new Intent().putExtra(CreditCardAddScanActivity.EXTRA_MODE, CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN);
        CreditCardAddScanActivity add = Robolectric.buildActivity(CreditCardAddScanActivity.class,
                intent.setClassName("br.com.renrabex.taxifonecliente", CreditCardAddScanActivity.class.getName())).setup().get();
        type(add, R.id.cardNumberEditText, "4111111111111111");
        type(add, R.id.cardValidityEditText, "1230");
        type(add, R.id.cpfEditText, "52998224725");

        // Number, validity and CPF are filled, so the first complaint is the missing birth date.
        // Once the birth date is typed, the complaint moves on to the address.
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("Informe a data de nascimento.", CreditCardTest.dialogMessage());
        type(add, R.id.birthDateEditText, "01021980");
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("Informe o endereço.", CreditCardTest.dialogMessage());
    }

    /**
     * Tests the hand-entry screen, opened with no intent and no sign-in. A filled form is saved
     * and ends with the generic error toast while the screen stays open.
     */
    @Test
    public void handEntryScreenGetsTheDecline() throws Exception {
        // nothing in the app starts CreditCardAddActivity: it is opened here as Android would
        storeConfig("ipagAuth", "ipag-auth", "ipagId", "ipag-id", "ipagKey", "ipag-key", "ipagCardToken", "1");
        CreditCardAddActivity add = Robolectric.buildActivity(CreditCardAddActivity.class).setup().get();
        // Each row holds one view id. The number field gets a sixteen-digit number and every other
        // listed field gets the text 123.
        for (int[] field : new int[][] {{R.id.holderNameEditText}, {R.id.numberEditText}, {R.id.securityCodeEditText},
                {R.id.holderCpfEditText}, {R.id.holderBirthDateEditText}, {R.id.phoneEditText}}) {
            ((android.widget.TextView) add.findViewById(field[0])).setText(field[0] == R.id.numberEditText ? "4111111111111111" : "123");
        }
        add.findViewById(R.id.saveButton).performClick();
        // Waits for any toast at all; the next line checks which text it carries.
        pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Erro ao cadastrar cartão. Verifique se você informou todos os campos corretamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    /**
     * HttpRequest's connection factory is static. Restoring it here keeps the last test's
     * in-memory connections from answering requests in later tests.
     */
    @After
    public void restoreConnections() {
        HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
    }

    /**
     * With iPag's replies produced in this process, the new card is tokenised, handed back to the
     * payment screen, listed once and selected.
     */
    @Test
    public void tokenAcceptedOnlyInThisTestIsListedAndChosen() throws Exception {
        storeConfig("formaPgto", "Dinheiro|Cartão de Crédito|Paypal", "paypalUser", "", "bandeirasCCred", "",
                "ipagAuth", "ipag-auth", "ipagId", "ipag-id", "ipagKey", "ipag-key", "ipagCardToken", "1");
        signIn();
        // paid: the billing stand-in never accepts a card, so this test answers for iPag itself
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            // Every connection made by this factory lives in memory. Nothing reaches the network,
            // and connect and disconnect do nothing.
            public HttpURLConnection create(URL url) {
                return new HttpURLConnection(url) {
                    // Collects the request body the app writes, so the reply can echo the card
                    // number back.
                    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

                    public OutputStream getOutputStream() {
                        return sent;
                    }

                    public int getResponseCode() {
                        // Reports 201 for every request, whatever its URL.
                        return 201;
                    }

                    public InputStream getInputStream() {
                        // The regex keeps the digits of the JSON field number, four or more of
                        // them. A body containing "number":"4111111111111111" yields that string,
                        // so the reply carries token tok-1111 and last4 1111. With no such field,
                        // replaceAll returns the whole body, and its last four characters are used
                        // instead.
                        String number = sent.toString().replaceAll("(?s).*\"number\":\"(\\d{4,})\".*", "$1");
                        return new ByteArrayInputStream(("{\"token\":\"tok-" + number.substring(number.length() - 4)
                                + "\",\"attributes\":{\"card\":{\"last4\":\"" + number.substring(number.length() - 4) + "\"}}}").getBytes());
                    }

                    public void connect() {
                    }

                    public void disconnect() {
                    }

                    public boolean usingProxy() {
                        return false;
                    }
                };
            }

            // Proxied requests get the same in-memory connection.
            public HttpURLConnection create(URL url, Proxy proxy) {
                return create(url);
            }
        });
        CallTaxiPaymentActivity payment = CallTaxiPaymentTest.start("particular");
        // In token mode, adding a card opens CreditCardAddScanActivity with the token mode extra
        // rather than another screen.
        CallTaxiPaymentTest.click(payment.findViewById(R.id.creditCardAddPaymentView));
        Intent addIntent = shadowOf(payment).getNextStartedActivity();
        assertEquals(CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN, addIntent.getStringExtra(CreditCardAddScanActivity.EXTRA_MODE));

        CreditCardAddScanActivity add = Robolectric.buildActivity(CreditCardAddScanActivity.class, addIntent).setup().get();
        type(add, R.id.cardNumberEditText, "4111111111111111");
        type(add, R.id.cardValidityEditText, "1230");
        type(add, R.id.cvvEditText, "123");
        type(add, R.id.cpfEditText, "52998224725");
        type(add, R.id.birthDateEditText, "01021980");
        type(add, R.id.addressEditText, "Rua Exemplo");
        type(add, R.id.addressCityEditText, "São Paulo");
        type(add, R.id.addressStateEditText, "SP");
        add.findViewById(R.id.saveButton).performClick();
        // Finishing is the sign that the save succeeded, so the result intent is set by then.
        pumpUntil(add::isFinishing);

        // Hands the add screen's result to the payment screen, as Android would on return, so the
        // new card gets listed.
        shadowOf(payment).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        android.widget.LinearLayout cards = payment.findViewById(R.id.creditCardsLayout);
        assertEquals(1, cards.getChildCount());
        assertTrue(((PaymentSelectableView) cards.getChildAt(0)).isSelected());
        // tok-1111 is the token built in getInputStream from the last four digits of the posted
        // number.
        assertEquals("tok-1111", new CreditCardRepository().findByAlias("Visa 1111").getIpagToken());
    }
}
