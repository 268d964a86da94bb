package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;

/**
 * Preferências da corrida no formato antigo (as opções da configuração). Callers start it for a
 * result with the CallTaxiRequest in EXTRA_CALL_TAXI_REQUEST and read the request back from the
 * same extra on RESULT_OK. For now the screen only shows its layout and gives no result.
 */
public class CallTaxiPreferencesActivity extends AppCompatActivity {

    public static final String EXTRA_CALL_TAXI_REQUEST = CallTaxiPreferencesActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_taxi_preferences_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
