/*
 * Holds the app session id from the server. The no-argument form and a response without an id both
 * give 0, which requests then send.
 */
package com.fenlania.internal.network.response;

import org.json.JSONObject;

public class AppSession {

    private final int mAppsessionid;

    public AppSession() {
        mAppsessionid = 0;
    }

    public AppSession(JSONObject json) {
        mAppsessionid = json.optInt("id");
    }

    public int getAppsessionid() {
        return mAppsessionid;
    }
}
