/*
 * GET request to campaign_completes whose response getRewardsFromServer reads rewards from. It
 * sends the player id and user identifier at send time.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;

public class RewardDeltaRequest extends Request {

    public RewardDeltaRequest(Callback callback) {
        super("campaign_completes", callback);
        mGet = true;
        mJsonArray = true;
        mNeedsPlayer = true;
    }

    @Override
    public boolean shouldForceRemoveFromQueue() {
        // Also dropped when the player is server-to-server, so such players never send this
        // request.
        return super.shouldForceRemoveFromQueue() || SessionManager.getInstance().getPlayer().isServerToServer();
    }

    @Override
    protected void addRealtimeParameters() {
        addPlayerId();
        addUserIdentifier();
    }
}
