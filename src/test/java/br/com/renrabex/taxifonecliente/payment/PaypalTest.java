/*
 * Covers the PayPal billing agreement screens under Robolectric. The tests set up an agreement
 * from PaypalManageActivity, show and remove one already stored, choose PayPal on the payment
 * screen and send the agreement with the ride, and run a full approval with PayPal's replies
 * produced in this process. Each test begins with storeConfig. The agreement id and CPF live in
 * Preferences.paypal, where the tests write and read them directly. The last test swaps
 * HttpRequest's static connection factory, and the After method restores the default after every
 * test.
 */
package br.com.renrabex.taxifonecliente.payment;

import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pump;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.pumpUntil;
import static br.com.renrabex.taxifonecliente.payment.PaymentTestSupport.storeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.EditText;
import com.github.kevinsawicki.http.HttpRequest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import org.junit.After;

import androidx.appcompat.app.AlertDialog;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalManageActivity;
import br.com.renrabex.taxifonecliente.activity.PaypalSetupActivity;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.view.PaymentSelectableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** PayPal billing agreements: set up (refused by the billing stand-in), shown, removed, used for a ride. */
@RunWith(RobolectricTestRunner.class)
public class PaypalTest {

    /**
     * With no agreement stored, the manage screen shows the setup layout. A refused setup leaves
     * the setup screen open and the agreement id empty.
     */
    @Test
    public void setupFromTheManageScreenIsRefusedByPaypal() throws Exception {
        // No fields are changed, so the served config is used as it stands.
        storeConfig();
        PaypalManageActivity manage = Robolectric.buildActivity(PaypalManageActivity.class).setup().get();
        assertEquals(View.VISIBLE, manage.findViewById(R.id.paypalSetupLayout).getVisibility());
        assertEquals(View.GONE, manage.findViewById(R.id.paypalDisableLayout).getVisibility());

        manage.findViewById(R.id.paypalSetupButton).performClick();
        Intent setupIntent = shadowOf(manage).getNextStartedActivity();
        assertEquals(PaypalSetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        PaypalSetupActivity setup = Robolectric.buildActivity(PaypalSetupActivity.class, setupIntent).setup().get();
        setup.findViewById(R.id.paypalSetupButton).performClick();
        // Waits until the latest dialog is an AlertDialog, the kind in which the refusal is shown.
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("O PayPal não autorizou a cobrança.", message.getText().toString());
        assertFalse(setup.isFinishing());
        // No agreement reads back as an empty string here, not null.
        assertEquals("", Preferences.paypal.getPaypalBillingAgreementId());
    }

    @Test
    public void storedAgreementIsShownAndRemoved() throws Exception {
        storeConfig();
        // Stored directly, so the manage screen opens on the remove layout.
        Preferences.paypal.setPaypalBillingAgreementId("B-TEST");
        Preferences.paypal.setPaypalUserCpf("01234567890");
        PaypalManageActivity manage = Robolectric.buildActivity(PaypalManageActivity.class).setup().get();
        assertEquals(View.VISIBLE, manage.findViewById(R.id.paypalDisableLayout).getVisibility());
        // The CPF line is checked only by how it ends.
        assertTrue(((TextView) manage.findViewById(R.id.userCpfTextView)).getText().toString().endsWith(": 123"));

        manage.findViewById(R.id.paypalRemoveButton).performClick();
        pump();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();

        // Removal clears the id to an empty string and brings back the setup layout.
        assertEquals("", Preferences.paypal.getPaypalBillingAgreementId());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.paypalSetupLayout).getVisibility());
    }

    /**
     * Choosing PayPal on the payment screen starts the setup. Its result is fed back by hand, and
     * the ride request then carries the agreement.
     */
    @Test
    public void agreementSetUpFromThePaymentChoiceIsSentWithTheRide() throws Exception {
        storeConfig("formaPgto", "Dinheiro|Paypal");
        CallTaxiPaymentActivity payment = CallTaxiPaymentTest.start("particular");
        CallTaxiPaymentTest.click(payment.findViewById(R.id.paypalPaymentView));
        Intent setupIntent = shadowOf(payment).getNextStartedActivity();

        // what a completed setup leaves: the agreement stored and the CPF handed back
        Preferences.paypal.setPaypalBillingAgreementId("B-TEST");
        Preferences.paypal.setPaypalUserCpf("52998224725");
        // receiveResult passes the CPF extra to the payment screen's result handling, as a
        // finished setup would.
        shadowOf(payment).receiveResult(setupIntent, Activity.RESULT_OK,
                new Intent().putExtra(PaypalSetupActivity.EXTRA_OUT_PAYPAL_USER_CPF, "52998224725"));
        pump();
        assertTrue(((PaymentSelectableView) payment.findViewById(R.id.paypalPaymentView)).isSelected());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shown after the result includes part of the CPF.
        assertTrue(message.getText().toString().contains("529"));
        // The ok menu item closes the choice, and CallTaxiPaymentTest.result reads the request the
        // screen hands back.
        shadowOf(payment).clickMenuItem(R.id.ok_action);

        CallTaxiRequest request = CallTaxiPaymentTest.result(payment);
        assertEquals("Paypal", request.getPayment().getType());
        // Agreement id and CPF travel as request params under these two keys.
        assertEquals("B-TEST", request.getParams().get("paypal_billing_agreement_id"));
        assertEquals("52998224725", request.getParams().get("paypal_user_cpf"));
    }

    @After
    public void restoreConnections() {
        HttpRequest.setConnectionFactory(HttpRequest.ConnectionFactory.DEFAULT);
    }

    @Test
    public void agreementApprovedOnlyInThisTestIsStoredWithTheCpf() throws Exception {
        storeConfig();
        // paid: the billing stand-in refuses every agreement, so this test answers for PayPal itself
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) {
                return new HttpURLConnection(url) {
                    // Collects what the app posts, so the reply can be chosen from it.
                    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

                    public OutputStream getOutputStream() {
                        return sent;
                    }

                    public int getResponseCode() {
                        // Every request reports 200; success or failure is carried only in the
                        // body.
                        return 200;
                    }

                    public InputStream getInputStream() {
                        // The reply depends on what was posted. A SetExpressCheckout call gets
                        // ACK=Success with TOKEN=EC-9. A later call sending TOKEN=EC-9 gets
                        // billing agreement id B-9, and anything else gets ACK=Failure. The
                        // SetExpressCheckout check is tried first, so that call gets the token
                        // reply even if it also carries the token.
                        String reply = sent.toString().contains("METHOD=SetExpressCheckout") ? "ACK=Success&TOKEN=EC-9"
                                : sent.toString().contains("TOKEN=EC-9") ? "ACK=Success&BILLINGAGREEMENTID=B-9" : "ACK=Failure";
                        return new ByteArrayInputStream(reply.getBytes());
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
        // Opened directly, with no intent from the manage screen.
        PaypalSetupActivity setup = Robolectric.buildActivity(PaypalSetupActivity.class).setup().get();
        setup.findViewById(R.id.paypalSetupButton).performClick();
        WebView webView = setup.findViewById(R.id.webView);
        // The WebView turns visible once the token reply is in, and its URL ends with that token.
        pumpUntil(() -> webView.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("token=EC-9"));

        // PayPal's page sends the user back to the return address
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.example/paypal/retorno?token=EC-9");
        // The return address makes the app fetch the agreement. When the CPF form shows, B-9 is
        // already stored.
        pumpUntil(() -> setup.findViewById(R.id.paypalCpfLayout).getVisibility() == View.VISIBLE);
        assertEquals("B-9", Preferences.paypal.getPaypalBillingAgreementId());
        ((EditText) setup.findViewById(R.id.cpfEditText)).setText("529.982.247-25");
        setup.findViewById(R.id.saveCpfButton).performClick();

        // Saving the CPF finishes the screen straight away, with no pumping needed.
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("52998224725", shadowOf(setup).getResultIntent().getStringExtra(PaypalSetupActivity.EXTRA_OUT_PAYPAL_USER_CPF));
        assertEquals("52998224725", Preferences.paypal.getPaypalUserCpf());
    }
}
