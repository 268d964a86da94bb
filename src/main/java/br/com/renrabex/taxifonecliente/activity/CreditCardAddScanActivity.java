/*
 * Collects a credit card, typed or scanned with card.io, checks it field by field, and either
 * stores it locally and returns it (MODE_COLLECT_DATA) or posts it to a remote card-token endpoint
 * and stores the token it returns (MODE_IPAG_CARD_TOKEN). onCreate reads the mode from the
 * launching intent and wires text watchers that apply input masks, re-run card detection and
 * switch the save button on or off. The save click runs the checks in a fixed order, shows the
 * first failure in a dialog, and otherwise builds a CreditCardValues that goes back to the caller
 * under EXTRA_OUT_CREDIT_CARD with RESULT_OK. The camera permission request, the scanner and the
 * address search all report back through callbacks that refill the form. The creditCardValidator
 * field is rebuilt on every card-number change, and the save checks read it.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.CreditCardValidator;
import br.com.renrabex.taxifonecliente.util.DateUtil;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.MaskEditTextChangedListener;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.view.MapFragment;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditCardAddScanActivity extends ConfigTrackingActivity {

    private static final String TAG = CreditCardAddScanActivity.class.getSimpleName();
    /**
     * Extra keys and mode values are prefixed with the class name so they stay distinct from other
     * extras; modes are compared with equals against the stored mode string.
     */
    public static final String EXTRA_MODE = CreditCardAddScanActivity.class.getName() + ".EXTRA_MODE";
    public static final String EXTRA_CREDIT_CARD = CreditCardAddScanActivity.class.getName() + ".EXTRA_CREDIT_CARD";
    /**
     * Default mode, used when the intent has no extras or no EXTRA_MODE entry.
     */
    public static final String MODE_COLLECT_DATA = CreditCardAddScanActivity.class.getName() + ".MODE_COLLECT_DATA";
    public static final String MODE_IPAG_CARD_TOKEN = CreditCardAddScanActivity.class.getName() + ".MODE_IPAG_CARD_TOKEN";

    /**
     * Result key; in token mode the returned values hold only the last four digits as the number,
     * taken from the service response.
     */
    public static final String EXTRA_OUT_CREDIT_CARD = "extraOutCreditCard";
    /**
     * The scan request code and the camera permission code are both 0, but they arrive through
     * separate callbacks (onActivityResult and onRequestPermissionsResult), so they never clash.
     */
    private static final int REQUEST_CODE_SCAN_CARD = 0;
    private static final int REQUEST_CODE_SEARCH_DESTINATION = 1;
    private static final int PERMISSION_REQUEST_ACCESS_CAMERA = 0;
    /**
     * Null until the first card-number text change; isCardNumberValid treats null as invalid, and
     * the save path reads its type and number limit.
     */
    private CreditCardValidator creditCardValidator;
    private Toolbar toolbar;
    private EditText cardNumberEditText;
    private TextView cardTypeTextView;
    private EditText cardValidityEditText;
    private EditText cvvEditText;
    private EditText holderEditText;
    private EditText cpfEditText;
    private Button saveButton;
    private TextView cvvMessageTextView;
    private EditText birthDateEditText;
    private EditText phoneEditText;
    private EditText passportEditText;
    private TextView addressEditText;
    private TextView addressNumberEditText;
    private TextView addressComplementEditText;
    private TextView addressNeighborhoodEditText;
    private TextView addressCityEditText;
    private TextView addressStateEditText;
    private TextView addressPostalCodeEditText;
    private ImageButton addressSearchButton;
    private RadioGroup documentRadioGroup;
    private RadioButton cpfRadioButton;
    private RadioButton passportRadioButton;
    private LinearLayout birthDateAndPhoneLayout;
    private LinearLayout addressDetailsLayout;
    private TextInputLayout cpfLayout;
    private TextInputLayout passportLayout;

    /**
     * Either MODE_COLLECT_DATA or MODE_IPAG_CARD_TOKEN as read in onCreate; every mode-specific
     * branch checks it with equals.
     */
    private String mode;
    /**
     * Loaded once in onCreate; the CVV and CPF watchers read its ccard ride code, and the token
     * request reads its credentials from it.
     */
    private ConfigResponse config;

    /**
     * Holds the time the activity was created; used only as the fallback birth date when the typed
     * one cannot be parsed for the token request.
     */
    private final Calendar birthDateCalendar = Calendar.getInstance();

    /**
     * These masks are not registered as listeners themselves; the watcher classes below call their
     * onTextChanged so that extra logic (length limits, save-button state) runs around the
     * masking.
     */
    MaskEditTextChangedListener numberMask;
    MaskEditTextChangedListener cvvMask;
    MaskEditTextChangedListener cpfMask;
    MaskEditTextChangedListener birthDateMask;

    @Override
    protected void onCreate(final     Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.credit_card_add_scan_activity);

        //get extras
        final Bundle extras = getIntent().getExtras();
        // getString with a default also covers extras that exist but lack EXTRA_MODE.
        mode = extras != null ? extras.getString(EXTRA_MODE, MODE_COLLECT_DATA) : MODE_COLLECT_DATA;

        //get config response
        config = Preferences.getConfigResponse();

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow shown here is handled in onOptionsItemSelected, which just finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cardNumberEditText = findViewById(R.id.cardNumberEditText);
        cardTypeTextView = findViewById(R.id.cardTypeTextView);
        cardValidityEditText = findViewById(R.id.cardValidityEditText);
        cvvEditText = findViewById(R.id.cvvEditText);
        holderEditText = findViewById(R.id.holderEditText);
        documentRadioGroup = findViewById(R.id.documentRadioGroup);
        cpfRadioButton = findViewById(R.id.cpfRadioButton);
        passportRadioButton = findViewById(R.id.passportRadioButton);
        cpfLayout = findViewById(R.id.cpfLayout);
        cpfEditText = findViewById(R.id.cpfEditText);
        passportLayout = findViewById(R.id.passportLayout);
        passportEditText = findViewById(R.id.passportEditText);
        birthDateAndPhoneLayout = findViewById(R.id.birthDateAndPhoneLayout);
        birthDateEditText = findViewById(R.id.birthDateEditText);
        phoneEditText = findViewById(R.id.phoneEditText);
        addressDetailsLayout = findViewById(R.id.addressDetailsLayout);
        addressEditText = findViewById(R.id.addressEditText);
        addressSearchButton = findViewById(R.id.addressSearchButton);
        addressNumberEditText = findViewById(R.id.addressNumberEditText);
        addressComplementEditText = findViewById(R.id.addressComplementEditText);
        addressNeighborhoodEditText = findViewById(R.id.addressNeighborhoodEditText);
        addressCityEditText = findViewById(R.id.addressCityEditText);
        addressStateEditText = findViewById(R.id.addressStateEditText);
        addressPostalCodeEditText = findViewById(R.id.addressPostalCodeEditText);
        saveButton = findViewById(R.id.saveButton);
        cvvMessageTextView = findViewById(R.id.cvvMessageTextView);

        //input masks, applied through the watchers below
        numberMask = new MaskEditTextChangedListener("#### #### #### #### ####", cardNumberEditText);
        // CardNumberWatcher validates each entry and caps its length before handing the text to
        // numberMask.
        cardNumberEditText.addTextChangedListener(new CardNumberWatcher());
        // Starts empty; validateCard fills it with the detected network as the user types.
        cardTypeTextView.setText("");

        // Goes through the camera permission check before opening the scanner.
        findViewById(R.id.scanYourCardButton).setOnClickListener(this::scanCardOnClick);

        // The validity mask is registered directly; its "## / ##" layout matches the "MM / yy"
        // pattern parsed in isValidityValid and the " / " split used when saving.
        cardValidityEditText.addTextChangedListener(new MaskEditTextChangedListener("## / ##", cardValidityEditText));

        cvvMask = new MaskEditTextChangedListener("####", cvvEditText);
        cvvEditText.addTextChangedListener(new CardCvvMaskWatcher());

        //load user data into fields
        LoginResponse loginResponse = Preferences.user.getLoginResponse();
        // Holder name and phone are prefilled from the logged-in user and remain editable.
        String name = loginResponse.getName();
        holderEditText.setText(name);

        // Only one document can be kept: clearing the other field fires its watcher, and both the
        // CPF and passport watchers disable save on empty text, so save waits for the newly chosen
        // field.
        cpfRadioButton.setOnClickListener(view -> {
            cpfLayout.setVisibility(View.VISIBLE);
            passportLayout.setVisibility(View.GONE);
            cpfEditText.requestFocus();
            passportEditText.setText("");
        });

        // Mirrors the CPF button: shows the passport input and clears the CPF text, which disables
        // save through CardCpfWatcher because its length is no longer 14.
        passportRadioButton.setOnClickListener(view -> {
            cpfLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.VISIBLE);
            cpfEditText.setText("");
            passportEditText.requestFocus();
        });

        // Masked CPF is 11 digits plus two dots and a dash, 14 characters in all, the length the
        // watcher and save checks expect.
        cpfMask = new MaskEditTextChangedListener("###.###.###-##", cpfEditText);
        cpfEditText.addTextChangedListener(new CardCpfWatcher());
        passportEditText.addTextChangedListener(new CardPassportWatcher());

        // The "##/##/####" mask gives the 10-character text that save requires in token mode.
        birthDateMask = new MaskEditTextChangedListener("##/##/####", birthDateEditText);
        birthDateEditText.addTextChangedListener(new BirthDateWatcher());

        phoneEditText.setText(loginResponse.getMobile());

        // Opens the address search near the map's last position; the chosen Address fills the
        // address fields in onActivityResult.
        addressSearchButton.setOnClickListener(view -> {
            final Intent searchDestinationIntent = new Intent(this, AddressSearchActivity.class);
            searchDestinationIntent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, MapFragment.getLastLatLng());
            startActivityForResult(searchDestinationIntent, REQUEST_CODE_SEARCH_DESTINATION);
        });

        // Save starts disabled; only the CPF and passport watchers turn it on, after a valid
        // 14-character CPF or any non-empty passport text.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this::saveButtonOnClick);

        // Collect mode needs only card data and holder name, so document, birth date, phone and
        // address blocks start hidden.
        if(MODE_COLLECT_DATA.equals(mode)) {
            //hide irrelevant stuff
            cpfLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.GONE);
            birthDateAndPhoneLayout.setVisibility(View.GONE);
            addressDetailsLayout.setVisibility(View.GONE);

            // Both branches set the same base text; with the default rule (empty or "credit_card")
            // CardCvvMaskWatcher later appends the typed CVV, and with "cpf" CardCpfWatcher
            // appends the first three CPF digits.
            if(StringUtils.isNullOrEmpty(config.getCcardRideCode()) || config.getCcardRideCode().equals("credit_card")) {
                cvvMessageTextView.setText(getResources().getString(R.string.following_digits));
            } else if(!StringUtils.isNullOrEmpty(config.getCcardRideCode()) && config.getCcardRideCode().equals("cpf")) {
                cvvMessageTextView.setText(getResources().getString(R.string.following_digits));
            }

        } else if (MODE_IPAG_CARD_TOKEN.equals(mode)) {
            //force cpf as document
            cpfRadioButton.setChecked(true);
            passportLayout.setVisibility(View.GONE);
            cvvMessageTextView.setVisibility(View.GONE);
            //load credit card values
            final CreditCardValues creditCard = extras != null ? (CreditCardValues) extras.getSerializable(CreditCardAddScanActivity.EXTRA_CREDIT_CARD) : null;
            if (creditCard != null) {
                //card values
                cardNumberEditText.setText(creditCard.getNumber());
                cardValidityEditText.setText(creditCard.getExpirationDate());
                cvvEditText.setText(creditCard.getSecurityCode());
                //holder values
                cpfEditText.setText(creditCard.getHolderCpf());
                phoneEditText.setText(creditCard.getHolderPhone());
            }
        }
    }

    private void scanCardOnClick(final View v) {
        // With the permission already granted the scanner opens at once; otherwise scanning
        // resumes in onRequestPermissionsResult if the user grants it.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanCard();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, PERMISSION_REQUEST_ACCESS_CAMERA);
        }
    }

    /**
     * Checks run in order and only the first failure is shown; nothing is saved or sent until
     * every check passes.
     */
    private void saveButtonOnClick(final View v) {
        // This config is read from PreferencesUtils under "config", separately from the field
        // loaded in onCreate, and supplies the accepted card networks.
        final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        final List<String> bandeirasCCred = config.getBandeirasCCred();

        // Fails while the validator is null or has detected no network type.
        if (!isCardNumberValid()) {
            showErrorMessage(getString(R.string.ccard_number_invalid));
        } else if (!isValidityValid()) {
            showErrorMessage(getString(R.string.invalid_validity));
        } else if (holderEditText.getText().toString().trim().length() == 0) {
            showErrorMessage(getString(R.string.field_name_impress_needed));
        }
        else if(cpfRadioButton.isChecked() == false && passportRadioButton.isChecked() == false) {
            showErrorMessage(getString(R.string.invalid_passport));
        }
        else if(cpfRadioButton.isChecked() == true && (cpfEditText.getText().toString().length() != 14 || BrazilUtils.isCPF(cpfEditText.getText().toString()) == false)) {
            showErrorMessage(getString(R.string.invalid_cpf));
        }
        else if (passportRadioButton.isChecked() == true && StringUtils.isNullOrEmpty(passportEditText.getText())) {
            showErrorMessage(getString(R.string.invalid_passport));
        }
        else if (MODE_IPAG_CARD_TOKEN.equals(mode) && (birthDateEditText.getText().length() != 10 || !isBirthDateValid())) {
            showErrorMessage(getString(R.string.ccard_birth_data_required));
        }
        else if (MODE_IPAG_CARD_TOKEN.equals(mode) && StringUtils.isNullOrEmpty(phoneEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_phone_required));
        }
        else if (MODE_IPAG_CARD_TOKEN.equals(mode) && StringUtils.isNullOrEmpty(addressEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_address_required));
        }
        else if (MODE_IPAG_CARD_TOKEN.equals(mode) && StringUtils.isNullOrEmpty(addressCityEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_city_required));
        }
        else if (MODE_IPAG_CARD_TOKEN.equals(mode) && StringUtils.isNullOrEmpty(addressStateEditText.getText())) {
            showErrorMessage(getString(R.string.ccard_state_required));
        }else if (MODE_COLLECT_DATA.equals(mode) && !creditCardValidator.validateCardFlag(bandeirasCCred)) {
            final StringBuilder builder = new StringBuilder(getString(R.string.ccard_flag_accepted));
            for(int i = 0; i < bandeirasCCred.size(); i++) {
                if(i == 0) {
                    builder.append(" ");
                    builder.append(bandeirasCCred.get(0));
                }
                else if(i == bandeirasCCred.size() - 1) {
                    builder.append(" " + String.format(getString(R.string.ccard_message_last_item_on_networklist), bandeirasCCred.get(i)));
                }
                else {
                    builder.append(", ");
                    builder.append(bandeirasCCred.get(i));
                }
            }

            showErrorMessage(builder.toString());
        } else {
            // Spaces from the mask are removed; for "1234 5678 9012 3456" the number is
            // "1234567890123456" and the display suffix is "3456".
            final String number = cardNumberEditText.getText().toString().replaceAll(" ", "").trim();
            final String numberDisplayName = number.substring(number.length() - 4, number.length());

            final CreditCardValues creditCardValues = new CreditCardValues();
            creditCardValues.setNumber(number);
            creditCardValues.setNetwork(creditCardValidator.getType());
            creditCardValues.setSecurityCode(cvvEditText.getText().toString().trim());
            // The masked validity "MM / yy" splits into month "MM" and year "yy", stored both
            // separately and as "MM/yy".
            String[] arr = cardValidityEditText.getText().toString().split(" / ");
            String expirationMonth = arr[0];
            String expirationYear = arr[1];
            creditCardValues.setExpirationDate(expirationMonth + "/" + expirationYear);
            creditCardValues.setExpirationMonth(expirationMonth);
            creditCardValues.setExpirationYear(expirationYear);
            creditCardValues.setAlias(creditCardValidator.getType() + " " + numberDisplayName);

            creditCardValues.setHolderName(holderEditText.getText().toString());
            // Only the document whose radio button is checked is stored, leaving the other unset.
            if(cpfRadioButton.isChecked())
                creditCardValues.setHolderCpf(cpfEditText.getText().toString());
            if(passportRadioButton.isChecked())
                creditCardValues.setHolderPassport(passportEditText.getText().toString());
            creditCardValues.setHolderBirthDate(birthDateEditText.getText().toString());
            creditCardValues.setHolderPhone(phoneEditText.getText().toString());
            creditCardValues.setAddress(addressEditText.getText().toString());
            creditCardValues.setAddressNumber(addressNumberEditText.getText().toString());
            creditCardValues.setAddressComplement(addressComplementEditText.getText().toString());
            creditCardValues.setAddressNeighborhood(addressNeighborhoodEditText.getText().toString());
            creditCardValues.setAddressCity(addressCityEditText.getText().toString());
            creditCardValues.setAddressState(addressStateEditText.getText().toString());
            creditCardValues.setAddressPostalCode(addressPostalCodeEditText.getText().toString());

            // Collect mode saves locally right away and returns the full values, including number
            // and CVV, to the caller.
            if(MODE_COLLECT_DATA.equals(mode)) {
                CreditCardRepository creditCardRepository = new CreditCardRepository();
                creditCardRepository.save(creditCardValues);

                final Intent intent = new Intent();
                intent.putExtra(EXTRA_OUT_CREDIT_CARD, creditCardValues);
                setResult(Activity.RESULT_OK, intent);

                finish();
            } else if (MODE_IPAG_CARD_TOKEN.equals(mode)) {
                // The token request needs a four-digit year, so "yy" becomes "20yy"; the postal
                // code loses its dashes, with null turned into "", so "12345-678" becomes
                // "12345678".
                creditCardValues.setExpirationYear("20" + creditCardValues.getExpirationYear());
                creditCardValues.setAddressPostalCode(
                    LangUtil.valueOrElse(creditCardValues.getAddressPostalCode(), "").replaceAll("-", ""));

                // The request runs off the main thread; the result and finish happen in the task's
                // onPostExecute.
                new CreditCardIpagAddAsyncTask(this).execute(creditCardValues);
            }
        }
    }

    private void showErrorMessage(String message) {
        // The OK button only closes the dialog, leaving the form as it was.
        new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> {
        }).show();
    }

    private void scanCard() {
        // The scanner hides its logo, skips manual entry and confirmation, and returns its result
        // through onActivityResult with REQUEST_CODE_SCAN_CARD.
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false); // card.io 5.5.1 has no constant for it
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true);

        startActivityForResult(scanIntent, REQUEST_CODE_SCAN_CARD);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_CAMERA:
                // If permission is denied or the request is interrupted (empty results), nothing
                // happens and the user can still type the card.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scanCard();
                }
        }
    }

    /**
     * Re-runs network detection on every change and trims input past the network's maximum digit
     * count; isUpdating makes the watcher skip the one nested callback caused by its own setText.
     */
    private class CardNumberWatcher implements TextWatcher {
        private boolean isUpdating;

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            if (isUpdating) {
                isUpdating = false;
                return;
            }
            final String entry = s.toString().replaceAll(" ", "");

            validateCard(entry);

            // A maximum of 0 means no limit is known, so the text is only masked; otherwise, with
            // a limit of 16 and 17 digits typed, extra is 1 and the last character is cut before
            // the caret moves to the end.
            final int numberMaxLength = creditCardValidator.getNumberMaxLength();
            if (numberMaxLength == 0 || entry.length() <= numberMaxLength) {
                numberMask.onTextChanged(s, start, before, count);
            } else {
                final int extra = entry.length() - numberMaxLength;
                final String value = s.toString().substring(0, s.length() - extra);
                isUpdating = true;
                cardNumberEditText.setText(value);
                cardNumberEditText.setSelection(value.length());
            }
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    }

    /**
     * Replaces the shared validator on each call, so later checks always see the latest entry; the
     * label may become empty when no network matches.
     */
    private void validateCard(final String entry) {
        creditCardValidator = new CreditCardValidator(entry);
        creditCardValidator.validate();

        cardTypeTextView.setText(creditCardValidator.getType());
    }

    private class CardCvvMaskWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Masking is delegated so the CVV stays at most four digits.
            cvvMask.onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(final Editable s) {
            //with the default rule the message shows the typed cvv
            if(StringUtils.isNullOrEmpty(config.getCcardRideCode()) || config.getCcardRideCode().equals("credit_card")) {
                cvvMessageTextView.setText(getResources().getString(R.string.following_digits) + s.toString());
            }
        }
    }

    /**
     * Turns save on only for a 14-character CPF that passes BrazilUtils.isCPF; any other length or
     * an invalid CPF turns it off, and an invalid full CPF also shows a toast.
     */
    private class CardCpfWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            cpfMask.onTextChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(final Editable s) {
            //check what to do after CPF is inserted
            String cpf = s.toString();
            if(cpf.length() == 14) {
                if(BrazilUtils.isCPF(cpf) == true) {
                    UiUtils.hideKeyboard(CreditCardAddScanActivity.this);
                    saveButton.setEnabled(true);
                    // now get numbers from cpf and set it into cvv message
                    if(!StringUtils.isNullOrEmpty(config.getCcardRideCode()) && config.getCcardRideCode().equals("cpf")) {
                        String cvv = cpf.substring(0, 3);
                        cvvMessageTextView.setText(getResources().getString(R.string.following_digits) + cvv);
                    }
                }
                else {
                    saveButton.setEnabled(false);
                    Toast.makeText(CreditCardAddScanActivity.this, getString(R.string.invalid_cpf), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                saveButton.setEnabled(false);
            }
        }
    }

    /**
     * Any non-empty passport text enables save; there is no format check.
     */
    private class CardPassportWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(!s.toString().isEmpty()) {
                saveButton.setEnabled(true);
            }
            else {
                saveButton.setEnabled(false);
            }
        }
    }

    /**
     * Only applies the date mask; the date itself is checked on save by isBirthDateValid.
     */
    private class BirthDateWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            birthDateMask.onTextChanged(s, start, before, count);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    private boolean isCardNumberValid() {
        // Type is non-empty only when the validator matched a network for the current digits.
        return creditCardValidator != null && creditCardValidator.getType().length() > 0;
    }

    private boolean isValidityValid() {
        // Strict parsing rejects values such as month 13; the card counts as valid until the last
        // moment of its expiry month, compared with now.
        try {
            // A two-digit year is placed by SimpleDateFormat within the window from 80 years
            // before to 20 years after now.
            final SimpleDateFormat format = new SimpleDateFormat("MM / yy");
            format.setLenient(false);
            final Date transactionDate = format.parse(cardValidityEditText.getText().toString());
            final Date validDate = DateUtil.lastMomentOfMonth(transactionDate);
            return validDate.after(new Date());
        } catch (final ParseException e) {
            return false;
        }
    }

    private boolean isBirthDateValid() {
        // A date typed as day, month, year must parse strictly and its day must end before now, so
        // today's date is still accepted only once the day is over and future dates are rejected.
        try {
            final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            format.setLenient(false);
            final Date transactionDate = format.parse(birthDateEditText.getText().toString());
            final Date validDate = DateUtil.lastMomentOfDay(transactionDate);
            return validDate.before(new Date());
        } catch (final ParseException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Scanner result: setting the number text fires CardNumberWatcher, which also rebuilds the
        // shared validator; the local validator here only fills the type label.
        if (requestCode == REQUEST_CODE_SCAN_CARD && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            final CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            CreditCardValidator validator = new CreditCardValidator(scanResult.cardNumber);
            validator.validate();
            cardTypeTextView.setText(validator.getType());

            cardNumberEditText.setText(scanResult.cardNumber);
            if (scanResult.expiryMonth != 0 && scanResult.expiryYear != 0) {
                // Month and year are zero-padded to two digits, with the year reduced modulo 100,
                // to match the "MM / yy" layout; a scan without expiry leaves the field untouched.
                final String expirationDate = String.format("%02d / %02d", scanResult.expiryMonth, scanResult.expiryYear % 100);
                cardValidityEditText.setText(expirationDate);
            }

            // Focus moves to validity so the user can confirm or type it next.
            if(cardValidityEditText.requestFocus()) {
                UiUtils.showKeyboard(this);
            }
        } else if (requestCode == REQUEST_CODE_SEARCH_DESTINATION && resultCode == Activity.RESULT_OK) {
            Address address = data.getParcelableExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS);
            AddressService.normalizeState(address);
            addressEditText.setText(address.getThoroughfare());
            addressNumberEditText.setText(address.getSubThoroughfare());
            addressComplementEditText.setText("");
            addressNeighborhoodEditText.setText(address.getSubLocality());//the field returned is BAIRRO
            addressCityEditText.setText(address.getSubAdminArea());//the field returned is the city
            addressStateEditText.setText(address.getAdminArea());
            addressPostalCodeEditText.setText(address.getPostalCode());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // start of IPAG related methods
    class CreditCardIpagAddAsyncTask extends AsyncTask<CreditCardValues, Void, CreditCardValues> {

        /**
         * The task is an inner class, so it also calls the outer activity's getString, setResult
         * and finish; this reference is used for the dialog and toasts.
         */
        private CreditCardAddScanActivity activity;

        private ProgressDialog loadingProgressDialog;
        /**
         * Starts true and is set to false, together with errorMessage, when the token call returns
         * null or throws.
         */
        private boolean success = true;
        private String errorMessage;

        public CreditCardIpagAddAsyncTask(CreditCardAddScanActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the form cannot be used while the request runs; it is dismissed
            // in onPostExecute or onCancelled.
            loadingProgressDialog = new ProgressDialog(activity, 0);
            loadingProgressDialog.setCancelable(false);
            loadingProgressDialog.setTitle(activity.getResources().getString(R.string.wait));
            loadingProgressDialog.setMessage(getString(R.string.ccard_registering));
            loadingProgressDialog.show();
        }

        @Override
        protected CreditCardValues doInBackground(CreditCardValues... params) {
            // Stores the returned token values locally only when the call produced them; any
            // exception, network or parsing, becomes the generic registration error.
            final CreditCardValues creditCard = params[0];
            CreditCardValues cc = null;

            try {
                cc = ipagAddCardToken(creditCard);
                if (cc != null) {
                    CreditCardRepository creditCardRepository = new CreditCardRepository();
                    creditCardRepository.save(cc);
                } else {
                    errorMessage = getString(R.string.ccard_registration_error);
                    success = false;
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.ccard_registration_error);
                success = false;
            }

            return cc;
        }

        @SuppressWarnings("unchecked")
        private CreditCardValues ipagAddCardToken(CreditCardValues newCreditCard) {
            Map<String, Object> cardAttributes = new HashMap<>();
            cardAttributes.put("holderName", newCreditCard.getHolderName());
            cardAttributes.put("number", newCreditCard.getNumber());
            cardAttributes.put("expiryMonth", newCreditCard.getExpirationMonth());
            cardAttributes.put("expiryYear", newCreditCard.getExpirationYear());
            cardAttributes.put("cvv", newCreditCard.getSecurityCode());

            Map<String, Object> addressAttributes = new HashMap<>();
            addressAttributes.put("street", newCreditCard.getAddress());
            addressAttributes.put("number", newCreditCard.getAddressNumber());
            addressAttributes.put("district", newCreditCard.getAddressNeighborhood());
            addressAttributes.put("complement", newCreditCard.getAddressComplement());
            addressAttributes.put("city", newCreditCard.getAddressCity());
            addressAttributes.put("state", newCreditCard.getAddressState());
            addressAttributes.put("zipcode", newCreditCard.getAddressPostalCode());

            Map<String, Object> holderAttributes = new HashMap<>();
            holderAttributes.put("name", newCreditCard.getHolderName());
            if (StringUtils.isNotNullOrEmpty(newCreditCard.getHolderCpf())) {
                holderAttributes.put("cpfCnpj", newCreditCard.getHolderCpf());
            }
            else if (StringUtils.isNotNullOrEmpty(newCreditCard.getHolderPassport())) {
                holderAttributes.put("foreignerNumber", newCreditCard.getHolderPassport());
            }
            holderAttributes.put("mobilePhone", newCreditCard.getHolderPhone());
            // birth date typed by the user, falling back to the default calendar date
            Date birthDate = birthDateCalendar.getTime();
            try {
                birthDate = new SimpleDateFormat("dd/MM/yyyy").parse(newCreditCard.getHolderBirthDate());
            } catch (ParseException e) {
                birthDate = birthDateCalendar.getTime();
            }
            holderAttributes.put("birthdate", new SimpleDateFormat("yyyy-MM-dd").format(birthDate));
            holderAttributes.put("address", addressAttributes);

            Map<String, Object> params = new HashMap<>();
            params.put("card", cardAttributes);
            params.put("holder", holderAttributes);

            // Gson writes the nested maps as nested JSON objects, with null values left out by its
            // default settings.
            String paramsJson = new Gson().toJson(params);

            // POST with basic authentication from the config id and key; code() and body() block
            // until the response arrives, which is why this runs in doInBackground.
            HttpRequest request = HttpRequest.post("https://api.ipag.com.br/service/resources/card_tokens")
                .basic(config.getIpagId(), config.getIpagKey())
                .contentType("application/json")
                .send(paramsJson);

            int code = request.code();
            String body = request.body();

            Map<String, Object> responseAtributes;

            CreditCardValues creditCardValues = null;
            // Only 200 and 201 count as success; the body is read as a map for "token" and
            // "attributes.card.last4", so the stored number is just the last four digits and no
            // CVV is kept.
            if (code == 200 || code == 201) {
                Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
                responseAtributes = new Gson().fromJson(body, mapType);
                creditCardValues = new CreditCardValues();

                creditCardValues.setIpagToken((String) responseAtributes.get("token"));
                creditCardValues.setHolderCpf(newCreditCard.getHolderCpf());

                Map<String, Object> attributes = (Map<String, Object>) responseAtributes.get("attributes");
                Map<String, Object> card = (Map<String, Object>) attributes.get("card");

                creditCardValues.setNetwork(newCreditCard.getNetwork());
                creditCardValues.setNumber((String) card.get("last4"));
                // The alias combines network and last four digits, matching the alias style used
                // in collect mode.
                creditCardValues.setAlias(creditCardValues.getNetwork() + " " + creditCardValues.getNumber());
                creditCardValues.setExpirationMonth(newCreditCard.getExpirationMonth());
                creditCardValues.setExpirationYear(newCreditCard.getExpirationYear());
            } else {
                // Any other status is logged and null is returned, which doInBackground turns into
                // a failure.
                Log.d(TAG, "não foi possível adicionar card token ipag; response status: " + code + "; response body: " + body);
            }

            return creditCardValues;

        }

        @Override
        protected void onCancelled() {
            // The null check covers cancellation before onPreExecute created the dialog.
            if (loadingProgressDialog != null && loadingProgressDialog.isShowing()) {
                loadingProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(CreditCardValues cc) {
            // After cancellation onCancelled already closed the dialog, so no result is delivered.
            if (isCancelled()) return;

            if (loadingProgressDialog.isShowing()) {
                loadingProgressDialog.dismiss();
            }

            // On success the stored token values go back to the caller and the activity closes; on
            // failure it stays open with the form filled so the user can try again.
            if (success) {

                Intent intent = new Intent();
                intent.putExtra(EXTRA_OUT_CREDIT_CARD, cc);
                setResult(RESULT_OK, intent);

                finish();
                Toast.makeText(activity, R.string.ccard_registration_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
