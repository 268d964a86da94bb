/*
 * Lets the user enable or disable PayPal payments. Which panel shows, setup or remove, depends
 * only on whether Preferences.paypal holds a billing agreement id, and alternateManageButtons
 * applies this on each onResume. Setup starts PaypalSetupActivity for a result; onActivityResult
 * then confirms success and may show the first three CPF digits. Remove asks for confirmation,
 * clears the stored id and refreshes the panels at once.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class PaypalManageActivity extends ConfigTrackingActivity {

    public static final String EXTRA_OUT_PAYPAL_PAYMENT_TOKEN = "EXTRA_OUT_PAYPAL_BILLING_AGREEMENT_ID";

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_SETUP_PAYPAL_PAYMENTS = 0;

    private Toolbar toolbar;
    private LinearLayout paypalSetupLinearLayout;
    private Button paypalSetupButton;
    private LinearLayout paypalRemoveLinearLayout;
    private Button paypalRemoveButton;
    private TextView userCpfTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.paypal_manage_activity);

        this.toolbar = this.findViewById(R.id.actionbar_toolbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);

        this.paypalSetupLinearLayout = this.findViewById(R.id.paypalSetupLayout);
        this.paypalSetupButton = this.findViewById(R.id.paypalSetupButton);
        this.paypalSetupButton.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, PaypalSetupActivity.class);
            // When the setup screen returns, onActivityResult runs before onResume, so the panels
            // are refreshed with whatever id the setup stored.
            startActivityForResult(intent, REQUEST_CODE_SETUP_PAYPAL_PAYMENTS);
        });

        this.paypalRemoveLinearLayout = this.findViewById(R.id.paypalDisableLayout);
        this.paypalRemoveButton = this.findViewById(R.id.paypalRemoveButton);
        this.paypalRemoveButton.setOnClickListener((View v) -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage("Deseja realmente desabilitar pagamentos com Paypal?")
                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                        // Clearing the id is what makes alternateManageButtons switch back to the
                        // setup panel. The refresh is called directly because onResume does not
                        // run for a dialog.
                        Preferences.paypal.setPaypalBillingAgreementId(null);
                        this.alternateManageButtons();
                        Toast.makeText(this, "Paypal desabilitado.", Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });

        this.userCpfTextView = this.findViewById(R.id.userCpfTextView);
        // Hidden at first; alternateManageButtons decides whether the CPF hint is shown.
        this.userCpfTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.alternateManageButtons();
    }

    private void alternateManageButtons() {
        // A null id and an empty id are treated alike, as "not configured".
        if (StringUtils.isNullOrEmpty(Preferences.paypal.getPaypalBillingAgreementId())) {
            this.paypalSetupLinearLayout.setVisibility(View.VISIBLE);
            this.paypalRemoveLinearLayout.setVisibility(View.GONE);
        } else {
            this.paypalSetupLinearLayout.setVisibility(View.GONE);
            this.paypalRemoveLinearLayout.setVisibility(View.VISIBLE);

            String userCpf = Preferences.paypal.getPaypalUserCpf();

            if (StringUtils.isNullOrEmpty(userCpf)) {
                this.userCpfTextView.setVisibility(View.GONE);
            } else {
                // After StringUtils.removeLeadingZeroes, at most three characters are kept. A
                // 10-character result gives its first 3, and a 2-character one such as "12" is
                // shown whole.
                userCpf = StringUtils.removeLeadingZeroes(userCpf);
                userCpf = userCpf.substring(0, userCpf.length() < 3 ? userCpf.length() : 3);

                this.userCpfTextView.setText("Você deverá utilizar os 3 primeiros dígitos do seu CPF na efetivação do pagamento dentro do táxi: " + userCpf);
                this.userCpfTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from this screen's own setup request is handled; a cancelled
        // setup shows nothing.
        if (requestCode == REQUEST_CODE_SETUP_PAYPAL_PAYMENTS && resultCode == Activity.RESULT_OK) {
            // The dialog with the CPF digits appears only when the setup result includes a CPF;
            // otherwise a short toast confirms success.
            if (data.getExtras().containsKey("EXTRA_OUT_PAYPAL_USER_CPF")) {
                String userCpf = StringUtils.removeLeadingZeroes(data.getExtras().getString("EXTRA_OUT_PAYPAL_USER_CPF"));
                // Trims the digits the same way as alternateManageButtons, so the dialog and the
                // panel show the same three digits.
                userCpf = userCpf.substring(0, userCpf.length() < 3 ? userCpf.length() : 3);

                new AlertDialog.Builder(this)
                        .setTitle(R.string.attention)
                        .setMessage("PayPal configurado com sucesso!\n\nVocê deverá utilizar os 3 primeiros dígitos do seu CPF na efetivação do pagamento dentro do táxi: " + userCpf)
                        .setPositiveButton(android.R.string.ok, null).show();
            } else {
                Toast.makeText(this, "Paypal configurado com sucesso.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
