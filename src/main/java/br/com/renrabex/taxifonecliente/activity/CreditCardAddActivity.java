/*
 * Collects a credit card plus holder and billing-address details from a form, checks that required
 * fields are filled, and registers the card through an HTTP card-token request run off the main
 * thread. onCreate wires the views, the birth-date picker and the expiry spinners. The save button
 * builds a CreditCardValues from the form and hands it to CreditCardAddAsyncTask. The task posts
 * the card as JSON with basic auth taken from the cached ConfigResponse and turns the response
 * into a reduced CreditCardValues holding the token, brand and last four digits. It saves that
 * card with CreditCardRepository and returns it to the caller under EXTRA_OUT_CREDIT_CARD.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreditCardAddActivity extends ConfigTrackingActivity {

    private static final String TAG = CreditCardAddActivity.class.getSimpleName();
    /**
     * Key under which the registered CreditCardValues is put into the result intent when
     * registration succeeds.
     */
    public static final String EXTRA_OUT_CREDIT_CARD = "extraOutCreditCard";

    private TextView holderNameEditText;
    private TextView numberEditText;
    private Spinner expirationMonthSpinner;
    private Spinner expirationYearSpinner;
    private TextView securityCodeEditText;
    private Toolbar toolbar;
    private TextView holderCpfEditText;
    private TextView holderPhoneEditText;
    private TextView holderBirthDateEditText;
    private TextView addressEditText;
    private TextView addressNumberEditText;
    private TextView addressComplementEditText;
    private TextView addressCityEditText;
    private TextView addressStateEditText;
    private TextView addressPostalCodeEditText;
    /**
     * When false, onCreate hides the holder and address sections and skips the debug prefill, and
     * saveButtonOnClick skips their checks and leaves their values null; it is read only in
     * onCreate and on save.
     */
    boolean isWalletFieldsVisible = true;
    /**
     * Backs the birth-date picker: it starts at the current date and time, each pick overwrites
     * year, month and day, and the card-token request formats its birthdate from this calendar
     * rather than from the text field.
     */
    private final Calendar holderBirthDateCalendar = Calendar.getInstance();
    private TextView addressNeighborhoodEditText;
    private LinearLayout addressDetailsLinearLayout;
    private LinearLayout holderDetailsLinearLayout;

    /**
     * Cached configuration; the background task takes its basic-auth credentials from it, so it
     * must be non-null by the time save is pressed.
     */
    ConfigResponse config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the layout is set so it is ready for any save; the "config" key must match
        // the key the configuration was stored under.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);

        setContentView(R.layout.credit_card_add_activity);

        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        holderDetailsLinearLayout = (LinearLayout) findViewById(R.id.holderDetailsLinearLayout);
        if(!isWalletFieldsVisible){
            holderDetailsLinearLayout.setVisibility(View.GONE);
        }
        holderCpfEditText = (EditText) findViewById(R.id.holderCpfEditText);
        holderBirthDateEditText = (EditText) findViewById(R.id.holderBirthDateEditText);
        holderPhoneEditText = (EditText) findViewById(R.id.phoneEditText);

        // DatePickerDialog passes a zero-based month, which Calendar.MONTH also uses, so it is
        // stored unchanged; for example year 1990, month 0, day 5 is shown as 05/01/1990.
        DatePickerDialog.OnDateSetListener onDateSetListener = (datePicker, year, month, dayOfMonth) -> {
            holderBirthDateCalendar.set(Calendar.YEAR, year);
            holderBirthDateCalendar.set(Calendar.MONTH, month);
            holderBirthDateCalendar.set(Calendar.DATE, dayOfMonth);
            holderBirthDateEditText.setText(new SimpleDateFormat("dd/MM/yyyy").format(holderBirthDateCalendar.getTime()));
        };
        // Each click opens a new picker starting at the last chosen date, or at today if no date
        // has been chosen yet.
        holderBirthDateEditText.setOnClickListener(v -> new DatePickerDialog(CreditCardAddActivity.this, onDateSetListener, holderBirthDateCalendar.get(Calendar.YEAR), holderBirthDateCalendar.get(Calendar.MONTH), holderBirthDateCalendar.get(Calendar.DATE)).show());

        addressDetailsLinearLayout = (LinearLayout) findViewById(R.id.addressDetailsLinearLayout);
        if(!isWalletFieldsVisible){
            addressDetailsLinearLayout.setVisibility(View.GONE);
        }
        addressEditText = (EditText) findViewById(R.id.addressEditText);
        addressNumberEditText = (EditText) findViewById(R.id.addressNumberEditText);
        addressComplementEditText = (EditText) findViewById(R.id.addressComplementEditText);
        addressNeighborhoodEditText = (EditText) findViewById(R.id.addressNeighborhoodEditText);
        addressCityEditText = (EditText) findViewById(R.id.addressCityEditText);
        addressStateEditText = (EditText) findViewById(R.id.addressStateEditText);
        addressPostalCodeEditText = (EditText) findViewById(R.id.addressPostalCodeEditText);

        holderNameEditText = (EditText) findViewById(R.id.holderNameEditText);
        numberEditText = (EditText) findViewById(R.id.numberEditText);
        expirationMonthSpinner = (Spinner) findViewById(R.id.expirationMonthSpinner);
        // Two-digit strings, so the selected item is sent as for example "09" with no further
        // formatting.
        String[] months = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
        ArrayAdapter<String> expirationMonthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, months);
        expirationMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirationMonthSpinner.setAdapter(expirationMonthAdapter);
        expirationYearSpinner = (Spinner) findViewById(R.id.expirationYearSpinner);
        // Year choices start at the current year, so index 0 is always this year.
        String[] years = nextTenYears();
        ArrayAdapter expirationYearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, years);
        expirationYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expirationYearSpinner.setAdapter(expirationYearAdapter);
        securityCodeEditText = (EditText) findViewById(R.id.securityCodeEditText);

        // Pre-fills the form with test data in debug builds
        if(isWalletFieldsVisible && TaxifoneClientApplication.isDebuggable()){
            holderNameEditText.setText("Fulano de Tal");
            // Spinner indices are positions in the arrays above: month index 8 selects "09", and
            // year index 2 selects the current year plus two.
            expirationMonthSpinner.setSelection(8);
            expirationYearSpinner.setSelection(2);
            securityCodeEditText.setText("654");
            numberEditText.setText("4929256328394091");
            holderCpfEditText.setText("00000000000");
            holderBirthDateEditText.setText("01/01/1990");
            holderPhoneEditText.setText("00 90000-0000");
            addressEditText.setText("Rua Exemplo");
            addressNumberEditText.setText("100");
            addressNeighborhoodEditText.setText("Centro");
            addressCityEditText.setText("Marília");
            addressStateEditText.setText("SP");
            addressPostalCodeEditText.setText("00000000");
        }

        findViewById(R.id.saveButton).setOnClickListener(this::saveButtonOnClick);
    }

    /**
     * Checks required fields. It then either builds a CreditCardValues from the form and starts
     * the registration task, or shows the error found in a dialog. Nothing is trimmed, so a field
     * holding only spaces counts as filled.
     */
    private void saveButtonOnClick(View v) {
        String errorMessage = null;
        String holderCpf = null;
        String holderBirthDate = null;
        String holderPhone = null;
        String address = null;
        String addressCity = null;
        String addressState = null;
        String addressPostalCode = null;

        // Among these three else-if checks only the first empty field is reported. The wallet
        // checks below run afterwards and each overwrites errorMessage, so the last failing check
        // wins: an empty name plus an empty phone shows the phone message.
        if (holderNameEditText.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.ccard_holder_name_required);
        } else if (numberEditText.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.ccard_number_required);
        } else if (securityCodeEditText.getText().toString().isEmpty()) {
            errorMessage = getString(R.string.ccard_security_code_required);
        }
        if (isWalletFieldsVisible) {
            holderCpf = holderCpfEditText.getText().toString();
            if (holderCpf.isEmpty()) {
                errorMessage = "O campo CPF é obrigatório.";
            }
            holderBirthDate = holderBirthDateEditText.getText().toString();
            if (holderBirthDate.isEmpty()) {
                errorMessage = "O campo Nascimento é obrigatório.";
            }
            holderPhone = holderPhoneEditText.getText().toString();
            if (holderPhone.isEmpty()) {
                errorMessage = "O campo Telefone é obrigatório.";
            }
            // Street, city, state and postal code are read but not required and stay null when the
            // wallet fields are hidden, while number, complement and neighbourhood are always read
            // from their views.
            address = addressEditText.getText().toString();
            addressCity = addressCityEditText.getText().toString();
            addressState = addressStateEditText.getText().toString();
            addressPostalCode = addressPostalCodeEditText.getText().toString();
        }
        // The network task starts only when errorMessage is still null; once it starts, the
        // non-cancelable progress dialog from onPreExecute covers the form until the request ends.
        if (errorMessage == null) {
            CreditCardValues creditCard = new CreditCardValues();
            creditCard.setHolderName(holderNameEditText.getText().toString());
            creditCard.setNumber(numberEditText.getText().toString());
            // With a non-empty adapter a spinner starts at index 0, so a selected item exists even
            // if the user never touched it.
            creditCard.setExpirationMonth(expirationMonthSpinner.getSelectedItem().toString());
            creditCard.setExpirationYear(expirationYearSpinner.getSelectedItem().toString());
            creditCard.setSecurityCode(securityCodeEditText.getText().toString());
            creditCard.setHolderCpf(holderCpf);
            creditCard.setHolderPhone(holderPhone);
            creditCard.setHolderBirthDate(holderBirthDate);
            creditCard.setAddress(address);
            creditCard.setAddressNumber(addressNumberEditText.getText().toString());
            creditCard.setAddressComplement(addressComplementEditText.getText().toString());
            creditCard.setAddressNeighborhood(addressNeighborhoodEditText.getText().toString());
            creditCard.setAddressCity(addressCity);
            creditCard.setAddressState(addressState);
            creditCard.setAddressPostalCode(addressPostalCode);
            // The task keeps this activity and, when it finishes, calls the activity's setResult
            // and finish.
            new CreditCardAddAsyncTask(this).execute(creditCard);
        } else {
            AppUtils.showSimpleDialog(this, getResources().getString(R.string.attention), errorMessage, getResources().getString(android.R.string.ok));
        }
    }

    /**
     * Returns ten consecutive years as strings starting with the current one: if the current year
     * is Y, the entries are Y, Y+1 up to Y+9.
     */
    private String[] nextTenYears() {
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(new Date());
        int year = rightNow.get(Calendar.YEAR);
        String [] years =new String[10];
        for (int i = 0; i <10 ; i++) {
            years[i] = String.valueOf(year+i);
        }
        return years;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen without setting a result.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Non-static inner class: besides the activity field it uses the enclosing instance's config,
     * holderBirthDateCalendar, TAG, setResult and finish. doInBackground reports failure through
     * success and errorMessage, which onPostExecute reads on the main thread once the background
     * work is done.
     */
    class CreditCardAddAsyncTask extends AsyncTask<CreditCardValues, Void, CreditCardValues> {

        /**
         * Shown for every failure, whether the server rejects the card or an exception is thrown,
         * so the server's own response text never reaches the user.
         */
        private static final String GENERIC_ERROR_MESSAGE = "Erro ao cadastrar cartão. Verifique se você informou todos os campos corretamente.";
        private ProgressDialog loadingProgressDialog;
        private CreditCardAddActivity activity;
        /**
         * Starts true and is cleared only in doInBackground, when no token comes back or an
         * exception is thrown.
         */
        private boolean success = true;
        private String errorMessage;

        public CreditCardAddAsyncTask(CreditCardAddActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the user cannot dismiss it and go back to the form while the
            // request is in flight.
            loadingProgressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
            loadingProgressDialog.setCancelable(false);
            loadingProgressDialog.setTitle(activity.getResources().getString(R.string.wait));
            loadingProgressDialog.setMessage("Registrando cartão...");
            loadingProgressDialog.show();
        }

        @Override
        protected CreditCardValues doInBackground(CreditCardValues... params) {
            // Only the first argument is used; saveButtonOnClick always executes the task with
            // exactly one card.
            CreditCardValues creditCard = params[0];
            CreditCardValues creditCardResponse = null;
            try {
                // Runs on the background thread, so the blocking HTTP call and the repository save
                // stay off the main thread.
                creditCardResponse = ipagAddCardToken(creditCard);
                if (creditCardResponse != null) {
                    // The card saved is the reduced one built from the response (token, brand,
                    // last four digits, expiry), not the form values with the full number and
                    // security code.
                    CreditCardRepository repository = new CreditCardRepository();
                    repository.save(creditCardResponse);
                } else {
                    errorMessage = GENERIC_ERROR_MESSAGE;
                    success = false;
                }
            } catch (Exception e) {
                errorMessage = GENERIC_ERROR_MESSAGE;
                success = false;
            }
            return creditCardResponse;
        }

        /**
         * Builds a body shaped {card:{...}, holder:{..., address:{...}}} from the form values and
         * posts it, returning null for any status other than 200 or 201. On success it returns a
         * new CreditCardValues whose number is the last four digits from the response and whose
         * alias joins brand and last four: brand "B" and last4 "1234" give "B 1234".
         */
        private CreditCardValues ipagAddCardToken(CreditCardValues creditCard) {
            Map<String, Object> card = new HashMap<>();
            card.put("holderName", creditCard.getHolderName());
            card.put("number", creditCard.getNumber());
            card.put("expiryMonth", creditCard.getExpirationMonth());
            card.put("expiryYear", creditCard.getExpirationYear());
            card.put("cvv", creditCard.getSecurityCode());
            Map<String, Object> address = new HashMap<>();
            address.put("street", creditCard.getAddress());
            address.put("number", creditCard.getAddressNumber());
            address.put("district", creditCard.getAddressNeighborhood());
            address.put("complement", creditCard.getAddressComplement());
            address.put("city", creditCard.getAddressCity());
            address.put("state", creditCard.getAddressState());
            address.put("zipcode", creditCard.getAddressPostalCode());
            Map<String, Object> holder = new HashMap<>();
            holder.put("name", creditCard.getHolderName());
            holder.put("cpfCnpj", creditCard.getHolderCpf());
            holder.put("mobilePhone", creditCard.getHolderPhone());
            // Formatted as yyyy-MM-dd from the picker calendar, so picking 05/01/1990 sends
            // "1990-01-05"; if no date was ever picked, the value is the day the activity was
            // created.
            holder.put("birthdate", new SimpleDateFormat("yyyy-MM-dd").format(holderBirthDateCalendar.getTime()));
            holder.put("address", address);
            Map<String, Object> body = new HashMap<>();
            body.put("card", card);
            body.put("holder", holder);
            Gson gson = new Gson();
            // HashMap gives no key order, so field order in the JSON is unspecified; a default
            // Gson instance leaves out null values such as the hidden wallet fields.
            String bodyJson = gson.toJson(body);
            String endpoint = "https://api.ipag.com.br/service/resources/card_tokens";
            // The credentials come from config. code() and body() below wait for the server's
            // answer, which is why this method is called only from doInBackground.
            HttpRequest httpRequest = HttpRequest.post(endpoint).basic(config.getIpagId(), config.getIpagKey()).contentType("application/json").send(bodyJson);
            int status = httpRequest.code();
            String responseBody = httpRequest.body();
            // Both 200 and 201 count as success; any other status logs the status and body and
            // returns null, which doInBackground turns into the generic error.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                Log.d(TAG, "não foi possível adicionar card token ipag; response status: " + status + "; response body: " + responseBody);
                return null;
            } else {
                // Parsed into a generic map, so only the string fields read below are relied on.
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String, Object> gsonMap = gson.fromJson(responseBody, type);
                CreditCardValues cardValues = new CreditCardValues();
                cardValues.setIpagToken((String) gsonMap.get("token"));
                // Expects token at the top level and brand and last4 under attributes.card; if
                // attributes or card is missing, a NullPointerException is thrown and
                // doInBackground catches it.
                Map<String, Object> cardSuccess = (Map<String, Object>) ((Map<String, Object>) gsonMap.get("attributes")).get("card");
                cardValues.setNetwork((String) cardSuccess.get("brand"));
                cardValues.setNumber((String) cardSuccess.get("last4"));
                cardValues.setAlias(cardValues.getNetwork() + " " + cardValues.getNumber());
                // Expiry is not read from the response; it is copied from what the user selected.
                cardValues.setExpirationMonth(creditCard.getExpirationMonth());
                cardValues.setExpirationYear(creditCard.getExpirationYear());
                return cardValues;
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after a cancel, so this is the only
            // place the dialog is closed in that case.
            if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
                loadingProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(CreditCardValues creditCard) {
            if (isCancelled()) {
                return;
            }
            if (loadingProgressDialog.isShowing()) {
                loadingProgressDialog.dismiss();
            }
            if (success) {
                Intent resultIntent = new Intent();
                // putExtra accepts CreditCardValues only as Serializable or Parcelable; the caller
                // finds the token-bearing card under EXTRA_OUT_CREDIT_CARD.
                resultIntent.putExtra(EXTRA_OUT_CREDIT_CARD, creditCard);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                Toast.makeText(activity, "Cartão registrado com sucesso.", Toast.LENGTH_SHORT).show();
            } else {
                // Shows the generic message; the form stays open with its values so the user can
                // correct them and retry.
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

    }

}
