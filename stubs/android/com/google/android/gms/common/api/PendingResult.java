// Stand-in for Google Play services' PendingResult: an answer handed to a ResultCallback on the
// main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
