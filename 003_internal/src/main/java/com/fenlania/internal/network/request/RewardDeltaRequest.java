package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.response.Player;

public class RewardDeltaRequest extends Request {

    public RewardDeltaRequest(Callback callback) {
        super("campaign_completes", callback);
        mGet = true;
        mJsonArray = true;
    }

    @Override
    public boolean shouldForceRemoveFromQueue() {
        Player player = SessionManager.getInstance().getPlayer();
        return player.isServerToServer() || player.getId() == 0;
    }

    @Override
    protected void addRealtimeParameters() {
        addPlayerId();
        addUserIdentifier();
    }
}
