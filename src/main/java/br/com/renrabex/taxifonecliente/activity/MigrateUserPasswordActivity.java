/*
 * Collects a new password for a user whose data arrived from the phone lookup screen, and
 * registers it with the server as a "migrate" login. onCreate reads the GetUserResponse extra and
 * wires the button. The click handler checks the length and starts SetUserPasswordAsyncTask. That
 * task hashes the password, sends the request, saves the registration data and returns the
 * response. On success the screen closes and the map opens; otherwise a toast explains the
 * failure.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.GetUserResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.service.AuthenticationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class MigrateUserPasswordActivity extends AppCompatActivity {

    private static final String TAG = MigrateUserPasswordActivity.class.getSimpleName();


    /**
     * Intent key for a serializable GetUserResponse. It is prefixed with the class name so it
     * cannot clash with other extras, and MigrateUserPhoneActivity fills it with the mobile
     * already set.
     */
    public static String EXTRA_GET_USER_RESPONSE = MigrateUserPasswordActivity.class.getName() + ".EXTRA_GET_USER_RESPONSE";

    private Toolbar toolbar;

    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordEditText;

    private Button nextButton;

    private GetUserResponse getUserResponse;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.migrate_user_password_activity);

        this.toolbar = this.findViewById(R.id.actionbar_toolbar);
        this.setSupportActionBar(this.toolbar);

        this.passwordTextInputLayout = this.findViewById(R.id.passwordTextInputLayout);
        this.passwordEditText = this.findViewById(R.id.passwordEditText);

        this.nextButton = this.findViewById(R.id.nextButton);

        // SetUserPasswordAsyncTask later reads mobile, email and name from this object, so the
        // extra must be present before the button is pressed.
        this.getUserResponse = (GetUserResponse)this.getIntent().getSerializableExtra(EXTRA_GET_USER_RESPONSE);

        this.nextButton.setOnClickListener(this::nextButtonOnClick);
    }

    private void nextButtonOnClick(View v) {
        String password = this.passwordEditText.getText().toString();

        // Only length is checked. For example "abc" (3) shows the error, "abcd" (4) passes, and an
        // empty field also fails.
        if (password.length() < 4) {
            this.passwordTextInputLayout.setError(getString(R.string.user_migrate_password_invalid));
        } else {
            // Clears an error message left over from an earlier, too-short attempt.
            this.passwordTextInputLayout.setError(null);

            new SetUserPasswordAsyncTask(this, this.getUserResponse, password).execute();
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the outer activity; it reaches the
     * activity only through the constructor argument.
     */
    private static class SetUserPasswordAsyncTask extends ProgressDialogAsyncTask<LoginResponse> {

        private GetUserResponse getUserResponse;
        private String password;

        public SetUserPasswordAsyncTask(Activity activity, GetUserResponse getUserResponse, String password) {
            super(activity);

            this.getUserResponse = getUserResponse;
            this.password = password;
        }

        @Override
        protected LoginResponse doInBackground() {
            // The typed password never goes into the request; only the value from
            // AuthenticationService.createPasswordHash is sent, as the new password.
            try {
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setAction("migrate");
                loginRequest.setMobile(this.getUserResponse.getMobile());
                loginRequest.setEmail(this.getUserResponse.getEmail());
                loginRequest.setName(this.getUserResponse.getName());
                loginRequest.setNewPassword(AuthenticationService.createPasswordHash(this.password));
                LoginResponse loginResponse = TaxifoneServiceClientFactory.create().loginSync(loginRequest);

                // Runs for any response that loginSync returns without throwing, whether or not
                // its status is success.
                AuthenticationService.saveRegistrationUserData(loginRequest, loginResponse, null);

                return loginResponse;
            } catch (Exception xe) {
                // Any exception, from building, sending or saving, is logged here and the method
                // falls through to return null.
                Log.d(TAG, "erro inesperado", xe);
            }

            return null;
        }

        @Override
        protected void onSuccess(LoginResponse loginResponse) {
            // A null response means doInBackground caught an exception, so the generic
            // unexpected-error message is shown.
            if (loginResponse == null) {
                Toast.makeText(this.activity, this.activity.getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
            } else {
                if (loginResponse.isStatusSuccess()) {
                    // The activity is finished before navigating, so pressing back from the map
                    // does not return to this password screen.
                    this.activity.finish();

                    new ApplicationNavigator(this.activity).showMapScreen();
                } else {
                    // Shows the server-supplied error text. The screen stays open so the user can
                    // try again.
                    Toast.makeText(this.activity, loginResponse.getError(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
