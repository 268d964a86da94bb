/*
 * Creates a favourite address. The user types a name and picks an address through
 * AddressSearchActivity, whose result fills address and the address field. Save requires both,
 * converts the Android Address into a TaxifoneAddress of type TYPE_FAVORITE and inserts it through
 * the database DAO on the schedulers given by AppSchedulers.singleIO. Once the insert succeeds, it
 * returns the new address as JSON under EXTRA_FAVORITE_ADDRESS and closes.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;

public class FavoriteAddActivity extends ConfigTrackingActivity {

    private static final String TAG = FavoriteAddActivity.class.getSimpleName();
    /**
     * Result extra holding the new favourite as a Gson JSON string, not as a Parcelable.
     */
    public static final String EXTRA_FAVORITE_ADDRESS = "EXTRA_FAVORITE_ADDRESS";
    /**
     * Matched in onActivityResult to recognise the result of the address search.
     */
    private static final int REQUEST_CODE_SEARCH_ADDRESS = 0;
    private Toolbar toolbar;
    private EditText addressEditText;
    private EditText nameEditText;
    /**
     * Set only by a successful address search and null until then, which blocks saving.
     */
    private Address address;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favorite_add_activity);

        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameEditText = (EditText) findViewById(R.id.nameEditText);
        addressEditText = (EditText) findViewById(R.id.addressEditText);
        addressEditText.setOnClickListener((v)->{
            Intent intent = new Intent(FavoriteAddActivity.this, AddressSearchActivity.class);
            // Passes the last map position so the search can start near it.
            intent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, MapFragment.getLastLatLng());
            startActivityForResult(intent, REQUEST_CODE_SEARCH_ADDRESS);
        });

        findViewById(R.id.saveButton).setOnClickListener(v -> {
            // The name is checked first, so when both name and address are missing only the name
            // message is shown.
            if (StringUtils.isNullOrEmpty(nameEditText.getText().toString())) {
                Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show();
                return;
            }
            if (address == null) {
                Toast.makeText(this, R.string.select_address, Toast.LENGTH_SHORT).show();
            } else {
                // Name and type are set on the converted object before the insert, so the stored
                // row and the returned JSON carry the same values.
                final TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(address);
                taxifoneAddress.setName(nameEditText.getText().toString());
                taxifoneAddress.setType(TaxifoneAddress.TYPE_FAVORITE);
                compositeDisposable.add(MainDB.getInstance()
                        .taxifoneAddressDao()
                        .insertSingle(taxifoneAddress)
                        .compose(AppSchedulers.singleIO())
                        .doOnSuccess(aLong ->{

                            // The result is set and the screen closed only after the insert has
                            // succeeded.
                            final Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXTRA_FAVORITE_ADDRESS, new Gson().toJson(taxifoneAddress));
                            setResult(RESULT_OK, resultIntent);
                            finish();

                        })
                        .subscribe(aLong -> {}, throwable -> Toast.makeText(this,
                                R.string.unexpected_error, Toast.LENGTH_SHORT).show()));
            }
        });

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        compositeDisposable.dispose();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the address search updates the address; a cancelled search keeps the
        // previous choice.
        if(requestCode == REQUEST_CODE_SEARCH_ADDRESS){
            if(resultCode == RESULT_OK){
                // With an OK result, data and its extras are taken to be present, and the extra is
                // cast straight to Address.
                address = (Address) data.getExtras().get(AddressSearchActivity.EXTRA_OUT_ADDRESS);
                addressEditText.setText(AddressService.format(address));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
