package com.fenlania.internal;

import com.fenlania.sdk.TapResearchSurveyListener;

/**
 * Class used to get a hold of the Tap Research listener.
 */
public class SurveyListenerManager {

    /**
     * Singleton instance of this class.
     */
    private static final SurveyListenerManager INSTANCE = new SurveyListenerManager();

    /**
     * The callback to the report is completed/failed.
     */
    private TapResearchSurveyListener mSurveyListener;

    /**
     * Gets the instance of this {@link SurveyListenerManager} singleton.
     * @return the instance
     */
    public static SurveyListenerManager getInstance() {
        // The instance is created when the class loads, so this never returns null.
        return INSTANCE;
    }

    /**
     * Gets the survey listener, or {@code null} if not set.
     * @return the survey listener
     */
    public TapResearchSurveyListener getSurveyListener() {
        // Callers must check for null before notifying.
        return mSurveyListener;
    }

    /**
     * Sets the survey listener, which is notified when a survey is completed/failed
     * @param surveyListener the survey listener
     */
    public void setSurveyListener(TapResearchSurveyListener surveyListener) {
        // Only one listener is held; a new call replaces the earlier one, and passing null clears
        // it.
        mSurveyListener = surveyListener;
    }
}
