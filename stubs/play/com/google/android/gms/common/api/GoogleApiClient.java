/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. The
 * real client connects to the Play services app on the phone, which these machines lack; this
 * one has nothing to connect to, so connect() always succeeds, reported on the main thread as the
 * real client does asynchronously. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    /**
     * Told when the client has connected, and when the connection is suspended.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when the client could not connect.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.connectionCallbacks.add(callbacks);
            return this;
        }

        // connect() never fails here, so the listener is never told
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this.context, this.connectionCallbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    /**
     * LocationManager listeners registered through this client by the fused location stand-in,
     * by the caller's listener. disconnect() removes them, as the real client drops its requests.
     */
    private final Map<LocationListener, android.location.LocationListener> locationListeners =
            new HashMap<>();

    private final Runnable connectedReport = new Runnable() {
        @Override
        public void run() {
            GoogleApiClient.this.connecting = false;
            GoogleApiClient.this.connected = true;
            for (ConnectionCallbacks callbacks : GoogleApiClient.this.connectionCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Connects; onConnected follows on the main thread. Does nothing while connected or
     * connecting.
     */
    public void connect() {
        if (this.connected || this.connecting) {
            return;
        }
        this.connecting = true;
        this.handler.post(this.connectedReport);
    }

    /**
     * Disconnects (a pending connect is dropped) and removes the location updates requested
     * through this client. The callbacks are not told.
     */
    public void disconnect() {
        this.handler.removeCallbacks(this.connectedReport);
        this.connecting = false;
        this.connected = false;
        if (!this.locationListeners.isEmpty()) {
            LocationManager locationManager =
                    (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            for (android.location.LocationListener listener : this.locationListeners.values()) {
                locationManager.removeUpdates(listener);
            }
            this.locationListeners.clear();
        }
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * The location listeners registered through this client (for the fused location stand-in).
     */
    public Map<LocationListener, android.location.LocationListener> getLocationListeners() {
        return this.locationListeners;
    }
}
