/*
 * Checks that starting a session through the wrapper makes the SDK record a manual session start
 * that carries the key it was given, FlurryRecord.KEY.
 */
package com.melbero;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryStartSessionTest {
    @Test
    public void flurryBuiltWithTheKeyCallsBackTheWrapperWhichStartsTheSession() throws Exception {
        String recorded = FlurryRecord.startSession();

        assertTrue(recorded.contains("\"fl.apikey\":\"" + FlurryRecord.KEY + "\""));
    }
}
