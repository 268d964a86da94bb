package br.com.renrabex.taxifonecliente.asyncTask;

import android.app.Activity;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Finds the address of the point the map was moved to and makes it the origin of the map screen.
 * An address already known for that point (a favourite or a search result the map was moved to)
 * is used as it is, without asking the geocoder.
 */
public class ReverseGeocodeAndShowAddressTask extends AsyncTask<LatLng, Void, Address> {

    private static final String TAG = "ReverseGeocodeAndShowAddressTask";

    private final Activity activity;

    private final MapFragment mapFragment;

    private final Address address;

    public ReverseGeocodeAndShowAddressTask(Activity activity, MapFragment mapFragment, Address address) {
        this.activity = activity;
        this.mapFragment = mapFragment;
        this.address = address;
    }

    @Override
    protected Address doInBackground(LatLng... params) {
        if (address != null) {
            return address;
        }

        LatLng latLng = params[0];
        if (latLng == null) {
            return null;
        }

        try {
            List<Address> addresses = TaxifoneGeocoder.create(latLng, activity)
                    .findFromLocation(latLng.latitude, latLng.longitude);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            // The pin stays where the user left it: the found address takes the point's
            // coordinates.
            Address found = addresses.get(0);
            found.setLatitude(latLng.latitude);
            found.setLongitude(latLng.longitude);
            return found;
        } catch (Exception e) {
            Log.e(TAG, "erro ao obter endereço", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address result) {
        // The screen may have gone away while the geocoder was working.
        if (isCancelled() || !mapFragment.isAdded() || activity.isFinishing()) {
            return;
        }

        if (result == null) {
            Toast.makeText(activity, R.string.could_not_get_address, Toast.LENGTH_SHORT).show();
            return;
        }

        mapFragment.setOrigin(result, false);
    }
}
