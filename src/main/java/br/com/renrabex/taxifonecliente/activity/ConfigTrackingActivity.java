package br.com.renrabex.taxifonecliente.activity;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renrabex.taxifonecliente.service.ConfigTracker;

/**
 * Base das telas que acompanham a configuração enquanto estão visíveis.
 */
public class ConfigTrackingActivity extends AppCompatActivity {

	private ConfigTracker configTracker;

	@Override
	protected void onResume() {
		super.onResume();
		configTracker = new ConfigTracker(this);
		configTracker.startTracking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		configTracker.stopTracking();
	}
}
