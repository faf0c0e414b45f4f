/*
 * Request that records an impression of one offer at app_impressions. It carries the offer
 * identifier, adds the player id and current app session id at send time, and is dropped while the
 * player id is 0.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.response.Player;

public class AppImpressionRequest extends Request {

    public AppImpressionRequest(Player.Offer offer, Callback callback) {
        super("app_impressions", callback);
        mNeedsPlayer = true;
        mPayload.put("offer_identifier", offer.getIdentifier());
    }

    @Override
    protected void addRealtimeParameters() {
        addPlayerId();
        mPayload.put("app_session_id", SessionManager.getInstance().getAppSession().getAppsessionid());
    }
}
