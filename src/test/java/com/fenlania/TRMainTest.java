package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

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

@RunWith(RobolectricTestRunner.class)
public class TRMainTest {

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
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        TRSurveyActivity wall = Robolectric.buildActivity(TRSurveyActivity.class, intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String offerUrl = session.getPlayer().offerURL;
        assertEquals(offerUrl + "&asid=1&version=1.2.0", shadowOf(webView).getLastLoadedUrl());

        Stub.completeSurvey(server, offerUrl);
        session.getRewards();
        Stub.await(() -> !recorder.calls.equals(Arrays.asList("opened")));
        assertEquals(Arrays.asList("opened", "reward 50 cp1"), recorder.calls);
        Stub.await(() -> server.calls.contains("redeemed_rewards") && queued().isEmpty());

        // An unknown token: the 401 clears the stored queue, so the reward check is never sent.
        TRNetworkManager network = TRNetworkManager.getInstance();
        network.apiToken = "wrong-token";
        network.pause();
        session.playerLogin();
        session.getRewards();
        assertEquals(2, queued().size());
        network.resume();
        Stub.await(() -> queued().isEmpty());
        assertEquals(2, Collections.frequency(server.calls, "campaign_completes"));
        server.stop();
    }
}
