/*
 * Builds the email and password login screen shown inside a LoginTabsActivity. It prefills the
 * email from the saved "account" preference and uses the saved "config" to decide which buttons
 * are shown. Credentials that pass validation are hashed and handed to the host activity's
 * authenticate. When the config enables it, a Facebook login button sends its result to the host
 * through a CallbackManager, which onActivityResult feeds. Every click path casts getActivity() to
 * LoginTabsActivity, so the fragment must be hosted by that activity.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.ForgotPasswordActivity;
import br.com.renrabex.taxifonecliente.activity.LoginTabsActivity;
import br.com.renrabex.taxifonecliente.activity.MigrateUserPhoneActivity;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class LoginFragment extends Fragment {

    private static final String TAG = "LoginFragment";

    public static final String AUTHENTICATION_COMPLETED_ACTION = "authenticationCompletedAction";

    private EditText emailEditText;
    private EditText passwordEditText;
    private LoginButton facebookLoginButton;
    /**
     * Created only in setupFacebookLogin, so it stays null when the config disables Facebook
     * login.
     */
    private CallbackManager facebookCallbackManager;
    private Switch passwordSwitch;
    private Button migrateUserButton;


    /**
     * Empty public constructor, since the fragment framework recreates fragments through a
     * no-argument constructor.
     */
    public LoginFragment() {
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_fragment, container, false);

        emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);

        // Reads the "account" object saved in preferences; when none is stored, the email field
        // stays empty.
        LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
        if(loginRequest != null){
            emailEditText.setText(loginRequest.getEmail());
        }

        passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);

        passwordSwitch = (Switch) rootView.findViewById(R.id.passwordSwitch);

        // Switch on shows the password as typed, and switch off masks it again, through
        // togglePass.
        passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePass(isChecked, passwordEditText);
            }
        });

        // One saved config drives two choices below: showParticular decides whether the
        // create-account button stays visible, and isFacebookEnabled decides whether Facebook
        // login is set up or its button is hidden.
        final ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);
        if (!configResponse.showParticular()) {
            rootView.findViewById(R.id.createAccountButton).setVisibility(View.GONE);
        }

        // Captured once when the view is built; the forgot-password click starts its activity from
        // this reference.
        final Activity activity = getActivity();
        rootView.findViewById(R.id.authenticateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate();
            }
        });

        rootView.findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ForgotPasswordActivity.class);
                activity.startActivity(intent);
            }
        });

        // Switches the host's tabs to "signup" rather than starting a new activity.
        rootView.findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginTabsActivity) LoginFragment.this.getActivity()).showTab("signup");
            }
        });

        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.facebookLoginButton);
        // Binding the button to this fragment makes the Facebook login result arrive in this
        // fragment's onActivityResult.
        facebookLoginButton.setFragment(this);

        AuthenticationService authenticationService = new AuthenticationService();
        if (authenticationService.isFacebookEnabled(configResponse)) {
            setupFacebookLogin();
        } else {
            facebookLoginButton.setVisibility(View.GONE);
        }

        migrateUserButton = rootView.findViewById(R.id.migrateUserButton);
        migrateUserButton.setOnClickListener((v) ->
                startActivity(new Intent(getContext(), MigrateUserPhoneActivity.class))
        );

        // The migrate-user button stays visible only in debuggable builds.
        if (!TaxifoneClientApplication.isDebuggable()) {
            migrateUserButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * A null transformation method shows the text exactly as typed, while
     * PasswordTransformationMethod masks every character.
     */
    private void togglePass(boolean swtich,EditText passEDT) {
        if(swtich){
            passEDT.setTransformationMethod(null);
        }else {
            passEDT.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AuthenticationService authenticationService = new AuthenticationService();
        // When no user and password are saved, any Facebook session is logged out each time the
        // fragment starts.
        if (!authenticationService.thereAreUserAndPasswordSaved()) {
            authenticationService.logoutFromFacebook(getActivity());
        }
    }

    /**
     * Checks run in order (empty email, email format, empty password), and the first failure shows
     * one alert and returns, so one tap yields at most one message. For example, "user@host" is
     * not empty but fails Patterns.EMAIL_ADDRESS because its domain has no dot, so only
     * email_invalid is shown.
     */
    private void authenticate() {
        // Hides the keyboard first so it does not cover the alert or the next screen.
        UiUtils.hideKeyboard(getActivity());

        String email = emailEditText.getText().toString();
        if (email.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.email_invalid)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        String password = passwordEditText.getText().toString();
        if (password.isEmpty()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.attention)
                    .setMessage(R.string.password_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // SHA-1 hash of the password, cut to its first 20 characters in upper case
        password = StringUtils.toSha1Hash(password);
        // Only a hash longer than 20 characters is cut and upper-cased; a shorter result is passed
        // unchanged. If the hash is 40 characters, only its first 20 are kept, in upper case.
        if (password.length() > 20) {
            password = password.substring(0, 20).toUpperCase();
        }

        ((LoginTabsActivity) getActivity()).authenticate(email, password, null);
    }

    private void setupFacebookLogin() {
        // The manager must exist before registerCallback and before onActivityResult forwards
        // results to it.
        facebookCallbackManager = CallbackManager.Factory.create();

        // Asks Facebook for the email permission only.
        facebookLoginButton.setReadPermissions("email");

        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                ((LoginTabsActivity) LoginFragment.this.getActivity()).checkFacebookLoginResultAndContinue(loginResult);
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
        // Hands every activity result to the Facebook callback manager, which triggers the
        // callback registered in setupFacebookLogin.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
