package com.fenlania.internal.activities.survey;

import com.fenlania.internal.network.response.Player;

/**
 * Splits the survey screen into a view that owns the WebView and dialogs and a presenter that
 * decides what to load.
 */
public interface SurveyContract {

    /**
     * The screen hosting the survey WebView. The cookie methods take a host name, so cookies are
     * read and written per host rather than per full url.
     */
    interface View {

        /**
         * Initializes the presenter associated with this view
         *
         * @param offerIdentifier the offer identifier
         */
        void initPresenter(String offerIdentifier);

        /**
         * Shows a modal dialog and starts the progress bar animation.
         */
        void showProgressDialog();

        /**
         * Dismisses the conversion progress dialog.
         */
        void hideProgressDialog();

        /**
         * Loads the specified url in WebView
         * @param url the url
         */
        void loadUrl(String url);

        /**
         * Gets cookie for the specified host name
         * @param hostName the hostname
         * @return the cookie
         */
        String getCookie(String hostName);

        /**
         * Sets the cookie for the specified host name
         * @param hostName the host name
         * @param value the value of cook to be set
         */
        void setCookie(String hostName, String value);

        /**
         * Finishes and deletes the current view
         */
        void finish();
    }

    /**
     * getOffer and getOfferUrl take no argument, so a presenter keeps the offer identifier it was
     * set up with. shouldOverrideUrlLoading follows the WebView convention: true means the
     * presenter dealt with the url and the WebView must not load it.
     */
    interface Presenter {

        /**
         * Opened new url in web view
         * @param url the url being shown in the webview
         */
        boolean shouldOverrideUrlLoading(String url);

        /**
         * Handles the starting of loading process on web view
         * @param url the url being shown in webview
         */
        void handlePageStarted(String url);

        /**
         * Handles the result of loading given url in the webview
         * @param url the url being shown in the webview
         */
        void handlePageFinishedLoading(String url);

        /**
         * Handles the error in loading the page in webview
         * @param url the url being shown in the webview
         */
        void handlePageError(String url);

        /**
         * Gets the offer url for the given offer identified
         * @return the offer url
         */
        String getOfferUrl();

        /**
         * Checks if the url belongs to tapresearch domain
         * @param url the url being shown in the webview
         * @return {@code true} if the url belongs to tapresearch domain
         */
        boolean isTapResearchDomain(String url);

        /**
         * Tells view to start abandoning the survey
         */
        void abandonSurvey();

        /**
         * Get offer for the given offer identifier
         * @return the offer
         */
        Player.Offer getOffer();
    }
}
