/*
 * Checks that ValueRelay keeps the last onData event and relays it, with only the value replaced,
 * when relayIfKeyMatches gets that event's key.
 */
package sensor.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

import sensor.AntPlusPlugin.DataFlag;

public class ValueRelayTest
{
    @Test
    public void relaysTheNewValueWithTheLastEventOnlyWhenTheKeyMatches()
    {
        List<Object[]> relayed = new ArrayList<>();
        // Each relayed call is stored as its six arguments in order, for assertArrayEquals.
        ValueRelay relay = new ValueRelay((key, flags, index, time, value, status) ->
                relayed.add(new Object[] {key, flags, index, time, value, status}));
        EnumSet<DataFlag> flags = EnumSet.of(DataFlag.LIVE_DATA);
        relay.onData(7, flags, 3, 1000, BigDecimal.ONE, DataFlag.LIVE_DATA);

        // Key 8 is not the stored 7, so nothing is relayed.
        relay.relayIfKeyMatches(8, EnumSet.noneOf(DataFlag.class), BigDecimal.TEN);
        assertTrue(relayed.isEmpty());

        relay.relayIfKeyMatches(7, EnumSet.noneOf(DataFlag.class), BigDecimal.TEN);
        // Key and time come back as longs, and the flags are those given to onData, not the empty
        // set just passed.
        assertArrayEquals(new Object[] {7L, flags, 3, 1000L, BigDecimal.TEN, DataFlag.LIVE_DATA}, relayed.get(0));
    }
}
