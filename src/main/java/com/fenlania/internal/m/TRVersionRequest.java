/*
 * Non-queued request that sends the SDK version and reacts to the server's status. It logs whether
 * an update exists, and when support has ended it also calls removeAllRequests on the network
 * manager.
 */
package com.fenlania.internal.m;

import android.util.Log;

import com.fenlania.internal.TRNetworkManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TRVersionRequest extends TRRequest {
	
	/**
	 * The order matters because the server's status integer indexes values(): 0 is OK, 1 is update
	 * available and 2 is update required.
	 */
	public enum TRVersionStatus {
		TRVersionStatusOK, 
		TRVersionStatusUpdateAvailable, 
		TRVersionStatusUpdateNow
	}

	public TRVersionRequest () {
		super();
		name = "Versions";
		super.retrofitMethodName = "postVersions";
		super.relativeURL = "versions";
		canQueue = false;
	}
	
	/*----------------------------------*/
	//Cross-Platform Parameters Builders//
	/*--------------------------------*/
	public void addRealtimeParameters () {
		requestPayload.put("version", "1.2.0");
	}
	
	/*----------------------------*/
	//Cross-Platform Response Code//
	/*--------------------------*/
	public void handleResponseObject (JSONObject responseObject) {
		super.handleResponseObject(responseObject);
		
		if (responsePayload == null) {
			//handle error return early
			return;
		}
		
		// A missing or non-integer status returns before anything is logged.
		int status = -1;
		try {
			status = responsePayload.getInt("status");
		} 
		catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		TRVersionStatus versionStatus = TRVersionStatus.values()[status];
		String message = "";
		
		switch (versionStatus) {
		case TRVersionStatusOK : {
			message = "TapResearchSDK is up to date";
			break;
		}	
		case TRVersionStatusUpdateAvailable : {
			message = "There is a new version of the TapResearchSDK available. Please visit www.sdk-vendor.example for more information.";
			break;
		}	
		case TRVersionStatusUpdateNow : {
			message = "Your version of the TapResearchSDK is no longer supported and all features have been turned off. Please visit www.sdk-vendor.example for more information. ";
			// Only this status clears the network manager's requests.
			TRNetworkManager.getInstance().removeAllRequests();
			break;
		}	
		default : break;
		}
		
		// The required-update message is logged as an error, the other two as info.
		if (versionStatus == TRVersionStatus.TRVersionStatusUpdateNow) {
			Log.e("TRLogTag", message);
		}
		else {
			Log.i("TRLogTag", message);
		}
	}
}
