package sensor.relay;

import java.math.BigDecimal;
import java.util.EnumSet;

import sensor.AntPlusPlugin;

/**
 * Data listener that keeps the last received event and forwards it with a new value
 * to the wrapped listener when the key matches.
 */
public class ValueRelay implements AntPlusPlugin.PluginDataListener
{

    /**
     * -1 marks that no event has arrived yet, so a relay before the first onData only forwards
     * when the caller's key is also -1.
     */
    private long key = -1;
    private EnumSet flagSet;
    private int sampleIndex;
    private long timestamp = -1;
    private AntPlusPlugin.DataFlag status;
    private AntPlusPlugin.PluginDataListener listener;

    public ValueRelay(AntPlusPlugin.PluginDataListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onData(long key, EnumSet flagSet, int sampleIndex, long timestamp,
                       BigDecimal value, AntPlusPlugin.DataFlag status)
    {
        // Only the metadata is cached; the incoming value is dropped because relayIfKeyMatches
        // supplies its own.
        this.key = key;
        this.flagSet = flagSet;
        this.sampleIndex = sampleIndex;
        this.timestamp = timestamp;
        this.status = status;
    }

    public void relayIfKeyMatches(long key, EnumSet flagSet, BigDecimal value)
    {
        // The flagSet argument is ignored; the cached flags from the last onData are forwarded
        // instead.
        if(key == this.key)
        {
            listener.onData(this.key, this.flagSet, this.sampleIndex, this.timestamp,
                    value, this.status);
        }
    }
}
