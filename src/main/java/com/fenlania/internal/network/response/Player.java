/*
 * Parses the player record from the server's JSON: its id, offer flags, server-to-server flag,
 * message map and list of offers. Lookups by offer identifier scan the offer list. Message lookups
 * fall back to TRPlayer's default message map when the player or offer has none. An id of 0 makes
 * requests that need a player be dropped.
 */
package com.fenlania.internal.network.response;

import com.fenlania.internal.he.TRJsonHelper;
import com.fenlania.internal.m.TRPlayer;
import com.fenlania.internal.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player as the server reports it, with the offers it has.
 */
public class Player implements Cloneable {

    private int mId;
    private boolean mHasOffer;
    private boolean mServerToServer;
    private Map<String, Object> mMessageHash;
    private final List<Offer> mOffers = new ArrayList<>();

    /**
     * Empty player with id 0 and no offers, which SessionManager.getPlayer returns before any
     * player is set.
     */
    public Player() {
    }

    public Player(JSONObject json) {
        // Keys are read in order with throwing getters. The first missing or mistyped key skips
        // the rest and is logged; for example, a record without server_to_server keeps its id and
        // has_offer but gets no message map or offers.
        try {
            mId = json.getInt("id");
            mHasOffer = json.getBoolean("has_offer");
            mServerToServer = json.getBoolean("server_to_server");
            mMessageHash = TRJsonHelper.getMap(json, "message_hash");
            JSONArray offers = json.getJSONArray("offers");
            for (int i = 0; i < offers.length(); i++) {
                mOffers.add(new Offer(offers.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.e("Could not read the player", e);
        }
    }

    private static String messageForKey(Map<String, Object> messageHash, String key) {
        // Values are cast to String, so a missing key gives null and a non-string value throws
        // ClassCastException.
        return (String) (messageHash == null ? new TRPlayer().defaultMessageHash() : messageHash).get(key);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares its offer list and message map
        // with the original.
        return super.clone();
    }

    public int getId() {
        return mId;
    }

    public boolean isHasOffer() {
        return mHasOffer;
    }

    public boolean isHasOffer(String offerIdentifier) {
        Offer offer = getOffer(offerIdentifier);
        return offer != null && offer.mHasOffer;
    }

    public boolean isServerToServer() {
        return mServerToServer;
    }

    public List<Offer> getOffers() {
        return mOffers;
    }

    public Offer getOffer(String offerIdentifier) {
        for (Offer offer : mOffers) {
            // The first offer whose identifier matches exactly wins; a null identifier matches
            // none.
            if (offer.mIdentifier.equals(offerIdentifier)) {
                return offer;
            }
        }
        return null;
    }

    public String getMessageForKey(String key) {
        return messageForKey(mMessageHash, key);
    }

    public static class Offer {

        private final String mIdentifier;
        private String mOfferUrl;
        private final String mAbandonUrl;
        private final boolean mHasOffer;
        private final Map<String, Object> mMessageHash;

        Offer(JSONObject json) throws JSONException {
            mIdentifier = json.getString("identifier");
            mOfferUrl = json.getString("offer_url");
            // abandon_url is optional and null when absent, and message_hash is optional too; any
            // other missing key throws. The Player constructor then stops reading offers, keeping
            // those already added.
            mAbandonUrl = json.optString("abandon_url", null);
            mHasOffer = json.getBoolean("has_offer");
            mMessageHash = json.has("message_hash") ? TRJsonHelper.getMap(json, "message_hash") : null;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public String getOfferURL() {
            return mOfferUrl;
        }

        public void setOfferUrl(String offerUrl) {
            mOfferUrl = offerUrl;
        }

        public String getAbandonurl() {
            return mAbandonUrl;
        }

        public String getMessageForKey(String key) {
            return messageForKey(mMessageHash, key);
        }
    }
}
