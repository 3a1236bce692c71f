/*
 * Checks that AgentUsmStats counters wrap like Counter32 on both set and add. It also checks that
 * each change fires exactly one property-change event carrying the old and new values, while
 * setting the current value fires none. All events are compared as one ordered list at the end, so
 * their order matters as well.
 */
package com.fenbetix.protocol.snmp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The USM statistics counters: Counter32 rules (RFC 2578: after 4294967295 the count starts again
 * from 0) and the change events.
 */
public class AgentUsmStatsTest {

    @Test
    public void countersSetAddWrapAndReportChanges() {
        AgentUsmStats stats = new AgentUsmStats();
        List<String> events = new ArrayList<String>();
        // Each event is recorded as "name old->new", so the whole sequence can be compared as
        // strings.
        stats.addPropertyChangeListener(e ->
                events.add(e.getPropertyName() + " " + e.getOldValue() + "->" + e.getNewValue()));

        stats.setUsmStatsWrongDigests(5);
        stats.addUsmStatsWrongDigests(3);
        assertEquals(8, stats.getUsmStatsWrongDigests());
        stats.setUsmStatsWrongDigests(8); // no change, no event

        stats.setUsmStatsWrongDigests(4294967295L);
        stats.addUsmStatsWrongDigests(1);
        // 4294967295 + 1 = 2^32, which wraps to 0.
        assertEquals(0, stats.getUsmStatsWrongDigests());
        stats.addUsmStatsWrongDigests(4294967295L + 3);
        // Starting from 0, adding 4294967298 gives 2^32 + 2, so the counter reads 2.
        assertEquals(2, stats.getUsmStatsWrongDigests());
        stats.setUsmStatsWrongDigests(4294967296L + 7);
        // set also reduces modulo 2^32: 4294967303 becomes 7.
        assertEquals(7, stats.getUsmStatsWrongDigests());

        stats.addUsmStatsUnknownUserNames(2);
        assertEquals(2, stats.getUsmStatsUnknownUserNames());
        assertEquals(7, stats.getUsmStatsWrongDigests());

        assertEquals(Arrays.asList(
                "usmStatsWrongDigests 0->5",
                "usmStatsWrongDigests 5->8",
                "usmStatsWrongDigests 8->4294967295",
                "usmStatsWrongDigests 4294967295->0",
                "usmStatsWrongDigests 0->2",
                "usmStatsWrongDigests 2->7",
                "usmStatsUnknownUserNames 0->2"), events);
    }
}
