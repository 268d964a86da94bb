package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferências da corrida no formato antigo (as opções da configuração): passengers, luggage,
 * accessibility, air conditioning, the optional and the special taxi, car type and driver's
 * language. Callers start it for a result with the CallTaxiRequest in EXTRA_CALL_TAXI_REQUEST and
 * read the request back from the same extra on RESULT_OK.
 */
public class CallTaxiPreferencesActivity extends AppCompatActivity {

    public static final String EXTRA_CALL_TAXI_REQUEST = CallTaxiPreferencesActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

    private CallTaxiRequest request;
    private ConfigResponse config;

    private Spinner passengersSpinner;
    private Spinner volumesSpinner;
    private CheckBox accessibilityCheckBox;
    private CheckBox airConditionerCheckBox;
    private CheckBox taxiOpcionalCheckBox;
    private CheckBox taxiEspecialCheckBox;
    private Spinner carTypeSpinner;
    private Spinner driverLanguageSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_taxi_preferences_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.preference);

        request = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);
        config = PreferencesUtils.getObject("config", ConfigResponse.class);

        passengersSpinner = findViewById(R.id.spinner_passengers);
        volumesSpinner = findViewById(R.id.spinner_volumes);
        accessibilityCheckBox = findViewById(R.id.checkBoxAccessibility);
        airConditionerCheckBox = findViewById(R.id.airConditionerCheckBox);
        taxiOpcionalCheckBox = findViewById(R.id.taxiOpcionalCheckBox);
        taxiEspecialCheckBox = findViewById(R.id.taxiEspecialCheckBox);
        carTypeSpinner = findViewById(R.id.carTypeSpinner);
        driverLanguageSpinner = findViewById(R.id.driverLanguageSpinner);

        // passageiros de 1 ao máximo, bagagens de 0 ao máximo
        setupSpinner(R.id.layout_passengers, passengersSpinner, config.showQtdePassageiros(),
                numbers(1, config.getMaxPassageirosAsInt()), String.valueOf(request.getPassangers()));
        setupSpinner(R.id.layout_volumes, volumesSpinner, config.showQtdeBagagens(),
                numbers(0, config.getMaxBagagensAsInt()), String.valueOf(request.getVolumes()));

        setupCheckBox(R.id.layout_accessibility, accessibilityCheckBox, config.showAccessibility(), null, request.isAccessibility());
        setupCheckBox(R.id.airConditionerLayout, airConditionerCheckBox, config.showArCondicionado(), null, request.isAirConditioner());
        setupCheckBox(R.id.taxiOpcionalLayout, taxiOpcionalCheckBox, !LangUtil.isNullOrEmpty(config.getTaxiOpcional()), config.getTaxiOpcional(), request.isTaxiOpcional());
        setupCheckBox(R.id.taxiEspecialLayout, taxiEspecialCheckBox, !LangUtil.isNullOrEmpty(config.getTaxiEspecial()), config.getTaxiEspecial(), request.isTaxiEspecial());

        setupSpinner(R.id.carTypeLayout, carTypeSpinner, !config.getCarTypeList().isEmpty(),
                config.getCarTypeList(), request.getCarType());
        setupSpinner(R.id.driverLanguageLayout, driverLanguageSpinner, !config.getDriverLanguageList().isEmpty(),
                config.getDriverLanguageList(), request.getDriverLanguage());

        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(view -> {
            save();
            finish();
        });
    }

    private static List<String> numbers(int from, int to) {
        List<String> values = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            values.add(String.valueOf(i));
        }
        return values;
    }

    private void setupSpinner(int layoutId, Spinner spinner, boolean show, List<String> values, String value) {
        if (!show) {
            findViewById(layoutId).setVisibility(View.GONE);
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (value != null && values.contains(value)) {
            spinner.setSelection(values.indexOf(value));
        }
    }

    private void setupCheckBox(int layoutId, CheckBox checkBox, boolean show, String label, boolean checked) {
        if (!show) {
            findViewById(layoutId).setVisibility(View.GONE);
            return;
        }
        if (label != null) {
            checkBox.setText(label);
        }
        checkBox.setChecked(checked);
    }

    private String selected(int layoutId, Spinner spinner) {
        return findViewById(layoutId).getVisibility() == View.VISIBLE ? (String) spinner.getSelectedItem() : null;
    }

    private void save() {
        if (config.showQtdePassageiros()) {
            request.setPassangers(Integer.parseInt(selected(R.id.layout_passengers, passengersSpinner)));
        }
        if (config.showQtdeBagagens()) {
            request.setVolumes(Integer.parseInt(selected(R.id.layout_volumes, volumesSpinner)));
        }
        request.setAccessibility(config.showAccessibility() && accessibilityCheckBox.isChecked());
        request.setAirConditioner(config.showArCondicionado() && airConditionerCheckBox.isChecked());
        request.setTaxiOpcional(!LangUtil.isNullOrEmpty(config.getTaxiOpcional()) && taxiOpcionalCheckBox.isChecked());
        request.setTaxiEspecial(!LangUtil.isNullOrEmpty(config.getTaxiEspecial()) && taxiEspecialCheckBox.isChecked());
        if (!config.getCarTypeList().isEmpty()) {
            request.setCarType(selected(R.id.carTypeLayout, carTypeSpinner));
        }
        if (!config.getDriverLanguageList().isEmpty()) {
            request.setDriverLanguage(selected(R.id.driverLanguageLayout, driverLanguageSpinner));
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            save();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // the result has to be set before super finishes the activity
        save();
        super.onBackPressed();
    }
}
