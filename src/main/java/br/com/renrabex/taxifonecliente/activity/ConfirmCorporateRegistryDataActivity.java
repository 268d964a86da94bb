/*
 * Runs the second step of corporate sign-up: it shows the registry record passed in by the
 * previous screen, lets the user complete or correct contact data and, when the record has no
 * password, choose one. On save, the form is checked field by field and sent as an "update"
 * request. If that succeeds, the configuration is fetched and stored. When the reply carries no
 * company list, the same request is sent again as a "login" before the account is saved. Every
 * network call runs in an AsyncTask behind a spinner that the user cannot dismiss. The final step
 * writes the account to preferences, opens the map screen, broadcasts completion and closes this
 * screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class ConfirmCorporateRegistryDataActivity extends AppCompatActivity {
    /**
     * Intent extra keys that the starting screen fills in; the registry response extra is
     * required, because onCreate reads it without a null check.
     */
    public static final String EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE";
    /**
     * Read with getInt, so an intent without this extra yields 0 and is treated as a non-company
     * account.
     */
    public static final String EXTRA_IN_ACCOUNT_TYPE = ".EXTRA_IN_ACCOUNT_TYPE";
    public static final String EXTRA_IN_COMPANY_ID = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_COMPANY_ID";
    public static final String EXTRA_IN_RE = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_RE";
    public static final String EXTRA_IN_PASSWORD = ConfirmCorporateRegistryDataActivity.class.getName() + ".EXTRA_IN_PASSWORD";
    private Toolbar toolbar;
    /**
     * Form fields are kept as members so the save handler can read their current text after the
     * user edits them.
     */
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText mobileAreaCodeEditText;
    private EditText mobileEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.confirm_corporate_registry_data_activity );
        toolbar = findViewById( R.id.actionbar_toolbar );
        setSupportActionBar( toolbar );

        // Keeps a reference to the activity, because inside the anonymous listener and tasks below
        // "this" means the inner object, not the activity.
        final ConfirmCorporateRegistryDataActivity activity = this;

        // The extras bundle is also captured by the save handler, which later reads account type,
        // company id, RE and stored password from it.
        final Bundle extras = getIntent().getExtras();
        final CheckCorporateRegistryResponse checkCorporateRegistryResponse = ( CheckCorporateRegistryResponse ) extras
                        .getSerializable( EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE );

        nameEditText = findViewById( R.id.nameEditText );
        nameEditText.setText( checkCorporateRegistryResponse.getName() );
        // The name always comes from the registry and is read-only here.
        nameEditText.setEnabled( false );
        emailEditText = findViewById( R.id.emailEditText );
        emailEditText.setText( checkCorporateRegistryResponse.getEmail() );
        // Email stays editable only when the registry sent none, so the user must supply it before
        // saving.
        if ( !StringUtils.isNullOrEmpty( checkCorporateRegistryResponse.getEmail() ) ) {
            emailEditText.setEnabled( false );
        }

        String mobile = checkCorporateRegistryResponse.getMobile();
        // A null mobile becomes an empty string so the length checks below work; both fields then
        // start empty.
        if ( mobile == null ) {
            mobile = "";
        }
        // Splits the stored mobile into area code and number, for example "11987654321" gives area
        // code "11" and number "987654321".
        String areaCode = mobile;
        String mobileNumber = mobile;
        if ( mobile.length() >= 2 ) {
            areaCode = mobile.substring( 0, 2 );
        }
        if ( mobile.length() >= 3 ) {
            mobileNumber = mobile.substring( 2, mobile.length() );
        }
        mobileAreaCodeEditText = findViewById( R.id.mobileAreaCodeEditText );
        mobileAreaCodeEditText.setText( areaCode );
        mobileEditText = findViewById( R.id.mobileEditText );
        mobileEditText.setText( mobileNumber );
        passwordEditText = findViewById( R.id.passwordEditText );
        passwordConfirmationEditText = findViewById( R.id.passwordConfirmationEditText );

        // When the registry already holds a password, the password fields are hidden, their
        // validation is skipped and the stored value from the extras is sent instead.
        final boolean isUserAlredyHasPassword = !StringUtils.isNullOrEmpty( checkCorporateRegistryResponse.getPassword() );
        if ( isUserAlredyHasPassword ) {
            passwordEditText.setVisibility( View.GONE );
            passwordConfirmationEditText.setVisibility( View.GONE );
        }

        findViewById( R.id.saveButton ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v ) {
                // Checks run in on-screen order on trimmed text; the first failure shows an alert
                // and stops the save, so no request is built.
                final String name = nameEditText.getText().toString().trim();
                if ( name.isEmpty() ) {
                    new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                    .setMessage( R.string.name_field_required )
                                    .setPositiveButton( android.R.string.ok, null ).show();
                    return;
                }

                final String email = emailEditText.getText().toString().trim();
                if ( email.isEmpty() ) {
                    new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                    .setMessage( R.string.email_field_required )
                                    .setPositiveButton( android.R.string.ok, null ).show();
                    return;
                }
                // Uses the platform email pattern; an address that passes the empty check can
                // still be rejected here.
                if ( !android.util.Patterns.EMAIL_ADDRESS.matcher( email ).matches() ) {
                    new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                    .setMessage( R.string.email_invalid )
                                    .setPositiveButton( android.R.string.ok, null ).show();
                    return;
                }

                final String areaCode = mobileAreaCodeEditText.getText().toString().trim();
                if ( areaCode.isEmpty() ) {
                    new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                    .setMessage( R.string.area_code_required )
                                    .setPositiveButton( android.R.string.ok, null ).show();
                    return;
                }

                final String mobileNumber = mobileEditText.getText().toString().trim();
                if ( mobileNumber.isEmpty() ) {
                    new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                    .setMessage( R.string.mobile_field_required )
                                    .setPositiveButton( android.R.string.ok, null ).show();
                    return;
                }

                // Stays null when the user already has a password; it is read only in the branch
                // that hashes a new one.
                String password = null;
                if ( !isUserAlredyHasPassword ) {
                    password = passwordEditText.getText().toString().trim();
                    if ( password.isEmpty() ) {
                        new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                        .setMessage( R.string.password_required )
                                        .setPositiveButton( android.R.string.ok, null ).show();
                        return;
                    }

                    String passwordConfirmation = passwordConfirmationEditText.getText().toString().trim();
                    // Both values are trimmed before comparing, so surrounding spaces in either
                    // field do not cause a mismatch.
                    if ( !passwordConfirmation.equals( password ) ) {
                        new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                        .setMessage( R.string.password_confirmation_incorrect )
                                        .setPositiveButton( android.R.string.ok, null ).show();
                        return;
                    }
                }

                final LoginRequest loginRequest = new LoginRequest();
                // The action starts as "update"; the completion handler may change it to "login"
                // and send the same object again.
                loginRequest.setAction( "update" );

                // Company id and RE are sent only for company accounts; other account types send
                // only name, mobile, email and password.
                final int accountType = extras.getInt( EXTRA_IN_ACCOUNT_TYPE );
                if ( accountType == Constants.ACCOUNT_COMPANY ) {
                    // Corporativo
                    loginRequest.setCompanyid( extras.getString( EXTRA_IN_COMPANY_ID ) );
                    loginRequest.setRe( extras.getString( EXTRA_IN_RE ) );
                }

                // Joins the two fields back into one string, for example "11" and "987654321"
                // become "11987654321".
                loginRequest.setMobile( areaCode + mobileNumber );
                loginRequest.setName( name );
                loginRequest.setEmail( email );

                if ( isUserAlredyHasPassword ) {
                    // Sends the stored password from the extras unchanged; the previous screen
                    // compared the user's entry against this value.
                    loginRequest.setPassword( extras.getString( EXTRA_IN_PASSWORD ) );
                } else {
                    // A new password is sent as its SHA-1 hash; if the hash is longer than 20
                    // characters, only its first 20 are kept and converted to upper case, the same
                    // form the corporate login screen compares against.
                    String hashedPassword = StringUtils.toSha1Hash( password );
                    if ( hashedPassword.length() > 20 ) {
                        hashedPassword = hashedPassword.substring( 0, 20 ).toUpperCase();
                    }

                    loginRequest.setPassword( hashedPassword );
                }

                // Runs the update off the main thread; the progress dialog and error flag live in
                // the task so each save has its own.
                new AsyncTask<Void, Void, LoginResponse>() {
                    private ProgressDialog progressDialog;
                    private boolean isError;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        this.progressDialog = new ProgressDialog( activity, ProgressDialog.STYLE_SPINNER );
                        // The spinner cannot be dismissed by the user, so the form cannot be
                        // submitted again while the request runs.
                        this.progressDialog.setCancelable( false );
                        progressDialog.setTitle( R.string.wait );
                        this.progressDialog.setMessage( activity.getResources().getString( R.string.loading ) );
                        this.progressDialog.show();
                    }

                    @Override
                    protected LoginResponse doInBackground( final Void... params ) {
                        try {
                            TaxifoneServiceClient taxifoneServiceClient = TaxifoneServiceClientFactory.create();
                            LoginResponse loginResponse = taxifoneServiceClient.loginSync( loginRequest );
                            // Configuration is fetched and saved only after a successful update;
                            // an exception from the config call lands in the catch, so the whole
                            // step is reported as an error even though the update succeeded.
                            if ( loginResponse.isStatusSuccess() ) {
                                ConfigService configService = new ConfigService();
                                ConfigRequest configRequest = configService.createConfigRequest( loginResponse );

                                configService.saveConfig( TaxifoneServiceClientFactory.create().configSync( configRequest ) );
                            }

                            return loginResponse;
                        } catch ( Exception ex ) {
                            Log.e( LogUtil.getTag( TaxifoneServiceClient.class ), "erro ao chamar serviço", ex );
                            this.isError = true;
                        }

                        return null;
                    }

                    @Override
                    protected void onCancelled() {
                        // Only the spinner is removed on cancellation; onPostExecute returns
                        // early, so no result is acted on.
                        if ( this.progressDialog != null && this.progressDialog.isShowing() ) {
                            this.progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute( final LoginResponse loginResponse ) {
                        if ( isCancelled() ) {
                            return;
                        }

                        if ( this.progressDialog.isShowing() ) {
                            this.progressDialog.dismiss();
                        }

                        // On failure, the server's error text is shown when a response exists;
                        // otherwise a generic registration error string is shown.
                        if ( this.isError || !loginResponse.isStatusSuccess() ) {
                            Toast.makeText( activity, loginResponse != null ? loginResponse.getError()
                                            : activity.getString( R.string.corporate_register_error ), Toast.LENGTH_SHORT ).show();
                        } else {
                            // An empty company list in the update reply triggers a separate login
                            // call; otherwise the list is stored on the request and the account is
                            // saved directly.
                            if ( StringUtils.isNullOrEmpty( loginResponse.getEmpresas() ) ) {
                                loginRequest.setAction( "login" );
                                login( loginRequest, accountType );
                            } else {
                                loginRequest.setEmpresasSerializadas( loginResponse.getEmpresas() );
                                saveUserAndShowHomeScreen( loginRequest, loginResponse, accountType );
                            }
                        }
                    }
                }.execute();
            }
        } );
    }

    /**
     * Sends the request, already switched to "login", and saves the account when the reply reports
     * success; unlike the update path, it does not fetch configuration.
     */
    private void login( final LoginRequest loginRequest, final int accountType ) {
        final ConfirmCorporateRegistryDataActivity activity = this;

        new AsyncTask<Void, Void, LoginResponse>() {
            private ProgressDialog progressDialog;
            private boolean isError;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                this.progressDialog = new ProgressDialog( activity, ProgressDialog.STYLE_SPINNER );
                this.progressDialog.setCancelable( false );
                this.progressDialog.setTitle( R.string.wait );
                this.progressDialog.setMessage( activity.getResources().getString( R.string.loading ) );
                this.progressDialog.show();
            }

            @Override
            protected LoginResponse doInBackground( final Void... params ) {
                try {
                    // Returns the reply as is; failure and the empty-list case are handled in
                    // onPostExecute.
                    return TaxifoneServiceClientFactory.create().loginSync( loginRequest );
                } catch ( Exception ex ) {
                    Log.e( LogUtil.getTag( TaxifoneServiceClient.class ), "erro ao chamar serviço", ex );
                    this.isError = true;
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                if ( this.progressDialog != null && this.progressDialog.isShowing() ) {
                    this.progressDialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute( final LoginResponse loginResponse ) {
                if ( isCancelled() ) {
                    return;
                }

                if ( this.progressDialog.isShowing() ) {
                    this.progressDialog.dismiss();
                }

                // Uses the same error handling as the update task: the server's error text, or the
                // generic message when there is no response.
                if ( this.isError || !loginResponse.isStatusSuccess() ) {
                    Toast.makeText( activity, loginResponse != null ? loginResponse.getError()
                                    : activity.getString( R.string.corporate_register_error ), Toast.LENGTH_SHORT ).show();
                } else {
                    saveUserAndShowHomeScreen( loginRequest, loginResponse, accountType );
                }
            }
        }.execute();
    }

    /**
     * Finishes the sign-in: stores the account, marks that a login happened, moves to the map and
     * closes this screen.
     */
    private void saveUserAndShowHomeScreen( final LoginRequest loginRequest, final LoginResponse loginResponse,
                    final int accountType ) {
        // Copies the company list from whichever reply arrived, update or login, so the saved
        // account carries it.
        loginRequest.setEmpresasSerializadas( loginResponse.getEmpresas() );

        PreferencesUtils.setInt( "account_status", Constants.STATUS_PIN_CHECKED );
        // The whole request object, including name, mobile, email and the password value sent, is
        // saved as the account.
        PreferencesUtils.setObject( "account", loginRequest );
        PreferencesUtils.setInt( "account_type", accountType );
        
        // Flags that a login has happened at least once, in the app's own preferences helper.
        Preferences.user.setLoginDoneOnce( true );

        // The map screen opens before the broadcast and before this activity finishes, so it is
        // already started when other listeners react.
        new ApplicationNavigator( this ).showMapScreen();

        // Broadcasts "authenticationCompletedAction" so other registered components learn that
        // authentication finished.
        Intent intent = new Intent( "authenticationCompletedAction" );
        sendBroadcast( intent );

        finish();

        Toast.makeText( this, R.string.confirm_corporate_registry_success, Toast.LENGTH_SHORT ).show();
    }
}
