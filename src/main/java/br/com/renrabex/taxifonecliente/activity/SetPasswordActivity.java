/*
 * Lets the user set the account password after entering an email and the password twice. onCreate
 * pre-fills the email from the launching intent and wires the save button. The save handler
 * validates input, then hashes the password and builds a SetPasswordRequest from the stored
 * "account" LoginRequest. It sends the request on an AsyncTask behind a blocking progress dialog.
 * On success it writes the updated account back to preferences, closes this screen and opens the
 * map screen; on failure it shows a toast and leaves the stored account unchanged.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.SetPasswordRequest;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class SetPasswordActivity extends AppCompatActivity {

    /**
     * Optional intent extra; when present and non-null it pre-fills the email field, otherwise the
     * field starts empty.
     */
    public static final String EXTRA_IN_EMAIL = "email";

    private Toolbar toolbar;

    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText passwordConfirmationEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_password_activity);

        toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        setSupportActionBar(toolbar);

        emailEditText = (EditText) findViewById(R.id.emailEditText);

        // getExtras returns null when the intent carries no extras, hence the two null checks
        // before reading the email.
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            String email = extras.getString(EXTRA_IN_EMAIL);

            if(email != null) {
                emailEditText.setText(email);
            }
        }

        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordConfirmationEditText = (EditText) findViewById(R.id.passwordConfirmationEditText);

        // Final reference so the anonymous click listener and AsyncTask can use this activity as
        // their Context.
        final Activity activity = this;

        findViewById(R.id.saveButton).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Checks run in a fixed order: empty email, email pattern, empty password,
                // confirmation mismatch. The first one that fails shows an OK-only alert and
                // returns before anything is hashed or sent.
                String email = emailEditText.getText().toString();

                if(email.isEmpty()) {
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                    return;
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.email_invalid)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                    return;
                }

                String password = passwordEditText.getText().toString();
                String passwordConfirmation = passwordConfirmationEditText.getText().toString();

                if(password.isEmpty()) {
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.password_required)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                    return;
                }

                // Because an empty password was rejected above, an empty confirmation also lands
                // here as a mismatch.
                if(!passwordConfirmation.equals(password)) {
                    new android.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.attention)
                            .setMessage(R.string.password_confirmation_incorrect)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                    return;
                }

                // The stored account supplies company id, re and mobile for the request. Its
                // password is changed only in memory here and is persisted only after the server
                // reports success.
                final LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
                // When the hash is longer than 20 characters it is cut to its first 20 and
                // upper-cased; for example, a 40-character digest keeps characters 0–19 in upper
                // case. A hash of 20 characters or fewer is kept unchanged, including its case.
                // The same value goes into both the stored account and the request.
                String senha = StringUtils.toSha1Hash(password);

                if(senha.length() > 20) {
                    senha = senha.substring(0, 20).toUpperCase();
                }

                loginRequest.setPassword(senha);

                final SetPasswordRequest setPasswordRequest = new SetPasswordRequest();
                setPasswordRequest.setCompanyId(loginRequest.getCompanyid());
                setPasswordRequest.setRe(loginRequest.getRe());
                setPasswordRequest.setMobile(loginRequest.getMobile());
                setPasswordRequest.setEmail(email);
                setPasswordRequest.setPassword(senha);

                // The network call runs off the UI thread. Results and errors come back through
                // onPostExecute on the UI thread.
                new AsyncTask<Void, Void, GenericResponse>() {

                    private ProgressDialog progressDialog;

                    // Set in doInBackground when the call throws and read in onPostExecute, where
                    // it decides the error path before the null response is touched.
                    private boolean isError;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // Not cancelable, so the user cannot dismiss it and tap save again while
                        // the request is in flight.
                        progressDialog = new ProgressDialog(activity, 0);
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected GenericResponse doInBackground(Void... params) {
                        try {
                            TaxifoneServiceClient taxifoneServiceClient = TaxifoneServiceClientFactory.create();

                            // A synchronous call is fine here because doInBackground runs on a
                            // worker thread.
                            return taxifoneServiceClient.setPasswordSync(setPasswordRequest);
                        } catch (Exception e) {
                            Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);

                            isError = true;
                        }

                        // Reached only after an exception; onPostExecute tests isError first, so
                        // the null response is not dereferenced.
                        return null;
                    }

                    @Override
                    protected void onCancelled() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute(GenericResponse response) {
                        // A cancelled task gets onCancelled instead, which already dismisses the
                        // dialog.
                        if(isCancelled()) {
                            return;
                        }

                        if(progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // Either a thrown exception or a server status other than success counts
                        // as failure; the account in preferences keeps its old password.
                        if(isError || !response.isStatusSuccess()) {
                            Toast.makeText(activity, R.string.set_password_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Persists the account with the new truncated hash so later logins use it.
                        PreferencesUtils.setObject("account", loginRequest);

                        Toast.makeText(activity, R.string.set_password_success, Toast.LENGTH_SHORT).show();

                        //Inicia a tela em mapa
                        activity.finish();
                        // The navigator gets its Context from this activity, which was already
                        // marked finishing on the line above, so the map screen replaces this one
                        // rather than stacking on it.
                        ApplicationNavigator applicationNavigator = new ApplicationNavigator(activity);
                        applicationNavigator.showMapScreen();
                    }

                }.execute((Void[]) null);
            }
        });
    }
}
