/*
 * Runs the example activity end to end under Robolectric. It starts the survey server, points the
 * SDK at it through a system property, builds the host activity, and waits until an app session
 * exists. It then takes a survey by fetching each URL itself with Stub.visit and handing the
 * result to the WebView client as a navigation. Closing the wall should make the SDK redeem the
 * reward, and the test waits for the server to log that call before stopping it.
 */
package com.fenlania.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenlania.Stub;
import com.fenlania.internal.SessionManager;
import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.internal.util.DevelopmentConfigUtil;
import com.fenlania.stub.SurveyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the example host app under Robolectric against the stub survey server, and plays the
 * user's part: takes the survey to its end and closes the survey wall.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        SurveyServer server = new SurveyServer(0, ExampleHostActivity.API_TOKEN, "1.3.5-test", "survey-1:50:coins:1");
        // The property is set before the activity is built, so it is already in place when
        // onCreate configures the SDK.
        System.setProperty(DevelopmentConfigUtil.HOST_PROPERTY, server.getHost());
        System.out.println("stub survey server on " + server.getHost());

        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // A nonzero app session id is the test's sign that configuration has finished.
        Stub.await(() -> SessionManager.getInstance().getAppSession().getAppsessionid() != 0);
        System.out.println("configured: " + SessionManager.getInstance().isConfigured());

        host.get().onTakeSurvey();
        // Robolectric records rather than launches the activity started for result, so the wall is
        // built here from that recorded intent.
        SurveyActivity wall = Robolectric.buildActivity(SurveyActivity.class, shadowOf(host.get()).getNextStartedActivityForResult().intent).setup().get();
        // The WebView is taken as the first child of the content view's first child, so a change
        // to the wall's layout breaks this cast.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        System.out.println("survey wall loads " + shadowWebView.getLastLoadedUrl());

        // The pre_entry page hands out the survey; at its end the survey sends the user to status_cb.
        String preEntry = Stub.visit(shadowWebView.getLastLoadedUrl());
        // This plays the redirect a real WebView would have reported after loading the pre_entry
        // page.
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, preEntry);
        System.out.println("survey entered: " + shadowWebView.getLastLoadedUrl());
        // The cp_identifier is copied from the pre_entry answer. For example, a URL ending in
        // ?cp_identifier=abc gives host/status_cb?cp_identifier=abc.
        String statusCallback = server.getHost() + "/status_cb?cp_identifier=" + Uri.parse(preEntry).getQueryParameter("cp_identifier");
        Stub.visit(statusCallback);
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, statusCallback);
        System.out.println("survey completed: " + statusCallback);

        // Closing the wall is what the test expects to trigger redemption, which it confirms from
        // the server's recorded calls.
        wall.onBackPressed();
        Stub.await(() -> server.calls.contains("redeemed_rewards"));
        server.stop();
    }
}
