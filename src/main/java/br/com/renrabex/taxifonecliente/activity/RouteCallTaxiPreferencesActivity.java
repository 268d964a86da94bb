/*
 * Builds an editor for the options of a CallTaxiRequest's route car type, received through
 * EXTRA_CALL_TAXI_REQUEST, and returns the edited request under the same extra. Each option of
 * type "list" becomes a PreferenceSpinnerView and each of type "boolean" a PreferenceCheckBoxView,
 * keyed by the option name and preset from the request's current preference; options of other
 * types get no view. save writes every PreferenceView child back into the request and sets
 * RESULT_OK. It runs on the OK button, the up arrow and back, so each of those exits returns the
 * edited request.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RouteOption;
import br.com.renrabex.taxifonecliente.view.PreferenceCheckBoxView;
import br.com.renrabex.taxifonecliente.view.PreferenceSpinnerView;
import br.com.renrabex.taxifonecliente.view.PreferenceView;

public class RouteCallTaxiPreferencesActivity extends AppCompatActivity {
	/**
	 * Used both as the input extra and as the result extra, so callers read the edited request
	 * back with the same key.
	 */
	public static final String EXTRA_CALL_TAXI_REQUEST = RouteCallTaxiPreferencesActivity.class.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";
	private Toolbar toolbar;
	private CallTaxiRequest request;
	private LinearLayout containerLinearLayout;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_call_taxi_preferences_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		containerLinearLayout = findViewById(R.id.containerLinearLayout);
		okButton = findViewById(R.id.okButton);

		request = (CallTaxiRequest) getIntent().getSerializableExtra(EXTRA_CALL_TAXI_REQUEST);
		for (RouteOption routeOption : request.getRouteCarType().getOptions()) {
			if ("list".equals(routeOption.getType())) {
				PreferenceSpinnerView preferenceSpinnerView = new PreferenceSpinnerView(this);
				// Shows the label when it is non-empty, otherwise the raw option name.
				preferenceSpinnerView.setTitle(StringUtils.isNotNullOrEmpty(routeOption.getLabel()) ? routeOption.getLabel() : routeOption.getName());
				preferenceSpinnerView.setKey(routeOption.getName());
				preferenceSpinnerView.setItems(routeOption.getValues());
				Object object = request.getPreference(routeOption.getName());
				if (object != null) {
					// The stored value is passed as a string; with no preference for this name,
					// the spinner keeps its own default.
					preferenceSpinnerView.setValue(object.toString());
				}
				preferenceSpinnerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				containerLinearLayout.addView(preferenceSpinnerView);
			} else if ("boolean".equals(routeOption.getType())) {
				PreferenceCheckBoxView preferenceCheckBoxView = new PreferenceCheckBoxView(this);
				preferenceCheckBoxView.setTitle(StringUtils.isNotNullOrEmpty(routeOption.getLabel()) ? routeOption.getLabel() : routeOption.getName());
				preferenceCheckBoxView.setKey(routeOption.getName());
				Object object = request.getPreference(routeOption.getName());
				if (object != null) {
					// Boolean.valueOf yields true only for "true" in any case, so a stored "TRUE"
					// checks the box while "yes" or "1" leave it unchecked.
					preferenceCheckBoxView.setValue(Boolean.valueOf(object.toString()));
				}
				preferenceCheckBoxView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				containerLinearLayout.addView(preferenceCheckBoxView);
			}
		}

		okButton.setOnClickListener(view -> {
			save();
			finish();
		});
	}

	private void save() {
		// Only children that are PreferenceView are read, so other views in the container are
		// skipped; each value is stored in the request as its toString.
		for (int i = 0; i < containerLinearLayout.getChildCount(); i++) {
			View view = containerLinearLayout.getChildAt(i);
			if (view instanceof PreferenceView) {
				PreferenceView preferenceView = (PreferenceView) view;
				request.setPreference(preferenceView.getKey(), preferenceView.getValue().toString());
			}
		}
		Intent intent = new Intent();
		intent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
		// The result is set even when nothing changed, so the caller always gets RESULT_OK with
		// the request.
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				save();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// the result has to be set before super finishes the activity
		save();
		super.onBackPressed();
	}
}
