/*
 * Checks that plain events and events with JSON parameters reach the SDK's recorded frames as
 * untimed events, and that fromJSON gives null for input it cannot parse.
 */
package com.melbero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryLogEventTest {
    @Test
    public void eventsReachFlurryWithTheirNameAndJsonParameters() throws Exception {
        FlurryRecord.startSession();
        FlurryWrapper flurry = FlurryWrapper.instance();

        flurry.logEvent("level_up");
        flurry.logEventWithParams("bought", "{\"item\":\"sword\",\"gold\":3}");
        // Malformed JSON is still logged as an event, only with empty parameters.
        flurry.logEventWithParams("broken", "{not json");

        // A set is used because frames are read back in no set order. The parameters print sorted
        // by key, so gold comes before item, and the values compare as decoded strings.
        assertEquals(new HashSet<>(Arrays.asList(
                "level_up false false {}",
                "bought false false {gold=3, item=sword}",
                "broken false false {}")), FlurryRecord.events(3));
    }

    @Test
    public void fromJsonGivesNullForNullEmptyOrUnparsableJson() {
        FlurryWrapper flurry = new FlurryWrapper();

        assertNull(flurry.fromJSON(null));
        assertNull(flurry.fromJSON(""));
        assertNull(flurry.fromJSON("{not json"));
    }
}
