// Stand-in for Google Play services' ResultCallback: only the member this app implements.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
