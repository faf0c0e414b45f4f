package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;

public class RewardRedeemedRequest extends Request {

    public RewardRedeemedRequest(Callback callback) {
        super("redeemed_rewards", callback);
    }

    @Override
    public boolean shouldForceRemoveFromQueue() {
        return SessionManager.getInstance().getPlayer().getId() == 0;
    }

    @Override
    protected void addRealtimeParameters() {
        addPlayerId();
        addUserIdentifier();
    }
}
