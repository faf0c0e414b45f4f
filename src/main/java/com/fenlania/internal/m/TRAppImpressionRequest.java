/*
 * Records an app impression. The constructor sets the log name and endpoint, the trigger time is
 * persisted, and player, app session and offer fields are added at send time. A non-null response
 * payload becomes a TRAppImpression on the session manager.
 */
package com.fenlania.internal.m;

import com.fenlania.internal.TRSessionManager;

import org.json.JSONObject;

public class TRAppImpressionRequest extends TRRequest {
	
	public TRAppImpressionRequest () {
		name = "Impressions";
		super.retrofitMethodName = "postAppImpressions";
		super.relativeURL = "app_impressions";
	}
	
	/*----------------------------------*/
	//Cross-Platform Parameters Builders//
	/*--------------------------------*/
	
	public void buildPersistedPayload () {
		addTriggeredAt();
	}
	
	public void addRealtimeParameters () {
		addPlayerID();
		addAppSessionID();
		addOfferReason();
		addReasonComment();
	}
	
	public boolean shouldForceRemoveFromQueue () {
		// The request is dropped from the queue when neither the payload nor the session's current
		// player has a player id; 0 is the TRPlayer default before a login response.
		if (requestPayload.get("device_player_id") == null && TRSessionManager.getInstance().getPlayer().playerID == 0) return true;
		return false;
	}
	
	/*----------------------------*/
	//Cross-Platform Response Code//
	/*--------------------------*/
	public void handleResponseObject (JSONObject responseObject) {
		super.handleResponseObject(responseObject);
		
		if (responsePayload == null) {
			//Handle Error and Return Early
			return;
		}
		
		TRAppImpression impression = new TRAppImpression(responsePayload);
		TRSessionManager.getInstance().setAppImpression(impression);
	}
}
