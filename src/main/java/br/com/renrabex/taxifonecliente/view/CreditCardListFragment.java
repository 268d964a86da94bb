/*
 * Lists stored credit cards, lets the user tick rows, deletes the ticked ones after a confirmation
 * dialog, and hands adding over to CreditCardListActivity. selectedItems follows the ticks and
 * decides whether the delete button is enabled. It is emptied on every resume and after each
 * delete. getData reloads from the repository and swaps the buttons. onActivityCreated creates the
 * repository and binds the views, which the first getData in onResume relies on.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CreditCardListActivity;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.view.adapter.CreditCardAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista os cartões de créditos
 */
public class CreditCardListFragment extends Fragment {

	private Button addButton;
	private Button deleteButton;

	private ListView listView;
	private CreditCardRepository repository;
	/**
	 * The last list read from the repository; ListView positions index straight into it.
	 */
	private List<CreditCardValues> list;
	/**
	 * Cards ticked since the last reload, kept in step with the checkboxes by the row click
	 * listener.
	 */
	private List<CreditCardValues> selectedItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.credit_card_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.selectedItems = new ArrayList<CreditCardValues>();

		this.repository = new CreditCardRepository();

		setUpLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before reloading so that ticks made before the pause no longer count toward
		// deletion, matching the disabled delete button that getData sets.
		selectedItems.clear();
		getData();
	}

	private void setUpLayout() {

		this.addButton = (Button) getActivity().findViewById(R.id.addButton);
		this.deleteButton = (Button) getActivity().findViewById(R.id.deleteButton);
		// Stays disabled until at least one row is ticked.
		this.deleteButton.setEnabled(false);

		this.listView = (ListView) getActivity().findViewById(R.id.addressList);

		listView.setOnItemClickListener((adapter, v, position, id) -> {

            if (position >= 0 && list != null) {
                CreditCardValues item = list.get(position);

                if (item != null) {
                    CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
                    // A tap anywhere on the row flips its checkbox, and the selection follows the
                    // new state; for example, two taps on one card add it and then remove it,
                    // leaving size 0 and the delete button disabled.
                    cb.setChecked(!cb.isChecked());

                    if (cb.isChecked()) {
                        selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }

                    if (selectedItems.size() > 0) {
                        deleteButton.setEnabled(true);
                    } else {
                        deleteButton.setEnabled(false);
                    }
                }
            }
        });

        this.addButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The cast requires the host to be CreditCardListActivity.
                CreditCardListActivity activity = (CreditCardListActivity) getActivity();
                activity.addCreditCard();
            }

        });

        this.deleteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(R.string.item_remove_confirmation));

                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Each ticked card is removed one by one, then the list is reloaded once.
                        for (CreditCardValues item : selectedItems) {

                            repository.remove(item);
                        }

                        getData();

                        // A fresh empty selection replaces the old one, and delete goes back to
                        // disabled.
                        selectedItems = new ArrayList<CreditCardValues>();

                        deleteButton.setEnabled(false);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }

	private void getData() {

		this.list = this.repository.list();

		CreditCardAdapter adapter = new CreditCardAdapter(getActivity(), R.layout.credit_card_list_check_row, list);

		listView.setAdapter(adapter);

		// An empty list shows only the add button; a non-empty one shows only the delete button,
		// disabled until something is ticked.
		if (this.list.isEmpty()) {
			this.addButton.setVisibility(View.VISIBLE);
			this.deleteButton.setVisibility(View.GONE);
		}
		else {
			this.addButton.setVisibility(View.GONE);
			this.deleteButton.setVisibility(View.VISIBLE);
			this.deleteButton.setEnabled(false);
		}
	}
}
