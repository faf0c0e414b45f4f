/*
 * Receives the outcome of a network request: parsed JSON on success, or the failure's throwable.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.network.request.Request;

import org.json.JSONObject;

public interface Callback {

    void onCallSuccess(Request request, JSONObject response);
    void onCallFailed(Request request, Throwable throwable);
}
