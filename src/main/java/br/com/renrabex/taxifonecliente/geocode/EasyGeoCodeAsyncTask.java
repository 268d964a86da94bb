/*
 * Runs a forward geocode of a search string on AsyncTask's background thread and reports to an
 * EasyGeoCodeResultHandle. doInBackground asks TaxifoneGeocoder repeatedly until it gets a
 * non-empty list, sorts that list nearest-first to currentLatLng, and onPostExecute hands the
 * success flag and list to the handle. The query is the first argument passed to execute.
 */
package br.com.renrabex.taxifonecliente.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EasyGeoCodeAsyncTask extends AsyncTask<String, Void, Boolean> {

    /**
     * The loop runs indices 0 to RESPONSE_LIMIT inclusive, so there are up to four lookups, each
     * asking for at most SEARCH_RESULTS addresses.
     */
    private final static int RESPONSE_LIMIT = 3;
    private final static int SEARCH_RESULTS = 100;

    private EasyGeoCodeResultHandle handle;
    private TaxifoneGeocoder geocoder;
    private List<Address> addressList;
    private LatLng currentLatLng;

    public EasyGeoCodeAsyncTask(Context context,
                                EasyGeoCodeResultHandle handle, LatLng currentLatLng) {
        this.handle = handle;
        this.currentLatLng = currentLatLng;
        // With a null context no geocoder is created, so every pass leaves addressList null and
        // the task reports false.
        if (context != null){
            geocoder = TaxifoneGeocoder.create(currentLatLng, context);
        }
    }

    @Override
    protected void onPreExecute() {
        handle.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        addressList = null;
        // The first non-empty result ends the loop and the method returns true; four empty results
        // reach index 3 and return false.
        for (int i = 0; addressList == null && i <= RESPONSE_LIMIT; i++) {
            if(geocoder != null){
                addressList = geocoder.findFromLocationNameAndSort(strings[0], SEARCH_RESULTS);
                if (addressList.isEmpty()) {
                    addressList = null;
                }
                else {
                    sort(addressList);
                }
            }else{
                addressList=null;
            }
            // Returns false on the last index when that call found nothing either.
            if (i == RESPONSE_LIMIT && addressList == null) {
                return false;
            }
        }
        return true;
    }

    private void sort(List<Address> addressList) {
        // Without a current position the geocoder's own order is kept.
        if (currentLatLng == null) {
            return;
        }

        final Location currentLocation = new Location("l0");
        currentLocation.setLatitude(currentLatLng.latitude);
        currentLocation.setLongitude(currentLatLng.longitude);

        // Sorts ascending by straight-line distance in metres from Location.distanceTo, so the
        // closest address comes first.
        Collections.sort(addressList, new Comparator<Address>() {
            @Override
            public int compare(Address lhs, Address rhs) {
                Location l1 = new Location("l1");
                l1.setLatitude(lhs.getLatitude());
                l1.setLongitude(lhs.getLongitude());
                Float d1 = l1.distanceTo(currentLocation);

                Location l2 = new Location("l2");
                l2.setLatitude(rhs.getLatitude());
                l2.setLongitude(rhs.getLongitude());
                Float d2 = l2.distanceTo(currentLocation);

                return d1.compareTo(d2);
            }
        });

    }

    @Override
    protected void onPostExecute(Boolean success) {
        // On failure addressList is null, so the handle receives false and null.
        handle.onPostExecute(success, addressList);
    }

    public interface EasyGeoCodeResultHandle {
        void onPreExecute();
        void onPostExecute(Boolean success, List<Address> addressList);
    }
}
