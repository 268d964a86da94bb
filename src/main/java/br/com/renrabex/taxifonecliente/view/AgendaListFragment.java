/*
 * Shows the saved account's scheduled rides, fetched from the remote agenda service, and opens a
 * detail screen when a row is tapped. onActivityCreated first binds the views in setUpLayout and
 * then starts the asynchronous fetch in getData, because the callbacks use those view fields. The
 * request is built from the account stored in preferences. The response list is kept in items,
 * which both the adapter and the row click listener read. A "cancelAgenda" boolean on the host
 * activity's intent decides whether the cancel text and separator line appear above a non-empty
 * list.
 */
package br.com.renrabex.taxifonecliente.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.HomeActivity;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.view.adapter.AgendaItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class AgendaListFragment extends Fragment {

    private TextView textEmptyList;
    private TextView textDataLoading;
    private TextView textCancel;
    private ListView listView;
    private LinearLayout layout_line;
	/**
	 * Read from the "cancelAgenda" intent extra, and false when the extra is absent; on its own it
	 * does not show the cancel header, since the loaded list must also be non-empty.
	 */
	private boolean flgCancel;
    /**
     * Null until the service answers, so taps before loading do nothing; it is replaced on every
     * successful fetch.
     */
    private List<AgendaItem> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.agenda_list, container, false);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        // Layout setup must come before getData, which shows textDataLoading at once and whose
        // callbacks use listView, textCancel and layout_line.
        setUpLayout();

        getData();
    }

    private void setUpLayout() {
        // The cast requires the fragment to be hosted by HomeActivity; any other host throws
        // ClassCastException here.
        HomeActivity activity = (HomeActivity) getActivity();
        activity.setActionBarTitle(getResources().getString(R.string.scheduled_requests));
        activity.setActionBarLeftButtonToGoBack();

        flgCancel = getActivity().getIntent().getBooleanExtra("cancelAgenda", false);

        // Views are looked up through the activity rather than the fragment's own view, so these
        // ids must resolve to this fragment's layout within the whole activity hierarchy.
        textCancel = (TextView) getActivity().findViewById(R.id.text_cancel);
        layout_line = (LinearLayout) getActivity().findViewById(R.id.layout_line);

        textEmptyList = (TextView)getActivity().findViewById(R.id.emptyTextView);
        textEmptyList.setText(getResources().getString(R.string.request_no_one_open));

        textDataLoading = (TextView)getActivity().findViewById(R.id.loadingTextView);
        textDataLoading.setText(getResources().getString(R.string.loading_data));

        listView = (ListView)getActivity().findViewById(R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // Guards against taps that arrive before the service has filled items.
                if (position >= 0 && items != null && items.size() >= position) {
                    AgendaItem item = items.get(position);

                    Fragment newFragment = new AgendaDetailFragment();

                    // The ride code is handed over through the host activity's intent, so the
                    // detail fragment reads it from there and it stays on the intent after back
                    // navigation.
                    getActivity().getIntent().putExtra(AgendaDetailFragment.EXTRA_IN_RIDE_CODE, item.getCode());

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The detail screen replaces this list in fragment_container and the
                    // transaction goes on the back stack as "agenda_list", so Back pops back to
                    // this list.
                    transaction.replace(R.id.fragment_container, newFragment, "agenda_list");
                    transaction.addToBackStack("agenda_list");

                    transaction.commit();
                }
            }
        });
    }

    private void getData() {

        // The loading text stays visible until one of the two callbacks hides it.
        textDataLoading.setVisibility(View.VISIBLE);

        TaxifoneServiceClientFactory.create().agenda(getRequest(), new OriginalServiceResultHandler() {

            public void onSucess(Object object) {
                if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                    return;
                }

                textDataLoading.setVisibility(View.GONE);

                TaxiAgendaResponse response = (TaxiAgendaResponse) object;

                items = response.getAgendaItems();

                // The cancel text and line appear only when all three conditions hold; for
                // example, flgCancel true with an empty list still hides them.
                if (items != null && items.size() > 0 && flgCancel) {
                    textCancel.setVisibility(View.VISIBLE);
                    layout_line.setVisibility(View.VISIBLE);
                }
                else {
                    textCancel.setVisibility(View.GONE);
                    layout_line.setVisibility(View.GONE);
                }

                AgendaItemAdapter adapter = new AgendaItemAdapter(getActivity(), R.layout.agenda_list_row, items);

                listView.setAdapter(adapter);
                // The empty view is attached only after loading, so the "no open request" text
                // cannot show while the fetch is still running.
                listView.setEmptyView(textEmptyList);
            }

            @Override
            public void onFailure(String msgErro) {
                if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                    return;
                }
                // On failure the list gets no adapter and no empty view, so the only feedback is
                // the long toast.
                textCancel.setVisibility(View.GONE);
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

        // Every agenda request carries the fixed version string "201".
        request.setVersion("201");

        request.setCompanyId(loginRequest.getCompanyid());
        request.setName(loginRequest.getName());
        request.setRe(loginRequest.getRe());
        request.setMobile(loginRequest.getMobile());

        return request;
    }

    private List<AgendaItem> getFakeList() {

        List<AgendaItem> list = new ArrayList<AgendaItem>();

        AgendaItem ride = new AgendaItem();

        ride.setStatus("ABERTA");
        ride.setCode("12345");
        ride.setAddress("Rua Exemplo A, 100");
        ride.setAddressNumber("100");
        ride.setDistrict("Bairro Exemplo A");
        ride.setCity("São Paulo");
        ride.setState("SP");

        list.add(ride);

        ride = new AgendaItem();

        ride.setStatus("CANCELADA");
        ride.setCode("12346");
        ride.setAddress("Rua Exemplo B, 200");
        ride.setAddressNumber("200");
        ride.setDistrict("Bairro Exemplo B");
        ride.setCity("Guarulhos");
        ride.setState("SP");

        list.add(ride);

        return list;
    }
}
