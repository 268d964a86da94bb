/*
 * Lists the saved addresses of one type, favourite or recent, read through TaxifoneAddressDao, and
 * lets the user tick rows and delete them after a confirmation dialog. The type comes from the
 * arguments set by newInstance. loadData is the single refresh path: it hides the controls,
 * queries the DAO and rebuilds the adapter. It runs on view creation, after a successful delete,
 * and when FavoriteAddActivity returns OK for the favourites list. The ticked rows are kept in
 * selectedItems, which decides whether the delete button is enabled, and every RxJava subscription
 * goes into compositeDisposable.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.FavoriteAddActivity;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.dao.TaxifoneAddressDao;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.view.adapter.UserAddressAdapter;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class UserAddressListFragment extends Fragment {

    private static final String TAG = UserAddressListFragment.class.getSimpleName();
    private static final String ARG_ADDRESS_TYPE = "ARG_ADDRESS_TYPE";
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_FAVORITE = 0;


    private ListView listView;
    private Button deleteButton;
    private Button addButton;
    private TextView emptyTextView;
    private TextView loadingTextView;
    private List<TaxifoneAddress> selectedItems;
    private List<TaxifoneAddress> items;


    private TaxifoneAddressDao dao;
    private String addressType;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();


    public UserAddressListFragment() {

    }

    /**
     * The type must travel in the arguments because onCreateView reads it from there; a fragment
     * built with the bare constructor has no arguments to read.
     */
    public static UserAddressListFragment newInstance(String addressType) {
        UserAddressListFragment fragment = new UserAddressListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS_TYPE, addressType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_address_list, container, false);

        selectedItems = new ArrayList<>();
        this.dao = MainDB.getInstance().taxifoneAddressDao();
        this.addressType = getArguments().getString(ARG_ADDRESS_TYPE);

        emptyTextView = view.findViewById(R.id.emptyTextView);
        // Any other type keeps whatever empty text the layout defines.
        if (this.addressType.equals(TaxifoneAddress.TYPE_FAVORITE)) {
            emptyTextView.setText(getResources().getString(R.string.no_favorites));
        } else if (this.addressType.equals(TaxifoneAddress.TYPE_RECENT)) {
            emptyTextView.setText(getResources().getString(R.string.no_recent));
        }
        emptyTextView.setVisibility(View.GONE);

        loadingTextView = view.findViewById(R.id.loadingTextView);
        loadingTextView.setText(getResources().getString(R.string.loading_data));

        listView = view.findViewById(R.id.addressList);
        // The ListView also shows or hides emptyTextView on its own, based on its adapter,
        // alongside the explicit visibility calls in loadData.
        listView.setEmptyView(emptyTextView);
        listView.setOnItemClickListener(this::onItemSelect);

        deleteButton = view.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this::deleteAddressConfirm);
        deleteButton.setVisibility(View.GONE);

        addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(this::addAddress);
        addButton.setVisibility(View.GONE);

        this.loadData();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes pending work and keeps the CompositeDisposable usable for later additions.
        compositeDisposable.clear();
    }

    /**
     * i indexes items directly, which matches the rows because the adapter is built from that same
     * list.
     */
    private void onItemSelect(AdapterView<?> adapterView, View view, int i, long id) {

        if (i < 0 || this.items == null) {
            return;
        }
        TaxifoneAddress selected = this.items.get(i);
        if (selected == null) {
            return;
        }

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        // The tick is toggled on the row's own CheckBox and selectedItems follows it; remove works
        // by equals, so it drops the first equal address even if it is a different instance.
        checkbox.setChecked(!checkbox.isChecked());
        if (checkbox.isChecked()) {
            this.selectedItems.add(selected);
        } else {
            this.selectedItems.remove(selected);
        }

        // The delete button is enabled exactly when at least one row is ticked.
        if (this.selectedItems.size() > 0) {
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
        }
    }

    private void addAddress(View view) {
        Intent intent = new Intent(getActivity(), FavoriteAddActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADD_FAVORITE);
    }


    private void deleteAddressConfirm(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
            .setCancelable(false)
            .setMessage(getResources().getString(R.string.item_remove_confirmation))
            .setPositiveButton(getResources().getString(R.string.yes), (dialog, i) -> deleteAddresses())
            .setNegativeButton(getResources().getString(R.string.no), null);
        alertDialog.show();
    }

    private void deleteAddresses() {

        // Snapshot of the selection taken at confirmation time, so ticks changed later do not
        // alter what is deleted.
        TaxifoneAddress[] addressesToDelete = selectedItems.toArray(new TaxifoneAddress[]{});
        Completable completable = this.dao.delete(addressesToDelete);
        compositeDisposable.add(completable
            .compose(AppSchedulers.completableIO())
            .doOnComplete(() -> {
                // The selection starts over because loadData rebuilds the adapter and its rows
                // come back unticked.
                selectedItems = new ArrayList<>();
                deleteButton.setEnabled(false);
                loadData();
            })
            .doOnError(error -> {
                Toast.makeText(getContext(), "Erro ao remover endereço.", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "unexpected error", error);
            })
            .subscribe(() -> { }, error -> { }));
    }


    private void loadData() {

        // Everything except the loading text is hidden until the query result decides which
        // controls to show.
        emptyTextView.setVisibility(View.GONE);
        loadingTextView.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);

        Maybe<List<TaxifoneAddress>> observable = this.dao.findAllByType(this.addressType);
        compositeDisposable.add(observable
            .compose(AppSchedulers.maybeIO())
            .doOnSuccess(items -> {
                loadingTextView.setVisibility(View.GONE);
                this.items = items;

                UserAddressAdapter adapter = new UserAddressAdapter(this.getActivity(), R.layout.user_address_check_row, items);
                listView.setAdapter(adapter);

                // Only favourites can be added here, so recent addresses get no add button.
                if (this.addressType.equals(TaxifoneAddress.TYPE_FAVORITE)) {
                    addButton.setVisibility(View.VISIBLE);
                }

                // The delete button becomes visible for a non-empty list, but whether it is
                // enabled still depends on the current selection.
                if (items == null || items.isEmpty()) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
            })
            .subscribe(result -> { }, error -> {
                // A failed query only hides the loading text, so the list keeps whatever adapter
                // it already had.
                loadingTextView.setVisibility(View.GONE);
                Log.d(TAG, "unexpected error", error);
            }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only for the add-favourite request, on the favourites list, and with RESULT_OK,
        // so cancelled or other results leave the list as it is. The selection is cleared first
        // because the reload resets every tick.
        if (requestCode == REQUEST_CODE_ADD_FAVORITE &&
            this.addressType.equals(TaxifoneAddress.TYPE_FAVORITE) &&
            resultCode == Activity.RESULT_OK) {
            selectedItems.clear();
            deleteButton.setEnabled(false);
            loadData();
        }
    }
}
