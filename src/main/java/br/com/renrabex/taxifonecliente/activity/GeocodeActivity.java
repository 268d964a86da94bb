/*
 * Lets the user search for an address and return one to the caller. onCreate fills the street,
 * number and city fields from an optional Address extra and creates a TaxifoneGeocoder around an
 * optional base LatLng. The search button joins the non-empty fields and runs EasyGeoCodeTask,
 * which calls the geocoder repeatedly until it gets a non-empty list and then puts the results in
 * the list view. Tapping a row records the current time in preferences and returns the chosen
 * Address as the "address" extra with RESULT_OK. addressList is shared between the task's
 * onPostExecute and the row click listener.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeocodeActivity extends TaxifoneListActivity  {
	private TaxifoneGeocoder geocoder;
	private Context mContext;
	private EditText mLocationSearchEditText;
	private ProgressBar progressBar;
	private EditText numberEditText;
	private EditText cityEditText;
	private List<Address> addressList;
	
	private Toolbar toolbar;
	
	/**
	 * Intent keys for the optional inputs. The caller may pass either one, both or neither.
	 */
	public static String EXTRA_IN_BASE_LATLNG = "EXTRA_IN_BASE_LATLNG";
	public static String EXTRA_IN_BASE_ADDRESS = "EXTRA_IN_BASE_ADDRESS";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easy_geo_activity);
		toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		// Blank defaults leave the fields empty when no usable base address is passed.
		String baseLocationName = "";
		String number = "";
		String city = "";
		if (getIntent().hasExtra(EXTRA_IN_BASE_ADDRESS)) {
			Address baseAddress = getIntent().getParcelableExtra(EXTRA_IN_BASE_ADDRESS);
			if (baseAddress != null) {
				baseLocationName = StringUtils.stringOrBlank(baseAddress.getThoroughfare());
				number = StringUtils.stringOrBlank(baseAddress.getSubThoroughfare());
				city = StringUtils.stringOrBlank(baseAddress.getSubAdminArea());
			}
		}
		
		// baseLocation is null when the extra is absent, and it is passed to the geocoder as is.
		LatLng baseLocation = getIntent().hasExtra(EXTRA_IN_BASE_LATLNG) ? 
				(LatLng) getIntent().getParcelableExtra(EXTRA_IN_BASE_LATLNG) : null;
		
		geocoder = TaxifoneGeocoder.create(baseLocation, this);
		
		
		mLocationSearchEditText = (EditText) findViewById(R.id.location_search_edit_text);
		mLocationSearchEditText.setText(baseLocationName);
		numberEditText = (EditText) findViewById(R.id.numberEditText);
		numberEditText.setText(number);
		cityEditText = (EditText) findViewById(R.id.cityEditText);
		cityEditText.setText(city);
		//initialise search button
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only non-empty fields are joined. For example, street "Rua A", an empty number
				// and city "Cidade" give the query "Rua A, Cidade".
				List<String> address = new ArrayList<>();
				if (!mLocationSearchEditText.getText().toString().isEmpty()) {
					address.add(mLocationSearchEditText.getText().toString());
				}
				if (!numberEditText.getText().toString().isEmpty()) {
					address.add(numberEditText.getText().toString());
				}
				if (!cityEditText.getText().toString().isEmpty()) {
					address.add(cityEditText.getText().toString());
				}
				String query = TextUtils.join(", ", address);
				// When all three fields are empty, no task starts and the progress bar stays
				// hidden.
				if (!query.isEmpty()) {
					new EasyGeoCodeTask().execute(query);
				}
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// addressList is null until a search succeeds and is only replaced together with the
				// shown adapter, so clicks before the first success are ignored.
				if(position >= 0 && addressList != null) {
					// The timestamp is stored before the result is set and the screen finishes.
					PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY",
							new Date().getTime());
					Address address = addressList.get(position);
					Intent resultIntent = new Intent();
					// Address is Parcelable, so the caller can read it back with
					// getParcelableExtra("address").
					resultIntent.putExtra("address", address);
		            setResult(Activity.RESULT_OK, resultIntent);
		            finish();
				}	
			}
		});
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
	
	private void ToastIt(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	private class EasyGeoCodeTask extends AsyncTask<String, Void, Boolean> {
		
		private LocationSearchResultAdapter locationResultAdapter;
		/**
		 * The loop runs for i = 0 to RESPONSE_LIMIT, so a value of 3 allows up to four geocoder
		 * calls. Each call asks for at most SEARCH_RESULTS addresses.
		 */
		private final Integer RESPONSE_LIMIT = 3;
		private final Integer SEARCH_RESULTS = 30;
		private List<Address> foundAddresses;
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			foundAddresses = null;
			// The loop stops as soon as a pass leaves foundAddresses non-null, that is, at the
			// first non-empty result.
			for(int i = 0; foundAddresses == null && i <= RESPONSE_LIMIT; i ++) {
				foundAddresses = geocoder.findFromLocationNameAndSort(params[0], SEARCH_RESULTS);
				// An empty list is turned back into null so that the loop condition tries again.
				if (foundAddresses.isEmpty()) {
					foundAddresses = null;
				}
				// The task reports failure only when the last pass also found nothing.
				if(foundAddresses == null && i == RESPONSE_LIMIT) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// update the location name list GUI with matching locations
			try {
				// On failure, neither addressList nor the adapter is replaced, so the previous
				// results stay on screen and stay clickable.
				if(success && !foundAddresses.isEmpty()) {
					addressList = foundAddresses;
					locationResultAdapter = new LocationSearchResultAdapter(addressList);
					getListView().setAdapter(locationResultAdapter);
				}
			} catch (Exception e) {}
			// Any exception above is swallowed, so the progress bar is hidden after every search,
			// whether or not it found results.
			progressBar.setVisibility(View.GONE);
		}
	}

	private class LocationSearchResultAdapter extends ArrayAdapter<Address> {
		LocationSearchResultAdapter(List<Address> addresses) {
			// The adapter wraps the same list that is stored in addressList, so a clicked position
			// indexes both consistently.
			super(mContext, R.layout.easy_geo_location_row, addresses);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Address address = getItem(position);
			View row;
			LocationAddressResultViewWrapper wrapper;
			// A recycled row reuses the wrapper kept in its tag, which avoids inflating the layout
			// and looking up the view again.
			if(convertView == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.easy_geo_location_row, parent, false);
				wrapper = new LocationAddressResultViewWrapper(row);
				row.setTag(wrapper);
			}
			else
			{
				row = convertView;
				wrapper = (LocationAddressResultViewWrapper)row.getTag();
			}
			// Joins the first two address lines and replaces missing lines with "". A one-line
			// address therefore shows as "Line one, " with a trailing separator.
			String addressText = TextUtils.join(", ", new String[] 
					{
						(address.getAddressLine(0) == null ? "" : address.getAddressLine(0)), 
						(address.getAddressLine(1) == null ? "" : address.getAddressLine(1))
					});
			wrapper.getName().setText(addressText);
			return row;
		}
	}
	private class LocationAddressResultViewWrapper {
		View base;
		TextView locationName = null;
		LocationAddressResultViewWrapper(View base) {
			this.base = base;
		}
		TextView getName() {
			// The lookup runs once per row, and the result is cached for later binds.
			if(locationName == null) {
				locationName = (TextView)base.findViewById(R.id.easy_geo_location_name_text_view);
			}
			return locationName;    
		}
	}	
	
}
