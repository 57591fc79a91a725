/*
 * A screen, started by HrCollectorService, that handles the user-facing steps of the fitness
 * connection and reports each step back as a numbered message. onCreate reads the service's
 * Messenger, registers the callbacks (0) and asks for the client (1); onStart asks to connect (3).
 * The callbacks start the Bluetooth-enable and sign-in screens, whose results come back through
 * onActivityResult as messages 3, 4 or 6. Found sources fill a list, and tapping one sends it as
 * message 2 and closes the screen. The back key sends 5, and cancelling the error dialog sends 7.
 */
package com.dsi.ant.antplus.grapher.heartrate;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;

import java.util.ArrayList;

public class HrGoogleFitActivity extends Activity
{
    /**
     * True while a sign-in resolution screen is open; it is saved across recreation so a recreated
     * activity does not start a second one.
     */
    private boolean authPending = false;
    /**
     * Only listed sources are added, so a row's position is the index of its source here.
     */
    ArrayList<DataSource> foundSources;
    ArrayAdapter deviceAdapter;
    Messenger replyMessenger;

    /**
     * Must run before the callbacks are registered in onCreate, since onDataSourceFound writes to
     * foundSources and deviceAdapter.
     */
    private void setupView()
    {
        setContentView(R.layout.activity_async_scan);

        foundSources = new ArrayList<>();
        deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                android.R.id.text1);

        ListView listView = (ListView) findViewById(R.id.listView_FoundDevices);
        listView.setAdapter(deviceAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // subscribe to the selected source
                sendToService(2,
                        foundSources.get(position));
                finish();
            }
        });
    }

    /**
     * If the service cannot be reached, the error is logged and the screen closes rather than
     * waiting.
     */
    private void sendToService(int what, Object obj)
    {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        try
        {
            replyMessenger.send(msg);
        }
        catch (RemoteException e)
        {
            Log.e("HrGoogleFitActivity", "Error: " + e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Any result other than RESULT_OK counts as a failed connection and closes the screen;
            // authPending is cleared in both cases.
            case REQUEST_RESOLVE_AUTH:
            {
                authPending = false;
                if (resultCode == RESULT_OK)
                {
                    // connect
                    sendToService(3, null);
                }
                else
                {
                    // connection failed
                    sendToService(6, null);
                    finish();
                }
                break;
            }
            // Only RESULT_OK starts the source search; a refusal sends nothing and leaves the
            // screen open.
            case REQUEST_ENABLE_BT:
            {
                if (resultCode == RESULT_OK)
                {
                    // search for data sources
                    sendToService(4, null);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The key must match the one HrCollectorService puts in the intent, or replyMessenger is
        // null.
        replyMessenger = (Messenger) intent.getParcelableExtra("com.dsi.ant.antplus.grapher.heartrate.hrCollectorService");

        setupView();

        if (savedInstanceState != null)
            authPending = savedInstanceState.getBoolean(AUTH_PENDING);

        // register callbacks, then create the client
        sendToService(0, callbacks);
        // The callbacks are registered and the client built here, both before the connect request
        // that onStart sends.
        sendToService(1, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // After the cancel message, the default handling still runs, so the back key also leaves
        // the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // canceled
            sendToService(5, null);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AUTH_PENDING, authPending);
    }

    private HrCollectorService.FitCallbacks callbacks = new HrCollectorService.FitCallbacks()
    {
        @Override
        public void onEnableRequired(Status status, int requestCode)
        {
            // onActivityResult acts on the result only when requestCode equals REQUEST_ENABLE_BT.
            Log.d("HrGoogleFitActivity", "startResolutionForResult()");
            // Bluetooth not enabled.
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onAuthResolutionRequired(ConnectionResult result, int requestCode)
        {
            Log.d("HrGoogleFitActivity", "startAuthResolutionForResult()");
            // Starts at most one auth resolution until onActivityResult clears the flag, or the
            // resolution fails to start.
            if (!authPending)
            {
                try
                {
                    Log.i("HrGoogleFitActivity", "Attempting to resolve failed connection");
                    authPending = true;
                    result.startResolutionForResult(HrGoogleFitActivity.this, requestCode);
                }
                catch (IntentSender.SendIntentException e)
                {
                    Log.e("HrGoogleFitActivity", "Exception while starting resolution activity", e);
                    authPending = false;
                }
            }
        }

        @Override
        public void onDataSourceFound(DataSource dataSource)
        {
            for (DataSource source : foundSources)
            {
                // Duplicate sources, judged by their name, are ignored.
                if (source.getName().equals(dataSource.getName())) return;
            }

            // Generic ANT+ sources get no row in the list, so they stay out of foundSources too,
            // which keeps each row's position the index of its source.
            if(!dataSource.getName().startsWith("Generic ANT+ Sensor"))
            {
                foundSources.add(dataSource);
            }
            // The adapter is updated on the UI thread; it is refreshed even when no row was added.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!dataSource.getName().startsWith("Generic ANT+ Sensor"))
                    {
                        deviceAdapter.add(dataSource.getName());
                    }
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
            // Request code 0 matches no case in onActivityResult, so only cancelling the dialog
            // has an effect: teardown, then the screen closes.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0,
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlgInterface)
                        {
                            // teardown
                            sendToService(7, null);
                            finish();
                        }
                    }).show();
        }

        // Gives the anonymous callbacks a reference to the enclosing activity.
        public Activity getActivity()
        {
            return HrGoogleFitActivity.this;
        }
    };

    @Override
    protected void onStart()
    {
        // Runs on every start, including after returning from a resolution screen.
        super.onStart();
        // connect
        sendToService(3, null);
    }

    private static final String AUTH_PENDING = "auth_state_pending";
    static final int REQUEST_RESOLVE_AUTH = 1000;
    static final int REQUEST_ENABLE_BT = 1001;
}
