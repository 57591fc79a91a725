/*
 * A bound service that runs one heart-rate collection session and passes each reading to at most
 * one attached listener. The first LocalBinder.attachSession call builds a CollectorSession.
 * Connection type 1 starts a plugin search, and type 2 starts HrGoogleFitActivity, which drives
 * FitSessionManager by sending numbered messages to IncomingHandler. Every reading is stamped with
 * minutes since the session began and appended to the shared samples list under its lock, then
 * given to the listener. Unbinding only detaches the listener, so samples survive until onDestroy
 * cancels the search, releases the plugin and closes the fit manager.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;

import search.PluginSearch;
import search.SearchHandle;
import sensor.AntPlusPlugin;
import status.ChannelState;
import status.ResultCode;

public class HrCollectorService extends Service
{
    /**
     * The same id is passed to startForeground every time showForegroundNotification runs, so a
     * repeated call replaces the one notification instead of adding a second.
     */
    public final int notificationId = 1;
    /**
     * Its Messenger is handed to HrGoogleFitActivity, but it ignores every message until onCreate
     * gives it the service.
     */
    private IncomingHandler handler = new IncomingHandler();
    /**
     * Set on the first ZERO_DETECTED reading and cleared by the next LIVE_DATA reading, so a run
     * of zero readings yields one onZeroDetected and the return of live data yields one
     * onLiveData; both changes need an attached listener.
     */
    private boolean zeroDetected;
    /**
     * Keeps the unrecognized-data warning to one log line per binding; onBind clears it.
     */
    private boolean unrecognizedWarned;
    private SearchHandle searchTask;
    /**
     * Null until the first attachSession, and set back to null when the plugin search fails or the
     * service is destroyed, so the next attach builds a fresh session.
     */
    CollectorSession session;
    private FitSessionManager fitController;

    public interface SampleListener
    {
        void onSample(Double minute, Integer bpm);

        void onReset();

        void onZeroDetected();

        void onLiveData();

        void onError(ResultCode error);

        void onStateChanged(ChannelState state);
    }

    /**
     * Implemented by HrGoogleFitActivity and registered through message 0, so the fit manager can
     * ask that screen to enable Bluetooth, resolve sign-in or show an error.
     */
    public interface FitCallbacks
    {
        void onEnableRequired(Status status, int requestCode);

        void onAuthResolutionRequired(ConnectionResult result, int requestCode);

        void onDataSourceFound(DataSource dataSource);

        void onConnectionFailed(ConnectionResult result);
    }

    class CollectorSession
    {
        AntPlusPlugin plugin;
        Notification notification;
        /**
         * Holds (minutes, bpm) pairs and is also the lock that recordSample and attachSession
         * share.
         */
        final ArrayList<Pair<Double, Integer>> samples = new ArrayList<>(300);
        SampleListener listener;
        /**
         * Taken when the session is built; a reading 90000 ms later is stored at 90000 / 60000.0 =
         * 1.5 minutes.
         */
        long startTime = SystemClock.elapsedRealtime();
        /**
         * Search callbacks replace it, a failed search sets DEAD, and addListener replays the
         * current value to each new listener.
         */
        ChannelState state = ChannelState.SEARCHING;

        /**
         * Any connType other than 1 or 2 starts nothing and leaves the session SEARCHING with no
         * plugin.
         */
        CollectorSession(final Activity activity, boolean hasExistingSamples, int connType)
        {
            switch (connType)
            {
                // The notification goes up at once here, but only after a successful search in
                // case 1. NEW_TASK is needed because the activity is started from the service's
                // context.
                case 2: // Google Fit
                    showForegroundNotification(activity);

                    Intent gfitIntent = new Intent(activity, HrGoogleFitActivity.class);
                    gfitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    gfitIntent.putExtra("com.dsi.ant.antplus.grapher.heartrate.hrCollectorService", new Messenger(handler));
                    HrCollectorService.this.startActivity(gfitIntent);
                    break;
                case 1: // ANT+ plugins
                {
                    // The returned handle is kept so onDestroy can cancel a search that has not
                    // finished.
                    searchTask = AntPlusPlugin.create(activity, HrCollectorService.this, new PluginSearch.SearchListener()
                    {
                        @Override
                        public void onSearchResult(PluginSearch pcc, ResultCode result, ChannelState state)
                        {
                            handleSearchResult((AntPlusPlugin) pcc, result, state);
                        }

                        public void handleSearchResult(AntPlusPlugin plugin, ResultCode result,
                                                       ChannelState state)
                        {
                            if (result == ResultCode.SUCCESS)
                            {
                                showForegroundNotification(activity);

                                CollectorSession.this.plugin = plugin;

                                Toast.makeText(activity,
                                        "Connected to " + CollectorSession.this.plugin.getName(), Toast.LENGTH_SHORT)
                                        .show();

                                CollectorSession.this.plugin.addDataListener(new AntPlusPlugin.PluginDataListener()
                                {
                                    @Override
                                    public void onData(long estTimestamp, EnumSet eventFlags, int computedHeartRate, long heartBeatCount,
                                                       BigDecimal heartBeatEventTime, AntPlusPlugin.DataFlag dataState)
                                    {
                                        // Unrecognized data is only logged, and at most once; the
                                        // reading still falls through to recordSample below.
                                        if (dataState == AntPlusPlugin.DataFlag.UNRECOGNIZED)
                                        {
                                            if(!unrecognizedWarned)
                                            {
                                                Log.w("HrCollectorService", "Unrecognized data received, may need to update plugins");
                                                unrecognizedWarned = true;
                                            }
                                        }
                                        else
                                        {
                                            if (dataState == AntPlusPlugin.DataFlag.ZERO_DETECTED)
                                            {
                                                if (!zeroDetected && listener != null)
                                                {
                                                    listener.onZeroDetected();
                                                    zeroDetected = true;
                                                }
                                            }
                                            else if (dataState == AntPlusPlugin.DataFlag.LIVE_DATA
                                                    && zeroDetected && listener != null)
                                            {
                                                listener.onLiveData();
                                                zeroDetected = false;
                                            }
                                        }
                                        // Every reading is recorded whatever its flag, zero and
                                        // unrecognized ones included.
                                        recordSample(computedHeartRate, startTime);
                                    }
                                });

                                CollectorSession.this.state = state;

                                if (listener != null)
                                {
                                    listener.onStateChanged(state);
                                }
                            }
                            else
                            {
                                // On failure the session is dropped after the error is reported,
                                // so a later attachSession starts a new search.
                                CollectorSession.this.state = ChannelState.DEAD;

                                if (listener != null)
                                {
                                    listener.onError(result);
                                }

                                session = null;
                            }
                        }
                    }, new PluginSearch.SearchErrorListener()
                    {
                        @Override
                        public void onStateChanged(ChannelState state)
                        {
                            // Later channel states from the plugin update the stored state and
                            // reach the current listener.
                            CollectorSession.this.state = state;

                            if (listener != null)
                            {
                                listener.onStateChanged(state);
                            }
                        }
                    });
                    break;
                }
            }
        }

        /**
         * Notification channels exist only from API 26, so older versions return early and post
         * without one.
         */
        private void createChannel(String channelId, String channelName)
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                return;
            }

            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        /**
         * The content intent reopens HrGrapherActivity; CLEAR_TOP with SINGLE_TOP brings an
         * existing instance to the front instead of stacking a new one.
         */
        private void showForegroundNotification(Activity activity)
        {
            final String channelId = "com.dsi.ant.antplus.grapher.heartrate";
            final String name = "Heart Rate Grapher Service";
            createChannel(channelId, name);
            Intent notificationIntent = new Intent(HrCollectorService.this, HrGrapherActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(HrCollectorService.this, 0,
                    notificationIntent, 0);
            notification = new NotificationCompat.Builder(HrCollectorService.this, channelId)
                    .setContentTitle("Heart Rate Grapher")
                    .setContentText("Collecting heart rate data")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.hrgrapher_icon)
                    .build();

            startForeground(notificationId, notification);
        }

        /**
         * Replaces the listener (null detaches it) and returns the sample count. The state replay
         * is posted to the main thread and reads the listener only when it runs, so a listener
         * detached before then receives nothing.
         */
        double addListener(SampleListener listener)
        {
            this.listener = listener;

            new Handler(getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (CollectorSession.this.listener != null)
                    {
                        CollectorSession.this.listener.onStateChanged(state);
                    }
                }
            });
            return samples.size();
        }

        /**
         * Only a successful search sets plugin, so a session that never connected has nothing to
         * close.
         */
        void release()
        {
            if (plugin != null)
            {
                plugin.close();
            }
        }
    }

    public class LocalBinder extends Binder
    {
        /**
         * The first call builds the session and returns null because it has no samples yet. Later
         * calls copy the samples and swap the listener inside one locked block, so a sample added
         * after the copy already finds the new listener.
         */
        public ArrayList<Pair<Double, Integer>> attachSession(Activity activity, boolean hasExistingSamples, int conn_type, SampleListener listener)
        {
            if (session == null)
            {
                session = new CollectorSession(activity, hasExistingSamples, conn_type);
                session.addListener(listener);
                return null;
            }

            synchronized(session.samples)
            {
                ArrayList<Pair<Double, Integer>> existingSamples = new ArrayList<>(session.samples);
                session.addListener(listener);
                return existingSamples;
            }
        }
    }

    /**
     * Converts elapsed milliseconds to minutes, so 30000 ms gives 0.5. The listener is called
     * outside the lock so the lock is held only for the add.
     */
    void recordSample(int bpm, long startTime)
    {
        Double minutes = (SystemClock.elapsedRealtime() - startTime) / 60000.0;
        // The add takes the samples lock that attachSession copies under, since readings may
        // arrive on another thread.
        synchronized (session.samples)
        {
            session.samples.add(new Pair<>(minutes, bpm));
        }

        if (session.listener != null)
        {
            session.listener.onSample(minutes, bpm);
        }
    }

    /**
     * A new binding starts with the unrecognized-data warning allowed again.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        unrecognizedWarned = false;
        return new HrCollectorService.LocalBinder();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        fitController = new FitSessionManager(this);
        // From here on, IncomingHandler acts on messages from HrGoogleFitActivity.
        handler.setService(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling first stops a late search result from attaching a plugin after the session is
        // released.
        if (searchTask != null)
            searchTask.cancel();
        if (session != null)
        {
            session.release();
            session = null;
        }

        fitController.close();

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        if (session != null)
        {
            session.addListener(null);
        }
        // The session and its samples stay so a rebinding client gets the history; returning true
        // asks the platform to call onRebind for later binds.
        return true;
    }

    /**
     * Message codes 0 to 7 come from HrGoogleFitActivity; the service reference is set by
     * setService in onCreate.
     */
    private static class IncomingHandler extends Handler
    {
        private HrCollectorService service;

        public void setService(HrCollectorService service)
        {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if(service == null)
            {
                return;
            }

            switch (msg.what)
            {
                case 0: // register Google Fit callbacks
                    service.fitController.listener = (FitCallbacks) msg.obj;
                    break;
                case 1: // create the client
                    // Builds the client only once, so a recreated activity sending 1 again reuses
                    // the existing client.
                    if (service.fitController.fitClient == null)
                    {
                        service.fitController.buildFitClient();
                    }
                    break;
                case 2: // subscribe to the selected data source
                {
                    // Before subscribing to the chosen source, polling is paused, a multi-device
                    // search is stopped, and the other devices are released.
                    service.fitController.pausePolling();
                    if (service.fitController.isMultiDeviceSearching())
                    {
                        Log.d("HrCollectorService", "wild card search in progress, unregistering");
                        service.fitController.stopSearching();
                    }

                    DataSource selectedSource = (DataSource) msg.obj;
                    service.fitController.releaseDevices(selectedSource);
                    // A running BLE scan is stopped before the new source is subscribed.
                    if (service.fitController.isBleScanning())
                    {
                        service.fitController.stopBleScan();
                    }
                    service.fitController.registerBleListener(selectedSource);
                    break;
                }
                case 3: // connect
                    // Relies on message 1 having built fitClient; the activity sends 1 in
                    // onCreate, before its onStart sends 3.
                    if (service.fitController.fitClient.isConnected()
                            && service.fitController.fitClient.isConnecting())
                    {
                        break;
                    }
                    service.fitController.fitClient.connect();
                    break;
                case 4: // search for data sources
                    // Sent after the user enables Bluetooth.
                    service.fitController.startBleScan();
                    break;
                // Cancel, connection failure and teardown all reset the attached listener in the
                // same way, if a session still has one.
                case 5: // canceled
                case 6: // connection failed
                case 7: // teardown
                    if (service.session != null && service.session.listener != null)
                    {
                        service.session.listener.onReset();
                    }
                    break;
            }
        }
    }
}
