/*
 * Hosts a full-screen WebView that shows one survey offer and hands every URL decision to a
 * SurveyPresenter, which calls back into this activity through the SurveyContract.View methods to
 * load pages, show or hide the loading dialog, and read or write cookies. The presenter must exist
 * before the WebView is built, because the WebView's client captures it. Each loading dialog gets
 * its own 15-second timer that hides it if the page never finishes. The back button closes the
 * activity directly on a Tap Research domain page; on any other page it asks whether to abandon
 * the survey.
 */
package com.fenlania.internal.activities.survey;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.fenlania.R;
import com.fenlania.internal.SessionManager;
import com.fenlania.internal.SurveyListenerManager;
import com.fenlania.internal.TapEventManager;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.DialogUtil;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.UrlUtil;
import com.fenlania.sdk.TapEventListener;
import com.fenlania.sdk.TapResearchSurveyListener;

import java.util.concurrent.TimeUnit;

public class SurveyActivity extends Activity implements SurveyContract.View{

    /**
     * Parameter key for offer identifier in intent to launch this activity.
     */
    private static final String PARAM_OFFER_IDENTIFIER = "com.fenlania.SurveyActivity.ItemIdentifier";

    /**
     * Interval for refreshing the progress bar based on the loading percentage.
     */
    private static final int PROGRESS_REFRESH_INTERVAL = (int) TimeUnit.SECONDS.toMillis(1);

    /**
     * The time in milliseconds for the timeout of the webview loading
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);

    /**
     * Menu item ID for the refresh option.
     */
    private final int menuItemRefreshID = Menu.FIRST;

    /**
     * The WebView used to display survey.
     */
    private WebView mWebView;

    /**
     * The progress dialog shown when opening the webview.
     */
    private Dialog mProgressDialog;

    /**
     * Flag indicating that the loading timeout timer is running.
     */
    private boolean mTimeout = false;

    /**
     * The survey listener to be notified when the survey completes/fails
     */
    private TapResearchSurveyListener mSurveyListener;

    /**
     * The presenter responsible for getting Survey URL from the server
     */
    private SurveyContract.Presenter mPresenter;

    /**
     * Constructs an intent to launch this activity with given offer identifier
     * @param context the context
     * @param offerIdentifier the offer identifier
     *
     * @return an intent to launch this activity.
     */
    public static Intent getIntent(Context context, String offerIdentifier) {
        // The identifier is stored under PARAM_OFFER_IDENTIFIER, the same key onCreate uses to
        // read it back, so the two must stay in step.
        Intent intent = new Intent(context, SurveyActivity.class);
        intent.putExtra(PARAM_OFFER_IDENTIFIER, offerIdentifier);
        return intent;
    }

    @Override
    public void initPresenter(String offerIdentifier) {
        // This runs from onCreate before initWebview, which passes mPresenter to the
        // WebViewClient; creating it later would hand the client a null presenter.
        mPresenter = new SurveyPresenter(this, offerIdentifier);
    }


