/*
 * Checks the session life cycle against the stub server. Configuring alone leaves the SDK
 * unconfigured until an activity resumes; after that the first player gets id 1 and the survey
 * listener hears "available". Setting a new user identifier logs in again as a new player, and an
 * empty identifier leaves it null.
 */
package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenlania.internal.Main;
import com.fenlania.internal.SessionManager;
import com.fenlania.sdk.TapResearch;
import com.fenlania.stub.SurveyServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void configureStartsSessionOnceActivityResumes() throws Exception {
        SurveyServer server = Stub.start();
        Stub.Recorder recorder = new Stub.Recorder();
        TapResearch.configure(Stub.TOKEN, RuntimeEnvironment.getApplication());
        TapResearch.getInstance().setSurveyListener(recorder);
        final SessionManager session = SessionManager.getInstance();
        assertTrue(!session.isConfigured());

        Robolectric.buildActivity(Activity.class).setup();
        Stub.await(() -> session.getAppSession().getAppsessionid() != 0);
        assertTrue(session.isConfigured());
        assertEquals(1, session.getPlayer().getId());
        assertEquals(Arrays.asList("available"), recorder.calls);
        // The whole start-up is exactly these four requests, in this order.
        assertEquals(Arrays.asList("versions", "device_players", "campaign_completes", "app_sessions"), server.calls);

        Main.getTestInstance().setUniqueUserIdentifier("");
        // An empty identifier is kept as null rather than as an empty string.
        assertNull(session.getUserIdentifier());
        Main.getTestInstance().setUniqueUserIdentifier("user-7");
        // Player id 2 together with a second campaign_completes shows that the new identifier
        // caused a fresh login.
        Stub.await(() -> session.getPlayer().getId() == 2 && Collections.frequency(server.calls, "campaign_completes") == 2);
        assertEquals("user-7", session.getUserIdentifier());
        server.stop();

        // A server that does not know the player answers 404: that request is dropped, the next is sent.
        final SurveyServer restarted = Stub.start();
        session.getRewardsFromServer();
        session.playerLogin(false);
        Stub.await(() -> restarted.calls.contains("device_players"));
        // The fresh stub logs both endpoints in the order they were called, so the dropped request
        // did not hold back the login behind it.
        assertEquals(Arrays.asList("campaign_completes", "device_players"), restarted.calls);
        restarted.stop();
    }
}
