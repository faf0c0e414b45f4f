package com.fenlania.internal.activities.survey;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fenlania.BuildConfig;
import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.request.SurveyURLRequest;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.DevelopmentConfigUtil;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

/**
 * Works on its own copy of the session player, so offer URL changes stay local until pushed back
 * with setPlayer.
 */
public class SurveyPresenter implements SurveyContract.Presenter {

    private final SurveyContract.View mView;

    private String mOfferIdentifier;

    private Player mPlayer;

    private String mCpIdentifier;

    private boolean mAbandoningSurvey = false;

    /**
     * Starts true so the first finished page before any override is handled normally.
     */
    private boolean mLoadingFinished = true;

    private boolean mRedirect = false;

    public SurveyPresenter(SurveyContract.View view, String offerIdentifier) {
        mView = view;
        Player player = SessionManager.getInstance().getPlayer();
        mOfferIdentifier = offerIdentifier;
        try {
            // If cloning is refused, the session's own instance is used and edits to it affect the
            // session directly.
            mPlayer = (Player) player.clone();
        } catch (CloneNotSupportedException e) {
            mPlayer = player;
        }
    }

    public SurveyPresenter(SurveyContract.View view, Player player, String offerIdentifier) {
        this.mView = view;
        // The given player is used as is, without cloning.
        this.mPlayer = player;
        mOfferIdentifier = offerIdentifier;
    }

