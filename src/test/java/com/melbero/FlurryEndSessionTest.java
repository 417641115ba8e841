/*
 * Checks that ending the session through the wrapper, while the Unity activity is still resumed,
 * makes the SDK record a SESSION_END frame.
 */
package com.melbero;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlurryEndSessionTest {
    @Test
    public void onEndSessionEndsTheSessionWhileUnityStillRuns() throws Exception {
        FlurryRecord.startSession();

        FlurryWrapper.instance().onEndSession();

        // If the frame never appears, waitFor throws after about 20 s and the test fails.
        FlurryRecord.waitFor("\"fl.session.event\":\"SESSION_END\"");
    }
}
