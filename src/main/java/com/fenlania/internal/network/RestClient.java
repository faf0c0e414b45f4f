/*
 * Keeps one FIFO queue of requests shared by all callers and sends it from a single scheduled
 * thread. addRequest may be called from any thread; resume starts a tick every 1000 ms that takes
 * the head request, encrypts its payload and sends it over HTTP. handleResponse then removes the
 * request and calls its callback. pause stops the ticks. The asleep flag, set by setAsleep, by the
 * server's should_sleep header or by an encryption failure, makes each tick skip sending while the
 * queue is kept.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.j.CryptorException;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.UrlUtil;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends the queued requests to the survey server, one at a time and in order, while an
 * activity of the host application is resumed.
 */
public class RestClient {

    private static final RestClient INSTANCE = new RestClient();

    /**
     * The head is index 0. A request leaves the queue only when its response is handled, when
     * shouldForceRemoveFromQueue drops it, or when the queue is cleared.
     */
    private final List<Request> mRequests = new ArrayList<>();

    /**
     * Held for a whole send. pause shuts an executor down without stopping its running tick, so
     * without this lock a tick from the old executor and one from the executor that resume creates
     * could overlap.
     */
    private final Object mSendLock = new Object();

    private ScheduledExecutorService mRequestService;

    private boolean mAsleep;

    public static RestClient getInstance() {
        return INSTANCE;
    }

    public synchronized void addRequest(Request request) {
        mRequests.add(request);
    }

    public synchronized void removeAllRequests() {
        mRequests.clear();
    }

    /**
     * @param asleep {@code true} to stop sending requests until the next session wakes it
     */
    public synchronized void setAsleep(boolean asleep) {
        mAsleep = asleep;
    }

    public synchronized void pause() {
        if (mRequestService == null) {
            return;
        }
        mRequestService.shutdown();
        mRequestService = null;
    }

    public synchronized void resume() {
        // Stops any previous executor first, so only one ticks at a time.
        pause();
        mRequestService = Executors.newScheduledThreadPool(1);
        mRequestService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                sendNextRequest();
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    private void sendNextRequest() {
        // The queue is not locked while the request is on the network, so that queuing a request
        // or pausing does not wait on it; the send lock keeps one request in flight at a time.
        synchronized (mSendLock) {
            Request request;
            Map<String, String> payload;
            synchronized (this) {
                if (mAsleep || mRequests.isEmpty()) {
                    return;
                }
                request = mRequests.get(0);
                // Checked at send time, when an earlier response may already have set the player.
                if (request.shouldForceRemoveFromQueue()) {
                    mRequests.remove(request);
                    return;
                }
                try {
                    payload = request.getEncryptedPayload();
                } catch (CryptorException e) {
                    Logger.e("Could not encrypt the request", e);
                    // An encryption failure empties the queue and sleeps, so nothing is sent until
                    // setAsleep(false) is called.
                    mRequests.clear();
                    mAsleep = true;
                    return;
                }
            }
            String path = UrlUtil.getDebugUrl("https://www.sdk-host.example/supply_api/" + request.getRelativeUrl());
            // With the encode flag set, both methods append the payload to the URL as query
            // parameters and URL-encode the result.
            HttpRequest httpRequest = request.isGet() ? HttpRequest.get(path, payload, true) : HttpRequest.post(path, payload, true);
            httpRequest.followRedirects(true);
            httpRequest.header("Accept-Language", Locale.getDefault().getLanguage());
            // handleResponse runs with the send lock still held, so the next tick waits for the
            // callback to finish.
            handleResponse(new CallbackObject(request, httpRequest));
        }
    }

    private synchronized void handleResponse(CallbackObject callbackObject) {
        Request request = callbackObject.getRequest();
        Map<String, List<String>> headers = callbackObject.getHeaders();
        // The header overrides the asleep flag either way: "true" in any letter case sets it, and
        // any other value clears it.
        List<String> sleepHeader = headers == null ? null : headers.get("should_sleep");
        if (sleepHeader != null && !sleepHeader.isEmpty()) {
            mAsleep = Boolean.parseBoolean(sleepHeader.get(0));
        }

        if (callbackObject.isSuccess()) {
            Logger.d(request.getRelativeUrl() + " Success! Status Code: " + callbackObject.getStatusCode());
            // The request is removed before its callback runs. handleResponse holds this object's
            // lock, which is reentrant, so a callback can queue further requests on this thread.
            mRequests.remove(request);
            if (request.getCallback() != null) {
                request.getCallback().onCallSuccess(request, callbackObject.getResponseObject());
            }
            return;
        }

        Logger.i("Code: " + callbackObject.getStatusCode() + " " + callbackObject.getBody());
        // A 401 empties the whole queue; any other failure drops only this request. Failed
        // requests are never retried.
        if (callbackObject.getStatusCode() == 401) {
            Logger.e("Unauthorized. Please ensure you are setting a valid API token.");
            mRequests.clear();
        } else {
            Logger.i("Removing bad request");
            mRequests.remove(request);
        }
        if (request.getCallback() != null) {
            request.getCallback().onCallFailed(request, new RestClientException(callbackObject));
        }
    }
}
