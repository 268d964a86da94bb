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
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.fragment.LoginFragment;
import br.com.renrabex.taxifonecliente.fragment.SignupFragment;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.google.android.material.tabs.TabLayout;

/**
 * Entrada do usuário com duas abas: "login" (LoginFragment) e "signup" (SignupFragment). The
 * fragments hand the sign-in to authenticate and the Facebook result to
 * checkFacebookLoginResultAndContinue. A message passed in EXTRA_IN_MESSAGE is shown in a dialog.
 */
public class LoginTabsActivity extends AppCompatActivity {

    private static final String TAG = "LoginTabsActivity";

    public static final String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";

    private static final String TAB_LOGIN = "login";
    private static final String TAB_SIGNUP = "signup";

    private static final String[] TABS = {TAB_LOGIN, TAB_SIGNUP};

    private ViewPager viewPager;

    private BroadcastReceiver authenticationCompletedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_tabs_activity);

        Toolbar toolbar = findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // A sign-up finished on the signup tab opens the map itself and announces it; the login
        // screen then leaves the back stack.
        authenticationCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(authenticationCompletedReceiver, new IntentFilter(LoginActivity.AUTHENTICATION_COMPLETED_ACTION));

        if (savedInstanceState == null && getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message)
                    .setMessage(getIntent().getStringExtra(EXTRA_IN_MESSAGE))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(authenticationCompletedReceiver);
        super.onDestroy();
    }

    /**
     * Shows the tab named "login" or "signup".
     */
    public void showTab(String tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
                viewPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * Signs in with the e-mail and the password hash (for a Facebook user, "fb-" and the Facebook
     * id). On success the account is saved and the map opens, or, for an account without a mobile
     * number, the screen that completes the registration data.
     */
    public void authenticate(String email, String password, String facebookUserId) {

        final Activity activity = this;

        final LoginRequest request = new LoginRequest();
        request.setAction("login");
        request.setEmail(email);
        request.setPassword(password);
        request.setFacebookUserId(facebookUserId);

        new AsyncTask<Void, Void, LoginResponse>() {

            private ProgressDialog progressDialog;

            private boolean isError;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected LoginResponse doInBackground(Void... params) {
                try {
                    LoginResponse loginResponse = TaxifoneServiceClientFactory.create().loginSync(request);
                    if (loginResponse.isStatusSuccess()) {
                        ConfigService configService = new ConfigService();
                        ConfigRequest configRequest = configService.createConfigRequest(loginResponse);
                        ConfigResponse configResponse = TaxifoneServiceClientFactory.create().configSync(configRequest);
                        configService.saveConfig(configResponse);
                    }
                    return loginResponse;
                } catch (Exception e) {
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
                if (isCancelled()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isError || response == null) {
                    Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
                } else if (!response.isStatusSuccess()) {
                    String err = response.getError();
                    if (StringUtils.isNullOrEmpty(err)) {
                        err = getResources().getString(R.string.login_error);
                    }
                    Toast.makeText(activity, err, Toast.LENGTH_SHORT).show();
                } else {
                    onAuthenticated(request, response);
                }
            }

        }.execute();
    }

    private void onAuthenticated(LoginRequest request, LoginResponse response) {
        // Copia os dados fornecidos pelo login para salvar na preference
        request.setMobile(response.getMobile());
        request.setName(response.getName());
        request.setGender(response.getGender());
        request.setCpf(response.getCpf());
        if (response.isAccountTypeCorporate()) {
            request.setCompanyid(response.getCompanyid());
            request.setRe(response.getRe());
            request.setEmpresasSerializadas(response.getEmpresas());
        }

        PreferencesUtils.setObject("account", request);
        int accountType = response.isAccountTypeCorporate() ? 1 : 2; // 1 = corporate, 2 = particular
        PreferencesUtils.setInt("account_type", accountType);
        PreferencesUtils.setInt("account_status", 2);

        Preferences.user.setLoginResponse(response);
        TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

        // Sem celular, o usuário completa os dados do cadastro antes de usar o app
        if (StringUtils.isNullOrEmpty(request.getMobile())) {
            String password = request.getPassword();

            CheckCorporateRegistryResponse checkCorporateRegistryResponse = new CheckCorporateRegistryResponse();
            checkCorporateRegistryResponse.setName(response.getName());
            checkCorporateRegistryResponse.setEmail(response.getEmail());
            checkCorporateRegistryResponse.setPassword(password);
            checkCorporateRegistryResponse.setMobile(response.getMobile());

            Intent intent = new Intent(this, ConfirmCorporateRegistryDataActivity.class);
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, checkCorporateRegistryResponse);
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, accountType);
            if (accountType == 1) {
                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, response.getCompanyid());
                intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, response.getRe());
            }
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
            startActivity(intent);
        } else {
            new ApplicationNavigator(this).showMapScreen();
        }

        finish();
    }

    /**
     * Reads the Facebook user's id, name and e-mail. A user the server already knows is signed in;
     * any other goes on to the sign-up with those data.
     */
    public void checkFacebookLoginResultAndContinue(final LoginResult loginResult) {

        final Activity activity = this;

        new AsyncTask<Void, Void, GenericResponse>() {

            private ProgressDialog progressDialog;

            private String facebookUserId;

            private String facebookUserName;

            private String facebookUserEmail;

            private boolean isError;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(activity, 0);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.wait);
                progressDialog.setMessage(getResources().getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            protected GenericResponse doInBackground(Void... params) {
                try {
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
                        try {
                            facebookUserId = object.getString("id");
                            facebookUserName = object.getString("name");
                            facebookUserEmail = object.getString("email");
                        } catch (Exception e) {
                            Log.e(TAG, "erro ao ler dados do facebook", e);
                        }
                    });
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "name,email");
                    request.setParameters(parameters);
                    request.executeAndWait();

                    return TaxifoneServiceClientFactory.create().getFacebookUser(facebookUserId);
                } catch (Exception e) {
                    Log.e(TAG, "erro inesperado", e);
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
            protected void onPostExecute(GenericResponse getFacebookUserResponse) {
                if (isCancelled()) return;

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (isError || getFacebookUserResponse == null) {
                    Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
                } else if (getFacebookUserResponse.isStatusSuccess()) {
                    authenticate(facebookUserEmail, "fb-" + facebookUserId, facebookUserId);
                } else {
                    new ApplicationNavigator(activity).showSignupScreen(true, facebookUserId, facebookUserName, facebookUserEmail);
                }
            }

        }.execute();
    }

    private class TabsPagerAdapter extends FragmentPagerAdapter {

        TabsPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return TAB_SIGNUP.equals(TABS[position]) ? SignupFragment.newInstance() : LoginFragment.newInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_SIGNUP.equals(TABS[position]) ? getString(R.string.create_account) : getString(R.string.login_title);
        }

        @Override
        public int getCount() {
            return TABS.length;
        }
    }
}
