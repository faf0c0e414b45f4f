/*
 * Reports a survey URL for a campaign. Unlike the other requests, it fills its payload in the
 * constructor from the two given values and turns logging off.
 */
package com.fenlania.internal.m;

public class TRSurveyURLRequest extends TRRequest {

	/*------------------------------------*/
	// Interface
	/*----------------------------------*/
	public String cpIdentifier;
	public String surveyURLString;

	/*------------------------------------*/
	// Constructor
	/*----------------------------------*/
	public TRSurveyURLRequest(String cpIdentifier, String surveyURLString) {
		name = "Track URL";
		relativeURL = "campaign_survey_urls";
		shouldLog = false; // We don't log survey TRRequests

		this.cpIdentifier = cpIdentifier;
		this.surveyURLString = surveyURLString;

		requestPayload.put("cp_identifier", this.cpIdentifier);
		requestPayload.put("survey_url", this.surveyURLString);
	}
}
