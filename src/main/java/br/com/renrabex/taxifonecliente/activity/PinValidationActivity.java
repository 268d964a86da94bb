/*
 * Checks a PIN typed by the user against the one kept in PreferencesUtils under "pin". On a match
 * it tells the server the PIN is validated, using the email and password of the stored "account"
 * LoginRequest. The server call runs inside a ProgressDialogAsyncTask; a non-null response marks
 * the account status as PIN checked and ends the screen with RESULT_OK, while cancel ends it with
 * RESULT_CANCELED. The resend link calls login again with the stored account and reports the
 * outcome only in a toast.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.UiUtils;

public class PinValidationActivity extends AppCompatActivity{

	private static final String TAG = PinValidationActivity.class.getSimpleName();

	private Toolbar toolbar;
	private Button buttonValidatePin;
	private Button buttonValidatePinCancel;
	private EditText textPin;
	private TextView textResendPin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_validation_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);

		textPin = findViewById(R.id.text_pin_code);
		buttonValidatePin = findViewById(R.id.btnValidatePin);
		buttonValidatePin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboard(PinValidationActivity.this);
				String pin = textPin.getText().toString().trim();
				// The blank check happens here, before validatePin, so validatePin only runs with
				// a non-empty trimmed input.
				if (!pin.equals("")) {
					validatePin();
				} else {
					AppUtils.showSimpleDialog(PinValidationActivity.this, getResources().getString(R.string.attention), getResources().getString(R.string.pin_enter), "OK");
				}
			}
		});
		buttonValidatePinCancel = findViewById(R.id.btnValidatePinCancel);
		buttonValidatePinCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				PinValidationActivity.this.finish();
			}
		});
		textResendPin = findViewById(R.id.link_to_resend_pin);
		textResendPin.setOnClickListener(view -> resendPin());
	}

	private void validatePin(){
		// The comparison ignores case and trims whitespace around the typed PIN; a mismatch shows
		// the pin_error dialog without any network call.
		if (PreferencesUtils.getString("pin").equalsIgnoreCase(textPin.getText().toString().trim())){
			new ProgressDialogAsyncTask<GenericResponse>(this, "Carregando...") {
				@Override
				protected GenericResponse doInBackground() {
					try {
						LoginRequest lr = PreferencesUtils.getObject("account", LoginRequest.class);
						return TaxifoneServiceClientFactory.create().pinValidated(lr.getEmail(), lr.getPassword());
					} catch (Exception e) {
						Log.e(TAG, "erro inesperado", e);
						return null;
					}
				}

				@Override
				protected void onSuccess(GenericResponse result) {
					if(result == null) {
						Toast.makeText(PinValidationActivity.this, "Não foi possível validar PIN.", Toast.LENGTH_SHORT).show();
					} else {
						// The status is saved before finishing, so later readers of
						// "account_status" see the PIN as checked.
						PreferencesUtils.setInt("account_status", Constants.STATUS_PIN_CHECKED);

						// For this one company code the user must acknowledge a non-cancelable
						// dialog before the screen returns RESULT_OK; every other code shows a
						// success toast and returns at once.
						if(TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0212")) {
							new AlertDialog.Builder(PinValidationActivity.this)
									.setCancelable(false)
									.setTitle(R.string.attention)
									.setMessage("Seu cadastro será validado pela Frota Exemplo, aguarde o recebimento da confirmação")
									.setPositiveButton(R.string.ok, (di, i) -> {
										PinValidationActivity.this.setResult(RESULT_OK);
										PinValidationActivity.this.finish();
									})
									.show();
						} else {
							AppUtils.showToastLong(PinValidationActivity.this, getResources().getString(R.string.pin_success));
							PinValidationActivity.this.setResult(RESULT_OK);
							PinValidationActivity.this.finish();
						}
					}
				}
			}.execute();
		}else{
			AppUtils.showSimpleDialog(this,getResources().getString(R.string.attention), getResources().getString(R.string.pin_error), "OK");
		}
	}

	private void resendPin(){
		LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

		TaxifoneServiceClientFactory
				.create()
				.login(loginRequest, new OriginalServiceResultHandler() {
					@Override
					public void onSucess(Object obj) {
						AppUtils.showToastLong(PinValidationActivity.this, getResources().getString(R.string.pin_new_success));
					}

					@Override
					public void onFailure(String msg) {
						AppUtils.showToastLong(PinValidationActivity.this, getResources().getString(R.string.msg_service_unavailable));

					}
				});
	}

}
