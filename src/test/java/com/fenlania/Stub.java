package com.fenlania;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.fenlania.internal.util.DevelopmentConfigUtil;
import com.fenlania.sdk.TapEventListener;
import com.fenlania.sdk.TapResearchOnRewardListener;
import com.fenlania.sdk.TapResearchSurveyListener;
import com.fenlania.stub.SurveyServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stub survey server for a test, and waiting on the SDK's background work. */
public final class Stub {

    public static final String TOKEN = "test-token";

    public static SurveyServer start() throws Exception {
        // The versions include the one VersionRequest sends. The survey-1 offer pays 50 coins with
        // payout type 1.
        SurveyServer server = new SurveyServer(0, TOKEN, "1.3.5-test,1.2.0", "survey-1:50:coins:1");
        // Set before the SDK sends anything. UrlUtil reads it on every call.
        System.setProperty(DevelopmentConfigUtil.HOST_PROPERTY, server.getHost());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and runs main-looper tasks first, so posted callbacks happen before
        // each check.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Visits a page of the survey side as the WebView would, and returns where it redirects to. */
    public static String visit(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location header can be returned.
        connection.setInstanceFollowRedirects(false);
        int code = connection.getResponseCode();
        // Any 4xx or 5xx answer fails the test.
        if (code >= 400) {
            fail(url + " answered " + code);
        }
        return connection.getHeaderField("Location");
    }

    /** Takes the offer's survey to its end at the stub, as the WebView would; returns its cp_identifier. */
    public static String completeSurvey(SurveyServer server, String offerUrl) throws Exception {
        // The offer page redirects to a url that carries the survey's cp_identifier.
        String cpIdentifier = Uri.parse(visit(offerUrl)).getQueryParameter("cp_identifier");
        visit(server.getHost() + "/status_cb?cp_identifier=" + cpIdentifier);
        return cpIdentifier;
    }

    /** Records what the SDK tells the host's listeners. */
    public static class Recorder implements TapResearchSurveyListener, TapResearchOnRewardListener, TapEventListener {

        /**
         * Listeners may be called off the test thread, so adds must be safe from several threads.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onSurveyModalOpened() { calls.add("opened"); }
        @Override public void onSurveyModalClosed() { calls.add("closed"); }
        @Override public void onSurveyAvailable() { calls.add("available"); }
        @Override public void onSurveyNotAvailable() { calls.add("not available"); }
        @Override public void onDidReceiveReward(int quantity, String itemName) { calls.add("reward " + quantity + " " + itemName); }
        @Override public void onDidReceiveReward(int quantity, String transactionIdentifier, String currencyName, int payoutType) {
            calls.add("reward " + quantity + " " + transactionIdentifier + " " + currencyName + " " + payoutType);
        }
        @Override public void onTapEventOpened() { calls.add("tap opened"); }
        @Override public void onTapEventDismissed() { calls.add("tap dismissed"); }
    }
}
