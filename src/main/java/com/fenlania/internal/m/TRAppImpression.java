package com.fenlania.internal.m;

import org.json.JSONException;
import org.json.JSONObject;

public class TRAppImpression {
	
	/*-----------*/
	//Properties//
	/*---------*/
	public int appImpressionID; //the stored app impression id
	
	/*-------------*/
	//Constructors//
	/*-----------*/
	
	//Constructor for Store Object
	public TRAppImpression () {
		appImpressionID = 0;
	}
	
	//Constructor for JSON Representation from server
	public TRAppImpression (JSONObject obj) {
		// A missing or non-integer "id" is only logged, and appImpressionID then keeps its default
		// of 0.
		try {
			appImpressionID = obj.getInt("id");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
