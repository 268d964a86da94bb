/*
 * Shows the details of one scheduled ride and lets the user cancel it. onCreateView binds the
 * views. onActivityCreated then reads the ride code from the activity intent and the account and
 * configuration from preferences, wires the cancel button and starts a background task that
 * fetches the ride through rideStatus. The task stores the result in agendaItem, and back on the
 * main thread showAgendaItem fills the views before the content is made visible. Cancelling sends
 * a request with the account data and ride code; on success it lowers the stored count of
 * scheduled rides and leaves the screen.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.CurrencyUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Detalhes de pedido agendado.
 *
 * @see #EXTRA_IN_RIDE_CODE código da corrida
 */
public class AgendaDetailFragment extends Fragment {

    /**
     * The key is prefixed with the class name so it cannot clash with other extras. It is read
     * from the hosting activity's intent, not from fragment arguments.
     */
    public static final String EXTRA_IN_RIDE_CODE =
            AgendaDetailFragment.class.getName() + ".EXTRA_IN_RIDE_CODE";

    private TextView codeTextView;
    private TextView taxiIdTextView;
    private TextView statusTextView;
    private TextView dateTextView;
    private TextView agendaTextView;
    private TextView addressTextView;
    private TextView cityTextView;
    private TextView stateTextView;
    private LinearLayout destinationLayout;
    private TextView destinationTextView;
    private LinearLayout priceLayout;
    private TextView priceTextView;
    private LinearLayout discountLayout;
    private TextView discountTextView;
    private LinearLayout discount2Layout;
    private TextView discount2TextView;
    private TextView discount2LabelTextView;
    private ProgressBar progressBar;
    private LinearLayout finalPriceLayout;
    private TextView finalPriceTextView;
    private LinearLayout contentLinearLayout;
    private Button cancelButton;
    /**
     * Comes from the intent extra cancelAgenda and only decides whether the cancel button is
     * visible.
     */
    private boolean flgCancel;
    /**
     * Written by the background task and read by showAgendaItem, which runs only after a
     * successful load.
     */
    private AgendaItem agendaItem;
    private LoginRequest loginRequest;
    private String rideCode;
    /**
     * Loaded from the preferences key config. It provides the discount2 label, and its scheduled
     * ride count is changed and saved back after a cancel.
     */
    private ConfigResponse config;
    /**
     * Kept in a field so that onDestroyView can cancel a load that is still running.
     */
    private ShowAgendaItemAsynkTask showAgendaItemTask;

    // region Lifecycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.agenda_detail_fragment, container, false);

        contentLinearLayout = rootView.findViewById(R.id.contentLinearLayout);

        codeTextView = rootView.findViewById(R.id.codeTextView);
        taxiIdTextView = rootView.findViewById(R.id.taxiIdTextView);
        statusTextView = rootView.findViewById(R.id.statusTextView);
        dateTextView = rootView.findViewById(R.id.dateTextView);
        agendaTextView = rootView.findViewById(R.id.agendaTextView);

        addressTextView = rootView.findViewById(R.id.addressTextView);
        // The city field is bound to the localityTextView id, and the destination text is bound to
        // destinationEditText; an EditText can be held as a TextView because it extends TextView.
        cityTextView = rootView.findViewById(R.id.localityTextView);
        stateTextView = rootView.findViewById(R.id.stateTextView);

        destinationLayout = rootView.findViewById(R.id.destinationLayout);
        destinationTextView = rootView.findViewById(R.id.destinationEditText);

        priceLayout = rootView.findViewById(R.id.priceLayout);
        priceTextView = rootView.findViewById(R.id.priceTextView);

        discountLayout = rootView.findViewById(R.id.discountLayout);
        discountTextView = rootView.findViewById(R.id.discountTextView);

        discount2Layout = rootView.findViewById(R.id.discount2Layout);
        discount2LabelTextView = rootView.findViewById(R.id.discount2LabelTextView);
        discount2TextView = rootView.findViewById(R.id.discount2TextView);

