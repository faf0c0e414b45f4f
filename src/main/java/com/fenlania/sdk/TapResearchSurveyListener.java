package com.fenlania.sdk;

/**
 * The TapResearchSurveyListener interface defines the callbacks for the opening and
 * closing of the survey modal
 */
public interface TapResearchSurveyListener {
    /**
     * Called when the TapResearch survey modal opens. Use this to show your own loading views
     * or similar. Once a user exits the survey, onSurveyModalClosed() is called to
     * signal that the modal has closed.
     */
    void onSurveyModalOpened();

    /**
     * Called when the TapResearch survey modal closes, useful for removing any of your own
     * loading views that may have been activated by onSurveyModalOpened();
     */
    void onSurveyModalClosed();

    /**
     * Called when a new session finds that a survey is available for the user.
     */
    void onSurveyAvailable();

    /**
     * Called when a new session finds that no survey is available for the user.
     */
    void onSurveyNotAvailable();
}
