/*
 * Lists partners from the cached config, grouped by state. onCreate builds a
 * state-code-to-partners map and fills a spinner with the state names, sorted, plus a leading
 * "select" entry. If the current state has partners it is preselected. Picking a spinner entry
 * turns the name back into a code and shows that state's partners, or a "none found" text when the
 * list is empty.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.Partner;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.view.adapter.PartnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class PartnerListActivity extends ConfigTrackingActivity {

    private Toolbar toolbar;
    private ListView listView;
    private TextView noItemFoundTextView;
    private Spinner stateSpinner;

    private LinkedHashMap<String, List<Partner>> partnerByState;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.partner_list_activity);

        this.toolbar = this.findViewById(R.id.actionbar_toolbar);
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.stateSpinner = this.findViewById(R.id.stateSpinner);
        // Also fires for the leading placeholder entry. Whatever stateNameToCode returns for it is
        // passed on, and showPartners maps null to the empty key.
        this.stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String state = (String)parent.getSelectedItem();
                String stateCode = BrazilUtils.stateNameToCode(state);
                showPartners(stateCode);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.listView = this.findViewById(R.id.listView);
        this.noItemFoundTextView = this.findViewById(R.id.noItemFoundTextView);
        // Stays hidden until a chosen state turns out to have no partners.
        this.noItemFoundTextView.setVisibility(View.GONE);

        // The map is keyed by state code and built once per onCreate from the stored config;
        // showPartners only reads it.
        this.partnerByState = Partner.partnersByState(Preferences.getConfigResponse().getParceiros());

        String selectedState = TaxifoneClientApplication.getCurrentState();
        this.showStates(this.partnerByState, selectedState);
    }

    private void showStates(LinkedHashMap<String, List<Partner>> partnerByState, String selectedState) {
        // Without any partners the spinner gets no adapter and the list stays empty.
        if (partnerByState.isEmpty()) {
            return;
        }

        List<String> stateNames = new ArrayList<>();
        for (String stateCode : partnerByState.keySet()) {
            stateNames.add(BrazilUtils.stateCodeToName(stateCode));
        }

        // Sorting is by display name, not by code. The placeholder is inserted after sorting, so
        // it always stays at index 0.
        Collections.sort(stateNames);
        stateNames.add(0, this.getString(R.string.select));

        ArrayAdapter<CharSequence> stateAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, stateNames.toArray(new String[0]));
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.stateSpinner.setAdapter(stateAdapter);

        // The current state arrives as a code and is converted to a name so it can be matched
        // against the spinner entries.
        String selectedStateName = BrazilUtils.stateCodeToName(selectedState);
        if (!StringUtils.isNullOrEmpty(selectedStateName) && stateNames.contains(selectedStateName)) {
            // The index in stateNames equals the spinner position because the adapter was built
            // from the same list. For example with ["Select", "Bahia", "São Paulo"], São Paulo
            // gets position 2.
            this.stateSpinner.setSelection(stateNames.indexOf(selectedStateName));
            this.showPartners(selectedState);
        }
    }

    private void showPartners(String state) {
        // A null code is replaced by "" so the map lookup still runs. Any code not in the map ends
        // up as an empty list.
        if (state == null) {
            state = "";
        }

        List<Partner> partners = this.partnerByState.get(state);
        if (partners == null) {
            partners = new ArrayList<>();
        }

        // A new adapter is created for every selection instead of updating the old one.
        PartnerAdapter partnerAdapter = new PartnerAdapter(PartnerListActivity.this, partners);
        this.listView.setAdapter(partnerAdapter);

        if (partners.isEmpty()) {
            this.noItemFoundTextView.setVisibility(View.VISIBLE);
        } else {
            this.noItemFoundTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
