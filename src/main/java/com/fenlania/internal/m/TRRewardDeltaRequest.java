/*
 * GET request for newly completed campaign rewards. It turns the response's rewards array into
 * TRReward objects, hands them to TRMain on the main thread and stores the list.
 */
package com.fenlania.internal.m;

import android.os.Handler;
import android.os.Looper;

import com.fenlania.internal.TRMain;
import com.fenlania.internal.TRSessionManager;
import com.fenlania.internal.he.TRObjectStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TRRewardDeltaRequest extends TRRequest {
	
	public TRRewardDeltaRequest () {
		name = "Rewards";
		relativeURL = "campaign_completes";
		retrofitMethodName = "getRewardDelta";
		httpType = TRRequestHTTPType.TRRequestHTTPTypeGET;
		isJSONArray = true;
	}
	
	public void addRealtimeParameters () {
		addPlayerID();
		addUserIdentifier();
	}
	
	public boolean shouldForceRemoveFromQueue () {
		TRPlayer player = TRSessionManager.getInstance().getPlayer();
		// The request is removed from the queue for any server-to-server player, whatever the
		// payload holds. Otherwise the usual missing player-id rule applies.
		if (player.serverToServer) return true;
		if (requestPayload.get("device_player_id") == null && player.playerID == 0) return true;
		return false;
	}
	
	public void handleResponseObject (JSONObject responseObject) {
		super.handleResponseObject(responseObject);
		
		if (responsePayload == null) return;
		
		JSONArray rewardArray = null;
		try {
			rewardArray = (JSONArray) responsePayload.get("rewards");
		} 
		catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		final ArrayList<TRReward> rewards = new ArrayList<TRReward>(rewardArray.length());
		
		// An entry whose get(i) throws is skipped, so three entries with one unreadable yield two
		// rewards.
		for (int i = 0; i < rewardArray.length(); i++) {
			JSONObject reward = null;
			try {
				reward = (JSONObject) rewardArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			TRReward rewardObj = new TRReward(reward);
			rewards.add(rewardObj);
		}
		
		// An empty result returns before posting or storing, so handleRewards is never given an
		// empty list.
		if (rewards.size() == 0) {
			return;
		}
		
		// handleRewards runs later on the main looper, while storing happens right away on the
		// current thread; both use the same list.
		new Handler(Looper.getMainLooper()).post(new Runnable() {	
			@Override
			public void run() {
				TRMain.getInstance().handleRewards(rewards);			
			}
		});
		
		//Store Rewards
		TRObjectStore.storeObject(rewards, "TR Rewards Key");
	}
}
