/*
 * Drives a sign-up and profile-update screen. It builds the form, validates input and sends a
 * login request to the remote service. It then stores the resulting account in preferences and
 * either opens the map or switches to a PIN entry panel. onCreateView first calls setUpLayout,
 * which loads the stored config that the gender, CPF and Facebook checks depend on, and then
 * prefills fields from the stored account. The register button runs validateForm and then
 * doRegistry, which builds its request through createLoginRequest and saves it; validatePin later
 * reads that saved account and the saved PIN.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.hbb20.CountryCodePicker;

/**
 * The listeners cast getActivity() to LoginTabsActivity, so this fragment must be hosted by that
 * activity or those clicks throw ClassCastException.
 */
public class SignupFragment extends Fragment {
    private static final String TAG = "SignupFragment";

    public static final String EXTRA_IN_IS_NEW_USER_REGISTRATION = "EXTRA_IN_IS_NEW_USER_REGISTRATION";
    public static final String EXTRA_IN_FACEBOOK_USER_ID = "EXTRA_IN_FACEBOOK_USER_ID";
    public static final String EXTRA_IN_USER_NAME = "EXTRA_IN_USER_NAME";
    public static final String EXTRA_IN_USER_EMAIL = "EXTRA_IN_USER_EMAIL";

    /**
     * Company and RE values live in two field pairs: createLoginRequest reads textCompany and
     * textRe, while restoreState fills companyEditText and reEditText only for company accounts.
     */
    private EditText textCompany, companyEditText;
    private EditText textRe, reEditText;
    private EditText textCpf;
    private EditText textEmail;
    private EditText mobilePosfixEditText;
    private EditText textName;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;
    private LinearLayout signupLayout;
    private Switch tooglePasswordSwitch;
    private CountryCodePicker countryCodePicker;
    private LinearLayout genderLayout;
    private RadioButton maleRadioButton;
    private RadioButton femaleRadioButton;
    private RadioButton othersRadioButton;

    private LinearLayout pinLayout;
    private Button buttonRegistry;
    private TextView textResendPin;

    private EditText textPin;
    private Button buttonValidatePin;
    private Button buttonValidatePinCancel;

    private LinearLayout companyLayout;
    private LoginButton facebookLoginButton;
    /**
     * When non-null, validateForm allows an empty password, createLoginRequest sends this id with
     * a registry request, and doRegistry stores the password as "fb-" plus this id after success.
     */
    private String facebookUserId;

    /**
     * Selects between new registration (registry action, Facebook button) and profile update
     * (update action, save button, request tracking); onCreateView assigns it before anything
     * reads it.
     */
    private Boolean isNewUserRegistration;
    private ConfigTracker ongoingRequestTracker;
    private CallbackManager facebookCallbackManager;
    /**
     * Loaded from preferences under "config" in setUpLayout; the gender, CPF and Facebook
     * visibility and the gender rule in validateForm all read it, so setUpLayout must run first.
     */
    private ConfigResponse config;


    /**
     * Takes no arguments; the fragment gets all of its starting data from preferences rather than
     * from a Bundle.
     */
    public static SignupFragment newInstance() {
        return new SignupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_fragment, container, false);

        // Assigned before the branch below, which picks between new-registration setup and update
        // setup.
        this.isNewUserRegistration = true;

        setUpLayout(view);
        // A previously saved account prefills the email; null means no account was saved yet, and
        // the field is left empty.
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        if (loginRequest != null) {
            textEmail.setText(loginRequest.getEmail());
        }

        if (isNewUserRegistration) {

            // Company fields are not part of a new registration, so their container is hidden.
            view.findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);

            facebookLoginButton = view.findViewById(R.id.facebookLoginButton);
            // setFragment makes the Facebook login result arrive through this fragment's
            // onActivityResult rather than the activity's.
            facebookLoginButton.setFragment(this);

