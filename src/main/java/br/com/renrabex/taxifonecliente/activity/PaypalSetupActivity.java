package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;

/**
 * Configuração de pagamentos com PayPal. Callers start it for a result and, on RESULT_OK, read the
 * billing agreement from Preferences.paypal and the user's CPF from the optional extra
 * "EXTRA_OUT_PAYPAL_USER_CPF". For now the screen only shows its layout and gives no result.
 */
public class PaypalSetupActivity extends ConfigTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_setup_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.paypal_setup_screen_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
