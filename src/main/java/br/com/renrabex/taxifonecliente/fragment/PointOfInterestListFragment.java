/*
 * Lists the points of interest stored in the saved config. Tapping one reverse-geocodes its
 * coordinates in the background under a progress dialog. It then builds an Address from the point,
 * the current locale and the first geocoded result. A valid address is returned to the host
 * activity under AddressSearchActivity.EXTRA_OUT_ADDRESS, and the host is finished. An invalid
 * address or a failed lookup shows a toast instead, and the screen stays open.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.model.PointOfInterest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.view.adapter.PointOfInteresAdapter;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PointOfInterestListFragment extends Fragment {

    private static final String TAG = "PointOfInterestListFragment";

    private ListView listView;

    /**
     * The same list backs the adapter, so a click position indexes the tapped item directly.
     */
    private List<PointOfInterest> entityList;

    public PointOfInterestListFragment() {
    }

    public static PointOfInterestListFragment newInstance() {
        return new PointOfInterestListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.point_of_interest_list_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);

        // The listener is set before entityList is assigned; this works because clicks only arrive
        // after onCreateView has filled the list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            PointOfInterest pointOfInterest = entityList.get(position);
            new ProgressDialogAsyncTask<Address>(getActivity(), "Carregando...") {

                @Override
                protected Address doInBackground() {
                    // The geocoder is created with the point's own coordinates and then queried
                    // for that same location.
                    TaxifoneGeocoder geocoder = TaxifoneGeocoder.create(new LatLng(pointOfInterest.lat, pointOfInterest.lng), PointOfInterestListFragment.this.getActivity());
                    List<Address> addresses = geocoder.findFromLocation(pointOfInterest.lat, pointOfInterest.lng);
                    // Only the first match is used; an empty result makes get(0) throw instead of
                    // returning an address.
                    return addresses.get(0);
                }

                @Override
                protected void onSuccess(Address geocodedAddress) {
                    // Merges the point's data, the device's current locale and the geocoded
                    // address into the address returned to the caller.
                    Address address = AddressService.createPointOfInterestAddress(pointOfInterest, LocaleUtil.getCurrent(PointOfInterestListFragment.this.getContext()), geocodedAddress);
                    if (!AddressService.isOriginOrDestinationValid(address)) {
                        Toast.makeText(PointOfInterestListFragment.this.getContext(), R.string.address_details_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent();
                    intent.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
                    // RESULT_OK plus the address extra, followed by finish, delivers the chosen
                    // address to whatever started the host activity.
                    PointOfInterestListFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                    PointOfInterestListFragment.this.getActivity().finish();
                }

                @Override
                protected void onError() {
                    Toast.makeText(activity, "Não foi possível obter endereço.", Toast.LENGTH_SHORT).show();
                }

            }.execute();
        });

        // The list is read from the saved config each time the view is created, so it reflects the
        // last stored config.
        ConfigResponse newConfig = Preferences.getConfigResponse();
        entityList = newConfig.getPointsItems();
        PointOfInteresAdapter adapter = new PointOfInteresAdapter(getActivity(), entityList);
        listView.setAdapter(adapter);

        return rootView;
    }
}
