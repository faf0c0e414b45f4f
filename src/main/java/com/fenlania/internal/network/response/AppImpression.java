/*
 * Holds an app impression id read from a server response; a missing id gives 0.
 */
package com.fenlania.internal.network.response;

import org.json.JSONObject;

public class AppImpression {

    private final int mAppImpressionId;

    public AppImpression(JSONObject json) {
        mAppImpressionId = json.optInt("id");
    }
}