    @Override
    public void handlePageError(String url) {
        // If there is an error abandoning the page
        // then dismiss the webview to avoid a weird looking state.
        if (mAbandoningSurvey && url.equals(getAbandonUrl())) {
            mView.finish();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        Logger.d("WebView ShouldOverride: " + url);
        Logger.d("cpid is - " + mCpIdentifier);

        // If the URL belongs to Tap Research, then handle some special redirection cases.
        if (!TextUtils.isEmpty(url) && isTapResearchDomain(url)) {

            // Initialize the cp_identifier for the survey so
            // that we can send the proper abandon URL string.
            if (url.contains("sdk_pre_entry")) {
                // Captures cp_identifier and jumps straight to entry_url; the pre-entry page
                // itself is never shown.
                initPreSdk(url);
                return true;
            }

            // Handle the tracking ID returned by the server by storing the new offer url.
            if (url.contains("?tid=")) {
                Player.Offer offer = mPlayer.getOffer(mOfferIdentifier);

                // Only make changes if this is the pre_entry portion of the offer.
                if(offer.getOfferURL().contains("/pre_entry?")) {
                    offer.setOfferUrl(url);
                    // Saved to the session so getOfferUrl, which reads the session player, returns
                    // the tracked URL from now on.
                    SessionManager.getInstance().setPlayer(mPlayer);
                }
            }
            // Any other Tap Research page ends reporting of external URLs for this cp_identifier.
            mCpIdentifier = null;
        } else {
            // Report the external URL for the current CP identifier.
            if (mCpIdentifier != null) {
                SurveyURLRequest request = new SurveyURLRequest(mCpIdentifier, url);
                RestClient.getInstance().addRequest(request);
            }
        }

        // Dismiss old redirects and animate the next redirect.
        if (!mLoadingFinished) {
            // There is some sort of race condition with the redirects where
            // the page is finished loading, however still not done redirecting.
            // This will ensure the progress bar is reset when it's done redirecting.
            Logger.d("Webview Should Override - redirect true");
            // The finish event of the interrupted load is swallowed once in
            // handlePageFinishedLoading.
            mRedirect = true;
        }
        mView.loadUrl(url);
        mLoadingFinished = false;
        return true;
    }

    @Override
    public void handlePageStarted(String url) {
        mLoadingFinished = false;
        //SHOW LOADING IF IT ISNT ALREADY VISIBLE
        if (isTapResearchDomain(url) && url.contains("status_cb")) {
            // showProgressDialog is a no-op when a dialog is already showing.
            mView.showProgressDialog();
        }
        Logger.d("Webview started loading: " + url);
    }

    @Override
    public String getOfferUrl() {

        int appSessionID = SessionManager.getInstance().getAppSession().getAppsessionid();
        String offerUrl = SessionManager.getInstance().getPlayer().getOffer(mOfferIdentifier).getOfferURL();

        // Appended with "&", so the offer URL must already have a query string, e.g. "...?a=1"
        // becomes "...?a=1&asid=42&version=1.3.5-test".
        offerUrl += String.format(Locale.getDefault(), "&asid=%d&version=%s", appSessionID, "1.3.5-test");
        Logger.d(String.format("OfferUrl - %s",offerUrl));
        return offerUrl;
    }

    @Override
    public boolean isTapResearchDomain( @Nullable String url) {
        try
        {
            // Null, empty or malformed strings are never treated as Tap Research.
            if(url == null || url.length() <= 0)
                return false;

            url  = UrlUtil.getDebugUrl(url);
            String domain = URI.create(url).getHost();

            // For debugging purposes.
            if (BuildConfig.DEBUG && SessionManager.getInstance().getMainApplication() != null) {
                return (domain != null) && domain.equals(URI.create(DevelopmentConfigUtil.getInstance().getHost()).getHost());
            } else {
                return (domain != null) && (domain.equals("tapresearch.com") || domain.endsWith(".tapresearch.com"));
            }
        }
        catch (IllegalArgumentException ex)
        {
            Logger.e("A non url string ", ex);
            return false;
        }
    }

    @Override
    public void abandonSurvey() {

        // Set before loading so resetViewForDomain ignores finishes of non-Tap Research pages
        // until the abandon lands.
        mAbandoningSurvey = true;
        mView.showProgressDialog();

        // Get the cp_identifier Cookie to provide it on abandon
        if (mCpIdentifier == null) {
            String host = URI.create(mPlayer.getOffer(mOfferIdentifier).getOfferURL()).getHost();
            String cookieString = mView.getCookie(host);

            if (cookieString != null) {
                String[] cookies, cookieComponents;
                cookies = cookieString.split(";");
                for (String cookie : cookies) {
                    // With "sid=1; cp_identifier=abc" the second part is " cp_identifier=abc",
                    // which splits on "=" into the value "abc".
                    if (cookie.contains("cp_identifier")) {
                        cookieComponents = cookie.split("=");
                        mCpIdentifier = cookieComponents[1];
                        break;
                    }
                }
            }
        }
        // Load the abandon url
        mView.loadUrl(getAbandonUrl());
    }

    @Override
    public Player.Offer getOffer() {
        return mPlayer.getOffer(mOfferIdentifier);
    }

    /**
     * Initializes SDK required data as retrieved from server url
     * @param url sdk url from pre-entry to initialize app and load survey
     */
    private void initPreSdk(String url) {
        Map<String, String> queryParams = UrlUtil.getQueryParams(url);

        mCpIdentifier = queryParams.get("cp_identifier");
        // Stored as a cookie so abandonSurvey can read it back when mCpIdentifier has been
        // cleared.
        mView.setCookie(URI.create(url).getHost(), "cp_identifier=" + mCpIdentifier);

        String surveyURLString = queryParams.get("entry_url");
        mView.loadUrl(surveyURLString);
    }

    /**
     * Get the correct URL for abandoning this offer, to be used.
     *
     * @return the abandon URL to post to or get redirected.
     */
    private String getAbandonUrl() {

        String urlString;
        try {
            String abandonUrl = mPlayer.getOffer(mOfferIdentifier).getAbandonurl();
            // The stored abandon URL is percent-encoded, so "%7BCP_IDENTIFIER%7D" decodes to the
            // "{CP_IDENTIFIER}" placeholder replaced below.
            urlString = abandonUrl == null ? null : URLDecoder.decode(abandonUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On this path the raw abandon URL is returned undecoded and without the cp_identifier
            // substituted.
            return mPlayer.getOffer(mOfferIdentifier).getAbandonurl();
        }

        // Without an abandon URL or a cp_identifier, the offer URL is reloaded instead.
        if (urlString == null || mCpIdentifier == null) {
            urlString = getOfferUrl();
        } else {
            // Try to replace the cp_identifier, if one exists.
            // If that fails, simply abandon the survey by loading the offer url again.
            try {
                urlString = urlString.replace("{CP_IDENTIFIER}", mCpIdentifier);
            } catch (Exception e) {
                urlString = getOfferUrl();
            }
        }
        return urlString;
    }

    /**
     * Called to reset the view state based on the url loaded.
     * @param newUrl the url
     */
    private void resetViewForDomain(String newUrl) {
        boolean isTrNewUrl = isTapResearchDomain(newUrl);

        // While abandoning, ignore pages that are not on the Tap Research domain.
        if (mAbandoningSurvey && !isTrNewUrl) {
            return;
        }

        // Once a Tap Research page has finished loading, the abandon is done.
        if (mAbandoningSurvey) {
            // Back on a Tap Research page after an abandon, the flag is cleared so later pages are
            // handled normally.
            mAbandoningSurvey = false;
        }

        mView.hideProgressDialog();
    }

    @Override
    public void handlePageFinishedLoading(String url) {

        // Keep track of redirects happening.
        if (!mRedirect) {
            mLoadingFinished = true;
        }

        if (mLoadingFinished && !mRedirect) {
            Logger.d("Webview Finished loading: " + url);
            resetViewForDomain(url);
        } else {
            Logger.d("Webview Finished loading: " + url);
            mRedirect = false;
        }
    }
}
