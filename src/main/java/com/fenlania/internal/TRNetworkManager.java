/*
 * Keeps a persisted first-in, first-out queue of server requests and sends them one at a time from
 * a single background thread that ticks every second. Callers enqueue with addRequest. On each
 * tick, sendNextRequest takes the head when the manager is neither asleep nor already working, and
 * submitRequest sends it and passes the result to handleResponse, which removes, keeps or clears
 * queued requests and resets isWorking. Every change to the list is written back to the object
 * store under one key so pending requests can be restored by the constructor, and the list is read
 * or changed only while holding this object's lock.
 */
package com.fenlania.internal;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.fenlania.internal.he.TRConstants;
import com.fenlania.internal.he.TRObjectStore;
import com.fenlania.internal.m.TRCallback;
import com.fenlania.internal.m.TRRequest;
import com.fenlania.internal.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TRNetworkManager {

  private static TRNetworkManager sharedManager = new TRNetworkManager();
  /**
   * Holds TRRequest objects, oldest first, restored in the constructor from whatever the object
   * store kept under the queue key.
   */
  private ArrayList requests;
  private ScheduledExecutorService requestService;

  public String apiToken;
  /**
   * Set by a should_sleep response header or by a payload failure, and cleared at the start of
   * each new session; while it is true no queued request is sent.
   */
  public volatile boolean asleep;
  /**
   * Stops sends from overlapping: it is set when the head is taken and cleared when that request
   * is removed or fails.
   */
  public volatile boolean isWorking;

  public static TRNetworkManager getInstance() {
    return TRNetworkManager.sharedManager;
  }

  public TRNetworkManager() {
    ArrayList reqList = (ArrayList)TRObjectStore.retrieveObjectForKey("TR Requests Key");
    if(reqList == null){
      requests = new ArrayList();
    }else{
      requests = reqList;
    }

  }

  public void pause(){
    if(requestService == null){
      return;
    }

    requestService.shutdown();
    requestService = null;
  }

  public void resume(){
    // Calling pause first shuts down any earlier executor, so at most one polling thread runs; the
    // first tick comes after 1000 ms and then one every 1000 ms.
    pause();
    requestService = Executors.newScheduledThreadPool(1);
    requestService.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        TRNetworkManager.getInstance().sendNextRequest();
      }
    }, 1000, 1000 , TimeUnit.MILLISECONDS);
  }


  public void submitRequest(TRRequest request){
    String path = UrlUtil.getDebugUrl("https://www.sdk-host.example/supply_api/" + request.relativeURL);
    HashMap requestData = null;
    HttpRequest req = null;
    try {
      synchronized (this) { // the payload is stored with the queue
        requestData = request.encryptedPayload();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // A payload that cannot be built drops the whole queue and puts the manager to sleep until
      // the next session clears asleep.
      removeAllRequests();
      asleep = true;
      return; //Quit here because the rest of the method is pointless.
    }
    if (request.httpType == TRRequest.TRRequestHTTPType.TRRequestHTTPTypeGET) {
      req = HttpRequest.get(path, requestData, true);
    }else {
      req = HttpRequest.post(path, requestData, true);
    }
    req.followRedirects(true);
    req.header("Accept-Language", Locale.getDefault().getLanguage());
    // TRCallback is built from the request and the prepared HTTP request, and its status, headers,
    // parsed body and success flag are passed to handleResponse.
    TRCallback callback = new TRCallback(request, req);
    TRNetworkManager.getInstance().handleResponse(callback.statusCode, callback.headers, callback.responseObject, callback.originalRequest, callback.isSuccess);
  }

  public void handleResponse(int statusCode, Map<String, List<String>> headers, JSONObject responseObject, TRRequest originalRequest, boolean isSuccess){

    //Check headers for sleep header.
    List<String> sh = headers.get("should_sleep");
    if (sh != null && sh.size() != 0) {
      String sleep_header = sh.get(0);
      // Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" puts the
      // manager to sleep while "yes" or "1" wakes it.
      asleep = Boolean.parseBoolean(sleep_header);
    }


    if(isSuccess){
      if(TRConstants.TR_IS_DEBUG || (!TRConstants.TR_IS_DEBUG && originalRequest.shouldLog)){
        Log.i("TRLogTag", originalRequest.name + " Success! Status Code: " + statusCode);
      }
      // A successful versions request is sent directly by the session manager, not queued; it
      // restarts polling and marks the SDK configured. Other requests leave the queue before their
      // own response handler runs.
      if(originalRequest.relativeURL.equals("versions")){
        this.resume();
        TRSessionManager.getInstance().configured = true;
      }else{
        this.removeRequest(originalRequest);
      }
      originalRequest.handleResponseObject(responseObject);
    }else{
      Log.i("TRLogTag", String.format("Code: %d", statusCode));
      try {
        Log.i("TRLogTag", responseObject.getString("error"));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // A failed versions call only logs, and every queued request is kept.
      if(originalRequest.relativeURL.equals("versions")){
        Log.w("TRLogTag", "Version call was unsuccessful. All subsequent calls will be put on hold.");
      }else if(statusCode == 401){
        Log.e("TRLogTag", "Unauthorized. Please ensure you are setting a valid API token.");
        synchronized (this) {
          requests.clear();
          TRObjectStore.storeObject(requests, "TR Requests Key");
        }
      }else if(statusCode == 404){
        this.removeRequest(originalRequest);
      }else if(originalRequest.relativeURL.equals("device_players")){
        synchronized (this) {
          requests.clear();
          TRObjectStore.storeObject(requests, "TR Requests Key");
        }
      }else{
        Log.i("TRLogTag", "Removing bad request");
        this.removeRequest(originalRequest);
      }

      // Cleared so the next tick can take the new head, or retry the same head when it was kept.
      isWorking = false;

    }
  }

  private void sendNextRequest(){
    final TRRequest r;
    // The queue is locked while it is read or changed, not while a request is on the network.
    synchronized (this) {
      // Any of these three checks makes the tick do nothing, and the head stays queued for a later
      // tick.
      if (asleep) {
        return;
      }
      if(requests.size() == 0){
        return;
      }
      if (isWorking) {
        return;
      }

      r = (TRRequest)requests.get(0);
      isWorking = true;
    }
    // Requests flagged for forced removal are dropped without ever being sent.
    if(r.shouldForceRemoveFromQueue()){
      this.removeRequest(r);
    }else {

      this.submitRequest(r);
    }
  }

  public synchronized void addRequest(TRRequest r){
    this.requests.add(r);
    TRObjectStore.storeObject(requests, "TR Requests Key");
  }

  private synchronized void removeRequest(TRRequest r){
    // Requests whose canQueue is false are ignored here, leaving both the list and isWorking
    // unchanged.
    if(!r.canQueue){
      return;
    }
    requests.remove(r);
    isWorking = false;
    TRObjectStore.storeObject(requests, "TR Requests Key");
  }

  public synchronized void removeAllRequests(){
    requests.clear();
    // Stores null instead of the empty list; the constructor turns a null read into a new empty
    // list.
    TRObjectStore.storeObject(null, "TR Requests Key");
  }
}
