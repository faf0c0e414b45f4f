/*
 * Checks that RestClient's addRequest and pause return at once while an earlier request hangs on a
 * server that accepts the connection but never answers. A loopback ServerSocket, reached through
 * the development host property, plays that server, and a scheduled task closes it after three
 * seconds so the hung request ends after the timing check.
 */
package com.fenlania.internal.network;

import static org.junit.Assert.assertTrue;

import com.fenlania.internal.network.request.VersionRequest;
import com.fenlania.internal.util.DevelopmentConfigUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Test
    public void queuingAndPausingDoNotWaitOnASlowServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // If the first request never connects, accept gives up after ten seconds instead of
            // hanging the test.
            server.setSoTimeout(10000);
            System.setProperty(DevelopmentConfigUtil.HOST_PROPERTY, "http://127.0.0.1:" + server.getLocalPort());
            RestClient client = RestClient.getInstance();
            client.addRequest(new VersionRequest(null));
            client.resume();

            // The request is on the network; the server answers nothing, and goes away after 3 seconds.
            final Socket slow = server.accept();
            ScheduledExecutorService closer = Executors.newSingleThreadScheduledExecutor();
            closer.schedule(() -> { slow.close(); server.close(); return null; }, 3, TimeUnit.SECONDS);
            closer.shutdown();

            long start = System.currentTimeMillis();
            client.addRequest(new VersionRequest(null));
            client.pause();
            // One second is well under the three seconds the first request stays stuck, so neither
            // call waited for it.
            assertTrue(System.currentTimeMillis() - start < 1000);
        }
    }
}
