/*
 * Player state returned by the login request, plus lookup of survey UI text. The JSON constructor
 * fills the fields in order. messageForKey serves server-supplied text and falls back to built-in
 * defaults only when no message_hash was parsed.
 */
package com.fenlania.internal.m;

import com.fenlania.internal.he.TRJsonHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TRPlayer {
	
	//Text Constants
	private static final String TR_DEFAULT_MESSAGE_OFFER_ENTRY = "Take a survey";
	private static final String TR_DEFAULT_MESSAGE_NO_OFFER = "Sorry! We don't have a survey for you at the moment. Please try again later.";
	private static final String TR_DEFAULT_CLOSE_BUTTON_TEXT = "Close";
	private static final String TR_DEFAULT_ABANDON_BUTTON_TEXT = "Abandon";
	private static final String TR_DEFAULT_ABANDON_ALERT_TITLE = "Abandon Survey";
	private static final String TR_DEFAULT_ABANDON_ALERT_CONTINUE = "Continue";
	private static final String TR_DEFAULT_ABANDON_ALERT_CANCEL = "Cancel";
	private static final String TR_DEFAULT_MESSAGE_ABANDON = "Once you have abandoned this survey, you won't be able to try it again. Do you want to continue?";
	
	//Properties
	public String offerURL;
	public String abandonURL;
	public int playerID;
	public boolean hasOffer;
	public boolean serverToServer;
	public int offer_reason;
	public String reason_comment;
	public Map<String,Object> messageHash;
	
	public TRPlayer () {
		hasOffer = false;
		playerID = 0;
	}
	
	public TRPlayer(JSONObject obj) {
		// Fields after the first missing or mistyped key keep Java defaults. For example, a
		// response lacking has_offer keeps the parsed URLs and playerID but leaves hasOffer,
		// serverToServer and offer_reason at false, false and 0.
		try {
			messageHash = TRJsonHelper.getMap(obj, "message_hash");
			offerURL = obj.getString("offer_url");
			abandonURL = obj.getString("abandon_url");
			playerID = obj.getInt("id");
			hasOffer = obj.getBoolean("has_offer");
			serverToServer = obj.getBoolean("server_to_server");
			offer_reason = obj.getInt("offer_reason");
			reason_comment = obj.getString("reason_comment");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//Message Hash Stuff
	public HashMap<String,String> defaultMessageHash () {
		// Builds a fresh eight-entry map on every call, so a caller that changes it doesn't affect
		// later lookups.
		HashMap<String,String> defaultMessageHash = new HashMap<String,String>();
		defaultMessageHash.put("offer_entry", TR_DEFAULT_MESSAGE_OFFER_ENTRY);
		defaultMessageHash.put("no_offer", TR_DEFAULT_MESSAGE_NO_OFFER);
		defaultMessageHash.put("close_button_text", TR_DEFAULT_CLOSE_BUTTON_TEXT);
		defaultMessageHash.put("abandon_button_text", TR_DEFAULT_ABANDON_BUTTON_TEXT);
		defaultMessageHash.put("abandon_alert_title", TR_DEFAULT_ABANDON_ALERT_TITLE);
		defaultMessageHash.put("abandon_alert_continue", TR_DEFAULT_ABANDON_ALERT_CONTINUE);
		defaultMessageHash.put("abandon_alert_cancel", TR_DEFAULT_ABANDON_ALERT_CANCEL);
		defaultMessageHash.put("abandon", TR_DEFAULT_MESSAGE_ABANDON);
		
		return defaultMessageHash;
	}
	
	public String messageForKey (String key) {
		// The fallback is all or nothing: a non-null server hash that lacks the key returns null,
		// not the default text.
		if (messageHash == null) {
			return defaultMessageHash().get(key);
		}
		return (String) messageHash.get(key);
	}
}
