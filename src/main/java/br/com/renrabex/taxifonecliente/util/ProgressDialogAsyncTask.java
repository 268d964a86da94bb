/*
 * Runs a subclass's background work behind a blocking progress dialog and routes the outcome to a
 * success or error callback on the UI thread. onPreExecute shows a non-cancelable dialog.
 * doInBackground(Void...) calls the subclass's no-argument doInBackground and turns any exception
 * into the default error message. onPostExecute dismisses the dialog, then calls onError if
 * errorMessage is set or onSuccess otherwise. Cancellation dismisses the dialog through
 * onCancelled.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;

@SuppressWarnings("deprecation")
public abstract class ProgressDialogAsyncTask<Result> extends
		AsyncTask<Void, Void, Result> {

	private static final String TAG = ProgressDialogAsyncTask.class
			.getSimpleName();
	protected Activity activity;
	protected ProgressDialog progressDialog;
	/**
	 * Non-null means failure: onPostExecute checks only this field, so a subclass can report an
	 * error without throwing by setting it during doInBackground.
	 */
	protected String errorMessage;
	private String message;

	public ProgressDialogAsyncTask(Activity activity) {
		this(activity, activity.getResources().getString(R.string.loading));
	}

	public ProgressDialogAsyncTask(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	protected void setErrorMessage(String message) {
		errorMessage = message;
	}

	protected void setErrorMessage(int resourceId) {
		// Resolves the resource id through the activity when called.
		errorMessage = activity.getString(resourceId);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(activity, 0);
		// Back presses cannot close the dialog, so it goes away only through
		// dismissProgressDialog.
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.wait);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	protected String getDefaultErrorMessage(){
		return activity.getString(R.string.unexpected_error);
	}

	@Override
	protected Result doInBackground(Void... nothing) {
		try {
			return doInBackground();

		} catch (Exception e) {
			// Any exception overwrites a message the subclass may already have set, and the null
			// result then reaches onPostExecute.
			errorMessage = getDefaultErrorMessage();
			Log.e(TAG, errorMessage, e);
		}
		return null;
	}

	protected abstract Result doInBackground() throws Exception;

	private void dismissProgressDialog() {
		try {
			// Only a showing dialog is dismissed and cleared, so a repeat call does nothing;
			// exceptions from dismiss are logged rather than thrown, so the result callbacks still
			// run.
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "erro ao fechar ProgressDialog", e);

		}
	}

	@Override
	protected void onCancelled() {
		dismissProgressDialog();
	}

	@Override
	protected void onPostExecute(Result result) {

		// A cancelled task gets neither callback.
		if (isCancelled()) {
			return;
		}

		dismissProgressDialog();

		if (errorMessage != null) {
			onError();
		} else {
			onSuccess(result);
		}

	}

	protected void onSuccess(Result result) {
	}

	protected void onError() {
		// Default error handling shows errorMessage as a short toast; subclasses can override it.
		Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
	}

}
