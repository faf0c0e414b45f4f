/*
 * Request to redeemed_rewards that adds the player id and user identifier at send time and is
 * dropped while the player id is 0.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.network.Callback;

public class RewardRedeemedRequest extends Request {

    public RewardRedeemedRequest(Callback callback) {
        super("redeemed_rewards", callback);
        mNeedsPlayer = true;
    }

    @Override
    protected void addRealtimeParameters() {
        addPlayerId();
        addUserIdentifier();
    }
}
