/*
 * Runs PayPal billing-agreement setup through three views in one layout: the setup button, a
 * WebView showing PayPal's approval page, and the CPF form. The button's SetExpressCheckout reply
 * gives a token, and the WebView opens the approval page with it. The WebView client catches the
 * return URL and calls createBillingAgreement, which stores the agreement id and reveals the CPF
 * form. Saving a valid CPF sets RESULT_OK. Both NVP calls go through NvpAsyncTask, which reads its
 * credentials from the config loaded in onCreate, so tasks can only be built after onCreate has
 * run.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

import com.github.kevinsawicki.http.HttpRequest;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuração de pagamentos com PayPal. Callers start it for a result and, on RESULT_OK, read the
 * billing agreement from Preferences.paypal and the user's CPF from the optional extra
 * "EXTRA_OUT_PAYPAL_USER_CPF". The agreement is asked of PayPal with the config's API credentials
 * (SetExpressCheckout), approved by the user on PayPal's page, and created (CreateBillingAgreement);
 * then the user's CPF is asked and stored with it.
 */
public class PaypalSetupActivity extends ConfigTrackingActivity {

    /**
     * Key of the result extra; its value is the CPF with every non-digit character removed.
     */
    public static final String EXTRA_OUT_PAYPAL_USER_CPF = "EXTRA_OUT_PAYPAL_USER_CPF";
    /**
     * Each NVP call posts a form here and gets back a body of name=value pairs joined by '&'.
     */
    private static final String PAYPAL_NVP_URL = "https://api-3t.paypal.com/nvp";
    private static final String PAYPAL_APPROVAL_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token=";
    /**
     * These two URLs are never actually loaded. They go to PayPal as RETURNURL and CANCELURL, and
     * the WebView client intercepts any URL that starts with either of them.
     */
    private static final String RETURN_URL = "https://app.example/paypal/retorno";
    private static final String CANCEL_URL = "https://app.example/paypal/cancelado";

    private ConfigResponse config;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_setup_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.paypal_setup_screen_title);

        // Read once here; the NvpAsyncTask constructor takes the PayPal user, password and
        // signature from this object.
        config = Preferences.getConfigResponse();
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match, so the return URL still matches when PayPal appends its query
                // string. The token parameter is the one SetExpressCheckout issued, and returning
                // true keeps the WebView from loading the URL.
                if (url.startsWith(RETURN_URL)) {
                    webView.setVisibility(View.GONE);
                    createBillingAgreement(Uri.parse(url).getQueryParameter("token"));
                    return true;
                }
                // Closes the screen without calling setResult, so the caller gets the Activity
                // default of RESULT_CANCELED.
                if (url.startsWith(CANCEL_URL)) {
                    finish();
                    return true;
                }
                // Any other URL, such as PayPal's own login and approval pages, loads normally in
                // the WebView.
                return false;
            }
        });

        findViewById(R.id.paypalSetupButton).setOnClickListener(v -> {
            Map<String, String> params = new HashMap<>();
            // The amount is zero, so the checkout request carries only the billing type and the
            // agreement description.
            params.put("PAYMENTREQUEST_0_AMT", "0");
            params.put("PAYMENTREQUEST_0_CURRENCYCODE", "BRL");
            params.put("L_BILLINGTYPE0", "MerchantInitiatedBillingSingleAgreement");
            params.put("L_BILLINGAGREEMENTDESCRIPTION0", getString(R.string.paypal_agreement_description));
            params.put("RETURNURL", RETURN_URL);
            params.put("CANCELURL", CANCEL_URL);
            // The constructor adds METHOD, VERSION and the credentials to this same map before the
            // request is posted.
            new NvpAsyncTask("SetExpressCheckout", params) {
                @Override
                protected void onSuccess(Map<String, String> reply) {
                    findViewById(R.id.paypalSetupLayout).setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // The approval page takes the TOKEN from the reply; after the user approves,
                    // PayPal redirects to RETURN_URL, where the WebView client picks it up.
                    webView.loadUrl(PAYPAL_APPROVAL_URL + reply.get("TOKEN"));
                }
            }.execute();
        });

        EditText cpfEditText = findViewById(R.id.cpfEditText);
        findViewById(R.id.saveCpfButton).setOnClickListener(v -> {
            // Strips punctuation before validation, so "111.222.333-44" becomes "11122233344".
            String cpf = cpfEditText.getText().toString().replaceAll("\\D", "");
            if (!BrazilUtils.isCPF(cpf)) {
                cpfEditText.setError(getString(R.string.invalid_cpf));
                return;
            }
            // Stored next to the agreement id, and also returned in the result Intent for the
            // caller.
            Preferences.paypal.setPaypalUserCpf(cpf);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUT_PAYPAL_USER_CPF, cpf));
            finish();
        });
    }

    private void createBillingAgreement(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("TOKEN", token);
        new NvpAsyncTask("CreateBillingAgreement", params) {
            @Override
            protected void onSuccess(Map<String, String> reply) {
                // The id is stored before the CPF is asked; if the user leaves at this point, the
                // id stays in Preferences but no RESULT_OK is set.
                Preferences.paypal.setPaypalBillingAgreementId(reply.get("BILLINGAGREEMENTID"));
                findViewById(R.id.paypalCpfLayout).setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    /** One call of PayPal's NVP API with the config's credentials; a reply other than ACK=Success is a refusal. */
    private class NvpAsyncTask extends ProgressDialogAsyncTask<Map<String, String>> {

        /**
         * This is the caller's own map, and the constructor mutates it in place.
         */
        private final Map<String, String> params;

        NvpAsyncTask(String method, Map<String, String> params) {
            super(PaypalSetupActivity.this);
            this.params = params;
            params.put("METHOD", method);
            params.put("VERSION", "204");
            params.put("USER", config.getPaypalUser());
            params.put("PWD", config.getPaypalPwd());
            params.put("SIGNATURE", config.getPaypalSignature());
        }

        @Override
        protected Map<String, String> doInBackground() throws Exception {
            // A blocking POST that runs on the task's background thread.
            String body = HttpRequest.post(PAYPAL_NVP_URL).form(params).body();
            Map<String, String> reply = new HashMap<>();
            // Splits on '&', then splits each pair on its first '=' only.
            // "ACK=Success&TOKEN=EC%2D1" gives ACK→"Success" and TOKEN→"EC-1". Names are not
            // decoded, values are decoded as UTF-8, and a pair with no '=' maps to "".
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                reply.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
            // A missing ACK also counts as a refusal; the reply map is returned either way.
            if (!"Success".equals(reply.get("ACK"))) {
                setErrorMessage("O PayPal não autorizou a cobrança.");
            }
            return reply;
        }

        @Override
        protected void onError() {
            // Shows the inherited errorMessage, for example the text set above when ACK was not
            // Success.
            new AlertDialog.Builder(PaypalSetupActivity.this)
                    .setTitle(R.string.attention)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen without a result, just as cancelling does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
