/*
 * Tests SurveyPresenter alone against a fake view, with a SessionManager player holding one offer
 * o1 whose offer and abandon URLs point at HOST. One test checks that abandoning reads
 * cp_identifier from the cookie and that a page error finishes the wall only after an abandon. The
 * other checks that a pre_entry link carrying a tid replaces the offer URL.
 */
package com.fenlania.internal.activities.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.DevelopmentConfigUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurveyPresenterTest {

    private static final String HOST = "http://127.0.0.1:9";
    private static final String OFFER_URL = HOST + "/pre_entry?offer=o1&player=1";
    /**
     * {CP_IDENTIFIER} is the placeholder that the presenter fills from the cookie, as the first
     * test shows.
     */
    private static final String ABANDON_URL = HOST + "/abandon?cp_identifier={CP_IDENTIFIER}";

    /** The survey wall as the presenter sees it. */
    private static class FakeView implements SurveyContract.View {
        /**
         * The fake keeps only what the tests check: the urls loaded, the cookie it returns and
         * whether finish was called.
         */
        final List<String> loaded = new ArrayList<>();
        String cookie;
        boolean finished;

        @Override public void initPresenter(String offerIdentifier) { }
        @Override public void showProgressDialog() { }
        @Override public void hideProgressDialog() { }
        @Override public void loadUrl(String url) { loaded.add(url); }
        @Override public String getCookie(String hostName) { return cookie; }
        @Override public void setCookie(String hostName, String value) { }
        @Override public void finish() { finished = true; }
    }

    private final FakeView view = new FakeView();
    private SurveyPresenter presenter;

    @Before
    public void setUp() throws Exception {
        System.setProperty(DevelopmentConfigUtil.HOST_PROPERTY, HOST);
        SessionManager.getInstance().init(RuntimeEnvironment.getApplication(), "token");
        JSONObject offer = new JSONObject().put("identifier", "o1").put("offer_url", OFFER_URL)
                .put("abandon_url", ABANDON_URL).put("has_offer", true);
        Player player = new Player(new JSONObject().put("id", 1).put("has_offer", true).put("server_to_server", false)
                .put("message_hash", new JSONObject()).put("offers", new org.json.JSONArray().put(offer)));
        // The player is also set on SessionManager, and the second test reads the offer URL back
        // from there.
        SessionManager.getInstance().setPlayer(player);
        presenter = new SurveyPresenter(view, player, "o1");
    }

    @Test
    public void abandonTakesCpIdentifierFromCookieAndFinishesOnError() {
        // The cookie holds two pairs, and only the cp_identifier value, cp9, is expected in the
        // abandon URL.
        view.cookie = "other=1; cp_identifier=cp9";
        presenter.handlePageError(HOST + "/abandon?cp_identifier=cp9");
        // An error on the abandon URL before any abandon does not close the wall.
        assertFalse(view.finished);

        presenter.abandonSurvey();
        assertEquals(HOST + "/abandon?cp_identifier=cp9", view.loaded.get(0));
        presenter.handlePageError(HOST + "/abandon?cp_identifier=cp9");
        assertTrue(view.finished);
    }

    @Test
    public void trackingIdOnPreEntryOfferBecomesOfferUrl() {
        String tracked = HOST + "/pre_entry?tid=t1";
        // A pre_entry link with a tid is taken over by the presenter and stored as o1's offer URL.
        assertTrue(presenter.shouldOverrideUrlLoading(tracked));
        assertEquals(tracked, SessionManager.getInstance().getPlayer().getOffer("o1").getOfferURL());
        // Both localhost on the same port and about:blank count as outside the survey server's
        // domain.
        assertFalse(presenter.isTapResearchDomain("http://localhost:9/survey"));
        assertFalse(presenter.isTapResearchDomain("about:blank"));
    }
}
