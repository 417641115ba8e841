/*
 * Checks timed events. Starting one records timed true and starting true, ending it by name
 * records starting false, and JSON parameters travel on a timed start.
 */
package com.melbero;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryTimedEventTest {
    @Test
    public void timedEventsStartInFlurryAndEndByName() throws Exception {
        FlurryRecord.startSession();
        FlurryWrapper flurry = FlurryWrapper.instance();

        flurry.logTimedEvent("boss_fight");
        flurry.endTimedEvent("boss_fight");
        flurry.logTimedEventWithParams("raid", "{\"floor\":2}");

        // raid is never ended, so only its starting frame is expected.
        assertEquals(new HashSet<>(Arrays.asList(
                "boss_fight true true {}",
                "boss_fight true false {}",
                "raid true true {floor=2}")), FlurryRecord.events(3));
    }
}
