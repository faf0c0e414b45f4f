package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;

public class AppSessionRequest extends Request {

    public AppSessionRequest(Callback callback) {
        super("app_sessions", callback);
    }

    @Override
    public boolean shouldForceRemoveFromQueue() {
        return SessionManager.getInstance().getPlayer().getId() == 0;
    }

    @Override
    protected void addRealtimeParameters() {
        addPlayerId();
    }
}
