package sensor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;

import search.PluginSearch;
import search.SearchHandle;

/**
 * Connection to the ANT+ heart-rate plugin. Each DATA message of the plugin service carries
 * "timestamp" (long), "heartRate" (int), "beatCount" (long), "beatTime" (a decimal string) and
 * "flag" (the DataFlag ordinal; a code this version doesn't know is UNRECOGNIZED).
 */
public class AntPlusPlugin extends PluginSearch
{
    public enum DataFlag
    {
        LIVE_DATA,
        ZERO_DETECTED,
        UNRECOGNIZED
    }

    public interface PluginDataListener
    {
        void onData(long estTimestamp, EnumSet eventFlags, int computedHeartRate, long heartBeatCount,
                    BigDecimal heartBeatEventTime, DataFlag dataState);
    }

    private final ArrayList<PluginDataListener> dataListeners = new ArrayList<>();

    private AntPlusPlugin()
    {
    }

    /**
     * Starts a search for a heart-rate sensor. The activity is the one the search belongs to; the
     * service is bound from bindToContext.
     */
    public static SearchHandle create(Activity activity, Context bindToContext, SearchListener searchListener,
                                      SearchErrorListener errorListener)
    {
        return new AntPlusPlugin().start(bindToContext, searchListener, errorListener);
    }

    public void addDataListener(PluginDataListener listener)
    {
        dataListeners.add(listener);
    }

    @Override
    protected Intent getServiceBindIntent()
    {
        return new Intent().setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".heartrate.HeartRateService"));
    }

    @Override
    protected String getPluginPrintableName()
    {
        return "ANT+ Plugin: Heart Rate";
    }

    @Override
    protected void handlePluginData(Bundle data)
    {
        int code = data.getInt("flag");
        DataFlag flag = code < DataFlag.values().length ? DataFlag.values()[code] : DataFlag.UNRECOGNIZED;
        for (PluginDataListener listener : dataListeners)
        {
            listener.onData(data.getLong("timestamp"), EnumSet.of(flag), data.getInt("heartRate"),
                    data.getLong("beatCount"), new BigDecimal(data.getString("beatTime")), flag);
        }
    }
}
