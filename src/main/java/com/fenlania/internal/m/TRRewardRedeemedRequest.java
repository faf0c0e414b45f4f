/*
 * Request that reports redeemed rewards to redeemed_rewards, adding the player id and user
 * identifier at send time.
 */
package com.fenlania.internal.m;

import com.fenlania.internal.TRSessionManager;

public class TRRewardRedeemedRequest extends TRRequest {

	public TRRewardRedeemedRequest () {
		name = "Rewards Redeemed";
		retrofitMethodName = "postRewardsRedeemed";
		relativeURL = "redeemed_rewards";
	}

	public void addRealtimeParameters () {
		addPlayerID();
		addUserIdentifier();
	}

	public boolean shouldForceRemoveFromQueue () {
		// Dropped only when the payload holds no player id and the current player's id is still 0.
		return requestPayload.get("device_player_id") == null && TRSessionManager.getInstance().getPlayer().playerID == 0;
	}
}
