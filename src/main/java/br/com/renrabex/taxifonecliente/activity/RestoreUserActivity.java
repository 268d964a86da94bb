/*
 * Overwrites the company id, RE and mobile of the LoginRequest stored under "account", creating
 * one if none exists, and clears its password before saving it back under the same key. The three
 * fields open prefilled, and sending shows a confirmation toast and closes the screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;

public class RestoreUserActivity extends AppCompatActivity {
	private Toolbar toolbar;
	private EditText companyEditText;
	private EditText reEditText;
	private EditText mobileEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_user_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);

		companyEditText = findViewById(R.id.companyEditText);
		companyEditText.setText("3");
		reEditText = findViewById(R.id.reEditText);
		reEditText.setText("1");
		mobileEditText = findViewById(R.id.mobileEditText);
		mobileEditText.setText("11900000000");

		View sendButton = findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);
				// With no stored account a fresh LoginRequest is used, so only the three typed
				// fields end up set on it.
				if (loginRequest == null) {
					loginRequest = new LoginRequest();
				}
				loginRequest.setCompanyid(companyEditText.getText().toString());
				loginRequest.setRe(reEditText.getText().toString());
				loginRequest.setMobile(mobileEditText.getText().toString());
				// The stored password is cleared, while other fields of an existing account, such
				// as the email read during PIN validation, are kept as they were.
				loginRequest.setPassword(null);
				PreferencesUtils.setObject("account", loginRequest);
				Toast.makeText(RestoreUserActivity.this, "Usuário restaurado com sucesso.", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
