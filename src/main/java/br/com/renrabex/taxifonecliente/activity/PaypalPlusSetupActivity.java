/*
 * Collects the cardholder's first and last name, CPF, email and phone, prefilled from the stored
 * login response, and passes them to PaypalPlusCardsActivity for card management.
 * alternateStateAndShowData picks one of two layouts: with no remembered cards it shows the setup
 * form, otherwise the change-cards layout with an optional balance line. showSetupCardsLayout
 * reveals the form and, when told it is the first exhibition, runs a confirm dialog; refusing it
 * closes the screen. A successful result from the cards screen is passed back to this screen's
 * caller.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class PaypalPlusSetupActivity extends ConfigTrackingActivity {
	private static final String TAG = "PaypalPlusSetupActivity";
	/**
	 * Request code for the cards screen; onActivityResult acts only on this value.
	 */
	private static final int REQUEST_CODE_MANAGE_CARDS = 0;
	private Toolbar toolbar;
	private LinearLayout setupCardsLayout;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText cpfEditText;
	private EditText emailEditText;
	private EditText phoneNumberEditText;
	private LinearLayout changeCardsLayout;
	private TextView balanceTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paypal_plus_setup_activity);

		toolbar = findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupCardsLayout = findViewById(R.id.setupCardsLayout);
		firstNameEditText = findViewById(R.id.firstNameEditText);
		lastNameEditText = findViewById(R.id.lastNameEditText);
		cpfEditText = findViewById(R.id.cpfEditText);
		emailEditText = findViewById(R.id.emailEditText);
		phoneNumberEditText = findViewById(R.id.phoneNumberEditText);

		changeCardsLayout = findViewById(R.id.changeCardsLayout);
		balanceTextView = findViewById(R.id.balanceTextView);

		Button continueButton = findViewById(R.id.continueButton);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PaypalPlusSetupActivity.this, PaypalPlusCardsActivity.class);
				PaypalPlusUserData paypalPlusUserData = new PaypalPlusUserData();
				paypalPlusUserData.firstName = firstNameEditText.getText().toString();
				paypalPlusUserData.lastName = lastNameEditText.getText().toString();
				// An empty CPF leaves paypalPlusUserData.cpf unset; a non-empty one goes through
				// StringUtils.padLeft with width 11 and fill "0" before it is sent.
				String cpf = cpfEditText.getText().toString();
				if (!cpf.isEmpty()) {
					paypalPlusUserData.cpf = StringUtils.padLeft(cpf,11, "0");
				}
				paypalPlusUserData.email = emailEditText.getText().toString();
				paypalPlusUserData.phone = phoneNumberEditText.getText().toString();
				intent.putExtra("EXTRA_IN_PAYPAL_PLUS_USER_DATA", paypalPlusUserData);
				// Started for a result so that onActivityResult can close this screen once the
				// cards are set up.
				startActivityForResult(intent, REQUEST_CODE_MANAGE_CARDS);
			}
		});

		Button newButton = findViewById(R.id.newButton);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passing true brings back the charge confirmation dialog each time the user asks
				// to add a new card from the change-cards layout.
				showSetupCardsLayout(true);
			}
		});

		// Always passes true, so the confirmation dialog appears whenever the screen opens with no
		// remembered cards.
		alternateStateAndShowData(true);
	}

	/**
	 * Fills the form from Preferences.user's login response, then switches the visible layout on
	 * whether that response carries remembered cards; firstExhibition is only forwarded to
	 * showSetupCardsLayout.
	 */
	private void alternateStateAndShowData(boolean firstExhibition) {
		Preferences.paypal.getPaypalPlusUserData();
		LoginResponse loginResponse = Preferences.user.getLoginResponse();
		String paypalPlusRememberedCards = loginResponse.getPaypalPlusRememberedCards();

		String name = loginResponse.getName();
		// The split only decides whether the name has more than one word; the cut itself is made
		// at the last plain space. A three-word name puts the first two words in firstName and the
		// last word in lastName, while a one-word name stays whole in firstName with an empty
		// lastName.
		String[] names = name.split("\\s+");
		String firstName = name;
		String lastName = "";
		if (names.length > 1) {
			lastName = name.substring(name.lastIndexOf(" ") + 1);
			firstName = name.substring(0, name.lastIndexOf(' '));
		}
		firstNameEditText.setText(firstName);
		lastNameEditText.setText(lastName);
		emailEditText.setText(loginResponse.getEmail());
		phoneNumberEditText.setText(loginResponse.getMobile());

		// Debuggable builds prefill the CPF field with a fixed value.
		if (TaxifoneClientApplication.isDebuggable()) {
			cpfEditText.setText("12345678909");
		}

		if (StringUtils.isNullOrEmpty(paypalPlusRememberedCards)) {
			showSetupCardsLayout(firstExhibition);
		} else {
			// Null means there is no balance to show: a missing, empty or unparseable balance
			// string all end here and hide the balance text.
			Double balance = null;
			try {
				if (!StringUtils.isNullOrEmpty(loginResponse.getPaypalPlusBalance())) {
					balance = Double.parseDouble(loginResponse.getPaypalPlusBalance());
				}
			} catch (Exception e) {
				balance = null;
			}
			if (balance == null) {
				balanceTextView.setVisibility(View.GONE);
			} else {
				balanceTextView.setVisibility(View.VISIBLE);
				// String.format uses the default locale with two decimals, so a balance of 12.5
				// prints as 12.50 or 12,50 depending on the device locale.
				balanceTextView.setText(String.format("Você possui um saldo de " + getResources().getString(R.string.RS) + "%.2f, que será abatido no seu próximo pedido.", balance));
			}
			setupCardsLayout.setVisibility(View.GONE);
			changeCardsLayout.setVisibility(View.VISIBLE);
		}
	}

	private void showSetupCardsLayout(boolean firstExhibition) {
		setupCardsLayout.setVisibility(View.VISIBLE);
		changeCardsLayout.setVisibility(View.GONE);
		// Declining the first dialog finishes the activity; accepting opens a second,
		// informational dialog with only an OK button.
		if (firstExhibition) {
			new AlertDialog.Builder(PaypalPlusSetupActivity.this)
					.setTitle(R.string.attention)
					.setMessage("Será cobrado " + getResources().getString(R.string.RS) + "5,00 para validação do cartão. Esse valor será descontado ao final da primeira corrida. Deseja continuar?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new AlertDialog.Builder(PaypalPlusSetupActivity.this)
									.setTitle(R.string.attention)
									.setMessage("Insira os dados do titular do cartão. Esses dados são necessários para validação junto a operadora do cartão. Nenhum dado dos cartões será armazenado neste dispositivo ou nos nossos servidores.")
									.setPositiveButton(android.R.string.ok, null)
									.show();
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the cards screen closes this one, reporting RESULT_OK upward; any
		// other result leaves the user on this screen.
		switch (requestCode) {
			case REQUEST_CODE_MANAGE_CARDS:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
