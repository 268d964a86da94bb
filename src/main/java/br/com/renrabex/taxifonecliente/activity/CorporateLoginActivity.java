/*
 * Runs the first step of corporate sign-in: the user enters a company id and an RE, and the app
 * asks the server whether that registry entry exists. On success, if the entry has a password, a
 * dialog asks for it and accepts either the stored value itself or the truncated, upper-cased
 * SHA-1 form that the next screen also produces. A correct or absent password opens the
 * confirmation screen with the response, the credentials and account type 1, and then closes this
 * screen. Any failure shows a short generic error toast and leaves the form as it was.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class CorporateLoginActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private EditText companyIdEditText;
    private EditText reEditText;

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.corporate_login_activity );
        toolbar = findViewById( R.id.actionbar_toolbar );
        setSupportActionBar( toolbar );

        companyIdEditText = findViewById( R.id.companyIdEditText );
        reEditText = findViewById( R.id.reEditText );

        // Captured so the anonymous listener, task and dialog callbacks can refer to the activity
        // rather than to themselves.
        final CorporateLoginActivity activity = this;

        findViewById( R.id.validateButton ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Company id and RE are used as typed, without trimming; only a completely empty
                // field is rejected.
                final String companyId = companyIdEditText.getText().toString();
                if ( companyId.isEmpty() ) {
                    new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                    .setMessage( R.string.company_id_required ).setPositiveButton( android.R.string.ok, null )
                                    .show();
                    return;
                }

                final String re = reEditText.getText().toString();
                if ( re.isEmpty() ) {
                    new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                    .setMessage( R.string.re_required ).setPositiveButton( android.R.string.ok, null ).show();
                    return;
                }

                // The request carries only company id and RE; the reply supplies name, email,
                // mobile and any stored password.
                final CheckCorporateRegistryRequest request = new CheckCorporateRegistryRequest();
                request.setCompanyid( companyId );
                request.setRe( re );

                // Runs the registry check off the main thread; the spinner is non-cancelable, so
                // the button cannot be pressed again until it finishes.
                new AsyncTask<Void, Void, CheckCorporateRegistryResponse>() {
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
                    protected CheckCorporateRegistryResponse doInBackground( final Void... params ) {
                        try {
                            // Any exception below is caught, the task returns null and isError is
                            // set.
                            return TaxifoneServiceClientFactory.create().checkCorporateRegistrySync( request );
                        } catch ( Exception ex ) {
                            Log.e( LogUtil.getTag( TaxifoneServiceClient.class ), "erro ao chamar serviço", ex );
                            this.isError = true;
                        }

                        return null;
                    }

                    @Override
                    protected void onCancelled() {
                        // Only clears the spinner; onPostExecute returns early for a cancelled
                        // task.
                        if ( this.progressDialog != null && this.progressDialog.isShowing() ) {
                            this.progressDialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute( final CheckCorporateRegistryResponse response ) {
                        if ( isCancelled() ) {
                            return;
                        }

                        if ( this.progressDialog.isShowing() ) {
                            this.progressDialog.dismiss();
                        }

                        // Failure of any kind shows the same generic message; the server's own
                        // error text is not shown here.
                        if ( this.isError || !response.isStatusSuccess() ) {
                            Toast.makeText( activity, R.string.corporate_register_error, Toast.LENGTH_SHORT ).show();

                        } else {
                            // A null password skips the prompt. An empty string is not null, so it
                            // still prompts, and then no non-empty entry would equal it unless the
                            // hash matched.
                            if ( response.getPassword() != null ) {
                                final View passwordPrompView = LayoutInflater.from( activity )
                                                .inflate( R.layout.password_prompt, null );
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( activity );
                                alertDialogBuilder.setView( passwordPrompView );
                                final EditText passwordEditText = passwordPrompView.findViewById( R.id.passwordEditText );
                                // The prompt cannot be dismissed by tapping outside; only OK or
                                // Cancel closes it.
                                alertDialogBuilder.setCancelable( false )
                                                .setPositiveButton( android.R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick( DialogInterface dialog, int id ) {
                                                                        String password = passwordEditText.getText().toString();
                                                                        // An empty entry shows an alert; the prompt has
                                                                        // already closed, so the user must press validate
                                                                        // again to retry.
                                                                        if ( password.isEmpty() ) {
                                                                            new AlertDialog.Builder( activity ).setTitle( R.string.attention )
                                                                                            .setMessage( R.string.password_required )
                                                                                            .setPositiveButton( android.R.string.ok, null )
                                                                                            .show();
                                                                            return;
                                                                        } else {
                                                                            // First accepts an entry equal to the stored value,
                                                                            // so the stored value itself also opens the next
                                                                            // screen.
                                                                            if ( password.equals( response.getPassword() ) ) {
                                                                                showConfirmCorporateRegistryDataActivity(
                                                                                                companyId, re,
                                                                                                response.getPassword(), response );
                                                                            } else {
                                                                                // Otherwise hashes the entry the way the
                                                                                // confirmation screen does: SHA-1, kept to the first
                                                                                // 20 characters when longer.
                                                                                String hashedPassword = StringUtils.toSha1Hash( password );
                                                                                if ( hashedPassword.length() > 20 ) {
                                                                                    hashedPassword = hashedPassword.substring( 0, 20 );
                                                                                }
                                                                                
                                                                                // Both sides are upper-cased, so the comparison
                                                                                // ignores letter case in the hash and in the stored
                                                                                // value.
                                                                                if ( hashedPassword.toUpperCase().equals(response.getPassword().toUpperCase())) {
                                                                                    showConfirmCorporateRegistryDataActivity( companyId, re,
                                                                                                    response.getPassword(), response );
                                                                                } else {
                                                                                    // A wrong password only shows a toast; this screen
                                                                                    // stays open with its fields filled.
                                                                                    Toast.makeText( activity, R.string.incorrect_password,
                                                                                                    Toast.LENGTH_LONG ).show();
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                } )
                                                .setNegativeButton( android.R.string.cancel,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick( DialogInterface dialog, int id ) {
                                                                        // Cancel just closes the prompt, and nothing else
                                                                        // happens.
                                                                        dialog.cancel();
                                                                    }
                                                                } );
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } else {
                                // Without a stored password, the next screen gets no password
                                // extra and shows its password fields.
                                showConfirmCorporateRegistryDataActivity( companyId, re,
                                                null, response );
                            }
                        }
                    }
                }.execute();
            }
        } );
    }

    private void showConfirmCorporateRegistryDataActivity( final String companyId, final String re,
                    final String password, final CheckCorporateRegistryResponse response ) {
        // Passes the stored password, not the text the user typed, so the next screen can send it
        // unchanged.
        Intent intent = new Intent( this, ConfirmCorporateRegistryDataActivity.class );
        intent.putExtra( ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, response );
        // Account type is always 1 from this screen; the next screen compares it with its company
        // account constant.
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_ACCOUNT_TYPE, 1);
        intent.putExtra( ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, companyId );
        intent.putExtra( ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, re );
        // The password extra is added only when one exists; the next screen reads it only when the
        // response also holds a password.
        if ( password != null ) {
            intent.putExtra( ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password );
        }
        startActivity( intent );
        // Closing this screen after starting the next one means Back from the confirmation screen
        // does not return to this form.
        finish();
    }
}
