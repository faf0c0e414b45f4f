/*
 * Checks that a completed survey's reward reaches the host only once. Without a reward listener
 * nothing is redeemed and the reward is offered again. With a listener it is delivered through the
 * four-argument callback and the stored reward list is cleared, and a later check does not pay it
 * twice.
 */
package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.fenlania.sdk.TapResearch;
import com.fenlania.stub.SurveyServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    /**
     * Counts every request to the endpoint, repeats included, since server.calls keeps one entry
     * per request.
     */
    private static int count(SurveyServer server, String endpoint) {
        return Collections.frequency(server.calls, endpoint);
    }

    @Test
    public void completedSurveyIsRewardedOnceThroughListener() throws Exception {
        final SurveyServer server = Stub.start();
        Stub.Recorder recorder = new Stub.Recorder();
        TapResearch.configure(Stub.TOKEN, RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        final SessionManager session = SessionManager.getInstance();
        Stub.await(() -> session.getAppSession().getAppsessionid() != 0 && count(server, "campaign_completes") == 1);
        // Drives survey-1 to its end at the stub so that the next reward check finds a reward.
        Stub.completeSurvey(server, session.getPlayer().getOffer("survey-1").getOfferURL());

        // Without a listener the reward is not redeemed, and so is offered again.
        session.getRewardsFromServer();
        Stub.await(() -> count(server, "campaign_completes") == 2);
        // The fixed pause plus an idle gives a redeem request, if one were made, time to reach the
        // server before the check.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.calls.contains("redeemed_rewards"));

        TapResearch.getInstance().setOnRewardListener(recorder);
        session.getRewardsFromServer();
        Stub.await(() -> !recorder.calls.isEmpty());
        // The values trace back to the offer "survey-1:50:coins:1" given in Stub.start and the cp1
        // identifier: amount 50, transaction cp1, currency coins, payout type 1.
        assertEquals(Arrays.asList("reward 50 cp1 coins 1"), recorder.calls);
        assertNotNull(SharedPreferencesUtil.retrieveObjectForKey("TR Rewards Key", ArrayList.class));
        Stub.await(() -> SharedPreferencesUtil.retrieveObjectForKey("TR Rewards Key", ArrayList.class) == null);

        session.getRewardsFromServer();
        // The count of four is the login's campaign_completes plus the three getRewardsFromServer
        // calls.
        Stub.await(() -> count(server, "campaign_completes") == 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.calls.size());
        server.stop();
    }
}
