/*
 * Request that posts a campaign's survey URL to campaign_survey_urls; with no callback, its
 * response is ignored.
 */
package com.fenlania.internal.network.request;

public class SurveyURLRequest extends Request {

    public SurveyURLRequest(String cpIdentifier, String surveyUrl) {
        super("campaign_survey_urls", null);
        mPayload.put("cp_identifier", cpIdentifier);
        mPayload.put("survey_url", surveyUrl);
    }
}
