/*
 * Encrypts request parameters for the survey server and defines a serializable request type with
 * its own payload map, endpoint and queueing flags. Subclasses set their endpoint in the
 * constructor and override addRealtimeParameters. encryptedPayload calls it just before
 * encrypting, so values such as the player id are read at send time, and each add* helper puts one
 * value from TRSessionManager into requestPayload. encrypt is static and is also used by the
 * Request classes in the network package.
 */
package com.fenlania.internal.m;

import android.util.Base64;

import com.fenlania.internal.TRNetworkManager;
import com.fenlania.internal.TRSessionManager;
import com.fenlania.internal.he.TRUtility;
import com.fenlania.internal.j.AES256JNCryptor;
import com.fenlania.internal.j.CryptorException;
import com.fenlania.internal.network.CallbackObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TRRequest implements Serializable {

	private static final long serialVersionUID = 4127938457211238764L;

	/**
	 * PBKDF iteration count and password for every payload that encrypt produces; changing either
	 * changes the ciphertext of every request.
	 */
	private static final int CRYPT_INIT = 10000;
	private static final String CRYPT_PASSWORD = "YOUR_CRYPT_PASSWORD";

	public enum TRRequestHTTPType {
		TRRequestHTTPTypeGET,
		TRRequestHTTPTypePOST
	}

	/*---------*/
	//PROPERTY//
	/*-------*/
	public String name;
	public String relativeURL;
	public String retrofitMethodName;
	public TRRequestHTTPType httpType = TRRequestHTTPType.TRRequestHTTPTypePOST;
	public boolean isJSONArray = false;
	public boolean canQueue = true;
	public boolean shouldLog = true;
	/**
	 * Serialized with the request; responsePayload is transient, so only the request side survives
	 * serialization.
	 */
	public HashMap<String, Object> requestPayload = new HashMap<String, Object>();
	public transient JSONObject responsePayload;

	/*-------------*/
	//Constructors//
	/*-----------*/
	public TRRequest () {
		// The constructor calls the overridable buildPersistedPayload, so a subclass override runs
		// before that subclass's field initializers and constructor body.
		buildPersistedPayload();
	}

	/*----------------------------------*/
	//Cross-Platform Parameters Builders//
	/*--------------------------------*/
	public void buildPersistedPayload () {
	}

	public void addRealtimeParameters () {
	}

	public void addPlayerID () {
		int playerID = TRSessionManager.getInstance().getPlayer().playerID;
		// An id of 0 is left out of the payload instead of being sent.
		if (playerID != 0) requestPayload.put("device_player_id", playerID);
	}

	public void addUserIdentifier () {
		String userIdentifier = TRSessionManager.getInstance().getUserIdentifier();
		if (userIdentifier != null) requestPayload.put("user_identifier", userIdentifier);
	}

	public void addAppSessionID () {
		requestPayload.put("app_session_id", TRSessionManager.getInstance().getAppSession().appSessionID);
	}

	public void addOfferReason () {
		requestPayload.put("offer_reason", TRSessionManager.getInstance().getPlayer().offer_reason);
	}

	public void addReasonComment () {
		String comment = TRSessionManager.getInstance().getPlayer().reason_comment;
		if (comment != null) requestPayload.put("reason_comment", comment);
	}

	public void addTriggeredAt () {
		requestPayload.put("triggered_at", TRUtility.timeIntervalSince1970());
	}

	public void addVersion () {
		requestPayload.put("version", "1.2.0");
	}

	public boolean shouldForceRemoveFromQueue () {
		return false;
	}

	/*----------------------------*/
	//Cross-Platform Response Code//
	/*--------------------------*/
	public void handleResponseObject (JSONObject responseObject) {
		// isJSONArray is passed through to CallbackObject.decryptResponse along with the raw
		// response.
		responsePayload = CallbackObject.decryptResponse(responseObject, isJSONArray);
	}

	public HashMap<String, String> encryptedPayload () throws CryptorException {
		// Realtime parameters go in first and the API token last, both written into requestPayload
		// itself, so a second call overwrites the same keys with current values.
		addRealtimeParameters();
		requestPayload.put("api_token", TRNetworkManager.getInstance().apiToken);
		return encrypt(requestPayload);
	}

	/**
	 * The request parameters as the server reads them: the payload as JSON, encrypted and base64 encoded.
	 */
	public static HashMap<String, String> encrypt (Map<String, Object> payload) throws CryptorException {
		// Values must be types that JSONObject can serialize. The UTF-8 JSON is encrypted with a
		// password-derived key, and the ciphertext is base64 encoded with NO_WRAP, so no line
		// breaks end up inside the single "payload" parameter.
		byte[] json = new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8);
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("payload", Base64.encodeToString(new AES256JNCryptor(CRYPT_INIT).encryptData(json, CRYPT_PASSWORD.toCharArray()), Base64.NO_WRAP));
		return parameters;
	}
}