    @Override
    public void showProgressDialog() {
        // Only one dialog exists at a time. A second call while one is open only logs, so no
        // second timeout timer is started.
        if (mProgressDialog == null) {
            Logger.d("Progress Dialog: Initialize");
            mProgressDialog = DialogUtil.initLoadingSpinner(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            // The timer captures this exact dialog instance, so it can later tell whether the
            // dialog is still the current one.
            startTimeoutTimer();
        } else {
            Logger.w("Progress dialog already exitsts");
        }
    }

    @Override
    public void hideProgressDialog() {
        // Dismissing can throw, for example once the window is gone, so both exception paths only
        // log.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                Logger.d("Progress Dialog: Attempting to dismiss.");
                mProgressDialog.dismiss();
            }
        } catch (IllegalArgumentException iae) {
            Logger.d("Progress Dialog: IllegalArgument " + iae.getMessage());
        }  catch (Exception e) {
            Logger.d("Progress Dialog: Exception" + e.getMessage());
        } finally {
            Logger.d("Progress Dialog: Set to null.");
            // Clearing the field in finally lets the next showProgressDialog build a fresh dialog.
            // It also makes any older timer's identity check fail, so that timer leaves the new
            // dialog alone.
            mProgressDialog = null;
        }
    }

    @Override
    public void loadUrl(String url) {
        // The URL goes through UrlUtil.getDebugUrl first. onBackPressed applies the same rewrite
        // before it checks the domain.
        url = UrlUtil.getDebugUrl(url);
        Logger.d("Loading url " + url);
        mWebView.loadUrl(url);
    }

    @Override
    public String getCookie(String host) {
        return CookieManager.getInstance().getCookie(host);
    }

    @Override
    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // If the intent has no extra, this is null and the presenter is still built with it.
        String offerIdentifier = getIntent().getStringExtra(PARAM_OFFER_IDENTIFIER);
        Logger.d("Loading offer " + offerIdentifier);
        initPresenter(offerIdentifier);
        mSurveyListener = SurveyListenerManager.getInstance().getSurveyListener();

        // Window flags and requestWindowFeature must come before any content is set, which happens
        // inside initWebview.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        // Let the sensor decide the orientation so the screen can rotate.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.getText(R.string.actionbar_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        initWebview();

        // The dialog is shown before the first load so that its timeout covers the initial page.
        showProgressDialog();
        String urlString = mPresenter.getOfferUrl();
        loadUrl(urlString);

        // Ensure cookies are accepted.
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be accepted for the presenter to find the cp_identifier cookie when a
        // survey is abandoned.
        cookieManager.setAcceptCookie(true);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        // Initialize the WebView.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);

        mWebView = new WebView(this);
        mWebView.setLayoutParams(params);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebChromeClient reports progress from 0 to 100, while the window progress range
                // runs from 0 to 10000, so 45 becomes 4500. Updates are skipped once the activity
                // is finishing.
                if (!SurveyActivity.this.isFinishing()) {
                    // Update the progress bar for this webview.
                    SurveyActivity.this.setProgress(progress * 100);
                }
            }
        });
        layout.addView(mWebView);
        setContentView(layout);

        // The client forwards page events to the presenter, and the presenter drives the dialog
        // and further loads through this activity.
        mWebView.setWebViewClient(new SurveyWebViewClient(mPresenter));
    }

    /**
     * Being static, this client holds only the presenter and no implicit reference to the
     * activity.
     */
    private static class SurveyWebViewClient extends WebViewClient {

        private final SurveyContract.Presenter mPresenter;

        SurveyWebViewClient(SurveyContract.Presenter presenter) {
            mPresenter = presenter;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("WebView ShouldOverride: " + url);
            // SurveyPresenter always returns true here and loads the URL itself through loadUrl,
            // so the WebView never follows a link on its own.
            return mPresenter.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mPresenter.handlePageStarted(url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // An HTTP error is treated like a finished load so the dialog can still be hidden. The
            // URL passed on is the WebView's current URL, not the failed request's URL.
            mPresenter.handlePageFinishedLoading(view.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The presenter acts on this only while abandoning and only when the current URL is
            // the abandon URL; then it finishes the activity.
            mPresenter.handlePageError(view.getUrl());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mPresenter.handlePageFinishedLoading(view.getUrl());
        }
    }

    @Override
    public void onBackPressed() {

        String url = UrlUtil.getDebugUrl(mWebView.getUrl());

        // Always allow the back button if completing the survey itself.
        if (mPresenter.isTapResearchDomain(url)) {

            SessionManager.getInstance().playerLogin(false);
            SessionManager.getInstance().getRewardsFromServer();

            if (mSurveyListener != null) {
                mSurveyListener.onSurveyModalClosed();
            }
            TapEventListener tapEventListener = TapEventManager.INSTANCE.getTapEventListener();
            if (tapEventListener != null) {
                tapEventListener.onTapEventDismissed();
            }
            setResult(16898);
            finish();
        } else {
            // Every dialog text comes from the offer's message map. The neutral button only closes
            // the dialog. The negative button calls abandonSurvey, which shows the loading dialog
            // and loads the abandon URL.
            Player.Offer offer = mPresenter.getOffer();
            final String title = offer.getMessageForKey("abandon_alert_title");
            final String message = offer.getMessageForKey("abandon");
            final String continueText = offer.getMessageForKey("abandon_alert_continue");
            final String cancelText = offer.getMessageForKey("abandon_alert_cancel");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNeutralButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(continueText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mPresenter.abandonSurvey();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This single Reload item is the only one whose ID the activity checks.
        MenuItem menuItem = menu.add(Menu.NONE, menuItemRefreshID, Menu.NONE, this.getText(R.string.reload));
        menuItem.setTitle(this.getText(R.string.reload));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every other item, including the home-as-up arrow enabled in onCreate, goes through the
        // same back-button logic.
        if (item.getItemId() == menuItemRefreshID)  {
            showProgressDialog();
            // The reload can be covered by a new timeout only if no dialog is open; otherwise
            // showProgressDialog just logs.
            mWebView.reload();
        } else {
            onBackPressed();
        }
        return true;
    }

    /**
     * A background thread sleeps for TIMEOUT and then posts its check to the UI thread, which owns
     * the dialog. For example, dialog A opens at 0 s and is hidden at 3 s, then dialog B opens at
     * 5 s. A's check at 15 s sees that B is now current and does nothing, and B's own timer fires
     * at 20 s.
     */
    private void startTimeoutTimer() {
        mTimeout = true;
        final Dialog dialog = mProgressDialog;
        new Thread(new Runnable(){
            public void run(){
                try {
                    // If the sleep is interrupted, the exception is logged and the check runs at
                    // once.
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException e) {
                    Logger.e("Interrupted Exception", e);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the dialog this timer was started for times out.
                        if (mTimeout && dialog == mProgressDialog) {
                            mTimeout = false;

                            Logger.d("Webview Timed out");
                            hideProgressDialog();
                        }
                    }
                });
            }
        }).start();
    }
}
