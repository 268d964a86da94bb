/*
 * Exercises the saved-card flows: the card list (select and delete), the add form filled by typing
 * or by a card.io scan, the form's refusals, the brand and length table of CreditCardValidator,
 * and the repository's one-card-per-alias rule. Cards are built and payment screens started with
 * CallTaxiPaymentTest's helpers. The add screen's result intent is handed back to the payment
 * activity by hand, which is how the two screens are joined in the flow test. Fields are cleared
 * before retyping, because type only appends.
 */
package br.com.renrabex.taxifonecliente.payment;

import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pump;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pumpUntil;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.signIn;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.storeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardAddScanActivity;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.util.CreditCardValidator;
import br.com.renrabex.taxifonecliente.view.PaymentSelectableView;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The saved cards: list, select and delete, add by hand and by scanning, the number rules. */
// card.io's classes come without the stack map frames a JVM 7+ verifier wants; Robolectric's
// instrumentation writes them again.
@Config(instrumentedPackages = "io.card.payment")
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {

    @Test
    public void listSelectsAndDeletesSavedCards() throws Exception {
        storeConfig();
        new CreditCardRepository().save(CallTaxiPaymentTest.card("Visa 1111"));
        new CreditCardRepository().save(CallTaxiPaymentTest.card("Amex 0005"));
        // The list is built from the two cards saved just above.
        CreditCardListActivity activity = Robolectric.buildActivity(CreditCardListActivity.class).setup().get();
        pump();
        ListView list = activity.findViewById(R.id.addressList);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // Row 1 is "Amex 0005", the second card saved, so rows follow the order of saving.
        assertEquals("Amex 0005", ((TextView) list.getChildAt(1).findViewById(R.id.titleTextView)).getText().toString());
        Button delete = activity.findViewById(R.id.deleteButton);
        // Delete stays disabled until a row is selected.
        assertFalse(delete.isEnabled());

        shadowOf(list).performItemClick(1);
        assertTrue(delete.isEnabled());
        delete.performClick();
        pump();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();

        // The store keeps only Visa, and the adapter shrinks to one row without rebuilding the
        // activity.
        assertEquals(Arrays.asList("Visa 1111"), new CreditCardRepository().listAliases());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void selectionDoesNotOutliveAReload() throws Exception {
        storeConfig();
        new CreditCardRepository().save(CallTaxiPaymentTest.card("Visa 1111"));
        new CreditCardRepository().save(CallTaxiPaymentTest.card("Amex 0005"));
        ActivityController<CreditCardListActivity> controller = Robolectric.buildActivity(CreditCardListActivity.class).setup();
        CreditCardListActivity activity = controller.get();
        pump();
        ListView list = activity.findViewById(R.id.addressList);
        shadowOf(list).populateItems();
        // Row 0 (Visa) is selected before the pause and resume.
        shadowOf(list).performItemClick(0);

        // the list comes back with no row checked
        controller.pause().resume();
        pump();
        shadowOf(list).populateItems();
        // After the reload, row 1 (Amex) is picked and deleted. Visa surviving shows that the
        // delete acted on the new pick and not on the earlier one.
        shadowOf(list).performItemClick(1);
        activity.findViewById(R.id.deleteButton).performClick();
        pump();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();

        assertEquals(Arrays.asList("Visa 1111"), new CreditCardRepository().listAliases());
    }

    @Test
    public void emptyListOffersAddingByHand() throws Exception {
        storeConfig();
        CreditCardListActivity activity = Robolectric.buildActivity(CreditCardListActivity.class).setup().get();
        pump();
        // With no saved cards, the delete button is gone, not just disabled.
        assertEquals(View.GONE, activity.findViewById(R.id.deleteButton).getVisibility());

        activity.findViewById(R.id.addButton).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreditCardAddScanActivity.class.getName(), next.getComponent().getClassName());
        // Add starts the form in MODE_COLLECT_DATA.
        assertEquals(CreditCardAddScanActivity.MODE_COLLECT_DATA, next.getStringExtra(CreditCardAddScanActivity.EXTRA_MODE));
    }

    @Test
    public void cardAddedByHandFromThePaymentChoiceIsListedAndChosen() throws Exception {
        storeConfig("formaPgto", "Dinheiro|Cartão de Crédito", "paypalUser", "");
        signIn();
        CallTaxiPaymentActivity payment = CallTaxiPaymentTest.start("particular");
        CallTaxiPaymentTest.click(payment.findViewById(R.id.creditCardPaymentView));
        Intent addIntent = shadowOf(payment).getNextStartedActivity();
        assertEquals(CreditCardAddScanActivity.class.getName(), addIntent.getComponent().getClassName());

        CreditCardAddScanActivity add = Robolectric.buildActivity(CreditCardAddScanActivity.class, addIntent).setup().get();
        // After signIn, the holder field already shows "Cliente Exemplo".
        assertEquals("Cliente Exemplo", text(add, R.id.holderEditText));
        type(add, R.id.cardNumberEditText, "4111111111111111");
        // The brand is recognised from the number as it is typed.
        assertEquals("Visa", text(add, R.id.cardTypeTextView));
        // Typed as "1230" and stored as "12/30", as the end of this test checks.
        type(add, R.id.cardValidityEditText, "1230");
        type(add, R.id.cvvEditText, "123");
        add.findViewById(R.id.cpfRadioButton).performClick();
        // After CPF is chosen, save stays disabled until a CPF is typed.
        assertFalse(add.findViewById(R.id.saveButton).isEnabled());
        // Typed without a mask and stored as "529.982.247-25".
        type(add, R.id.cpfEditText, "52998224725");
        add.findViewById(R.id.saveButton).performClick();
        pumpUntil(add::isFinishing);

        Intent result = shadowOf(add).getResultIntent();
        // The form's result is fed back under the original add intent. The new card's alias is the
        // brand plus the last four digits ("Visa" and 4111111111111111 give "Visa 1111"), and it
        // is listed already selected.
        shadowOf(payment).receiveResult(addIntent, Activity.RESULT_OK, result);
        LinearLayout cards = payment.findViewById(R.id.creditCardsLayout);
        assertEquals(1, cards.getChildCount());
        assertTrue(((PaymentSelectableView) cards.getChildAt(0)).isSelected());
        // Since the card is already selected, OK alone returns it as the credit card option.
        shadowOf(payment).clickMenuItem(R.id.ok_action);

        CallTaxiRequest request = CallTaxiPaymentTest.result(payment);
        assertEquals("Visa 1111", request.getCreditCardOption());
        CreditCardValues saved = new CreditCardRepository().findByAlias("Visa 1111");
        assertEquals("12/30", saved.getExpirationDate());
        assertEquals("529.982.247-25", saved.getHolderCpf());
    }

    @Test
    public void scannedCardFillsTheForm() throws Exception {
        storeConfig();
        signIn();
        // The camera permission is granted before the scan button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CreditCardAddScanActivity add = Robolectric.buildActivity(CreditCardAddScanActivity.class).setup().get();

        add.findViewById(R.id.scanYourCardButton).performClick();
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The scan is started with card.io's manual entry turned off.
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false));
        // A scan result for a MasterCard expiring in month 7 of 2029, returned with card.io's
        // manual-entry-suppressed result code.
        Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5453010000066167", 7, 2029, "", "", ""));
        shadowOf(add).receiveResult(scan, CardIOActivity.RESULT_SCAN_SUPPRESSED, data);

        // The number is shown in groups of four.
        assertEquals("5453 0100 0006 6167", text(add, R.id.cardNumberEditText));
        assertEquals("MasterCard", text(add, R.id.cardTypeTextView));
        // card.io's four-digit year in the form's two
        assertEquals("07 / 29", text(add, R.id.cardValidityEditText));
        // and the brand among those the config accepts: the card saves
        type(add, R.id.cvvEditText, "123");
        add.findViewById(R.id.cpfRadioButton).performClick();
        type(add, R.id.cpfEditText, "52998224725");
        add.findViewById(R.id.saveButton).performClick();
        pumpUntil(add::isFinishing);
        // The alias follows the brand-plus-last-four rule: 5453010000066167 gives "MasterCard
        // 6167". The expiry is stored as "07/29".
        assertEquals("07/29", new CreditCardRepository().findByAlias("MasterCard 6167").getExpirationDate());
    }

    @Test
    public void formRefusesBrandsNotAcceptedAndPastValidity() throws Exception {
        storeConfig();
        signIn();
        CreditCardAddScanActivity add = Robolectric.buildActivity(CreditCardAddScanActivity.class).setup().get();
        // This 14-digit number is recognised as Diners, a brand the config does not accept.
        type(add, R.id.cardNumberEditText, "36490102462661");
        assertEquals("Diners", text(add, R.id.cardTypeTextView));
        type(add, R.id.cardValidityEditText, "1230");
        add.findViewById(R.id.passportRadioButton).performClick();
        type(add, R.id.passportEditText, "X1234567");

        add.findViewById(R.id.saveButton).performClick();
        // Save refuses the brand and shows the accepted brands in a dialog, even though every
        // other field is filled.
        assertEquals("Bandeiras aceitas: Visa, MasterCard e Amex.", dialogMessage());

        EditText validity = add.findViewById(R.id.cardValidityEditText);
        // Cleared first, because type appends to whatever the field holds.
        validity.setText("");
        // January 2020 is a past date and is refused.
        type(add, R.id.cardValidityEditText, "0120");
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("Validade inválida.", dialogMessage());

        // an impossible month does not roll over into a valid date
        validity.setText("");
        type(add, R.id.cardValidityEditText, "1330");
        assertEquals("13 / 30", text(add, R.id.cardValidityEditText));
        add.findViewById(R.id.saveButton).performClick();
        assertEquals("Validade inválida.", dialogMessage());
        assertFalse(add.isFinishing());
    }

    @Test
    public void brandAndLengthRules() {
        // Each row holds a number, its expected brand, CVV length and maximum number length. Amex
        // has a 4-digit CVV and 15 digits, and Hipercard allows 19. "9999" and the spaced "4111
        // 1111" give an empty brand and zero lengths.
        String[][] cases = {
                {"5453010000066167", "MasterCard", "3", "16"}, {"2221000000000009", "MasterCard", "3", "16"},
                {"4012001037141112", "Visa", "3", "16"}, {"4011780000000000", "Elo", "3", "16"},
                {"6362970000457013", "Elo", "3", "16"}, {"6500310000000000", "Elo", "3", "16"},
                {"376449047333005", "Amex", "4", "15"}, {"3841001111222233334", "Hipercard", "3", "19"},
                {"38000000000000", "Diners", "3", "16"}, {"6011000000000004", "Discover", "4", "16"},
                {"5078601870000127", "Aura", "3", "16"}, {"3530111333300000", "JCB", "3", "16"},
                {"9999", "", "0", "0"}, {"4111 1111", "", "0", "0"}};
        for (String[] c : cases) {
            CreditCardValidator validator = new CreditCardValidator(c[0]);
            validator.validate();
            // The number is used as the assertion message, so a failure names its row.
            assertEquals(c[0], c[1], validator.getType());
            assertEquals(c[0], Integer.parseInt(c[2]), validator.getCvvLength());
            assertEquals(c[0], Integer.parseInt(c[3]), validator.getNumberMaxLength());
        }
        CreditCardValidator visa = new CreditCardValidator("4111111111111111");
        visa.validate();
        assertTrue(visa.validateCardFlag(Arrays.asList("Visa", "Amex")));
        // Brands are matched against the accepted list by name, so a Visa passes with Visa and
        // Amex but fails with Mastercard alone.
        assertFalse(visa.validateCardFlag(Arrays.asList("Mastercard")));
    }

    @Test
    public void repositoryKeepsOneCardPerAlias() {
        CreditCardRepository repository = new CreditCardRepository();
        repository.save(CallTaxiPaymentTest.card("Visa 1111"));
        repository.save(CallTaxiPaymentTest.card("Amex 0005"));
        CreditCardValues again = CallTaxiPaymentTest.card("Visa 1111");
        again.setSecurityCode("999");
        // Saving under an existing alias replaces that card: the order stays Visa then Amex, and
        // Visa's CVV becomes 999.
        repository.save(again);

        assertEquals(Arrays.asList("Visa 1111", "Amex 0005"), repository.listAliases());
        assertEquals("999", repository.findByAlias("Visa 1111").getSecurityCode());
        // Remove is given a new object with the same alias and still deletes the stored card, so
        // matching is by alias.
        repository.remove(CallTaxiPaymentTest.card("Visa 1111"));
        assertEquals(Arrays.asList("Amex 0005"), repository.listAliases());
    }

    /**
     * Reads the latest dialog's message and then dismisses it, so the next refusal's dialog is the
     * one read.
     */
    static String dialogMessage() {
        pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types like a keyboard, one character at a time, so the masks and watchers run. */
    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        for (char c : text.toCharArray()) {
            // Appends at the end of the field, so text already there stays and the new characters
            // follow it.
            field.getText().insert(field.getText().length(), String.valueOf(c));
        }
    }
}
