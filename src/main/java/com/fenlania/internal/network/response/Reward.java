/*
 * Holds one reward read from a server JSON object, with its transaction identifier, amount,
 * currency name and payout type. The constructor sets all four once, and the getters only read
 * them.
 */
package com.fenlania.internal.network.response;

import java.io.Serializable;

import org.json.JSONObject;

public class Reward implements Serializable {

    private static final long serialVersionUID = 3146205816338512042L;

    private final String mTransactionIdentifier;
    private final int mRewardAmount;
    private final String mCurrencyName;
    private final int mPayoutType;

    /**
     * Missing keys do not throw. optString gives an empty string and optInt gives 0, so a reward
     * without "vc_reward" has an amount of 0.
     */
    public Reward(JSONObject json) {
        mTransactionIdentifier = json.optString("cp_identifier");
        mRewardAmount = json.optInt("vc_reward");
        mCurrencyName = json.optString("currency_name");
        mPayoutType = json.optInt("payout_type");
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public int getRewardAmount() {
        return mRewardAmount;
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    public int getPayoutType() {
        return mPayoutType;
    }
}
