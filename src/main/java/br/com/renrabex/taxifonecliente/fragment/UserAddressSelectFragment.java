/*
 * Shows the user's stored addresses (favorites, recents or a combined short list) and returns the
 * tapped one to the host activity as a result Intent. newInstance packs the list type and up to
 * two addresses to leave out into the arguments. onCreateView reads them, sets the empty-list text
 * and calls loadData, which picks one loader; each loader asks TaxifoneAddressService for entities
 * through an AppSchedulers transformer, keeps them in items and installs an AddressSelectAdapter.
 * A tap maps its row position back into items. The activity finishes at once when the admin area
 * is a known state; otherwise fillState reverse-geocodes the state first and stores it on the
 * entity.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneGeocoder;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.view.adapter.AddressSelectAdapter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

public class UserAddressSelectFragment extends Fragment {

    /**
     * Values for ARG_LIST_TYPE: they choose the loader in loadData, the empty-list text and
     * whether favorite name and reference are copied on selection. Any other value matches no
     * branch, so no loader runs.
     */
    public final static int LIST_TYPE_RECENT = 0;
    public final static int LIST_TYPE_FAVORITE = 1;
    public final static int LIST_TYPE_FAVORITE_AND_RECENT = 2;
    public final static String ARG_LIST_TYPE = "ARG_LIST_TYPE";
    /**
     * Only the combined list uses these; rows whose coordinates match either address are filtered
     * out of it.
     */
    public final static String ARG_ADDRESS_TO_EVICT_1 = "ARG_ADDRESS_TO_EVICT_1";
    public final static String ARG_ADDRESS_TO_EVICT_2 = "ARG_ADDRESS_TO_EVICT_2";
    private static final String TAG = UserAddressSelectFragment.class.getSimpleName();

    private ListView listView;
    /**
     * Set by whichever loader succeeds and stays null until then; onItemSelect indexes it by row
     * position, so it must be the same list the adapter was given.
     */
    private List<TaxifoneAddress> items;
    private int listType;
    private Address addressToEvict1;
    private Address addressToEvict2;

    /**
     * Null evict addresses are left out of the bundle, so getParcelable returns null for them
     * later and the filter ignores that slot.
     */
    public static UserAddressSelectFragment newInstance(int listType, Address addressToEvict1,
                                                        Address addressToEvict2) {
        UserAddressSelectFragment fragment = new UserAddressSelectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_TYPE, listType);
        if (addressToEvict1 != null) {
            args.putParcelable(ARG_ADDRESS_TO_EVICT_1, addressToEvict1);
        }
        if (addressToEvict2 != null) {
            args.putParcelable(ARG_ADDRESS_TO_EVICT_2, addressToEvict2);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needs non-null arguments, so the fragment must be built through newInstance; a missing
        // type falls back to LIST_TYPE_RECENT.
        this.listType = getArguments().getInt(ARG_LIST_TYPE, LIST_TYPE_RECENT);
        this.addressToEvict1 = getArguments().getParcelable(ARG_ADDRESS_TO_EVICT_1);
        this.addressToEvict2 = getArguments().getParcelable(ARG_ADDRESS_TO_EVICT_2);

        View view = inflater.inflate(R.layout.address_select_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this::onItemSelect);

        TextView emptyTextView = (TextView) view.findViewById(R.id.emptyTextView);
        if (listType == LIST_TYPE_FAVORITE) {
            emptyTextView.setText(R.string.no_favorites);
        }
        else if (listType == LIST_TYPE_RECENT) {
            emptyTextView.setText(R.string.no_recent);
        }
        else if (listType == LIST_TYPE_FAVORITE_AND_RECENT) {
            emptyTextView.setText(R.string.no_favorite_or_recent);
        }
        emptyTextView.setVisibility(View.GONE);
        // The ListView takes over this view's visibility and switches it according to whether the
        // adapter has rows.
        listView.setEmptyView(emptyTextView);

        // Runs after listView exists, because every loader's callback sets the adapter on it.
        loadData();

        return view;
    }

    private void onItemSelect(AdapterView<?> parent, View view, int position, long id) {
        // Stores the current time in milliseconds under this preference key on every selection,
        // before the branch below.
        PreferencesUtils.setLong("LOCATION_LAST_UPDATE_TIME_PREFS_KEY", new Date().getTime());

        TaxifoneAddress item = items.get(position);
        // This converted Address is what goes back in the result extra, so fields set on it below
        // reach the caller.
        Address address = AddressService. toAndroidAddress(item);

        // Only the favorites list copies the saved name and reference onto the Address; the
        // combined list copies neither.
        if (listType == LIST_TYPE_FAVORITE) {
            onSelectFavorite(address, item);
        }
        else if (listType == LIST_TYPE_RECENT) {
            onSelectRecent(address, item);
        }

        // When BrazilUtils.stateExists accepts the admin area the result goes back at once;
        // otherwise the state is looked up in the background first and the activity finishes only
        // if that succeeds.
        if (BrazilUtils.stateExists(address.getAdminArea())) {
            finish(address);
        }
        else {
            fillState(item, address);
        }
    }

    private void onSelectFavorite(Address address, TaxifoneAddress item) {
        AddressService.setFavoriteName(address, item.getName());
        AddressService.setFavoriteReference(address, item.getReference());
    }

    private void onSelectRecent(Address address, TaxifoneAddress item) {
    }

    private void loadData() {
        if (listType == LIST_TYPE_FAVORITE) {
            loadFavorites();
        }
        else if (listType == LIST_TYPE_RECENT) {
            loadRecent();
        }
        else if (listType == LIST_TYPE_FAVORITE_AND_RECENT) {
            loadFavoritesAndRecent();
        }
    }

    /**
     * If the Maybe completes with no value, doOnSuccess does not run, so items stays null and no
     * adapter is set.
     */
    private void loadFavorites() {
        new TaxifoneAddressService().findAllFavorite()
                .compose(AppSchedulers.maybeIO())
                .doOnSuccess(items -> {
                    this.items = items;
                    AddressSelectAdapter adapter = new AddressSelectAdapter(getActivity(),
                            R.layout.address_select_row, items, false);
                    listView.setAdapter(adapter);
                }).subscribe();
    }

    private void loadRecent() {
        new TaxifoneAddressService().findAllRecent()
                .compose(AppSchedulers.maybeIO())
                .doOnSuccess(items -> {
                    this.items = items;
                    AddressSelectAdapter adapter = new AddressSelectAdapter(getActivity(),
                            R.layout.address_select_row, items, false);
                    listView.setAdapter(adapter);
                }).subscribe();
    }

    /**
     * Passes 3 and 5 to findFavoritesAndRecent, which returns a Single, so doOnSuccess runs once
     * with the whole list.
     */
    private void loadFavoritesAndRecent() {
        final int FAVORITE_COUNT_KEEP = 3;
        final int RECENT_COUNT = 5;
        new TaxifoneAddressService().findFavoritesAndRecent(FAVORITE_COUNT_KEEP, RECENT_COUNT)
                .compose(AppSchedulers.singleIO())
                .doOnSuccess(items -> {
                    if (addressToEvict1 == null && addressToEvict2 == null) {
                        this.items = items;
                    }
                    else {
                        // A null LatLng for an evict address disables that half of the filter.
                        // Example: evict1 given and evict2 absent removes only rows whose
                        // coordinates isSameLatLng matches to evict1.
                        LatLng addressToEvict1LatLng = AddressService.addressToLatLng(addressToEvict1, null);
                        LatLng addressToEvict2LatLng = AddressService.addressToLatLng(addressToEvict2, null);
                        this.items = Stream.of(items)
                                .filter(it -> (addressToEvict1LatLng == null ||
                                        !AddressService.isSameLatLng(it.getLatLng(), addressToEvict1LatLng)) &&
                                        (addressToEvict2LatLng == null ||
                                                !AddressService.isSameLatLng(it.getLatLng(), addressToEvict2LatLng)))
                                .collect(Collectors.toList());
                    }

                    // Uses the filtered this.items, not the raw list, so row positions line up
                    // with items; the combined list also gets its own row layout and passes true
                    // to the adapter.
                    AddressSelectAdapter adapter = new AddressSelectAdapter(getActivity(),
                            R.layout.address_favorite_and_recent_select_row, this.items, true);
                    listView.setAdapter(adapter);

                    FragmentActivity act = getActivity();
                    // Only an AddressSearchActivity host is told which addresses were shown; other
                    // hosts get only the list.
                    if (act instanceof AddressSearchActivity) {
                        ((AddressSearchActivity) act).onDidSearchRecent(this.items);
                    }
                }).subscribe();
    }

    private void finish(Address address) {
        // The caller reads the chosen Address from EXTRA_OUT_ADDRESS with RESULT_OK, then the host
        // activity closes.
        Intent i = new Intent();
        i.putExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS, address);
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    /**
     * Runs the reverse geocode inside a ProgressDialogAsyncTask; onSuccess returns the Address,
     * while onError only shows a toast and leaves the activity open.
     */
    private void fillState(TaxifoneAddress addressFav, Address address) {
        new ProgressDialogAsyncTask<Void>(getActivity(), getString(R.string.loading)) {

            @Override
            protected Void doInBackground() {
                List<Address> addressList = TaxifoneGeocoder.create(UserAddressSelectFragment.this.getActivity())
                        .findFromLocation(address.getLatitude(), address.getLongitude());
                Address firstGeocodedAddress = addressList == null || addressList.isEmpty() ?
                        null : addressList.get(0);
                // The geocoded admin area replaces the missing one and normalizeState rewrites it;
                // the entity then takes that same value as its state code.
                address.setAdminArea(firstGeocodedAddress.getAdminArea());
                AddressService.normalizeState(address);
                addressFav.setStateCode(address.getAdminArea());
                // The update is subscribed and not awaited, so doInBackground returns and
                // onSuccess can finish the activity while the write is still running.
                MainDB.getInstance().taxifoneAddressDao().update(addressFav)
                        .compose(AppSchedulers.completableIO())
                        .subscribe();
                return null;
            }

            @Override
            protected void onSuccess(Void aVoid) {
                UserAddressSelectFragment.this.finish(address);
            }

            @Override
            protected void onError() {
                Toast.makeText(activity, "N\u00e3o foi poss\u00edvel obter endere\u00e7o.", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

}
