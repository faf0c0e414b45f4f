/*
 * Wraps one finished HttpRequest for its TRRequest, copying the parsed body, headers, status code
 * and success flag when it is constructed.
 */
package com.fenlania.internal.m;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TRCallback {
	
	/*---------*/
	//PROPERTY//
	/*-------*/
	public TRRequest originalRequest;
	public JSONObject responseObject;
	public Map<String,List<String>> headers;
	public int statusCode;
	public boolean isSuccess;
	
	/*-------------*/
	//Constructors//
	/*-----------*/
	
	//Basic Constructor
	public TRCallback (TRRequest request, HttpRequest requestResponse) {
		originalRequest = request;
		// A body that is not a JSON object leaves responseObject null, but headers and status are
		// still copied; isSuccess comes from ok(), which is true only for status 200.
		try {
			responseObject = new JSONObject(requestResponse.body());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		headers = requestResponse.headers();
		statusCode = requestResponse.code();
		isSuccess = requestResponse.ok();
	}
}
