/*
 * Signs up a corporate user in three steps: validate the two inputs, check them against a remote
 * corporate registry, then open a confirmation screen. The company id and re fields must both be
 * non-empty, and an alert stops the flow at the first empty one. A background AsyncTask then calls
 * the service client behind a progress dialog that the user cannot dismiss. If the response
 * carries a password, a prompt accepts either an exact match or a truncated, upper-cased SHA-1
 * hash of the typed text; with no password the flow continues directly. Either path ends in
 * showConfirmCorporateRegistryDataActivity, which passes the response and the inputs to
 * ConfirmCorporateRegistryDataActivity.
 */
package br.com.renrabex.taxifonecliente.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.ConfirmCorporateRegistryDataActivity;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class CorporateSignupFragment extends Fragment {

    private EditText companyIdEditText;
    private EditText reEditText;
    private static final String TAG = "CorporateSignupFragment";

    public CorporateSignupFragment() {

    }

    /**
     * Takes no arguments; all input comes from the two text fields.
     */
    public static CorporateSignupFragment newInstance() {
        return new CorporateSignupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.corporate_login_fragment, container, false);
        // The activity is captured once, and the dialogs and task callbacks below all use this
        // reference.
        final Activity activity = getActivity();

        companyIdEditText = (EditText) view.findViewById(R.id.companyIdEditText);
        reEditText = (EditText) view.findViewById(R.id.reEditText);

        View validateButton = view.findViewById(R.id.validateButton);
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String companyId = companyIdEditText.getText().toString();

                // Company id is checked before re. The first empty field shows an alert and ends
                // the click without calling the service.
                if (companyId.isEmpty()) {

                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.company_id_required)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                    return;
                }

                final String re = reEditText.getText().toString();

                if (re.isEmpty()) {

                    new AlertDialog.Builder(activity)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.re_required)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();

                    return;
                }

                // The request is built on the UI thread from the already validated strings and
                // captured by the task.
                final CheckCorporateRegistryRequest request = new CheckCorporateRegistryRequest();
                request.setCompanyid(companyId);
                request.setRe(re);

                // Shows a non-cancelable progress dialog, calls the registry check in the
                // background, then either prompts for a password or moves on to confirmation.
                AsyncTask<Void, Void, CheckCorporateRegistryResponse> task = new AsyncTask<Void, Void, CheckCorporateRegistryResponse>() {
                    private ProgressDialog progressDialog;
                    private boolean isError;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        progressDialog = new ProgressDialog(activity, 0);
                        // The user cannot dismiss the dialog, so only onCancelled or onPostExecute
                        // close it.
                        progressDialog.setCancelable(false);
                        progressDialog.setTitle(R.string.wait);
                        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
                        progressDialog.show();
                    }

                    @Override
                    protected CheckCorporateRegistryResponse doInBackground(Void... voids) {
                        // An exception from creating the client or from the call is logged, sets
                        // isError and yields a null response.
                        try {
                            TaxifoneServiceClient client = TaxifoneServiceClientFactory.create();
                            return client.checkCorporateRegistrySync(request);
                        } catch (Exception e) {
                            Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
                            this.isError = true;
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
                    protected void onPostExecute(final CheckCorporateRegistryResponse response) {
                        if (isCancelled()) {
                            return;
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // isError is tested first, so when the call failed the null response is
                        // never dereferenced. A failure or a non-success status both end in the
                        // same toast.
                        if (isError || !response.isStatusSuccess()) {
                            Toast.makeText(activity, R.string.corporate_register_error, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A non-null password in the response means the user must enter a matching
                        // password before going on.
                        if (response.getPassword() != null) {
                            LayoutInflater li = LayoutInflater.from(activity);
                            View promptsView = li.inflate(R.layout.password_prompt, null);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setView(promptsView);

                            final EditText passwordEditText = (EditText) promptsView.findViewById(R.id.passwordEditText);

                            // The switch toggles whether the typed password is masked.
                            Switch sw = (Switch) promptsView.findViewById(R.id.passwordSwitch);
                            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    togglePass(isChecked, passwordEditText);
                                }
                            });

                            // The prompt cannot be cancelled from outside, so only its OK or
                            // Cancel button closes it.
                            alertDialogBuilder
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    String typedPassword = passwordEditText.getText().toString();

                                                    // An empty entry shows a separate alert. Because the
                                                    // prompt closes on its button, the user must press
                                                    // validate again to retry.
                                                    if (typedPassword.isEmpty()) {

                                                        new AlertDialog.Builder(activity)
                                                            .setTitle(R.string.attention)
                                                            .setMessage(R.string.password_required)
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .show();

                                                        return;
                                                    }

                                                    // An exact match against the stored password is
                                                    // tried first.
                                                    if (typedPassword.equals(response.getPassword())) {
                                                        showConfirmCorporateRegistryDataActivity(
                                                            companyId,
                                                            re,
                                                            response.getPassword(),
                                                            response
                                                        );
                                                    } else {
                                                        // As a fallback, the typed text is hashed, cut to
                                                        // its first 20 characters, upper-cased and compared
                                                        // with the upper-cased stored value. A hash shorter
                                                        // than 20 characters is left at its full length. On
                                                        // a match, the stored password is passed on, not the
                                                        // typed text.
                                                        String sha1Password = StringUtils.toSha1Hash(typedPassword);

                                                        if (sha1Password.length() > 20) {
                                                            sha1Password = sha1Password.substring(0, 20);
                                                        }

                                                        sha1Password = sha1Password
                                                            .toUpperCase();

                                                        if (sha1Password.equals(response.getPassword().toUpperCase())) {
                                                            showConfirmCorporateRegistryDataActivity(
                                                                companyId,
                                                                re,
                                                                response.getPassword(),
                                                                response
                                                            );
                                                        } else {
                                                            // Neither comparison matched. The prompt has already
                                                            // closed, so a long toast is the only feedback.
                                                            Toast.makeText(activity, R.string.incorrect_password, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();

                            alertDialog.show();
                        } else {
                            showConfirmCorporateRegistryDataActivity(
                                companyId,
                                re,
                                null,
                                response
                            );
                        }
                    }
                };

                task.execute();
            }
        });

        return view;
    }

    /**
     * A null transformation shows the text in plain form, and a new PasswordTransformationMethod
     * masks it again.
     */
    private void togglePass(boolean swtich, EditText passEDT){
        if(swtich){
            passEDT.setTransformationMethod(null);
        } else {
            passEDT.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Starts the confirmation activity with the response, company id, re and an account type of 1.
     * The account type uses the literal key ".EXTRA_IN_ACCOUNT_TYPE" instead of a constant from
     * the target class.
     */
    private void showConfirmCorporateRegistryDataActivity(final String companyId, final String re, String password, final CheckCorporateRegistryResponse response) {
        Intent intent = new Intent(getActivity(), ConfirmCorporateRegistryDataActivity.class);

        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, response);
        intent.putExtra(".EXTRA_IN_ACCOUNT_TYPE", 1);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, companyId);
        intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, re);

        // The password extra is omitted when null, so the receiver sees the key as absent rather
        // than null.
        if (password != null) {
            intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
        }

        startActivity(intent);
    }
}
