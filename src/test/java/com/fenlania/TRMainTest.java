/*
 * Runs the same session, survey and reward flow through the TR-prefixed classes. TRMain.init
 * returns the public SDK object, TRSessionManager holds the session and player, and TRObjectStore
 * keeps pending requests under "TR Requests Key". The test also checks abandoning before a
 * cp_identifier exists, reward delivery through the two-argument callback, and that a 401 empties
 * the stored queue.
 */
package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlania.internal.TRMain;
import com.fenlania.internal.TRNetworkManager;
import com.fenlania.internal.TRSessionManager;
import com.fenlania.internal.c.TRSurveyActivity;
import com.fenlania.internal.he.TRObjectStore;
import com.fenlania.sdk.TapResearch;
import com.fenlania.stub.SurveyServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TRMainTest {

    /**
     * Returns the stored request queue, whose size tells what is still waiting to be sent.
     */
    private static List<?> queued() {
        return (List<?>) TRObjectStore.retrieveObjectForKey("TR Requests Key");
    }

    @Test
    public void sessionSurveyAndRewardThroughTRMain() throws Exception {
        final SurveyServer server = Stub.start();
        final Stub.Recorder recorder = new Stub.Recorder();
        TapResearch sdk = TRMain.getInstance().init(Stub.TOKEN, RuntimeEnvironment.getApplication());
        sdk.setOnRewardListener(recorder);
        sdk.setSurveyListener(recorder);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        final TRSessionManager session = TRSessionManager.getInstance();
        Stub.await(() -> session.getAppSession().appSessionID != 0);
        assertTrue(session.configured);
        assertEquals(1, session.getPlayer().playerID);

        assertTrue(sdk.isSurveyAvailable());
        Stub.await(() -> server.calls.contains("app_impressions"));
        sdk.showSurvey();
        // This path starts the wall with a plain startActivity, so getNextStartedActivity is used
        // rather than the for-result form.
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        TRSurveyActivity wall = Robolectric.buildActivity(TRSurveyActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String offerUrl = session.getPlayer().offerURL;
        // Here the offer URL gets 1.2.0, the second version in the list from Stub.start.
        assertEquals(offerUrl + "&asid=1&version=1.2.0", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));

        // Abandoning before any cp_identifier is known loads the offer again.
        webView.loadUrl("http://localhost/survey");
        wall.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(offerUrl, shadowOf(webView).getLastLoadedUrl());

        // The pre_entry page's cp_identifier is kept as a cookie of the survey server.
        assertTrue(client.shouldOverrideUrlLoading(webView, Stub.visit(offerUrl)));
        assertEquals("cp_identifier=cp1", CookieManager.getInstance().getCookie(Uri.parse(offerUrl).getHost()));
        // status_cb with cp1 marks the survey complete at the stub, so the next getRewards finds a
        // reward.
        Stub.visit(server.getHost() + "/status_cb?cp_identifier=cp1");
        session.getRewards();
        Stub.await(() -> !recorder.calls.equals(Arrays.asList("opened")));
        // This path calls the two-argument onDidReceiveReward, and its second value here is cp1.
        assertEquals(Arrays.asList("opened", "reward 50 cp1"), recorder.calls);
        // Redeeming is finished once the stub has seen redeemed_rewards and the queue is empty
        // again.
        Stub.await(() -> server.calls.contains("redeemed_rewards") && queued().isEmpty());

        // An unknown token: the 401 clears the stored queue, so the reward check is never sent.
        TRNetworkManager network = TRNetworkManager.getInstance();
        network.apiToken = "wrong-token";
        // Pausing keeps both new requests in the stored queue, so the count of 2 can be checked
        // before anything is sent.
        network.pause();
        session.playerLogin();
        session.getRewards();
        assertEquals(2, queued().size());
        network.resume();
        Stub.await(() -> queued().isEmpty());
        // Both campaign_completes counted here come from before the token change.
        assertEquals(2, Collections.frequency(server.calls, "campaign_completes"));
        server.stop();
    }
}
