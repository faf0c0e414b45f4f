/*
 * Configures the survey SDK in onCreate with the same token RunExample gives its server, then
 * registers this activity for both the reward and the survey-wall callbacks. Each callback only
 * prints what it is told. onTakeSurvey asks the SDK whether a survey is available and opens the
 * wall only when it is. RunExample builds this activity with setup(), so onCreate has run before
 * it calls onTakeSurvey.
 */
package com.fenlania.example;

import android.app.Activity;
import android.os.Bundle;

import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchOnRewardListener;
import com.fenlania.sdk.TapResearchSurveyListener;

/**
 * An example host app's activity: it configures the SDK, prints what the SDK tells it, and opens
 * the survey wall when a survey is available.
 */
public class ExampleHostActivity extends Activity implements TapResearchOnRewardListener, TapResearchSurveyListener {

    /**
     * RunExample builds its server with this same constant, so the token the SDK sends and the one
     * the server is built with always match.
     */
    public static final String API_TOKEN = "example-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TapResearch.configure(API_TOKEN, getApplication());
        // Both listeners are this instance, so every SDK callback lands in the methods below.
        TapResearch.getInstance().setOnRewardListener(this);
        TapResearch.getInstance().setSurveyListener(this);
    }

    /** What a "Take a survey" button of the host would do. */
    public void onTakeSurvey() {
        boolean available = TapResearch.getInstance().isSurveyAvailable();
        System.out.println("survey available: " + available);
        // When nothing is available, the printed false is the method's only effect.
        if (available) {
            TapResearch.getInstance().showSurvey();
        }
    }

    @Override
    public void onDidReceiveReward(int quantity, String itemName) {
        System.out.println("reward received: " + quantity + " for " + itemName);
    }

    @Override
    public void onDidReceiveReward(int quantity, String transactionIdentifier, String currencyName, int payoutType) {
        System.out.println("reward received: " + quantity + " " + currencyName + " for " + transactionIdentifier + " (payout type " + payoutType + ")");
    }

    @Override
    public void onSurveyModalOpened() {
        System.out.println("survey wall opened");
    }

    @Override
    public void onSurveyModalClosed() {
        System.out.println("survey wall closed");
    }

    @Override
    public void onSurveyAvailable() {
        System.out.println("told: a survey is available");
    }

    @Override
    public void onSurveyNotAvailable() {
        System.out.println("told: no survey is available");
    }
}
