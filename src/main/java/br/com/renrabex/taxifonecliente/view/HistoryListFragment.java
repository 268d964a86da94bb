/*
 * Shows either scheduled rides or past rides, chosen by the "cancelAgenda" intent extra. When it
 * is true, the fragment sets the activity title to "Agendamentos" and calls the agenda service;
 * otherwise it calls the history service. Both modes build the same request from the saved
 * account, read the result as a TaxiAgendaResponse and fill the list with the same adapter and row
 * layout. Tapping a row in either mode opens AgendaDetailFragment for that ride code, and the
 * modes differ only in the service call and the back-stack name. Each setup method binds the views
 * that its fetch callbacks then use, so it must run first.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.view.adapter.AgendaItemAdapter;

import java.util.List;

public class HistoryListFragment extends Fragment {

    private TextView textEmptyList;
    private TextView textDataLoading;
    private ListView listView;
	private boolean flgCancel;
    /**
     * Filled by whichever fetch ran and null until the response arrives; both click listeners read
     * it.
     */
    public List<AgendaItem> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.generic_list, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        flgCancel = getActivity().getIntent().getBooleanExtra("cancelAgenda", false);

        // The mode is decided each time onActivityCreated runs, from the intent's current extras.
        if (flgCancel) {
            getActivity().setTitle("Agendamentos");

            setUpLayoutAgenda();

            getDataAgenda();
        }
        else {
            setUpLayoutHistory();

            getDataHistory();
        }
    }

    private void setUpLayoutAgenda() {

        // The empty-list text is looked up in the fragment's own view, while the loading text and
        // list are found through the activity hierarchy.
        textEmptyList = (TextView) getView().findViewById(R.id.emptyTextView);

        textDataLoading = (TextView) getActivity().findViewById(R.id.loadingTextView);

        listView = (ListView) getActivity().findViewById(R.id.list);

        listView.setOnItemClickListener((adapter, v, position, id) -> {

                // Guards against taps that arrive before the service has filled items.
                if (position >= 0 && items != null && items.size() >= position) {
                    AgendaItem item = items.get(position);

                    Fragment newFragment = new AgendaDetailFragment();

                    // Only the ride code is passed, under AgendaDetailFragment.EXTRA_IN_RIDE_CODE.
                    getActivity().getIntent().putExtra(AgendaDetailFragment.EXTRA_IN_RIDE_CODE, item.getCode());

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Agenda mode uses "agenda_list" as both the fragment tag and the back-stack
                    // name, so Back returns to this list.
                    transaction.replace(R.id.fragment_container, newFragment, "agenda_list");
                    transaction.addToBackStack("agenda_list");

                    transaction.commit();
                }
        });
    }

    private void setUpLayoutHistory() {

        textEmptyList = (TextView) getView().findViewById(R.id.emptyTextView);

        textDataLoading = (TextView) getActivity().findViewById(R.id.loadingTextView);

        listView = (ListView) getActivity().findViewById(R.id.list);

        listView.setOnItemClickListener((adapter, v, position, id) -> {
                // Same guard and navigation as agenda mode; only the tag and back-stack name
                // differ.
                if (position >= 0 && items != null && items.size() >= position) {
                    AgendaItem item = items.get(position);

                    Fragment newFragment = new AgendaDetailFragment();

                    getActivity().getIntent().putExtra(AgendaDetailFragment.EXTRA_IN_RIDE_CODE, item.getCode());

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // History mode uses "history_list" for the tag and the back-stack name.
                    transaction.replace(R.id.fragment_container, newFragment, "history_list");
                    transaction.addToBackStack("history_list");

                    transaction.commit();
                }
        });
    }

    private void getDataAgenda() {

        // The loading text stays visible until one of the callbacks hides it.
        textDataLoading.setVisibility(View.VISIBLE);

        TaxifoneServiceClientFactory.create().agenda(getRequest(), new OriginalServiceResultHandler() {

            public void onSucess(Object object) {
                if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                    return;
                }

                textDataLoading.setVisibility(View.GONE);

                TaxiAgendaResponse response = (TaxiAgendaResponse) object;

                items = response.getAgendaItems();

                AgendaItemAdapter adapter = new AgendaItemAdapter(getActivity(), R.layout.agenda_list_row, items);

                listView.setAdapter(adapter);
                // The empty view is set only after data arrives, so the empty text cannot show
                // during loading.
                listView.setEmptyView(textEmptyList);
            }

            @Override
            public void onFailure(String msgErro) {
                if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                    return;
                }
                // On failure no adapter is set, so only the long toast tells the user.
                textDataLoading.setVisibility(View.GONE);
                AppUtils.showToastLong(getActivity(), getActivity().getString(R.string.msg_service_unavailable));
            }
        });
    }

    private void getDataHistory() {

        textDataLoading.setVisibility(View.VISIBLE);

        // Uses the same request and response types as agenda mode; only the service method
        // differs.
        TaxifoneServiceClientFactory.create().history(getRequest(), new OriginalServiceResultHandler() {

            public void onSucess(Object object) {
                if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                    return;
                }

                textDataLoading.setVisibility(View.GONE);

                TaxiAgendaResponse response = (TaxiAgendaResponse) object;

                items = response.getAgendaItems();

                AgendaItemAdapter adapter = new AgendaItemAdapter(getActivity(), R.layout.agenda_list_row, items);

                listView.setAdapter(adapter);
                listView.setEmptyView(textEmptyList);
            }

            @Override
            public void onFailure(String msgErro) {
                if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                    return;
                }
                textDataLoading.setVisibility(View.GONE);
                AppUtils.showToastLong(getActivity(), getActivity().getString(R.string.msg_service_unavailable));
            }
        });
    }

    private TaxiAgendaRequest getRequest() {

        // Requires a login already saved under "account"; a null result makes the getters below
        // throw NullPointerException.
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        TaxiAgendaRequest request = new TaxiAgendaRequest();

        // Every request carries the fixed version string "201".
        request.setVersion("201");

        request.setCompanyId(loginRequest.getCompanyid());
        request.setName(loginRequest.getName());
        request.setRe(loginRequest.getRe());
        request.setMobile(loginRequest.getMobile());

        return request;
    }

}
