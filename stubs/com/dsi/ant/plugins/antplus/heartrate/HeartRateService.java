/*
 * Stand-in for the ANT+ heart-rate plugin service, which is a separate app on the device, and for
 * the sensor it reaches. It answers PluginSearch's messages as its driver sets the device up
 * (searchResult, deviceName) and passes on the states and heart-rate readings the driver hands it.
 * A driver registers it with the host for its component and installs its package. See README.md.
 */
package com.dsi.ant.plugins.antplus.heartrate;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.math.BigDecimal;

import search.PluginSearch;
import sensor.AntPlusPlugin;
import status.ChannelState;
import status.ResultCode;

public class HeartRateService extends Service
{
    /**
     * Driver: how a search ends (SUCCESS when the sensor is found, ADAPTER_NOT_DETECTED on a device
     * without ANT, ...) and the name of the sensor found.
     */
    public ResultCode searchResult = ResultCode.SUCCESS;
    public String deviceName = "Heart Rate Sensor";

    private Messenger client;
    private long beatCount;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == PluginSearch.MSG_SEARCH)
            {
                client = msg.replyTo;
                Message reply = Message.obtain(null, PluginSearch.MSG_RESULT, searchResult.ordinal(),
                        ChannelState.TRACKING.ordinal());
                reply.getData().putString("name", deviceName);
                send(reply);
                if (searchResult != ResultCode.SUCCESS)
                {
                    client = null;
                }
            }
            else if (msg.what == PluginSearch.MSG_CLOSE)
            {
                client = null;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    /**
     * Driver: the sensor's channel changes state.
     */
    public void sendState(ChannelState state)
    {
        send(Message.obtain(null, PluginSearch.MSG_STATE, state.ordinal(), 0));
    }

    /**
     * Driver: the sensor reports a heart rate; 0 is flagged as a zero reading, any other as live.
     */
    public void sendHeartRate(int bpm)
    {
        long now = SystemClock.elapsedRealtime();
        Message msg = Message.obtain(null, PluginSearch.MSG_DATA);
        Bundle data = msg.getData();
        data.putLong("timestamp", now);
        data.putInt("heartRate", bpm);
        data.putLong("beatCount", bpm == 0 ? beatCount : ++beatCount);
        data.putString("beatTime", BigDecimal.valueOf(now, 3).toPlainString());
        data.putInt("flag", (bpm == 0 ? AntPlusPlugin.DataFlag.ZERO_DETECTED : AntPlusPlugin.DataFlag.LIVE_DATA).ordinal());
        send(msg);
    }

    private void send(Message msg)
    {
        if (client == null) return;
        try
        {
            client.send(msg);
        }
        catch (RemoteException e)
        {
            client = null;
        }
    }
}
