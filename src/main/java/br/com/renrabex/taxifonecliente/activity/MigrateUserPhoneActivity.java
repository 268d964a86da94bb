/*
 * Asks for the user's cell number and looks up an existing account by that number. The click
 * handler strips everything but digits and requires at least 11 of them before GetUserAsyncTask
 * queries the server. If the lookup succeeds, a dialog asks the user to confirm the returned name
 * and email. A "yes" stamps the typed number onto the response and opens
 * MigrateUserPasswordActivity with it. The skip button just closes the screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GetUserResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class MigrateUserPhoneActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private TextInputLayout cellTextInputLayout;
    private TextInputEditText cellEditText;

    private Button nextButton;
    private Button skipButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.migrate_user_phone_activity);

        this.toolbar = this.findViewById(R.id.actionbar_toolbar);
        this.setSupportActionBar(this.toolbar);

        this.cellTextInputLayout = this.findViewById(R.id.cellTextInputLayout);
        this.cellEditText = this.findViewById(R.id.cellEditText);

        this.nextButton = this.findViewById(R.id.nextButton);
        this.skipButton = this.findViewById(R.id.skipButton);

        // Formats the number while it is typed; the added punctuation is removed again before
        // validation.
        this.cellEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        this.nextButton.setOnClickListener(this::nextButtonOnClick);
        this.skipButton.setOnClickListener(v -> this.finish());
    }

    private void nextButtonOnClick(View v) {
        String cell = this.cellEditText.getText().toString();
        // Keeps digits only. For example "(11) 98765-4321" becomes "11987654321", which is 11
        // digits and passes, while "98765-4321" becomes 9 digits and fails. There is no upper
        // limit.
        cell = cell.replaceAll("\\D", "");

        if (cell.length() < 11) {
            this.cellTextInputLayout.setError(getString(R.string.user_migrate_cell_phone_error));
        } else {
            this.cellTextInputLayout.setError(null);

            new GetUserAsyncTask(this, cell).execute();
        }
    }


    /**
     * Unlike the password task, doInBackground here declares Exception instead of catching it.
     */
    private static class GetUserAsyncTask extends ProgressDialogAsyncTask<GetUserResponse> {

        private String cell;

        public GetUserAsyncTask(Activity activity, String cell) {
            super(activity);

            this.cell = cell;
        }

        @Override
        protected GetUserResponse doInBackground() throws Exception {
            return TaxifoneServiceClientFactory.create().getUser(this.cell);
        }

        @Override
        protected void onSuccess(GetUserResponse getUserResponse) {
            // On success the user must confirm that the name and email belong to them. The dialog
            // is not cancelable, so one of its two buttons has to be chosen.
            if (getUserResponse.isStatusSuccess()) {
                new AlertDialog.Builder(this.activity)
                        .setCancelable(false)
                        .setTitle(R.string.attention)
                        .setMessage(this.activity.getString(R.string.user_migrate_confirm_data, getUserResponse.getName(), getUserResponse.getEmail()))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            // Overwrites the response's mobile with the digits typed here, so the
                            // password screen sends exactly this number.
                            getUserResponse.setMobile(this.cell);

                            Intent migrateUserPasswordActivityIntent = new Intent(this.activity, MigrateUserPasswordActivity.class);
                            // The response travels as a serializable extra, read back in
                            // MigrateUserPasswordActivity with getSerializableExtra under the same
                            // key.
                            migrateUserPasswordActivityIntent.putExtra(MigrateUserPasswordActivity.EXTRA_GET_USER_RESPONSE, getUserResponse);
                            // This activity is not finished, so it stays underneath the password
                            // screen.
                            this.activity.startActivity(migrateUserPasswordActivityIntent);
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            // A "no" only shows a toast; the user can edit the number and search
                            // again.
                            Toast.makeText(this.activity, R.string.user_migrate_user_data_incorrect, Toast.LENGTH_SHORT).show();
                        }).show();
            } else {
                Toast.makeText(this.activity, getUserResponse.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
