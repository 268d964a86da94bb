package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.valueobject.CallTaxiLinkData;
import br.com.renrabex.taxifonecliente.view.CallTaxiFragment;

/**
 * Confirmação do pedido de táxi (CallTaxiFragment), reading its data from the extras put by show.
 * The config is tracked while the screen is visible; the fragment stops it before a ride it has
 * just called is shown.
 */
public class CallTaxiActivity extends AppCompatActivity {

    private ConfigTracker configTracker;

    /**
     * Opens the confirmation for the request. The destination, the config for this call and the
     * link data are optional; without the config the fragment uses the stored one.
     */
    public static void show(CallTaxiRequest request, Address origin, Address destination,
                            ConfigResponse config, CallTaxiLinkData callTaxiLinkData, Context context) {
        Intent intent = new Intent(context, CallTaxiActivity.class);
        intent.putExtra(CallTaxiFragment.EXTRA_REQUEST, request);
        intent.putExtra(CallTaxiFragment.EXTRA_ADDRESS, origin);
        if (destination != null) {
            intent.putExtra(CallTaxiFragment.EXTRA_DESTINATION, destination);
        }
        // The fragment prefers any config present in the extras, so a null one must be left out.
        if (config != null) {
            intent.putExtra(CallTaxiFragment.EXTRA_CONFIG, config);
        }
        if (callTaxiLinkData != null) {
            intent.putExtra(CallTaxiFragment.EXTRA_CALL_TAXI_LINK_DATA, callTaxiLinkData);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conteiner);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.call_taxi_screen_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CallTaxiFragment(), CallTaxiFragment.class.getName())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTrackingConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTrackingConfig();
    }

    private void startTrackingConfig() {
        if (configTracker != null && !configTracker.isStopped()) {
            configTracker.stopTracking();
        }
        configTracker = new ConfigTracker(this);
        configTracker.startTracking();
    }

    public void stopTrackingConfig() {
        if (configTracker == null) {
            return;
        }
        configTracker.stopTracking();
        configTracker = null;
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