        finalPriceLayout = rootView.findViewById(R.id.finalPriceLayout);
        finalPriceTextView = rootView.findViewById(R.id.finalPriceTextView);

        return rootView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Content stays hidden until a load succeeds, at which point onPostExecute makes it
        // visible.
        contentLinearLayout.setVisibility(View.GONE);

        // The intent must carry extras, because getExtras returns null otherwise and the next call
        // would throw.
        Bundle extras = getActivity().getIntent().getExtras();
        rideCode = extras.getString(EXTRA_IN_RIDE_CODE);

        loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        flgCancel = getActivity().getIntent().getBooleanExtra("cancelAgenda", false);
        config = PreferencesUtils.getObject("config", ConfigResponse.class);
        // The cancel button is in the activity layout and not in the fragment view, so it is
        // looked up through the activity.
        cancelButton = getActivity().findViewById(R.id.btnCancel);
        if(!flgCancel) {
            cancelButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage(R.string.request_cancel_confirm);
            alertDialog.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                dialog.dismiss();
                TaxiCancelRequest taxiCancelRequest = new TaxiCancelRequest();
                taxiCancelRequest.setCompanyId(loginRequest.getCompanyid());
                taxiCancelRequest.setRe(loginRequest.getRe());
                taxiCancelRequest.setName(loginRequest.getName());
                taxiCancelRequest.setMobile(loginRequest.getMobile());
                taxiCancelRequest.setCode(rideCode);
                // The cancel call reports its result through the handler. Both callbacks check for
                // a detached fragment first, because getResources and getActivity need an attached
                // fragment.
                TaxifoneServiceClientFactory.create().cancel(taxiCancelRequest, new OriginalServiceResultHandler() {
                    @Override
                    public void onSucess(Object result) {
                        if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                            return;
                        }
                        TaxiCancelResponse taxiCancelResponse = (TaxiCancelResponse) result;
                        // A status of "1" means the ride was cancelled. Any other status shows the
                        // error text sent in the response.
                        if (taxiCancelResponse.getStatus().equals("1")) {
                            String msg = String.format(getResources().getString(R.string.request_cancel_success), rideCode);
                            AppUtils.showToastLong(getActivity(), msg);
                            // The count is lowered by one and never goes below zero: 3 becomes 2,
                            // 1 becomes 0, and 0 stays 0. It is then saved under config so other
                            // screens that read it see the new value.
                            Integer qtdePedidos = config.getQtdePedidosAgendadosAsInt();
                            Integer qtdeDepois = 0;
                            if (qtdePedidos.intValue() >= 1) {
                                qtdeDepois = qtdePedidos.intValue() - 1;
                            }
                            config.setQtdePedidosAgendados(qtdeDepois.toString());
                            PreferencesUtils.setObject("config", config);
                            // After a successful cancel the screen is closed, so the cancelled
                            // ride is not left on display.
                            getActivity().onBackPressed();
                        } else {
                            AppUtils.showToastLong(getActivity(), taxiCancelResponse.getError());
                        }

                    }

                    @Override
                    public void onFailure(String error) {
                        if (getActivity() == null) { // Significa que o usuário já saiu do fragment
                            return;
                        }
                        String msg = String.format(getResources().getString(R.string.request_cancel_error), error);
                        AppUtils.showToastLong(getActivity(), msg);
                    }
                });

            });
            alertDialog.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });

            alertDialog.create().show();

        });
        // getView is not null here because onCreateView has already returned the root view.
        progressBar = getView().findViewById(R.id.loadingProgressBar);

        // A new task is created each time, because an AsyncTask instance can be executed only
        // once.
        showAgendaItemTask = new ShowAgendaItemAsynkTask();
        showAgendaItemTask.execute();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is built again, with a new load, when the user comes back to it.
        showAgendaItemTask.cancel(true);
    }

    //endregion Lifecycle

    // region Methods

    private void showAgendaItem() {

        // Runs on the main thread after a successful fetch and assumes agendaItem was set.
        codeTextView.setText(agendaItem.getCode());
        taxiIdTextView.setText(agendaItem.getTaxiId());
        statusTextView.setText(agendaItem.getStatus());
        dateTextView.setText(agendaItem.getDateFormated());

        if (agendaItem.getScheduleDate() != null) {
            agendaTextView.setText(agendaItem.getScheduleDateFormated());
        } else {
            // When there is no schedule date, the whole schedule row in the activity layout is
            // hidden.
            getActivity().findViewById(R.id.agendaLinearLayout).setVisibility(View.GONE);
        }

        addressTextView.setText(agendaItem.getAddress());
        cityTextView.setText(agendaItem.getCity());
        stateTextView.setText(agendaItem.getState());

        String destination = agendaItem.getDestination();
        if (!StringUtils.isNullOrEmpty(destination)) {
            destinationTextView.setText(destination);
        } else {
            destinationLayout.setVisibility(View.GONE);
        }

        // This format uses the device default locale, while discount2 is formatted with the locale
        // from LocaleUtil.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        Double discount = agendaItem.getDiscount();
        // The original price is shown only together with a positive discount. With no discount,
        // both rows are hidden.
        if (discount != null && discount > 0.0) {
            discountTextView.setText(currencyFormat.format(discount));
            Double price = agendaItem.getPrice();
            if (price != null) {
                priceTextView.setText(currencyFormat.format(price));
            }
        } else {
            discountLayout.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
        }

        Double discount2 = agendaItem.getDiscount2();
        // The label from config replaces the layout text only when it is not empty.
        if (discount2 != null && discount2 > 0.0) {
            String label = config.getDiscount2Label();
            if (StringUtils.isNotNullOrEmpty(label)) {
                discount2LabelTextView.setText(label);
            }
            Locale locale = LocaleUtil.getCurrent(requireContext());
            discount2TextView.setText(CurrencyUtil.format(discount2, locale));
        } else {
            discount2Layout.setVisibility(View.GONE);
        }

        Double finalPrice = agendaItem.getFinalPrice();
        if (finalPrice != null && finalPrice > 0.0) {
            // The currency prefix depends on the company_code resource: "0218" and "0224" get "Kz
            // ", and every other code gets "R$ ". The number is added as Double text, so 25.5
            // shows as "R$ 25.5".
            if (getContext().getResources().getString(R.string.company_code).equals("0218") || getContext().getResources().getString(R.string.company_code).equals("0224")) {
                finalPriceTextView.setText("Kz " + finalPrice);
            } else {
                finalPriceTextView.setText("R$ " + finalPrice);
            }
        } else {
            finalPriceLayout.setVisibility(View.GONE);
        }

    }

    // endregion Methods

    // region AsyncTask's

    class ShowAgendaItemAsynkTask extends AsyncTask<Void, Void, Void> {

        /**
         * Starts as true and is cleared only in the catch block.
         */
        private boolean isSuccess = true;

        private String errorMessage;

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // The request sends the ride code under the key "code".
                GenericRequest dataRequest = new GenericRequest();
                dataRequest.put("code", rideCode);

                // The call blocks on the background thread and writes the fragment's agendaItem
                // field directly.
                agendaItem = TaxifoneServiceClientFactory.create().rideStatus(dataRequest);

            } catch (Exception e) {

                Log.e(LogUtil.getTag(AgendaDetailFragment.class), "erro ao obter dados de corrida", e);

                isSuccess = false;
                errorMessage = "Erro ao obter detalhes do pedido.";

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Skips view updates if onDestroyView has cancelled the task, since by then the views
            // belong to a destroyed layout.
            if (isCancelled()) {
                return;
            }

            // On failure the progress bar stays visible and the content stays hidden, so only the
            // toast tells the user what happened.
            if (isSuccess) {
                // exibe dados
                progressBar.setVisibility(View.GONE);
                showAgendaItem();
                contentLinearLayout.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }

        }
    }

    // endregion AsyncTask's

}
