package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.j.CryptorException;
import com.fenlania.internal.m.TRRequest;
import com.fenlania.internal.network.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the survey server: its endpoint, its payload, sent encrypted, and the callback
 * that receives the answer.
 */
public abstract class Request {

    /**
     * Filled by the constructors and again at each send. Keys written later replace earlier
     * values.
     */
    protected final Map<String, Object> mPayload = new HashMap<>();

    private final String mRelativeUrl;

    private final Callback mCallback;

    protected boolean mGet = false;

    protected boolean mJsonArray = false;

    /**
     * Whether the request is about the player, and so is dropped while no player is known.
     */
    protected boolean mNeedsPlayer = false;

    protected Request(String relativeUrl, Callback callback) {
        mRelativeUrl = relativeUrl;
        mCallback = callback;
    }

    public String getRelativeUrl() {
        return mRelativeUrl;
    }

    public Callback getCallback() {
        return mCallback;
    }

    public boolean isGet() {
        return mGet;
    }

    public boolean isJsonArray() {
        return mJsonArray;
    }

    /**
     * @return {@code true} if the request is to be dropped instead of sent
     */
    public boolean shouldForceRemoveFromQueue() {
        // A player id of 0 means no player is known yet. Both Player and AppSession start at 0.
        return mNeedsPlayer && SessionManager.getInstance().getPlayer().getId() == 0;
    }

    /**
     * Adds the parameters whose values are only known when the request is sent.
     */
    protected void addRealtimeParameters() {
    }

    protected void addPlayerId() {
        mPayload.put("device_player_id", SessionManager.getInstance().getPlayer().getId());
    }

    protected void addUserIdentifier() {
        String userIdentifier = SessionManager.getInstance().getUserIdentifier();
        // With no identifier the key is left out rather than sent as null.
        if (userIdentifier != null) {
            mPayload.put("user_identifier", userIdentifier);
        }
    }

    public Map<String, String> getEncryptedPayload() throws CryptorException {
        // Runs on every call, so a resent request picks up the values current at that time.
        addRealtimeParameters();
        // Put after the realtime parameters, so a subclass cannot replace the token.
        mPayload.put("api_token", SessionManager.getInstance().getApiToken());
        return TRRequest.encrypt(mPayload);
    }
}
