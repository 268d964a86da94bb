/*
 * Handles sign-in on the app's login screen, either with an e-mail and password typed by the user
 * or through a Facebook login. The password path validates the fields, hashes and trims the
 * password, then hands off to the shared static authenticate. That method runs the login request
 * and, on success, a config request on a background task, saves the account to preferences and
 * moves on to either a data-confirmation screen or the map. The Facebook path first reads the
 * user's id, name and e-mail from the Graph API, asks the server whether that id is known, and
 * then either calls the same authenticate or opens signup. A broadcast receiver registered in
 * onCreate closes this screen and opens the home screen when an authentication-completed broadcast
 * arrives.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Action string of the broadcast that the receiver set up in onCreate listens for; it is
     * public, so code outside this class can build an Intent with it to close this screen and open
     * the home screen.
     */
    public static final String AUTHENTICATION_COMPLETED_ACTION = "authenticationCompletedAction";

    private Toolbar toolbar;

    private EditText emailEditText;

    private EditText passwordEditText;

    private Switch passwordSwitch;

    private LoginButton facebookLoginButton;

    /**
     * Registered at the end of onCreate and unregistered in onReceive, finish and onDestroy; only
     * the first of those unregister calls succeeds, and the later ones throw and are swallowed by
     * their catch blocks.
     */
    private BroadcastReceiver authenticationCompletedReceiver;

    /**
     * Created only when a Facebook app id is configured; onActivityResult forwards results to it
     * so the login button's callback runs.
     */
    private CallbackManager facebookCallbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Captured as final so the anonymous listeners below can start activities and unregister
        // the receiver on this instance.
        final Activity activity = this;

        setContentView(R.layout.login_activity);

        toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        emailEditText = findViewById(R.id.emailEditText);
        // Prefills the e-mail from the account stored under "account" by an earlier successful
        // login; nothing is filled when no account was saved.
        LoginRequest savedLoginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        if (savedLoginRequest != null) {
            emailEditText.setText(savedLoginRequest.getEmail());
        }

        passwordEditText = findViewById(R.id.passwordEditText);

        passwordSwitch = findViewById(R.id.passwordSwitch);
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });

        // Reads the config saved by ConfigService; its flags hide the personal signup button and
        // the corporate-login button when those account kinds are not offered.
        final ConfigResponse config = PreferencesUtils.getObject("config", ConfigResponse.class);
        if (!config.showParticular()) {
            findViewById(R.id.createAccountButton).setVisibility(View.GONE);
        }
        if (!config.showEmpresa()) {
            findViewById(R.id.corporateRegistryButton).setVisibility(View.GONE);
        }

        View authenticateButton = findViewById(R.id.authenticateButton);
        authenticateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate();
            }
        });

        View forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ForgotPasswordActivity.class);
                activity.startActivity(intent);
            }
        });

        View createAccountButton = findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationNavigator applicationNavigator = new ApplicationNavigator(LoginActivity.this);
                applicationNavigator.showSignupScreen(true, emailEditText.getText().toString());
            }
        });

        facebookLoginButton = findViewById(R.id.facebookLoginButton);
        // The Facebook button is wired only when the facebook_app_id string resource is non-empty;
        // otherwise it stays without a callback.
        if (!StringUtils.isNullOrEmpty(getResources().getString(R.string.facebook_app_id))) {
            setupFacebookLogin();
        }

        View corporateRegistryButton = findViewById(R.id.corporateRegistryButton);
        corporateRegistryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CorporateLoginActivity.class);
                activity.startActivity(intent);
            }
        });

        //Registrar receivers
        IntentFilter authenticationCompletedIntentFilter = new IntentFilter(AUTHENTICATION_COMPLETED_ACTION);
        // Fires when an AUTHENTICATION_COMPLETED_ACTION broadcast arrives; it unregisters itself
        // first, then closes this screen and opens HomeActivity in its place.
        authenticationCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering here makes the later unregister in finish throw, which finish
                // catches.
                activity.unregisterReceiver(authenticationCompletedReceiver);
                activity.finish();
                Intent targetIntent = new Intent(activity, HomeActivity.class);
                LoginActivity.this.startActivity(targetIntent);
            }
        };
        registerReceiver(authenticationCompletedReceiver, authenticationCompletedIntentFilter);
    }

    /**
     * Switch on shows the password as plain text by clearing the transformation; switch off masks
     * it again.
     */
    private void togglePass(boolean swtich, EditText passEDT) {
        if (swtich) {
            passEDT.setTransformationMethod(null);
        } else {
            passEDT.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        AuthenticationService authenticationService = new AuthenticationService();
        // When no user and password are stored, any Facebook session left from before is logged
        // out, so the Facebook button starts from a signed-out state.
        if (!authenticationService.thereAreUserAndPasswordSaved()) {
            authenticationService.logoutFromFacebook(this);
        }
    }

    private void authenticate() {

        UiUtils.hideKeyboard(this);

        String email = emailEditText.getText().toString();
        // Each check shows an alert and returns. The request is sent only when the e-mail is
        // non-empty, the e-mail matches Android's EMAIL_ADDRESS pattern and the password is
        // non-empty.
        if (email.isEmpty()) {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setTitle(R.string.attention);
            alerta.setMessage(R.string.email_required);
            alerta.setPositiveButton(android.R.string.ok, null);
            alerta.show();
            return;
        }
        else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setTitle(R.string.attention);
            alerta.setMessage(R.string.email_invalid);
            alerta.setPositiveButton(android.R.string.ok, null);
            alerta.show();
            return;
        }

        String password = passwordEditText.getText().toString();
        if (password.isEmpty()) {
            AlertDialog.Builder alerta = new AlertDialog.Builder(this);
            alerta.setTitle(R.string.attention);
            alerta.setMessage(R.string.password_required);
            alerta.setPositiveButton(android.R.string.ok, null);
            alerta.show();
            return;
        }

        // The server receives the SHA-1 hash of the password, not the typed text.
        password = StringUtils.toSha1Hash(password);

        //Hash truncado em 20 chars
        if (password.length() > 20) {
            // Trimming and upper-casing happen together only when the hash is longer than 20
            // characters. For example, a 40-character hash keeps its first 20 characters,
            // upper-cased, while a hash of 20 or fewer characters is sent unchanged, case
            // included.
            password = password.substring(0, 20).toUpperCase();
        }

        // No Facebook id is passed, so the request's facebookUserId stays null on this password
        // path.
        authenticate(this, email, password, null);
    }

    /**
     * Shared by the password path and by checkFacebookLoginResultAndContinue, which passes "fb-"
     * plus the Facebook id as the password. Being static, it acts only on the activity it is
     * given, which it finishes after a successful login.
     */
    static void authenticate(final Activity activity, String email, String password, String facebookUserId) {

        final LoginRequest request = new LoginRequest();
        request.setAction("login");
        request.setEmail(email);
        request.setPassword(password);
        request.setFacebookUserId(facebookUserId);

        // Network calls run in doInBackground; the dialog, toasts, preference writes and
        // navigation happen on the UI thread in onPreExecute and onPostExecute.
        new AsyncTask<Void, Void, LoginResponse>() {

            private ProgressDialog progressDialog;

            private boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The dialog is non-cancelable, so the user cannot dismiss it while the request is
                // in flight.
                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            protected LoginResponse doInBackground(Void... params) {

                try {

                    // Any exception here, from either call, sets isError and makes doInBackground
                    // return null; onPostExecute checks isError before touching the response.
                    LoginResponse loginResponse = TaxifoneServiceClientFactory.create().loginSync(request);
                    // The config is fetched and saved only after a successful login and before
                    // returning, so it is stored by the time onPostExecute navigates on. A failure
                    // in the config call counts as a login error even though the login itself
                    // succeeded.
                    if (loginResponse.isStatusSuccess()) {
                        ConfigService configService = new ConfigService();
                        ConfigRequest configRequest = configService.createConfigRequest(loginResponse);
                        ConfigResponse configResponse = TaxifoneServiceClientFactory.create().configSync(configRequest);
                        configService.saveConfig(configResponse);
                    }
                    return loginResponse;
                }
                catch (Exception e) {
                    Log.e(TAG, "erro ao chamar serviço", e);
                    isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(LoginResponse response) {

                // A cancelled task skips all handling, because onCancelled has already dismissed
                // the dialog.
                if (isCancelled()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isError) {
                    Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
                }
                else if (!response.isStatusSuccess()) {
                    // On a failed status, shows the server's error text, falling back to the
                    // generic login_error string when the server sent none.
                    String err = response.getError();
                    if (StringUtils.isNullOrEmpty(err)) {
                        err = activity.getResources().getString(R.string.login_error);
                    }
                    Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
                }
                else {

                    //Copiar dados fornecidos pelo login para salvar na preference
                    request.setMobile(response.getMobile());
                    request.setName(response.getName());
                    request.setGender(response.getGender());
                    request.setCpf(response.getCpf());
                    if (response.isAccountTypeCorporate()) {
                        request.setCompanyid(response.getCompanyid());
                        request.setRe(response.getRe());
                        request.setEmpresasSerializadas(response.getEmpresas());
                    }

                    // The stored request now carries the profile fields copied from the response,
                    // plus the company fields for corporate accounts; onCreate later reads it back
                    // to prefill the e-mail.
                    PreferencesUtils.setObject("account", request);
                    int accountType = (response.isAccountTypeCorporate() ? Constants.ACCOUNT_COMPANY : Constants.ACCOUNT_PERSONAL) ; //1 = corporate, 2 = particular
                    PreferencesUtils.setInt("account_type", accountType);
                    // Marks the account as having passed PIN checking, since the server accepted
                    // the login.
                    PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);

                    // Keeps the response in memory and flags the session as logged in, alongside
                    // the persisted copies above.
                    Preferences.user.setLoginResponse(response);
                    TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

                    //Verificar se usuário precisa atualizar dados antes de usar app
                    LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                    // Reads back the account just stored. A missing mobile number sends the user
                    // to ConfirmCorporateRegistryDataActivity to complete their data; otherwise
                    // the user goes straight to the map screen.
                    if (loginRequest == null || StringUtils.isNullOrEmpty(loginRequest.getMobile())) {

                        // Holds the password exactly as placed in the request: the hashed value on
                        // the password path, or the "fb-" value on the Facebook path.
                        String plainTextPassword = request.getPassword();

                        CheckCorporateRegistryResponse checkCorporateRegistryResponse = new CheckCorporateRegistryResponse();
                        checkCorporateRegistryResponse.setName(response.getName());
                        checkCorporateRegistryResponse.setEmail(response.getEmail());
                        checkCorporateRegistryResponse.setPassword(plainTextPassword);
                        checkCorporateRegistryResponse.setMobile(response.getMobile());

                        Intent intent = new Intent(activity, ConfirmCorporateRegistryDataActivity.class);
                        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, checkCorporateRegistryResponse);
                        // Company id and RE are added only for corporate accounts, matching the
                        // fields copied into the request above.
                        intent.putExtra(".EXTRA_IN_ACCOUNT_TYPE", accountType);
                        if (accountType == Constants.ACCOUNT_COMPANY) {
                            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, response.getCompanyid());
                            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, response.getRe());
                        }
                        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, plainTextPassword);
                        activity.startActivity(intent);
                    }
                    else {
                        ApplicationNavigator applicationNavigator = new ApplicationNavigator(activity);
                        applicationNavigator.showMapScreen();
                    }

                    // Runs for both destinations, so this screen leaves the back stack after any
                    // successful login; on failure the screen stays open.
                    activity.finish();
                }
            }

        }.execute((Void) null);
    }

    private void setupFacebookLogin() {

        // Initializes the SDK before the callback manager and the button registration below use
        // it.
        FacebookSdk.sdkInitialize(getApplicationContext());

        facebookCallbackManager = CallbackManager.Factory.create();

        // Requests only the e-mail permission; the Graph request later asks for the name and email
        // fields.
        facebookLoginButton.setReadPermissions("email");

        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                // Cancel does nothing and errors are only logged, so only a successful login
                // continues the flow.
                checkFacebookLoginResultAndContinue(LoginActivity.this, loginResult);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TAG, "erro inesperado", exception);
            }
        });
    }

    /**
     * Static like authenticate, so it depends only on the activity passed in. It runs the Graph
     * lookup and the server user check in the background, then chooses between logging in and
     * signing up.
     */
    static void checkFacebookLoginResultAndContinue(final Activity activity, final LoginResult loginResult) {

        new AsyncTask<Void, Void, LoginResponse>() {

            private ProgressDialog progressDialog;

            private String facebookUserId;

            private String facebookUserName;

            private String facebookUserEmail;

            private boolean isError;

            // Server answer to whether the Facebook id is registered; it stays null when the Graph
            // lookup fails, which onPostExecute treats as an error.
            private GenericResponse getFacebookUserResponse;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                progressDialog.show();
            }

            // Always returns null; the outcome travels through isError, getFacebookUserResponse
            // and the Facebook user fields instead of the return value.
            protected LoginResponse doInBackground(Void... params) {

                try {
                    //Obter dados do usuário do facebook
                    fetchFacebookUserDataAndContinue(loginResult);
                    if (isError) {
                        return null;
                    }

                    // Reached only when the Graph callback filled facebookUserId without error.
                    getFacebookUserResponse = TaxifoneServiceClientFactory.create().getFacebookUser(facebookUserId);
                    return null;

                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
                    isError = true;
                }

                return null;
            }

            // Sends a Graph "me" request with the login's access token; the callback stores the
            // id, name and e-mail into the task's fields.
            private void fetchFacebookUserDataAndContinue(final LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    facebookUserId = object.getString("id");
                                    facebookUserName = object.getString("name");
                                    // The id and name are required, so a missing one throws and
                                    // sets isError. The email is optional and stays null when the
                                    // user did not share it.
                                    facebookUserEmail = object.optString("email", null);

                                } catch (Exception e) {
                                    Log.e(TAG, "erro inesperado");
                                    isError = true;
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "name,email");
                request.setParameters(parameters);
                // Blocks the worker thread until the request completes; doInBackground reads
                // isError right after this returns.
                request.executeAndWait();
            }

            @Override
            protected void onCancelled() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(LoginResponse response) {

                if (isCancelled()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Any failure, including a Graph failure that left no server response, ends with
                // the generic login_error toast.
                if (isError || getFacebookUserResponse == null) { //Ocorreu algum erro
                    Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
                }
                else if (getFacebookUserResponse.isStatusSuccess()) { //Usuário já está cadastrado no servidor
                    // For a registered user, logs in via authenticate with the Facebook e-mail and
                    // "fb-" plus the id as the password; for example, id 123 gives "fb-123".
                    authenticate(activity, facebookUserEmail, "fb-" + facebookUserId, facebookUserId);
                }
                else { //Caso contrário, continuar com o cadastro
                    ApplicationNavigator applicationNavigator = new ApplicationNavigator(activity);
                    // For an unknown user, opens signup prefilled with the Facebook id, name and
                    // e-mail.
                    applicationNavigator.showSignupScreen(true, facebookUserId, facebookUserName, facebookUserEmail);
                }
            }

        }.execute((Void) null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from the Facebook login flow to the callback manager, which triggers the
        // callback registered in setupFacebookLogin.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Unregistering throws if the receiver was already unregistered, for example by onReceive;
        // the empty catch lets finish proceed either way.
        try {
            unregisterReceiver(authenticationCompletedReceiver);
        } catch (Exception e) {}
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Same guard as in finish: when finish or onReceive already unregistered the receiver,
        // this call throws and is ignored.
        try {
            unregisterReceiver(authenticationCompletedReceiver);
        } catch (Exception e) {}
        super.onDestroy();
    }
}
