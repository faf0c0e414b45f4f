/*
 * Opens an app session. The trigger time and version are persisted, and player id and offer
 * details are added at send time. A non-null response payload becomes the session manager's
 * TRAppSession.
 */
package com.fenlania.internal.m;

import com.fenlania.internal.TRSessionManager;

import org.json.JSONObject;

public class TRAppSessionRequest extends TRRequest {
	
	public TRAppSessionRequest () {
		name = "Sessions";
		super.retrofitMethodName = "postAppSessions";
		super.relativeURL = "app_sessions";
	}
	
	/*----------------------------------*/
	//Cross-Platform Parameters Builders//
	/*--------------------------------*/
	public void buildPersistedPayload () {
		addTriggeredAt();
		addVersion();
	}
	
	public void addRealtimeParameters () {
		addPlayerID();
		addOfferReason();
		addReasonComment();
	}
	
	public boolean shouldForceRemoveFromQueue () {
		// This uses the same queue rule as impressions: with no device_player_id in the payload
		// and the player id still 0, the request has no player to belong to and is removed.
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
		
		TRAppSession session = new TRAppSession(responsePayload);
		TRSessionManager.getInstance().setAppSession(session);
	}
}
