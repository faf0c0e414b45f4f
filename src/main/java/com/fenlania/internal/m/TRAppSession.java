/*
 * Holds the server id of an app session, 0 by default; a missing or non-integer "id" is printed
 * and leaves the id at 0.
 */
package com.fenlania.internal.m;

import org.json.JSONException;
import org.json.JSONObject;

public class TRAppSession {
	
	/*--------------*/
	//INSTANCE VARS//
	/*------------*/
	public int appSessionID;
	
	/*-------------*/
	//Constructors//
	/*-----------*/
	public TRAppSession () {
		appSessionID = 0;
	}
	
	public TRAppSession (JSONObject obj) {
		try {
			appSessionID = obj.getInt("id");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
