// Stand-in for Google Play services' GoogleApiClient: only the members this app calls.
// No Play services run here (see GoogleApiAvailability), so connecting reports SERVICE_MISSING.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        this.connectionFailedListeners = new ArrayList<>(builder.connectionFailedListeners);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Answers on the main thread, unless disconnect() comes first. The connection never succeeds,
     * so ConnectionCallbacks are not called.
     */
    public void connect() {
        if (connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
            for (OnConnectionFailedListener listener : connectionFailedListeners) {
                listener.onConnectionFailed(result);
            }
        });
    }

    public void disconnect() {
        connecting = false;
    }

    public static final class Builder {

        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
        }

        // No service answers for any API, and the connection never succeeds, so neither the API
        // nor the connection callbacks are kept.
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
