/*
 * Checks that with a token the stub rejects, the SDK stops after the versions request and never
 * becomes configured.
 */
package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.fenlania.internal.SessionManager;
import com.fenlania.sdk.TapResearch;
import com.fenlania.stub.SurveyServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnauthorizedTest {

    @Test
    public void wrongTokenLeavesSdkUnconfiguredAndClearsQueue() throws Exception {
        final SurveyServer server = Stub.start();
        TapResearch.configure("wrong-token", RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();

        Stub.await(() -> server.calls.contains("versions"));
        // The pause gives any later request time to arrive, so the single-entry call list shows
        // that none was made.
        Thread.sleep(3000);
        assertFalse(SessionManager.getInstance().isConfigured());
        assertEquals(Arrays.asList("versions"), server.calls);
        server.stop();
    }
}
