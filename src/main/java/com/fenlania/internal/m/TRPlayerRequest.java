/*
 * Login request that registers the device player. It sends the user identifier and advertising ID,
 * and the response becomes the session manager's TRPlayer, whose playerID other requests check.
 */
package com.fenlania.internal.m;

import com.fenlania.internal.TRSessionManager;

import org.json.JSONObject;

public class TRPlayerRequest extends TRRequest {
	
	public TRPlayerRequest () {
		super();
		
		String userIdentifier = TRSessionManager.getInstance().getUserIdentifier();
		
		// The log name includes the user identifier when one is set, e.g. "Login abc"; otherwise
		// it is just "Login".
		name = userIdentifier == null ? "Login" : "Login " + userIdentifier;
		
		super.retrofitMethodName = "postPlayers";
		super.relativeURL = "device_players";
	}
	
	/*----------------------------------*/
	//Cross-Platform Parameters Builders//
	/*--------------------------------*/
	public void addRealtimeParameters () {
		addUserIdentifier();
		requestPayload.put("device_identifier", TRSessionManager.getInstance().getAdvertisingID());
	}
	
	public boolean shouldForceRemoveFromQueue () {
		// Without an advertising ID there is no device_identifier to send, so the request is
		// dropped rather than kept queued.
		if (TRSessionManager.getInstance().getAdvertisingID() == null) return true;
		return false;
	}
	
	/*----------------------------*/
	//Cross-Platform Response Code//
	/*--------------------------*/
	
	public void handleResponseObject (JSONObject responseObject) {
		super.handleResponseObject(responseObject);
		
		if (responsePayload == null) {
			return;
		}
		
		TRPlayer player = new TRPlayer(responsePayload);
		TRSessionManager.getInstance().setPlayer(player);
	}
}
