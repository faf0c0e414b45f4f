package com.fenlania.sdk;

/**
 * The TapResearchOnRewardListener interface defines the callback method to handle
 * rewards
 */
public interface TapResearchOnRewardListener {
    /**
     * This method implements the callback from the SDK when a reward is received.
     *
     * @param quantity Amount of reward
     * @param itemName Name of reward
     */
    void onDidReceiveReward(int quantity, String itemName);

    /**
     * This method implements the callback from the SDK when a reward is received.
     *
     * @param quantity              Amount of reward
     * @param transactionIdentifier Identifier of the completed survey the reward is for
     * @param currencyName          Name of the reward's currency
     * @param payoutType            Type of payout
     */
    void onDidReceiveReward(int quantity, String transactionIdentifier, String currencyName, int payoutType);
}
