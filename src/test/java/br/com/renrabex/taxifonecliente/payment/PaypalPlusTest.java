/*
 * Walks a PayPal Plus card setup under Robolectric, from the payment choice through the card page
 * to the payment the server declines. The config names a PayPal Plus profile, and the add-card
 * click is expected to open PaypalPlusSetupActivity. The user data gathered there travels as a
 * serialized extra to PaypalPlusCardsActivity. Its WebView runs no page, so the test calls the
 * page client and the JavaScript interface directly. Two helpers read and dismiss the latest
 * dialog between steps.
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

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalPlusCardsActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalPlusSetupActivity;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.util.Preferences;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * PayPal Plus cards: the token from the dispatch stand-in, the validation payment created unpaid at the
 * PayPal stand-in, the page's calls and callbacks, and the execution the dispatch stand-in declines.
 */
@RunWith(RobolectricTestRunner.class)
public class PaypalPlusTest {

    @Test
    public void cardSetupRunsUpToTheDeclinedValidationPayment() throws Exception {
        storeConfig("formaPgto", "Dinheiro|Cartão de Crédito|Paypal", "paypalUser", "", "bandeirasCCred", "",
                "paypalPlusProfile", "XP-TEST-PROFILE");
        signIn();
        CallTaxiPaymentActivity payment = CallTaxiPaymentTest.start("particular");
        CallTaxiPaymentTest.click(payment.findViewById(R.id.creditCardAddPaymentView));
        Intent setupIntent = shadowOf(payment).getNextStartedActivity();
        assertEquals(PaypalPlusSetupActivity.class.getName(), setupIntent.getComponent().getClassName());

        PaypalPlusSetupActivity setup = Robolectric.buildActivity(PaypalPlusSetupActivity.class, setupIntent).setup().get();
        // First and last name come prefilled from the signed-in user's data.
        assertEquals("Cliente", ((EditText) setup.findViewById(R.id.firstNameEditText)).getText().toString());
        assertEquals("Exemplo", ((EditText) setup.findViewById(R.id.lastNameEditText)).getText().toString());
        // A dialog is shown over the setup screen; it is closed before the CPF is typed.
        dismissLatestDialog();
        ((EditText) setup.findViewById(R.id.cpfEditText)).setText("52998224725");
        setup.findViewById(R.id.continueButton).performClick();
        Intent cardsIntent = shadowOf(setup).getNextStartedActivity();
        // The CPF moves on inside the PaypalPlusUserData extra.
        assertEquals("52998224725", ((PaypalPlusUserData) cardsIntent.getSerializableExtra(PaypalPlusCardsActivity.EXTRA_IN_PAYPAL_PLUS_USER_DATA)).cpf);

        PaypalPlusCardsActivity cards = Robolectric.buildActivity(PaypalPlusCardsActivity.class, cardsIntent).setup().get();
        WebView webView = cards.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        // The asset page is requested only after background work finishes. Robolectric's WebView
        // loads nothing, so onPageFinished is called by hand on the next lines.
        pumpUntil(() -> "file:///android_asset/paypal_plus.html".equals(page.getLastLoadedUrl()));
        dismissLatestDialog();
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        String render = page.getLastLoadedUrl();
        // The render call passes the escaped payment URL first. Its arguments end with the
        // environment, the names, the email, the phone, the CPF and an empty string, in that
        // order.
        assertTrue(render, render.startsWith("javascript:renderPaymentSelectionIFrame(\"https:\\/\\/www.paypal.com\\/"));
        assertTrue(render, render.endsWith(",\"live\",\"Cliente\",\"Exemplo\",\"cliente@mail.example\",\"5514900000000\",\"52998224725\",\"\")"));
        cards.findViewById(R.id.continueButton).performClick();
        // Continue only asks the page to proceed through JavaScript; the page's answer comes back
        // through the bridge.
        assertEquals("javascript:paypalPlusDoContinue()", page.getLastLoadedUrl());

        // the page's answer, on the WebView's own thread as the JavaScript bridge calls it
        Object bridge = page.getJavascriptInterface("jsInterface");
        // Looked up reflectively because the bridge's class is not visible here. setAccessible
        // lets the call through even when that class is not public.
        Method onPostMessage = bridge.getClass().getMethod("onPostMessage", String.class);
        onPostMessage.setAccessible(true);
        Thread javaScript = new Thread(() -> {
            try {
                onPostMessage.invoke(bridge, "{\"action\":\"checkout\",\"result\":{\"payer\":{\"payer_info\":{\"payer_id\":\"PAYER-EC-1\"}},\"rememberedCards\":\"card-1111\"}}");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        javaScript.start();
        // join makes the bridge call finish before the main looper is pumped for the message
        // dialog it leads to.
        javaScript.join();
        pumpUntil(() -> "Não foi possível realizar pagamento.".equals(latestMessage()));

        assertFalse(cards.isFinishing());
        // The remembered cards from the checkout answer are kept on the login response even though
        // the payment itself was declined.
        assertEquals("card-1111", Preferences.user.getLoginResponse().getPaypalPlusRememberedCards());
    }

    /**
     * Gives the text of the latest dialog's message view, or null when no dialog was shown or it
     * has no such view.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Pumps first so the pending dialog is shown. If no dialog was ever shown, getLatestDialog
     * returns null and the dismiss call throws.
     */
    private static void dismissLatestDialog() {
        pump();
        ShadowDialog.getLatestDialog().dismiss();
    }
}
