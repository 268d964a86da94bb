// Stand-in for the old Google Places API's GeoDataApi: no Places service runs here, so every
// query answers with no places and a status that is not success.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class GeoDataApi {

    /** CommonStatusCodes.API_NOT_CONNECTED: the client never connects (no Play services). */
    private static final int API_NOT_CONNECTED = 17;

    GeoDataApi() {}

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        final PlaceBuffer answer = new PlaceBuffer(
                new Status(API_NOT_CONNECTED, "no Places service on this device"),
                Collections.<Place>emptyList());
        return new PendingResult<PlaceBuffer>() {
            @Override
            public void setResultCallback(final ResultCallback<? super PlaceBuffer> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(answer));
            }
        };
    }
}
