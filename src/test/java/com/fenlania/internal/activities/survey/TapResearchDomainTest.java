/*
 * Checks under Robolectric that SurveyPresenter.isTapResearchDomain accepts a tapresearch.com
 * subdomain URL and rejects both a look-alike host and a URL without a host.
 */
package com.fenlania.internal.activities.survey;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The survey server's domain outside the development setup (no application given to the SDK). */
@RunWith(RobolectricTestRunner.class)
public class TapResearchDomainTest {

    @Test
    public void onlyTapResearchComAndItsSubdomainsAreTrusted() {
        SurveyPresenter presenter = new SurveyPresenter(null, null, "o1");
        assertTrue(presenter.isTapResearchDomain("https://www.tapresearch.com/sdk_pre_entry?cp_identifier=cp1"));
        // search.com is also the tail of tapresearch.com, so this case catches a bare suffix match
        // on the host.
        assertFalse(presenter.isTapResearchDomain("https://search.com/sdk_pre_entry?cp_identifier=cp1"));
        assertFalse(presenter.isTapResearchDomain("about:blank"));
    }
}
