/*
 * Shows the saved credit cards by hosting CreditCardListFragment in the fragment container, with
 * an add action in the toolbar menu. addCreditCard opens CreditCardAddScanActivity in a mode
 * chosen from the cached configuration: card-token mode when PaymentService reports that tokens
 * are enabled, plain data collection otherwise. In debug builds onCreate also runs
 * CreditCardValidator's self-tests.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.CreditCardValidator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.view.CreditCardListFragment;

public class CreditCardListActivity extends ConfigTrackingActivity {

    private Toolbar toolbar;
    private ConfigResponse config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conteiner);
        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            final CreditCardListFragment creditCardListFragment = new CreditCardListFragment();
            // Tagged with the fragment's class name so it can be looked up by that tag later.
            fragmentTransaction.add(R.id.fragment_container, creditCardListFragment, creditCardListFragment.getClass().getName());
            fragmentTransaction.commit();
        }

        if(TaxifoneClientApplication.isDebuggable()){
            CreditCardValidator.runAllTests();
        }
        // Read once here; addCreditCard uses this field each time the add item is pressed.
        config = Preferences.getConfigResponse();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // add_item comes from credit_card_menu, inflated in onCreateOptionsMenu.
        if (id == R.id.add_item) {
            addCreditCard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.credit_card_menu, menu);
        return true;
    }

    public void addCreditCard(){
        String mode = PaymentService.isCreditCardIpagTokenEnabled(config)? CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN : CreditCardAddScanActivity.MODE_COLLECT_DATA ;
        Intent it = new Intent(CreditCardListActivity.this, CreditCardAddScanActivity.class);
        it.putExtra(CreditCardAddScanActivity.EXTRA_MODE, mode);
        // Started without a request code, so this activity receives no result from it.
        startActivity(it);
    }
}
