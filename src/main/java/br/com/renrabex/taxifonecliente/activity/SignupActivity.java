/*
 * Runs one screen for both creating a new account and editing the stored one, picked by the
 * EXTRA_IN_IS_NEW_USER_REGISTRATION extra read in onCreate. onCreate wires the views through
 * setupLayout, fills the form from intent extras and, in edit mode, from the "account" preference
 * via restoreState, then hides the fields the mode does not use. The register/save button runs
 * validateForm and then doRegistry, which builds a LoginRequest with createLoginRequest and sends
 * it through the service client's login call; the reply either closes the screen or switches to
 * the PIN form. The PIN is checked on the device against the "pin" preference, and the menu and
 * delete button lead to logout flows that restart at LoginTabsActivity.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.hbb20.CountryCodePicker;

import org.json.JSONObject;

/**
 * View references are all assigned in setupLayout. Listeners created there that touch
 * buttonRegistry work even though it is assigned near the end of that method, because they only
 * fire after setupLayout has returned.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. The name and email extras fill the form only when they
     * are non-empty.
     */
    public static final String EXTRA_IN_USER_NAME = "EXTRA_IN_USER_NAME";
    public static final String EXTRA_IN_USER_EMAIL = "EXTRA_IN_USER_EMAIL";
    /**
     * Read with a default of false, so an intent without this extra opens the screen in edit mode.
     */
    public static final String EXTRA_IN_IS_NEW_USER_REGISTRATION = "EXTRA_IN_IS_NEW_USER_REGISTRATION";
    public static final String EXTRA_IN_FACEBOOK_USER_ID = "EXTRA_IN_FACEBOOK_USER_ID";
    /**
     * Null when the extra is absent. When set, it hides the password fields, lets validateForm
     * accept an empty password and is sent with a new registration.
     */
    private String facebookUserId;

    private Toolbar toolbar;
    private EditText textCpf;
    /**
     * reEditText and companyEditText are filled by restoreState only for company accounts.
     * createLoginRequest reads textRe and textCompany instead.
     */
    private EditText reEditText;
    private EditText companyEditText;
    private EditText textName;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;
    private RadioButton othersRadioButton;
    private LinearLayout genderLayout;
    private EditText textEmail;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;
    private EditText textCompany;
    private EditText textRe;
    /**
     * When checked, createLoginRequest takes the mobile number from countryCodePicker. When
     * unchecked, it takes the number from mobileNumberEditText. New registrations force it checked
     * and hide it.
     */
    private CheckBox changeNumberCheckBox;
    private Button buttonRegistry;
    private CountryCodePicker countryCodePicker;
    /**
     * Carrier-number input registered with countryCodePicker, so getFullNumber can join it with
     * the selected country code.
     */
    private EditText mobilePosfixEditText;
    /**
     * Shows the stored number in edit mode, with a leading "55" removed by restoreState when the
     * number has at least 12 characters.
     */
    private EditText mobileNumberEditText;
    private ImageView mobileImageView;

    private LinearLayout layoutCompany;
    private EditText textPin;
    private LinearLayout layoutPin;
    private Button buttonValidatePin;
    private Button buttonValidatePinCancel;
    private Switch passwordSwitch;
    private TextView textResendPin;
    /**
     * Assigned in onCreate before anything reads it. onResume and onPause unbox it, so they depend
     * on onCreate having set it.
     */
    private Boolean isNewUserRegistration;
    /**
     * Used as the context for the delete task's dialogs and resource lookups.
     */
    final Activity activity = this;
    private Button buttonDeleteAccount;
    /**
     * Loaded from the "config" preference in setupLayout and dereferenced without a null check
     * there and in restoreState, validateForm and createLoginRequest. The preference must
     * therefore be stored before this screen opens.
     */
    private ConfigResponse configuration;
    private ConfigTracker ongoingRequestTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_activity);
        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives false, which means edit mode.
        isNewUserRegistration = getIntent().getBooleanExtra(EXTRA_IN_IS_NEW_USER_REGISTRATION, false);

        // setupLayout must run before the prefill below, because the prefill writes into view
        // fields that setupLayout assigns.
        setupLayout();

        String userName = getIntent().getStringExtra(EXTRA_IN_USER_NAME);
        if (!StringUtils.isNullOrEmpty(userName)) {
            textName.setText(userName);
        }

        String userEmail = getIntent().getStringExtra(EXTRA_IN_USER_EMAIL);
        if (!StringUtils.isNullOrEmpty(userEmail)) {
            textEmail.setText(userEmail);
        }
        facebookUserId = getIntent().getStringExtra(EXTRA_IN_FACEBOOK_USER_ID);

        // The password fields are hidden when either an id came in the intent or the current
        // session is marked by isLoggedWithFacebook.
        if (!StringUtils.isNullOrEmpty(facebookUserId) || new AuthenticationService().isLoggedWithFacebook()) {
            passwordEditText.setVisibility(View.GONE);
            passwordConfirmationEditText.setVisibility(View.GONE);
            passwordSwitch.setVisibility(View.GONE);
        }

        // New registration hides the company fields and the stored-number display. It forces the
        // checkbox on, so validateForm requires a number and createLoginRequest reads it from the
        // picker.
        if (isNewUserRegistration) {

            getSupportActionBar().setTitle(R.string.registry_screen_title);
            findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);
            mobileImageView.setVisibility(View.GONE);
            mobileNumberEditText.setVisibility(View.GONE);
            changeNumberCheckBox.setVisibility(View.GONE);
            // setChecked does not fire the checkbox's click listener, so the picker and the number
            // input keep their layout visibility.
            changeNumberCheckBox.setChecked(true);

        } else {

            // In edit mode the picker input starts hidden. The checkbox listener shows it again
            // when the user ticks the box.
            countryCodePicker.setVisibility(View.GONE);
            mobilePosfixEditText.setVisibility(View.GONE);

            // Runs before the text watchers are attached, so its setText calls do not re-enable
            // the save button. It may also switch straight to the PIN form.
            restoreState();
            getSupportActionBar().setTitle(R.string.my_data_screen_title);
            // Save stays disabled until the user makes an edit. The watcher below, and the gender
            // radio clicks, turn it back on.
            buttonRegistry.setEnabled(false);
            // The watcher enables save after any text change in the fields it is attached to. It
            // never disables save, so undoing an edit still leaves save enabled.
            TextWatcher onName = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    buttonRegistry.setEnabled(true);
                }
            };

            mobilePosfixEditText.addTextChangedListener(onName);
            textName.addTextChangedListener(onName);
            textEmail.addTextChangedListener(onName);

            // Company accounts cannot change their mobile, name or email here. Other account types
            // do not see the company block at all.
            if (PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY) {
                mobilePosfixEditText.setEnabled(false);
                textName.setEnabled(false);
                textEmail.setEnabled(false);
            } else {
                findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);
            }

            // The password fields get the same watcher in both account types, so a password change
            // alone enables save.
            passwordEditText.addTextChangedListener(onName);
            passwordConfirmationEditText.addTextChangedListener(onName);

            buttonRegistry.setText(R.string.save);
        }
        // The delete button is wired in both modes.
        buttonDeleteAccount = (Button) findViewById(R.id.btnDeleteAccount);
        buttonDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonDeleteAccount();
            }
        });
        setTextwatchOnPhone();
    }

    /**
     * When visible is true, clearing the transformation shows plain text; when false, a fresh
     * PasswordTransformationMethod masks it again. The confirmation field always follows, whatever
     * EditText is passed in.
     */
    private void togglePass(boolean visible, EditText passEDT) {
        if (visible) {
            passEDT.setTransformationMethod(null);
            passwordConfirmationEditText.setTransformationMethod(null);

        } else {
            passEDT.setTransformationMethod(new PasswordTransformationMethod());
            passwordConfirmationEditText.setTransformationMethod(new PasswordTransformationMethod());
        }

    }

    /**
     * Moves focus forward once a field reaches a set length, counting every character currently in
     * the field.
     */
    private void setTextwatchOnPhone() {
        mobilePosfixEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus jumps to the name field at 13 characters when the picker's code is "244",
                // or at 15 characters under any code. For example, 13 characters under another
                // code leave the focus where it is.
                if (mobilePosfixEditText.getText().length() == 13 && countryCodePicker.getSelectedCountryCode().equals("244")) {
                    textName.requestFocus();
                } else if (mobilePosfixEditText.getText().length() == 15) {
                    textName.requestFocus();
                }

            }
        });
        textCpf.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // At exactly 11 characters focus moves to email. Typing past 11 does not move it
                // again.
                if (textCpf.getText().length() == 11) {
                    textEmail.requestFocus();
                }
                Log.i("Ler edit", s.toString() + ", length: " + s.toString().length());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking is paired, start in onResume and stop in onPause, and only in edit mode.
        if (!isNewUserRegistration) {
            startTrackingOngoingRequest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isNewUserRegistration) {
            stopTrackingOngoingRequest();
        }
    }

    private void setupLayout() {
        // The configuration is loaded first because the gender and CPF visibility below depend on
        // it.
        configuration = PreferencesUtils.getObject("config", ConfigResponse.class);
        mobilePosfixEditText = (EditText) findViewById(R.id.mobilePosfixEditText);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        // Registering the input lets the picker format it and build the full number.
        // detectLocaleCountry sets the starting country from the device locale.
        countryCodePicker.registerCarrierNumberEditText(mobilePosfixEditText);
        countryCodePicker.detectLocaleCountry(true);

        mobileNumberEditText = (EditText) findViewById(R.id.mobileNumberEditText);
        mobileImageView = (ImageView) findViewById(R.id.mobileImageView);

        textName = (EditText) findViewById(R.id.text_name);

        genderLayout = (LinearLayout) findViewById(R.id.genderLayout);
        maleRadioButton = (RadioButton) findViewById(R.id.maleRadioButton);
        femaleRadioButton = (RadioButton) findViewById(R.id.femaleRadioButton);
        othersRadioButton = (RadioButton) findViewById(R.id.othersRadioButton);

        // The gender block is hidden unless the configuration asks for it. validateForm and
        // createLoginRequest check the same flag, so hidden radios are never required or sent.
        if(!configuration.isAskGender()){
            genderLayout.setVisibility(View.GONE);
        }

        // Picking any gender counts as an edit and enables save.
        maleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonRegistry.setEnabled(true);
            }
        });

        femaleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonRegistry.setEnabled(true);
            }
        });

        othersRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonRegistry.setEnabled(true);
            }
        });

        textCpf = (EditText) findViewById(R.id.text_cpf);

        // The CPF field is shown only when the configuration asks for it. Its text is still sent
        // by createLoginRequest when hidden.
        if (configuration.showCpf()) {
            textCpf.setVisibility(View.VISIBLE);
        } else {
            textCpf.setVisibility(View.GONE);
        }

        textEmail = (EditText) findViewById(R.id.text_email);
        layoutCompany = (LinearLayout) findViewById(R.id.layout_company);
        textCompany = (EditText) findViewById(R.id.text_company);
        companyEditText = (EditText) findViewById(R.id.companyEditText);
        textRe = (EditText) findViewById(R.id.text_re);
        reEditText = (EditText) findViewById(R.id.reEditText);

        changeNumberCheckBox = (CheckBox) findViewById(R.id.changeNumberCheckBox);
        // Unticking clears the number, hides the picker input and disables save. Clearing fires
        // the edit-mode watcher, which enables save first, so the disable must come after
        // setText("").
        changeNumberCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (changeNumberCheckBox.isChecked()) {
                    mobilePosfixEditText.setVisibility(View.VISIBLE);
                    countryCodePicker.setVisibility(View.VISIBLE);
                } else {
                    mobilePosfixEditText.setText("");
                    mobilePosfixEditText.setVisibility(View.GONE);
                    countryCodePicker.setVisibility(View.GONE);
                    buttonRegistry.setEnabled(false);
                }

            }
        });

        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = (EditText) findViewById(R.id.passwordConfirmationEditText);

        passwordSwitch = (Switch) findViewById(R.id.passwordSwitch);
        // Shows or masks both password fields as the switch changes.
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });

        buttonRegistry = (Button) findViewById(R.id.btnRegistry);

        // Hides the keyboard, then sends only when validateForm passes. Each failed check has
        // already shown its own dialog.
        buttonRegistry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboard(SignupActivity.this);

                if (validateForm()) {
                    doRegistry();
                }
            }
        });

        layoutPin = (LinearLayout) findViewById(R.id.pinLayout);
        // The PIN block starts hidden. showPinForm reveals it after a registration or when the
        // stored status says the PIN is still unchecked.
        layoutPin.setVisibility(View.GONE);
        textPin = (EditText) findViewById(R.id.text_pin_code);
        buttonValidatePin = (Button) findViewById(R.id.btnValidatePin);
        buttonValidatePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboard(SignupActivity.this);

                // A blank or whitespace-only PIN gets a prompt instead of a comparison.
                if (!textPin.getText().toString().trim().equals("")) {
                    validatePin();
                } else {
                    AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_enter), "OK");
                }
            }
        });

        buttonValidatePinCancel = (Button) findViewById(R.id.btnValidatePinCancel);
        buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the screen and leaves the stored account_status as it was.
                finish();
            }
        });

        textResendPin = (TextView) findViewById(R.id.link_to_resend_pin);
        textResendPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendPin();
            }
        });
    }

    /**
     * Asks for confirmation. On yes it logs out and opens the login screen with NEW_TASK and
     * CLEAR_TASK, which removes this activity and the rest of the task from the back stack.
     */
    private void changeAccount() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.attention)
                .setMessage(getResources().getString(R.string.change_account_message))
                .setPositiveButton(R.string.yes, (di, i) -> {
                    AuthenticationService authenticationService = new AuthenticationService();
                    authenticationService.logout(SignupActivity.this);
                    Intent loginIntent = new Intent(SignupActivity.this, LoginTabsActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loginIntent);
                })
                .setNegativeButton(R.string.no, null)
                .show();

    }

    /**
     * Asks for confirmation, then sends the stored account's mobile, email and stored password as
     * query parameters of a GET request in a background task.
     */
    private void buttonDeleteAccount() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.attention)
                .setMessage(getResources().getString(R.string.Message_Delete_Account))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whitch) {
                        // The stored account is dereferenced without a null check, so this path
                        // assumes an account was saved earlier.
                        LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);
                        String email = account.getEmail();
                        String mobile = account.getMobile();
                        String password =  account.getPassword();
                        // URL sem a query, para não registrar a senha no log
                        final String serviceUrl = "https://taxi-service.example/taxifone/"+activity.getResources().getString(R.string.company_code)+"/api/accountDelete";
                        // Uri.encode keeps characters such as spaces, '&' or '=' in the values
                        // from breaking the query string.
                        final String urlString = serviceUrl+"?mobile="+Uri.encode(mobile)+"&email="+Uri.encode(email)+"&password="+Uri.encode(password);
                        new AsyncTask<Void, Void, JSONObject>() {

                            private ProgressDialog progressDialog;
                            private boolean isError;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                // A non-cancelable progress dialog blocks the screen until
                                // onPostExecute or onCancelled dismisses it.
                                progressDialog = new ProgressDialog(activity, 0);
                                progressDialog.setCancelable(false);
                                progressDialog.setTitle(R.string.wait);
                                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                                progressDialog.show();
                            }

                            @Override
                            protected JSONObject doInBackground(Void... params) {
                                try {

                                    Log.i(LogUtil.getTag(SignupActivity.class), "chamando url: " + serviceUrl);
                                    HttpRequest request = HttpRequest.get(urlString);
                                    if (!request.ok()) {
                                        isError = true;
                                        return null;
                                    }

                                    return new JSONObject(request.body());

                                } catch (Exception ex) {
                                    Log.e(LogUtil.getTag(SignupActivity.class), "erro ao chamar serviço: " + serviceUrl, ex);
                                    isError = true;
                                    return null;
                                }

                            }

                            @Override
                            protected void onCancelled() {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                            }

                            @Override
                            protected void onPostExecute(final JSONObject response) {

                                // Nothing is shown for a cancelled task.
                                if (isCancelled()) {
                                    return;
                                }

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // Any failure shows the generic service-unavailable message. Every
                                // other reply is treated as a successful deletion.
                                if (isError || response == null) {
                                    AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), getString(R.string.msg_service_unavailable), "OK");
                                    return;
                                }

                                // After the success message, OK logs out and restarts at the login
                                // screen with a cleared task, the same way as changeAccount.
                                new AlertDialog.Builder(activity)
                                        .setTitle(R.string.attention)
                                        .setMessage("Conta excluida com sucesso.")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whitch) {

                                                AuthenticationService authenticationService = new AuthenticationService();
                                                authenticationService.logout(SignupActivity.this);
                                                Intent loginIntent = new Intent(SignupActivity.this, LoginTabsActivity.class);
                                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(loginIntent);

                                            }
                                        })
                                        .show();

                            }
                        }.execute((Void) null);
                    }

                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Copies the stored account into the form. If no account is stored, the form keeps only what
     * onCreate already filled in.
     */
    private void restoreState() {
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        int accountStatus = PreferencesUtils.getInt("account_status");
        if (loginRequest != null) {
            textCompany.setText(loginRequest.getCompanyid());
            textRe.setText(loginRequest.getRe());
            textCpf.setText(loginRequest.getCpf());
            textName.setText(loginRequest.getName());
            // The gender strings must match exactly what createLoginRequest writes, including the
            // capital O in "Others". Any other value leaves all radios unchecked.
            if(configuration.isAskGender()) {
                if("male".equals(loginRequest.getGender())){
                    maleRadioButton.setChecked(true);
                } else if("female".equals(loginRequest.getGender())){
                    femaleRadioButton.setChecked(true);
                } else if("Others".equals(loginRequest.getGender())){
                    othersRadioButton.setChecked(true);
                }
            }
            textEmail.setText(loginRequest.getEmail());
            if (PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY) {
                companyEditText.setText(loginRequest.getCompanyid());
                reEditText.setText(loginRequest.getRe());
            }
            String mobile = loginRequest.getMobile();
            if (mobile != null) {
                // A number of at least 12 characters that starts with "55" loses those two
                // characters. For example, "5511987654321" becomes "11987654321", while "551234"
                // is shown as is. createLoginRequest sends this displayed text when the checkbox
                // is unticked.
                if (mobile.length() >= 12 && mobile.subSequence(0, 2).equals("55")) {
                    mobileNumberEditText.setText(loginRequest.getMobile().subSequence(2, loginRequest.getMobile().length()));
                } else {
                    mobileNumberEditText.setText(mobile);
                }
            }

            // PIN_CHECKED shows the normal save button and PIN_NOT_CHECKED shows the PIN form. Any
            // other status leaves the layout as setupLayout left it.
            if (accountStatus == Constants.STATUS_PIN_CHECKED) {
                showLoginForm();
            } else if (accountStatus == Constants.STATUS_PIN_NOT_CHECKED) {
                showPinForm();
            }
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, showing a dialog for it. Only a
     * full pass returns true.
     */
    private boolean validateForm() {

        // The mobile number is required only while the checkbox is ticked, which is always true
        // for a new registration.
        if (mobilePosfixEditText.getText().toString().trim().equals("") && changeNumberCheckBox.isChecked()) {
            AppUtils.showSimpleDialog(this, getResources().getString(R.string.attention), getResources().getString(R.string.mobile_field_required), "OK");
            return false;
        }

        if (textName.getText().toString().trim().equals("")) {
            AppUtils.showSimpleDialog(this, getResources().getString(R.string.attention), getResources().getString(R.string.name_field_required), "OK");
            return false;
        }

        // A gender choice is required only when the configuration asks for gender.
        if(configuration.isAskGender() && !maleRadioButton.isChecked() && !femaleRadioButton.isChecked() && !othersRadioButton.isChecked()){
            AppUtils.showSimpleDialog(this, getResources().getString(R.string.attention), getResources().getString(R.string.gender_field_required), "OK");
            return false;
        }

        String email = textEmail.getText().toString().trim();
        if (email.equals("")) {
            AppUtils.showSimpleDialog(this, getResources().getString(R.string.attention), getResources().getString(R.string.email_field_required), "OK");
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }


 /* O teste da senha, nos dois campos, é ignorado se a "passwordEditText" está vazia e este não é um novo cadastro
    ou é um cadastro enviado por facebook */
        if( (!isNewUserRegistration || facebookUserId != null) && passwordEditText.getText().toString().isEmpty()){
            // In edit mode an empty password passes here, so the update keeps the stored password.
            // A new registration passes here only when facebookUserId is non-null; otherwise it
            // falls through and the empty password fails below.
            return true;
        }
        String password = passwordEditText.getText().toString();
        if (password.isEmpty()) {
            AppUtils.showSimpleDialog(this, getResources().getString(R.string.attention), getResources().getString(R.string.password_required), "OK");
            return false;
        }

        // The confirmation must match exactly. Neither field is trimmed, so a trailing space
        // causes a mismatch.
        if (!passwordConfirmationEditText.getText().toString().equals(password)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.password_confirmation_incorrect)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }

        return true;
    }

    /**
     * Builds the request sent by both doRegistry and resendPin from the current form contents.
     */
    private LoginRequest createLoginRequest() {
        // Ticked: the picker joins its country code with the carrier input. Unticked: the raw text
        // of the stored-number display is used.
        String mobileNumber = changeNumberCheckBox.isChecked() ? countryCodePicker.getFullNumber() : mobileNumberEditText.getText().toString();

        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setCompanyid(textCompany.getText().toString());
        loginRequest.setRe(textRe.getText().toString());
        loginRequest.setCpf(textCpf.getText().toString());
        loginRequest.setMobile(mobileNumber);
        loginRequest.setName(textName.getText().toString());
        if (configuration.isAskGender()){
            if(maleRadioButton.isChecked()) {
                loginRequest.setGender("male");
            } else if(femaleRadioButton.isChecked()){
                loginRequest.setGender("female");
            } else if(othersRadioButton.isChecked()){
                loginRequest.setGender("Others");
            }
        }
        loginRequest.setEmail(textEmail.getText().toString());

        // The hash is computed even for an empty password. It becomes the password for a
        // registration and the newPassword for an update.
        String passwordHash = AuthenticationService.createPasswordHash(passwordEditText.getText().toString());

        // A registration sends the new hash as its password. An update sends the stored password
        // so the account can be identified, and carries over the stored empresasSerializadas. The
        // stored account is read without a null check.
        if (isNewUserRegistration) {
            loginRequest.setAction("registry");
            loginRequest.setPassword(passwordHash);
            loginRequest.setFacebookUserId(facebookUserId);
        } else {
            loginRequest.setAction("update");
            loginRequest.setNewPassword(passwordHash);
            LoginRequest loginRequest2 = PreferencesUtils.getObject("account", LoginRequest.class);
            loginRequest.setPassword(loginRequest2.getPassword());
            loginRequest.setEmpresasSerializadas(loginRequest2.getEmpresasSerializadas());
        }

        return loginRequest;
    }

    /**
     * Shows a non-cancelable spinner, builds the request and sends it with the login call. Both
     * callbacks dismiss the spinner before doing anything else.
     */
    private void doRegistry() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getResources().getString(R.string.signup_wait));
        dialog.setCancelable(false);
        dialog.show();

        final LoginRequest loginRequest = createLoginRequest();

        final Activity activity = this;

        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {

            @Override
            public void onSucess(Object result) {

                dialog.dismiss();

                LoginResponse loginResponse = (LoginResponse) result;

                // Only the status "1" counts as success. Any other status shows signup_error, with
                // the response's error text formatted into it.
                if (loginResponse.getStatus().equals("1")) {
                    // Saves the account data and returns the resulting account status, which
                    // decides between closing the screen and asking for the PIN.
                    int accountStatus = AuthenticationService.saveRegistrationUserData(loginRequest, loginResponse, facebookUserId);
                    // A checked status closes the screen. For a new registration it also
                    // broadcasts "authenticationCompletedAction" and opens the map; an edit just
                    // returns to the previous screen.
                    if (accountStatus == Constants.STATUS_PIN_CHECKED) {

                        activity.finish();

                        if (isNewUserRegistration) {
                            activity.sendBroadcast(new Intent("authenticationCompletedAction"));
                            new ApplicationNavigator(activity).showMapScreen();
                        }
                    } else {
                        showPinForm();
                    }
                } else {
                    AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), String.format(getResources().getString(R.string.signup_error), loginResponse.getError()), "OK");

                }
            }

            @Override
            public void onFailure(String error) {
                dialog.dismiss();
                AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), getString(R.string.msg_service_unavailable), "OK");
            }
        });
    }

    /**
     * Compares the entered PIN, trimmed, with the stored "pin" value, ignoring case and without
     * any network call. A match marks the account PIN_CHECKED and finishes the screen the same way
     * doRegistry does.
     */
    private void validatePin() {

        String pinCode = PreferencesUtils.getString("pin");

        if (pinCode.equalsIgnoreCase(textPin.getText().toString().trim())) {
            AppUtils.showToastLong(SignupActivity.this, getResources().getString(R.string.pin_success));
            PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);

            finish();

            if (isNewUserRegistration) {
                this.sendBroadcast(new Intent("authenticationCompletedAction"));
                new ApplicationNavigator(SignupActivity.this).showMapScreen();
            }
        } else {
            AppUtils.showSimpleDialog(SignupActivity.this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_error), "OK");
        }
    }

    /**
     * Sends the same request as a registration, built from the current form, to get a new PIN. Any
     * successful reply shows the success toast without checking its status.
     */
    private void resendPin() {

        final LoginRequest loginRequest = createLoginRequest();
        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object result) {
                AppUtils.showToastLong(SignupActivity.this, getResources().getString(R.string.pin_new_success));
            }

            @Override
            public void onFailure(String error) {
                AppUtils.showToastLong(SignupActivity.this, getResources().getString(R.string.msg_service_unavailable));
            }
        });
    }

    /**
     * Locks the registration fields so the PIN is checked against the data just sent. The
     * password, gender and checkbox stay editable.
     */
    private void showPinForm() {
        // desabilita campos do cadastro e mostra o campo de entrada do PIN
        mobilePosfixEditText.setEnabled(false);
        textCpf.setEnabled(false);
        textName.setEnabled(false);
        textEmail.setEnabled(false);
        textCompany.setEnabled(false);
        textRe.setEnabled(false);
        buttonRegistry.setVisibility(View.GONE);
        layoutPin.setVisibility(View.VISIBLE);
        textPin.requestFocus();
    }

    /**
     * Swaps the PIN block back to the save button. Fields disabled by showPinForm are not
     * re-enabled.
     */
    private void showLoginForm() {
        layoutPin.setVisibility(View.GONE);
        buttonRegistry.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signup_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only closes this screen. The change-account item goes through the
        // confirmation dialog in changeAccount.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.changeAccountItem) {
            changeAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void stopTrackingOngoingRequest() {

    }

    public void startTrackingOngoingRequest() {


    }
}
