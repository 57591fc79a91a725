/*
 * Stand-in for Google Play services (GMS), a sign-in service that no registry serves here with its
 * Fitness part: only the members the app calls, plus those marked "Driver", through which a run
 * plays the device's part. See README.md.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    /**
     * Driver: how a connection ends on this device: null connects; any other result fails the
     * connection with it (one with a resolution is a sign-in that the user must approve).
     */
    public static ConnectionResult connectionFailure;

    public interface ConnectionCallbacks
    {
        int CAUSE_SERVICE_DISCONNECTED = 1, CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context)
        {
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            failedListener = listener;
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(callbacks, failedListener);
        }
    }

    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isConnecting()
    {
        return connecting;
    }

    /**
     * Connects on the main thread after this returns; does nothing while connected or connecting.
     */
    public void connect()
    {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) return;
            connecting = false;
            if (connectionFailure == null)
            {
                connected = true;
                callbacks.onConnected(null);
            }
            else
            {
                failedListener.onConnectionFailed(connectionFailure);
            }
        });
    }

    public void disconnect()
    {
        connected = false;
        connecting = false;
    }
}
