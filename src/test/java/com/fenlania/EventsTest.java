/*
 * Checks crash reporting across restarts. A crash on a background thread is sent to the stub
 * server as a "crash" event carrying the token and the exception text, once the SDK is configured
 * again and an activity starts. With the server stopped, a later crash is kept in shared
 * preferences behind a send-failure event, and the server's event list stays at one.
 */
package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenlania.internal.events.Event;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.fenlania.sdk.TapResearch;
import com.fenlania.stub.SurveyServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Joining makes sure the thread has died of the exception before the test goes on.
     */
    private static void crash(final String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    @SuppressWarnings("unchecked")
    private static List<Event> cachedEvents() {
        // The raw ArrayList class is passed because generic types are erased, which is why the
        // unchecked warning is suppressed.
        return SharedPreferencesUtil.retrieveObjectForKey("events_cache_key", ArrayList.class);
    }

    @Test
    public void crashIsReportedOnNextStartAndKeptWhenSendingFails() throws Exception {
        final SurveyServer server = Stub.start();
        TapResearch.configure(Stub.TOKEN, RuntimeEnvironment.getApplication());
        crash("first crash");

        // Configuring again plays the part of the next app start, when the earlier crash is
        // expected to go out.
        TapResearch.configure(Stub.TOKEN, RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        Stub.await(() -> !server.events.isEmpty());
        JSONObject event = server.events.get(0);
        assertEquals("crash", event.getString("event_name"));
        assertEquals(Stub.TOKEN, event.getString("app_id"));
        assertTrue(event.getString("content").contains("IllegalStateException: first crash"));

        // Waiting for app_sessions lets the first start's requests finish before the server is
        // stopped.
        Stub.await(() -> server.calls.contains("app_sessions"));
        server.stop();
        crash("second crash");
        TapResearch.configure(Stub.TOKEN, RuntimeEnvironment.getApplication());
        Stub.await(() -> cachedEvents() != null && cachedEvents().size() == 2);
        assertEquals(Event.SEND_FAIL_EVENT, cachedEvents().get(0).getEventName());
        assertEquals(Event.CRASH_EVENT, cachedEvents().get(1).getEventName());
        assertTrue(((String) cachedEvents().get(1).getPayload().get("content")).contains("second crash"));
        assertEquals(1, server.events.size());
    }
}
