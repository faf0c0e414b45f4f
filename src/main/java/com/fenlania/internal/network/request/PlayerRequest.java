/*
 * Request that logs the player in at device_players, sending the user identifier and advertising
 * id read at send time. It is never dropped for a missing player.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.PlayerCallback;

public class PlayerRequest extends Request {

    public PlayerRequest(PlayerCallback callback) {
        super("device_players", callback);
    }

    @Override
    protected void addRealtimeParameters() {
        addUserIdentifier();
        mPayload.put("device_identifier", SessionManager.getInstance().getAdvertisingId());
    }
}
