/*
 * Walks one survey through the survey wall. After the session starts, showSurvey opens
 * SurveyActivity for a result. Its WebView loads the offer, follows the pre_entry redirect into
 * the survey and keeps the cp_identifier as a cookie. Back on the survey asks and then abandons
 * it, and back on a server page closes the wall. The listeners hear the open and close, and the
 * abandoned offer disappears.
 */
package com.fenlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenlania.internal.Main;
import com.fenlania.internal.SessionManager;
import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.sdk.TapResearch;
import com.fenlania.stub.SurveyServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SurveyWallTest {

    @Test
    public void surveyWallEntersAbandonsAndClosesSurvey() throws Exception {
        final SurveyServer server = Stub.start();
        Stub.Recorder recorder = new Stub.Recorder();
        TapResearch.configure(Stub.TOKEN, RuntimeEnvironment.getApplication());
        Main main = Main.getTestInstance();
        // Before any session the offer list is empty, not null.
        assertEquals(Collections.emptyList(), main.getOffers());
        main.setSurveyListener(recorder);
        main.setTapEventListener(recorder);
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Stub.await(() -> SessionManager.getInstance().getAppSession().getAppsessionid() != 0);

        assertTrue(main.isSurveyAvailable());
        assertEquals(Arrays.asList("survey-1"), main.getOffers());
        Stub.await(() -> server.calls.contains("app_impressions"));
        main.showSurvey();
        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(0x4201, started.requestCode);
        ActivityController<SurveyActivity> wall = Robolectric.buildActivity(SurveyActivity.class, started.intent).setup();
        // The WebView is the first child of the first child of the content view, so this cast
        // chain breaks if the wall's layout changes.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) wall.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        String offerUrl = server.getHost() + "/pre_entry?offer=survey-1&player=1";
        // The wall appends the app session id 1 and the first entry of the "1.3.5-test,1.2.0" list
        // from Stub.start to the offer URL.
        assertEquals(offerUrl + "&asid=1&version=1.3.5-test", shadowWebView.getLastLoadedUrl());

        // The pre_entry page hands out a cp_identifier and sends the WebView to sdk_pre_entry.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, Stub.visit(shadowWebView.getLastLoadedUrl())));
        String surveyUrl = "http://localhost:" + server.getHost().replaceAll(".*:", "") + "/survey?cp_identifier=cp1";
        assertEquals(surveyUrl, shadowWebView.getLastLoadedUrl());
        assertEquals("cp_identifier=cp1", wall.get().getCookie(Uri.parse(offerUrl).getHost()));
        // A further page inside the survey is expected to make the wall send a
        // campaign_survey_urls request.
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, surveyUrl + "&page=2");
        Stub.await(() -> server.calls.contains("campaign_survey_urls"));

        // Back on the survey itself asks, then abandons it.
        wall.get().onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button abandons, after which the wall loads the abandon URL with cp1 filled
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.getHost() + "/abandon?cp_identifier=cp1", shadowWebView.getLastLoadedUrl());
        // Visiting that URL tells the stub that the offer is abandoned.
        Stub.visit(shadowWebView.getLastLoadedUrl());

        // Back on a page of the survey server closes the wall.
        wall.get().onBackPressed();
        assertTrue(wall.get().isFinishing());
        assertEquals(16898, shadowOf(wall.get()).getResultCode());
        // The survey and tap-event listeners fire in pairs: opened before tap opened, closed
        // before tap dismissed.
        assertEquals(Arrays.asList("available", "opened", "tap opened", "closed", "tap dismissed"), recorder.calls);

        // The abandoned offer is no longer there.
        Stub.await(() -> !SessionManager.getInstance().getPlayer().isHasOffer("survey-1"));
        wall.pause().stop().destroy();
        // The wall is torn down and the host resumed so that the second showSurvey runs against
        // the host activity.
        host.resume();
        main.showSurvey();
        assertEquals("There is no survey for player 1 at the moment. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        server.stop();
    }
}
