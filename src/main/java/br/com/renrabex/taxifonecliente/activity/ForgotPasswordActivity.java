/*
 * Lets a user request a password-reset e-mail. The send button checks the typed address, then
 * starts an AsyncTask that sends a GET request with the company code and the encoded address and
 * parses the reply as JSON. onPreExecute shows a blocking progress dialog on the UI thread.
 * doInBackground runs the request and sets isError on any exception. onPostExecute dismisses the
 * dialog and shows either a success alert, whose OK button closes the screen, or a short toast.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
	
	private Toolbar toolbar;
	private EditText emailEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_activity);
		toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		emailEditText = (EditText) findViewById(R.id.emailEditText);
		// Kept in a final local so the anonymous listener and task can use the activity as their
		// Context.
		final ForgotPasswordActivity activity = this;
		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailEditText.getText().toString();
				// The empty check runs before the pattern match. Each failed check shows its own
				// dialog and returns before any request is built.
				if (StringUtils.isNullOrEmpty(email)) {
					new AlertDialog.Builder(activity)
							.setTitle(R.string.attention)
							.setMessage(R.string.email_required)
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return;
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					new AlertDialog.Builder(activity)
						.setTitle(R.string.attention)
						.setMessage(R.string.email_invalid)
						.setPositiveButton(android.R.string.ok, null)
						.show();
					return;
				}
				// Uri.encode turns characters such as '@' and '+' into escapes, so the address
				// stays a single query value. The company code is appended as read from resources,
				// without encoding.
				final String url = "https://app.example/portal/usuarioDeTaxi/recuperarSenha?codigoDeEmpresa=" +
						   				activity.getResources().getString(R.string.company_code) + 
						   				"&email=" + Uri.encode(email);
				new AsyncTask<Void, Void, JSONObject>() {
					private ProgressDialog progressDialog;
					// Set on the worker thread in doInBackground and read on the UI thread in
					// onPostExecute, which runs only after the background work has finished.
					private boolean isError;
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Not cancelable, so the user cannot dismiss it and act on the screen
						// while the request is pending.
						progressDialog = new ProgressDialog(activity, 0);
						progressDialog.setCancelable(false);
						progressDialog.setTitle(R.string.wait);
						progressDialog.setMessage(activity.getResources().getString(R.string.loading));
						progressDialog.show();
					}
					
					@Override
					protected JSONObject doInBackground(Void... params) {
						try {
							Log.i(LogUtil.getTag(ForgotPasswordActivity.class), "chamando url: " + url);
							HttpRequest request =  HttpRequest.get(url);
							String resposta = request.body();
							Log.i(LogUtil.getTag(ForgotPasswordActivity.class), "Resposta do servidor: " + resposta);
							return new JSONObject(resposta);
						} catch (Exception e){
							Log.e(LogUtil.getTag(ForgotPasswordActivity.class), "erro ao chamar serviço: " + url, e);
							isError = true;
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
					protected void onPostExecute(JSONObject result) {
						// A cancelled task has already had its dialog dismissed in onCancelled, so
						// nothing is shown.
						if (isCancelled()) {
							return;
						}
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Defaults to false. If result is null or has no boolean "sucesso", the
						// exception is caught and the value stays false.
						boolean sucesso = false;
						try {
							sucesso = result.getBoolean("sucesso");
						} catch (Exception e) {
							Log.e(LogUtil.getTag(ForgotPasswordActivity.class), "erro ao ler json", e);
						}
						// Both a request error and a reply with "sucesso" false lead to the same
						// not-found toast.
						if (!isError && sucesso) {
							new AlertDialog.Builder(activity)
								.setTitle(R.string.attention)
								.setMessage("E-mail com instruções para redefinição de senha enviado com sucesso.")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The screen closes only after the user acknowledges the
										// success message.
										ForgotPasswordActivity.this.finish();
									}
								})
								.show();
						} else {
							Toast.makeText(ForgotPasswordActivity.this, "Usuário não encontrado.", Toast.LENGTH_SHORT).show();
						}
					}
				}.execute((Void) null);
				
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // This is the up arrow enabled in onCreate, and it simply closes the screen.
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
}