            AuthenticationService authenticationService = new AuthenticationService();
            // Reads the config that setUpLayout loaded just above; when Facebook is disabled the
            // button is hidden and no callback manager is created.
            boolean isFacebookButtonVisible = authenticationService.isFacebookEnabled(config);
            if (isFacebookButtonVisible) {
                setupFacebookLogin();
            } else {
                facebookLoginButton.setVisibility(View.GONE);
            }

        } else {

            // The form is filled before the watchers are attached below, so the restored text does
            // not count as an edit.
            restoreState();

            // Save stays disabled until a watched field changes.
            buttonRegistry.setEnabled(false);
            final TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Any edit enables saving, even one that restores the original text, and
                    // nothing disables the button again.
                    buttonRegistry.setEnabled(true);
                }
            };

            textName.addTextChangedListener(watcher);
            textEmail.addTextChangedListener(watcher);
            // Company accounts cannot edit mobile, name or email here; personal accounts get the
            // company fields hidden instead.
            if (PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY) {
                mobilePosfixEditText.setEnabled(false);
                textName.setEnabled(false);
                textEmail.setEnabled(false);
            } else {
                view.findViewById(R.id.companyFieldsLayout).setVisibility(View.GONE);
            }
            passwordEditText.addTextChangedListener(watcher);
            passwordConfirmationEditText.addTextChangedListener(watcher);
            buttonRegistry.setText(R.string.save);
        }

        // Attached after the prefill above, so restored text in the phone and CPF fields does not
        // move focus.
        setTextwatchOnPhone();

        // Debug builds prefill mobile, name, email, matching passwords and a gender, so the form
        // passes validateForm without typing.
        if (TaxifoneClientApplication.isDebuggable()) {
            passwordEditText.setText("1234");
            passwordConfirmationEditText.setText("1234");
            textEmail.setText("tester@mail.example");
            textName.setText("Dev Tester");
            mobilePosfixEditText.setText("11900000000");
            maleRadioButton.setChecked(true);
        }

        return view;
    }

    /**
     * Focus moves forward automatically once the phone or CPF field reaches its expected length,
     * letting the user keep typing without tapping the next field.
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
                // With country code 244 a 13-character entry counts as complete; with any other
                // code 15 characters does. For example, 13 characters under 244 moves focus to the
                // name field, while 13 characters under another code leaves focus where it is.
                if (countryCodePicker.getSelectedCountryCode().equals("244") && mobilePosfixEditText.getText().length() == 13/*Angola*/) {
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
                // Exactly 11 characters in the CPF field moves focus to email; any other length
                // does nothing.
                if (textCpf.getText().length() == 11) {
                    textEmail.requestFocus();
                }
            }
        });
    }

    /**
     * Removing the transformation shows the text in plain form, and a new
     * PasswordTransformationMethod masks it again. The switch passes only passwordEditText, so the
     * confirmation field stays masked.
     */
    private void togglePass(boolean swtich, EditText passEDT) {

        if (swtich) {
            passEDT.setTransformationMethod(null);
        } else {
            passEDT.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Looks up every view, applies config-driven visibility and wires the click listeners. Config
     * is read first because the gender and CPF checks here, and the code that runs after this in
     * onCreateView and validateForm, depend on it.
     */
    private void setUpLayout(View view) {

        //
        // Initialize.
        //

        this.config = PreferencesUtils.getObject("config", ConfigResponse.class);

        this.signupLayout = view.findViewById(R.id.signupLayout);

        this.mobilePosfixEditText = view.findViewById(R.id.mobilePosfixEditText);
        this.countryCodePicker = view.findViewById(R.id.ccp);
        // Registering the number field lets getFullNumber combine the chosen country code with it;
        // createLoginRequest sends that combined value as the mobile.
        countryCodePicker.registerCarrierNumberEditText(mobilePosfixEditText);
        // Preselects a country from the device locale, so most users need not pick one.
        countryCodePicker.detectLocaleCountry(true);
        this.textName = view.findViewById(R.id.text_name);
        this.genderLayout = view.findViewById(R.id.genderLayout);
        this.maleRadioButton = view.findViewById(R.id.maleRadioButton);
        this.femaleRadioButton = view.findViewById(R.id.femaleRadioButton);
        this.othersRadioButton = view.findViewById(R.id.othersRadioButton);
        // When the server does not ask for gender, the radio group is hidden, and validateForm and
        // createLoginRequest skip gender as well.
        if (!this.config.isAskGender()) {
            this.genderLayout.setVisibility(View.GONE);
        }

        this.textCpf = view.findViewById(R.id.text_cpf);
        if (this.config.showCpf()) {
            textCpf.setVisibility(View.VISIBLE);
        } else {
            textCpf.setVisibility(View.GONE);
        }
        this.textEmail = view.findViewById(R.id.text_email);

        this.companyLayout = view.findViewById(R.id.layout_company);
        this.textCompany = view.findViewById(R.id.text_company);
        this.companyEditText = view.findViewById(R.id.companyEditText);

        this.textRe = view.findViewById(R.id.text_re);
        this.reEditText = view.findViewById(R.id.reEditText);

        this.passwordEditText = view.findViewById(R.id.passwordEditText);
        this.passwordConfirmationEditText = view.findViewById(R.id.passwordConfirmationEditText);

        this.tooglePasswordSwitch = view.findViewById(R.id.passwordSwitch);

        tooglePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });

        //
        // Events.
        //

        this.buttonRegistry = view.findViewById(R.id.btnRegistry);
        this.buttonRegistry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // doRegistry runs only when validateForm passes; each failed check has already
                // shown its own dialog.
                UiUtils.hideKeyboard(getActivity());
                if (validateForm()) {
                    doRegistry();
                }
            }
        });

        view.findViewById(R.id.userHasAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginTabsActivity) getActivity()).showTab("login");
            }
        });

        view.findViewById(R.id.termsTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms page opens in an external viewer, with the company_code resource
                // appended as the companyId query value.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/portal/termos/exibir?companyId=" + getResources().getString(R.string.company_code)));
                startActivity(i);
            }
        });

        this.pinLayout = view.findViewById(R.id.pinLayout);
        // The PIN panel starts hidden; showPinLayout reveals it after a registration that returns
        // a PIN.
        this.pinLayout.setVisibility(View.GONE);

        this.textPin = view.findViewById(R.id.text_pin_code);

        this.buttonValidatePin = view.findViewById(R.id.btnValidatePin);
        this.buttonValidatePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideKeyboard(getActivity());
                // A blank or whitespace-only PIN shows a dialog instead of calling validatePin.
                if (!textPin.getText().toString().trim().equals("")) {
                    validatePin();
                } else {
                    AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.pin_enter), "OK");
                }
            }
        });

        this.buttonValidatePinCancel = view.findViewById(R.id.btnValidatePinCancel);
        this.buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel returns to the signup panel without clearing the typed PIN or changing
                // the stored account status.
                showSignupLayout();
            }
        });


        this.textResendPin = view.findViewById(R.id.link_to_resend_pin);
        this.textResendPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend builds its request from whatever the form holds at that moment, through
                // createLoginRequest.
                resendPin();
            }
        });
    }

    /**
     * Refills the form from the account that doRegistry saved and adjusts which panel shows based
     * on the saved status; if no account was saved, the form is left untouched.
     */
    private void restoreState() {
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

        int accountStatus = PreferencesUtils.getInt("account_status");
        if (loginRequest != null) {
            this.textCompany.setText(loginRequest.getCompanyid());
            this.textRe.setText(loginRequest.getRe());

            textCpf.setText(loginRequest.getRe());

            this.textName.setText(loginRequest.getName());
            this.textEmail.setText(loginRequest.getEmail());

            if (PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY) {
                this.companyEditText.setText(loginRequest.getCompanyid());
                this.reEditText.setText(loginRequest.getRe());
            }

            if (loginRequest.getMobile() != null) {
                // A stored mobile that starts with "55" has those two digits dropped before
                // display, so "551234" shows as "1234". Values shorter than three characters, or
                // with another prefix, are shown unchanged.
                if (loginRequest.getMobile().length() >= 3 && loginRequest.getMobile().subSequence(0, 2).equals("55")) {
                    this.mobilePosfixEditText.setText(loginRequest.getMobile().subSequence(2, loginRequest.getMobile().length()));
                } else {
                    this.mobilePosfixEditText.setText(loginRequest.getMobile());
                }
            }
            // A status of STATUS_PIN_CHECKED hides the PIN panel and shows the register button.
            if (accountStatus == Constants.STATUS_PIN_CHECKED) {
                showLoginForm();
            } else if (accountStatus == Constants.STATUS_PIN_CHECKED) {
                showPinLayout();
            }
        }
    }

    /**
     * Checks run in a fixed order: mobile, name, gender, email, then password. The first failure
     * shows a dialog and returns false, and text fields count as empty when blank after trimming.
     */
    private boolean validateForm() {
        if (mobilePosfixEditText.getText().toString().trim().equals("")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention),
                    getResources().getString(R.string.mobile_field_required), "OK");
            return false;
        }
        if (this.textName.getText().toString().trim().equals("")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention),
                    getResources().getString(R.string.name_field_required), "OK");
            return false;
        }
        // Gender is required only when config asks for it, and any one of the three radio buttons
        // satisfies it.
        if (config.isAskGender() && (!maleRadioButton.isChecked() && !femaleRadioButton.isChecked() && !othersRadioButton.isChecked())) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention),
                    getResources().getString(R.string.gender_field_required), "OK");
            return false;
        }

        String email = this.textEmail.getText().toString().trim();
        if (email.equals("")) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention),
                    getResources().getString(R.string.email_field_required), "OK");
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }

        // The password may stay empty on updates and on Facebook signups.
        if (!isNewUserRegistration || facebookUserId != null) {
            // Returning here also skips the confirmation check, so an empty password with a
            // non-empty confirmation still passes.
            if (passwordEditText.getText().toString().isEmpty()) {
                return true;
            }
        }

        // Otherwise a password is required and must equal the confirmation exactly, without
        // trimming; "abc" and "abc " do not match.
        if (passwordEditText.getText().toString().isEmpty()) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention),
                    getResources().getString(R.string.password_required), "OK");
            return false;
        }
        if (!passwordEditText.getText().toString().equals(passwordConfirmationEditText.getText().toString())) {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention),
                    getResources().getString(R.string.password_confirmation_incorrect), "OK");
            return false;
        }
        return true;
    }

    /**
     * Builds the request from the current form; the action, the password fields and the Facebook
     * id depend on isNewUserRegistration.
     */
    private LoginRequest createLoginRequest() {
        LoginRequest loginRequest = new LoginRequest();

        // The full number is the picker's country code joined with the typed number.
        String in = countryCodePicker.getFullNumber();
        loginRequest.setCompanyid(this.textCompany.getText().toString());
        loginRequest.setRe(this.textRe.getText().toString());
        loginRequest.setCpf(this.textCpf.getText().toString());
        loginRequest.setMobile(in);
        loginRequest.setName(this.textName.getText().toString());
        // If gender is asked but no button is checked, no gender is set; validateForm stops that
        // case before a registration is sent.
        if (config.isAskGender()) {
            if (maleRadioButton.isChecked()) {
                loginRequest.setGender("male");
            } else if (femaleRadioButton.isChecked()) {
                loginRequest.setGender("female");
            } else if (othersRadioButton.isChecked()) {
                loginRequest.setGender("Others");
            }
        }
        loginRequest.setEmail(this.textEmail.getText().toString());

        // A non-empty password is hashed by StringUtils.toSha1Hash. A result longer than 20
        // characters is cut to its first 20 and uppercased, so a 40-character result becomes 20
        // uppercase characters; a result of 20 or fewer is kept as is. An empty password becomes
        // null, so no password is sent.
        String sha1Password = this.passwordEditText.getText().toString();
        if (!sha1Password.isEmpty()) {
            sha1Password = StringUtils.toSha1Hash(sha1Password);
            if (sha1Password.length() > 20) {
                sha1Password = sha1Password.substring(0, 20).toUpperCase();
            }
        } else {
            sha1Password = null;
        }

        if (isNewUserRegistration) {
            loginRequest.setAction("registry");
            loginRequest.setPassword(sha1Password);
            loginRequest.setFacebookUserId(facebookUserId);
        } else {
            // An update sends the new hash as newPassword and the previously saved password as
            // password, so an account must already be saved under "account".
            loginRequest.setAction("update");
            loginRequest.setNewPassword(sha1Password);
            loginRequest.setPassword(PreferencesUtils.getObject("account", LoginRequest.class).getPassword());
        }

        return loginRequest;
    }

    /**
     * Shows a non-cancelable spinner, sends the request, and handles the reply in the callback;
     * both the success and the failure path dismiss the dialog.
     */
    private void doRegistry() {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getResources().getString(R.string.signup_wait));
        dialog.setCancelable(false);
        dialog.show();

        // The activity is captured before the asynchronous call, and the callbacks use this
        // reference.
        final Activity activity = getActivity();
        final LoginRequest loginRequest = createLoginRequest();

        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {
                dialog.dismiss();

                LoginResponse loginResponse = (LoginResponse) response;
                // Status "1" means the server accepted the request; any other status shows
                // signup_error formatted with the server's error text.
                if (loginResponse.getStatus().equals("1")) {
                    // The status starts as not checked and is raised to checked only below, when
                    // no PIN is needed, or later in validatePin.
                    PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_NOT_CHECKED);

                    // The saved password becomes what later calls need: the new hash after an
                    // update, or "fb-" plus the Facebook id, which takes precedence when both
                    // apply.
                    if (!StringUtils.isNullOrEmpty(loginRequest.getNewPassword())) {
                        loginRequest.setPassword(loginRequest.getNewPassword());
                    }
                    if (!StringUtils.isNullOrEmpty(facebookUserId)) {
                        loginRequest.setPassword("fb-" + facebookUserId);
                    }
                    // restoreState, the update path and validatePin read this saved request back.
                    PreferencesUtils.setObject("account", loginRequest);
                    Preferences.user.setLoginResponse(loginResponse);
                    TaxifoneClientApplication.setLoginDoneInCurrentSession(true);
                    Preferences.user.setLoginDoneOnce(true);
                    // A corporate flag yields a company account. A personal account whose company
                    // id is neither empty nor "0" is also treated as company, so id "17" gives
                    // company while "0" stays personal.
                    int accountType = loginResponse.isAccountTypeCorporate() ? Constants.ACCOUNT_COMPANY : Constants.ACCOUNT_PERSONAL;
                    if (accountType == Constants.ACCOUNT_PERSONAL && !StringUtils.isNullOrEmpty(loginResponse.getCompanyid()) && !loginResponse.getCompanyid().equals("0")) {
                        accountType = Constants.ACCOUNT_COMPANY;
                    }

                    PreferencesUtils.setInt("account_type", accountType);
                    // The PIN is saved so validatePin can compare it locally.
                    PreferencesUtils.setString("pin", loginResponse.getPin());
                    // A null, "", "0" or "0000" PIN means no check is needed, so the status goes
                    // straight to checked. Any other value opens the PIN panel.
                    if (loginResponse.getPin() == null || loginResponse.getPin().equals("") || loginResponse.getPin().equals("0") || loginResponse.getPin().equals("0000")) {
                        PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);
                        // Only a new registration broadcasts completion and opens the map; an
                        // update stays on this screen.
                        if (isNewUserRegistration) {
                            activity.sendBroadcast(new Intent("authenticationCompletedAction"));
                            new ApplicationNavigator(activity).showMapScreen();
                        }
                    } else {
                        showPinLayout();
                    }
                } else {
                    AppUtils.showSimpleDialog(activity, getResources().getString(R.string.attention),
                            String.format(getResources().getString(R.string.signup_error), loginResponse.getError()), "OK");
                }
            }

            @Override
            public void onFailure(String error) {
                dialog.dismiss();
                // On failure the service's error text is not shown; the user gets only the generic
                // unavailable message.
                AppUtils.showSimpleDialog(activity, getResources().getString(R.string.attention),
                        getString(R.string.msg_service_unavailable), "OK");
            }
        });
    }

    /**
     * Compares the typed PIN with the saved one locally, case-insensitively and after trimming.
     * Only on a match does it call pinValidated in the background with the saved email and
     * password; a mismatch shows pin_error with no network call.
     */
    private void validatePin() {
        if (PreferencesUtils.getString("pin").equalsIgnoreCase(textPin.getText().toString().trim())) {
            new ProgressDialogAsyncTask<GenericResponse>(getActivity(), "Carregando...") {
                @Override
                protected GenericResponse doInBackground() {
                    try {
                        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                        // Exceptions are logged and turned into null, so onSuccess handles both
                        // outcomes.
                        return TaxifoneServiceClientFactory.create().pinValidated(loginRequest.getEmail(), loginRequest.getPassword());
                    } catch (Exception e) {
                        Log.e(TAG, "erro inesperado", e);
                        return null;
                    }
                }

                @Override
                protected void onSuccess(GenericResponse response) {

                    // On null the status is left unchanged, so the user can try again.
                    if (response == null) {
                        Toast.makeText(getContext(), "Não foi possível validar PIN.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // When the company_code resource equals "0212", a non-cancelable dialog
                    // appears, and the status is marked checked only after its button is pressed.
                    // For any other code this happens at once, after a success toast.
                    if (getContext().getResources().getString(R.string.company_code).equals("0212")) {
                        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(R.string.attention)
                                .setMessage("Seu cadastro será validado pela Central Exemplo, aguarde o recebimento da confirmação")
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);
                                    if (isNewUserRegistration) {
                                        getActivity().sendBroadcast(new Intent("authenticationCompletedAction"));
                                        new ApplicationNavigator(getActivity()).showMapScreen();
                                    }
                                })
                                .show();
                    } else {
                        AppUtils.showToastLong(getActivity(), getResources().getString(R.string.pin_success));
                        PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);

                        if (isNewUserRegistration) {
                            getActivity().sendBroadcast(new Intent("authenticationCompletedAction"));
                            new ApplicationNavigator(getActivity()).showMapScreen();
                        }
                    }
                }
            }.execute();
        } else {
            AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.pin_error), "OK");
        }
    }

    /**
     * Repeats the same login call as doRegistry, using the current form and showing no progress
     * dialog. The response content is not inspected; only whether the call succeeds or fails picks
     * the toast.
     */
    private void resendPin() {
        LoginRequest loginRequest = createLoginRequest();
        TaxifoneServiceClientFactory.create().login(loginRequest, new OriginalServiceResultHandler() {
            @Override
            public void onSucess(Object response) {
                AppUtils.showToastLong(getActivity(), getResources().getString(R.string.pin_new_success));
            }

            @Override
            public void onFailure(String error) {
                AppUtils.showToastLong(getActivity(), getResources().getString(R.string.msg_service_unavailable));
            }
        });
    }

    /**
     * Hides the signup form, shows the PIN panel and focuses the PIN field.
     */
    private void showPinLayout() {
        signupLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.VISIBLE);
        textPin.requestFocus();
    }

    private void showSignupLayout() {
        signupLayout.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
    }

    /**
     * Unlike showSignupLayout, this leaves signupLayout's visibility as it is and only hides the
     * PIN panel and shows the register button.
     */
    private void showLoginForm() {
        pinLayout.setVisibility(View.GONE);
        buttonRegistry.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the callback manager that onActivityResult forwards to and requests the email
     * permission. A successful login is handed to
     * LoginTabsActivity.checkFacebookLoginResultAndContinue; cancel is ignored and errors are only
     * logged.
     */
    private void setupFacebookLogin() {
        facebookCallbackManager = CallbackManager.Factory.create();

        facebookLoginButton.setReadPermissions("email");
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LoginTabsActivity loginTabsActivity = (LoginTabsActivity) getActivity();
                loginTabsActivity.checkFacebookLoginResultAndContinue(loginResult);
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "erro inesperado", error);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding lets the Facebook SDK deliver the login result to the callback registered in
        // setupFacebookLogin, so that method must have created the manager first.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tracking runs only in update mode and is paired with the stop call in onPause.
        if (!this.isNewUserRegistration) {
            startTrackingOngoingRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!this.isNewUserRegistration) {
            stopTrackingOngoingRequest();
        }
    }

    //
    // Request tracking. No request is tracked here.
    //

    public void startTrackingOngoingRequest() {
    }

    /**
     * Counterpart of startTrackingOngoingRequest, called from onPause in update mode.
     */
    public void stopTrackingOngoingRequest() {
    }

}
