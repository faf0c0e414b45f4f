/*
 * Holds the single survey listener that TRMain's setter writes and showSurvey reads to report that
 * the survey modal opened.
 */
package com.fenlania.internal;

import com.fenlania.sdk.TapResearchSurveyListener;

public class TRSurveyListenerManager {

  private static TRSurveyListenerManager sharedManager = new TRSurveyListenerManager();

  public static TRSurveyListenerManager getInstance() {
    return TRSurveyListenerManager.sharedManager;
  }

  public TapResearchSurveyListener surveyListener;
}
