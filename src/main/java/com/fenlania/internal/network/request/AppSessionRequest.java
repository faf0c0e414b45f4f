/*
 * Request that opens an app session at app_sessions; it sends the player id and is dropped while
 * that id is 0.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.network.Callback;

public class AppSessionRequest extends Request {

    public AppSessionRequest(Callback callback) {
        super("app_sessions", callback);
        mNeedsPlayer = true;
    }

    @Override
    protected void addRealtimeParameters() {
        addPlayerId();
    }
}
