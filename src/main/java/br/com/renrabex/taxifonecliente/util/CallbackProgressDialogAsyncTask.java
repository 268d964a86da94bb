/*
 * Runs a progress-dialog task whose work, success handling and error handling are plugged in as
 * callbacks through chainable setters, so a caller can build and configure it in one expression.
 * Each hook is optional.
 */
package br.com.renrabex.taxifonecliente.util;

import android.app.Activity;

public class CallbackProgressDialogAsyncTask<T> extends ProgressDialogAsyncTask<T> {
    private Function<Void, T> doInBackgroundFunction;
    private Function<T, Void> onCompleteFunction;
    private Callback onErrorCallback;

    public CallbackProgressDialogAsyncTask(Activity activity, String message) {
        super(activity, message);
    }

    /**
     * Each setter returns this for chaining; set the hooks before the task runs, because the
     * overrides read these fields when they are called.
     */
    public CallbackProgressDialogAsyncTask<T> setDoInBackground(Function<Void, T> function) {
        doInBackgroundFunction = function;
        return this;
    }

    public CallbackProgressDialogAsyncTask<T> setOnComplete(Function<T, Void> function) {
        onCompleteFunction = function;
        return this;
    }

    public CallbackProgressDialogAsyncTask<T> setOnError(Callback callback) {
        onErrorCallback = callback;
        return this;
    }

    @Override
    protected T doInBackground() throws Exception {
        // With no work function set, the task yields null as its result.
        T response = null;
        if (doInBackgroundFunction != null) {
            response = doInBackgroundFunction.execute(null);
        }
        return response;
    }

    @Override
    protected void onSuccess(T response) {
        if (onCompleteFunction != null) {
            onCompleteFunction.execute(response);
        }
    }

    @Override
    protected void onError() {
        if (onErrorCallback != null) {
            onErrorCallback.execute();
        }
    }
}
