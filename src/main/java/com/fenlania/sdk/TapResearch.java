/*
 * Keeps one process-wide TapResearch that configure builds through Main's init and getInstance
 * hands out, so configure must run before getInstance is used.
 */
package com.fenlania.sdk;

import android.app.Application;

import com.fenlania.internal.Main;

import java.util.List;

public abstract class TapResearch {
    /**
     * Stays null until configure runs, so getInstance returns null before then.
     */
    private static TapResearch tapResearch;

    public abstract TapResearch init(String token, Application app);

    public abstract void setOnRewardListener(TapResearchOnRewardListener listener);

    public abstract void setSurveyListener(TapResearchSurveyListener listener);

    public abstract void setUniqueUserIdentifier(String userIdentifier);

    public abstract void handleRewards(List rewards);

    public abstract void showSurvey();

    public abstract boolean isSurveyAvailable();

    public static TapResearch getInstance()
    {
        return tapResearch;
    }

    public static void configure(String api_token, Application app)
    {
        // Each call replaces the stored instance with whatever init returns.
        tapResearch = Main.getInstance().init(api_token, app);
    }
}
