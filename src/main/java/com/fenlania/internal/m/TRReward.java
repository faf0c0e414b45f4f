/*
 * Reward parsed from one reward JSON object, Serializable with a fixed serialVersionUID. A missing
 * cp_identifier stops parsing before vc_reward, leaving rewardAmount at 0.
 */
package com.fenlania.internal.m;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TRReward implements Serializable {

	private static final long serialVersionUID = 652888509848757690L;

	/*---------*/
	//PROPERTY//
	/*-------*/
	public String transactionIdentifier;
	public int rewardAmount;
	
	/*-------------*/
	//Constructors//
	/*-----------*/
	public TRReward (JSONObject jsonRepresentation) {
		try {
			transactionIdentifier =  jsonRepresentation.getString("cp_identifier");
			rewardAmount = jsonRepresentation.getInt("vc_reward");
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
