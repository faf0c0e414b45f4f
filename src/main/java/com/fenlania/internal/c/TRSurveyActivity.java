/*
 * Hosts the survey flow in a full-screen WebView. onCreate loads the player's offer URL with the
 * app session ID and a version appended, and a WebViewClient watches every navigation. Pre-entry
 * links on the survey host are unwrapped into their entry_url, and their cp_identifier is kept in
 * a field and a cookie; while that identifier is set, each off-host navigation is reported through
 * the network manager. The progress dialog is shown before loads and hidden by resetViewForDomain
 * when pages finish. Back presses close the activity on the survey host; elsewhere they ask before
 * loading the abandon URL.
 */
package com.fenlania.internal.c;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenlania.internal.TRNetworkManager;
import com.fenlania.internal.TRSessionManager;
import com.fenlania.internal.TRSurveyListenerManager;
import com.fenlania.internal.m.TRPlayer;
import com.fenlania.internal.m.TRSurveyURLRequest;
import com.fenlania.internal.util.DevelopmentConfigUtil;
import com.fenlania.sdk.TapResearchSurveyListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TRSurveyActivity extends AppCompatActivity {

    /**
     * Menu.FIRST is the ID of the only item this activity adds, so onOptionsItemSelected treats
     * every other ID, such as the up arrow, as a back press.
     */
    private final int menuItemRefreshID = Menu.FIRST;

    private WebView webView;
    /**
     * Set when the user confirms abandoning. While it is true, resetViewForDomain keeps the
     * progress dialog up for off-host pages until the abandon redirect reaches the survey host.
     */
    private boolean abandoningSurvey;
    /**
     * Taken from a pre-entry URL's cp_identifier parameter, or later from the cookie. It is
     * cleared by the next survey-host navigation, and while it is non-null, off-host navigations
     * are reported.
     */
    private String cpIdentifier;
    private ProgressDialog progressDialog;
    private TapResearchSurveyListener surveyListener;
    private TRPlayer player;
    private ImageButton refreshButton;

    /**
     * The listener and player are read from their singletons when the activity is constructed, so
     * both must be set up before the activity starts.
     */
    public TRSurveyActivity() {
        abandoningSurvey = false;
        surveyListener = TRSurveyListenerManager.getInstance().surveyListener;
        player = TRSessionManager.getInstance().getPlayer();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The window flags and the no-title feature are set before super.onCreate because window
        // features must be requested before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("TapResearch");
        actionBar.setDisplayHomeAsUpEnabled(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.setLayoutParams(layoutParams);

        webView = new WebView(this);
        webView.setLayoutParams(layoutParams);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(true);

        // Wide viewport together with overview mode zooms the page out so it fits the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while Activity.setProgress takes 0 to
                // 10000, so 50 becomes 5000.
                setProgress(progress * 100);
            }
         });

        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("TRLogTag", "WebView Start Load: "+url);
                if(isTapResearchDomain(url)) {
                    // Example: a survey-host URL with sdk_pre_entry, cp_identifier=abc and an
                    // entry_url stores abc, sets the cookie cp_identifier=abc for that URL, and
                    // loads the decoded entry URL in its place.
                    if(url.contains("sdk_pre_entry")) {
                        Map<String, String> queryParams = queryParams(url);
                        String cpIdentifier = queryParams.get("cp_identifier");
                        TRSurveyActivity.this.cpIdentifier = cpIdentifier;

                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setCookie(url, "cp_identifier=" + cpIdentifier);

                        String surveyURLString = queryParams.get("entry_url");

                        view.loadUrl(surveyURLString);
                        return true;
                    }
                    // status_cb URLs show the dialog until the next page finishes. Any survey-host
                    // URL other than a pre-entry one clears cpIdentifier, which ends the reporting
                    // of off-host navigations.
                    if(url.contains("status_cb")) {
                        showProgressDialog(true);
                    }
                    TRSurveyActivity.this.cpIdentifier = null;
                }
                else if(TRSurveyActivity.this.cpIdentifier != null) {
                    // Each off-host navigation made while an identifier is held is queued as a
                    // request that carries both the identifier and the URL.
                    TRSurveyURLRequest request = new TRSurveyURLRequest(cpIdentifier, url);
                    TRNetworkManager.getInstance().addRequest(request);
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                Log.d("TRLogTag", "Webview failed to load: " + rerr.toString());
                // A load error hides the dialog the same way a finished page does, judged by the
                // view's current URL.
                resetViewForDomain(view.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("TRLogTag", "Webview finished loading");
                resetViewForDomain(url);
            }

        });

        baseLayout.addView(webView);

        this.setContentView(baseLayout);

            int appSessionID = TRSessionManager.getInstance().getAppSession().appSessionID;
            String offerURL = TRSessionManager.getInstance().getPlayer().offerURL;
            String getParam = String.format("&asid=%d&version=", appSessionID);
            String version = "1.2.0";
            String urlString = offerURL + getParam + version;
            webView.loadUrl(urlString);


        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies must be accepted for the pre-entry cookie to be stored and for the abandon
        // handler to read it back.
        cookieManager.setAcceptCookie(true);

        // The dialog is shown up front and is hidden once the first page finishes or fails,
        // through resetViewForDomain.
        showProgressDialog(true);
    }

    @Override
    public void onBackPressed() {
        String url = webView.getUrl();
        // On the survey host, back refreshes login and rewards, notifies the listener and
        // finishes. Off the host, a confirmation dialog decides instead.
        if(isTapResearchDomain(url)) {
            TRSessionManager.getInstance().playerLogin();
            TRSessionManager.getInstance().getRewards();

            if(surveyListener != null) {
                surveyListener.onSurveyModalClosed();
            }
            finish();
        }
        else {
            String title = player.messageForKey("abandon_alert_title");
            String message = player.messageForKey("abandon");
            String continueText = player.messageForKey("abandon_alert_continue");
            String cancelText = player.messageForKey("abandon_alert_cancel");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            // The neutral button only dismisses the dialog, so the survey stays loaded.
            builder.setNeutralButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(continueText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TRSurveyActivity activity = TRSurveyActivity.this;
                    // The flag is set before loading so that resetViewForDomain ignores off-host
                    // page finishes until the abandon redirect lands on the survey host.
                    activity.abandoningSurvey = true;
                    activity.webView.stopLoading();
                    activity.showProgressDialog(true);

                    // With no identifier held, it is recovered from the cookie for the offer URL's
                    // host. For example, "a=1; cp_identifier=abc" splits into "
                    // cp_identifier=abc", which gives abc.
                    if(activity.cpIdentifier == null) {
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookieString = cookieManager.getCookie(Uri.parse(player.offerURL).getHost());
                        if(cookieString != null) {
                            String[] cookies = cookieString.split(";");
                            for (String cookie : cookies) {
                                if(cookie.contains("cp_identifier")) {
                                    String[] cookieComponents = cookie.split("=");
                                    activity.cpIdentifier = cookieComponents[1];
                                    break;
                                }
                            }
                        }
                    }

                    String abandonURL = player.abandonURL;
                    // Decoding first turns an encoded %7BCP_IDENTIFIER%7D into {CP_IDENTIFIER}, so
                    // that the replace below can find it.
                    abandonURL = Uri.decode(abandonURL);
                    // Without a cp_identifier, abandon the survey by loading the offer url again.
                    abandonURL = activity.cpIdentifier == null ? player.offerURL : abandonURL.replace("{CP_IDENTIFIER}", activity.cpIdentifier);

                    activity.webView.loadUrl(abandonURL);
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single Reload item whose ID equals menuItemRefreshID.
        MenuItem item = menu.add(Menu.NONE, menuItemRefreshID, Menu.NONE, "Reload");
        item.setTitle("Reload");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Reload shows the dialog and reloads the page; any other item, including the home arrow,
        // is handled as a back press.
        if(itemId == menuItemRefreshID) {
            showProgressDialog(true);
            webView.reload();
        }
        else {
            onBackPressed();
        }
        return true;
    }

    /**
     * Hides the progress dialog after a page finishes or fails. During an abandon, off-host pages
     * leave it showing; the first survey-host page hides it and clears the flag.
     */
    private void resetViewForDomain(String url) {
        boolean isTapResearch = isTapResearchDomain(url);
        if(abandoningSurvey && !isTapResearch) {
            return;
        }

        showProgressDialog(false);
        if(abandoningSurvey) {
            abandoningSurvey = false;
        }
    }

    /**
     * Keeps at most one dialog: showing while one exists, or hiding while none exists, does
     * nothing, so repeated calls from several callbacks never stack dialogs.
     */
    private void showProgressDialog(boolean show) {
        if(show) {
            if(progressDialog != null) {
                return;
            }
        }
        else {
            if(progressDialog == null) {
                return;
            }
        }

        if(show) {
            progressDialog = new ProgressDialog(this);
            // A non-cancelable dialog can't be dismissed with back; only showProgressDialog(false)
            // removes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private boolean isTapResearchDomain(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (uri.getHost() == null) {
            return false;
        }
        String domain = uri.getHost().toLowerCase(Locale.US);
        if (domain.equals(Uri.parse(DevelopmentConfigUtil.getInstance().getHost()).getHost())) {
            return true;
        }
        String[] labels = domain.split("\\.");
        return labels.length >= 2 && labels[labels.length - 2].equals("tapresearch");
    }

    /**
     * Maps each distinct query parameter name to its first value, decoded by
     * Uri.getQueryParameter, so repeated keys keep only the first value; a missing key makes get
     * return null.
     */
    private Map<String, String> queryParams(String url) {
        Uri uri = Uri.parse(url);
        Set<String> paramKeySet = uri.getQueryParameterNames();
        Map<String, String> paramsHash = new HashMap<>(paramKeySet.size());

        for(String key: paramKeySet) {
            String value = uri.getQueryParameter(key);
            paramsHash.put(key, value);
        }
        return paramsHash;
    }

    View.OnClickListener refreshButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.reload();
            refreshButton.setVisibility(View.GONE);
        }
    };

}
