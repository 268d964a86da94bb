/*
 * Runs a subclass's background work behind a non-cancelable progress dialog and routes the outcome
 * to onSuccess or onError. The dialog is created and shown in onPreExecute and dismissed in
 * onPostExecute or onCancelled. The shared errorMessage field decides the route: an exception in
 * doInBackground sets it to the default message, and a subclass may also set it itself to signal a
 * failure without throwing.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.renrabex.taxifonecliente.R;

public abstract class NotifyingAsyncTask<Result>
        extends AsyncTask<Void, Void, Result> {

    private static final String TAG = NotifyingAsyncTask.class.getSimpleName();

    private ProgressDialog progressDialog;
    private Context context;
    private String errorMessage;

    public NotifyingAsyncTask(Context context) {
        this.context = context;
    }

    protected abstract Result doInBackground();

    protected void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    protected void setErrorMessage(int resourceId) {
        this.errorMessage = context.getString(resourceId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context, 0);

        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.wait);
        progressDialog.setMessage(context.getResources().getString(R.string.loading));
        progressDialog.show();
    }

    @Override
    protected Result doInBackground(Void... params) {
        try {
            return doInBackground();
        } catch (Exception e) {
            // This replaces any message the subclass set earlier, and the null result still
            // reaches onPostExecute, where the error route is taken.
            errorMessage = getDefaultErrorMessage();
            Log.e(TAG, errorMessage, e);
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
    protected void onPostExecute(Result result) {
        // A cancelled task skips both callbacks.
        if (isCancelled()) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (errorMessage != null) {
            onError();
        } else {
            onSuccess(result);
        }
    }

    protected String getDefaultErrorMessage() {
        return "Erro inesperado";
    }

    protected abstract void onSuccess(Result result);

    /**
     * Default error handling shows the message as a short toast; subclasses may override it.
     */
    protected void onError() {
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
    }
}
