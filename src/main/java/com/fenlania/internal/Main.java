package com.fenlania.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.fenlania.R;
import com.fenlania.internal.activities.survey.SurveyActivity;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.request.AppImpressionRequest;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.request.RewardRedeemedRequest;
import com.fenlania.internal.network.response.AppImpression;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.network.response.Reward;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.fenlania.sdk.TapEventListener;
import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchOnRewardListener;
import com.fenlania.sdk.TapResearchSurveyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Provides methods primarily used for integrating with TapResearch.
 */
public class Main extends TapResearch {

    /**
     * Built eagerly. getInstance and getTestInstance both return this object, so listeners set
     * through either are shared.
     */
    private static final Main SHARED_MANAGER = new Main();

    /**
     * Only handleRewards reads this. While it is null, received rewards are only logged as an
     * error and no redeemed request is queued.
     */
    private TapResearchOnRewardListener mRewardListener;

    /**
     * A static method that returns a singleton instance of Main
     *
     * @return a singleton instance of Main
     */
    public static TapResearch getInstance() {
        return SHARED_MANAGER;
    }

    /**
     * A static method that returns the shared instance of Main, intended for use in a testing
     * application. In a non testing environment, developers should call
     * {@link Main#init(String, Application)} with the api token provided by TapResearch
     *
     * @return the shared instance of Main
     */
    public static Main getTestInstance() {
        return SHARED_MANAGER;
    }

    /**
     * This is the first method that should be called in launch activity of app.
     * Method takes the api token and the application as params.
     *
     * @param apiToken       :The token used to configure TapResearch with. Please use the
     *                      	   experience api key in here supplied to you by TapResearch.
     * @param application    :The application that this SDK is being initialized with.
     */
    public Main init(String apiToken, Application application) {
        // Session state lives in SessionManager, not here. Returns this so the call can be
        // chained.
        SessionManager.getInstance().init(application, apiToken);
        return this;
    }

    /**
     * Determines if the user should see the TapResearch survey wall based on their
     * “Player Group”
     *
     * @param player             	  :The player User
     * @param offerIdentifier        : The id of the offer in question
     * @return boolean if User has offer
     */
    private boolean hasOffer(Player player, @Nullable String offerIdentifier) {
        String userIdentifier = SessionManager.getInstance().getUserIdentifier();

        // This only logs. A server-to-server player without a user identifier still goes on to the
        // offer checks below.
        if (player.isHasOffer() && player.isServerToServer()) {
            if (userIdentifier == null || userIdentifier.equals("")) {
                Logger.e("You opted for server to server postback on complete. Please use the setUniqueUserIdentifier method to pass in a unique user identifier.");
            }
        }

        // One offer without an abandon URL makes the whole player count as having no offer, even
        // when a different offerIdentifier is asked about.
        for (Player.Offer offer : player.getOffers()) {
            if (offer.getAbandonurl() == null) {
                Logger.d("abandonURL is null");
                return false;
            }
        }

        // A null identifier asks about the player as a whole. Otherwise only that offer counts.
        boolean hasOffer = (offerIdentifier == null) ? player.isHasOffer() : player.isHasOffer(offerIdentifier);
        Logger.d("hasOffer - " + hasOffer);

        return hasOffer;
    }

    /**
     * Returns a List of available offerIdentifiers, if user has no offer, List.size == 0
     * if surveyAvailable returns false, it returns a new (but empty) List.
     *
     * @return List of offerIdentifiers
     */
    public List<String> getOffers() {
        // Always a new list, empty when no survey is available. The isSurveyAvailable call below
        // also queues an impression request as a side effect.
        List<String> offers = new ArrayList<String>();
        if(isSurveyAvailable()){
            for(Player.Offer offer : SessionManager.getInstance().getPlayer().getOffers()){
                offers.add(offer.getIdentifier());
            }
        }
        return offers;
    }

    /**
     * Determines if the user should see the TapResearch survey wall based on their
     * “Player Group”
     *
     * @return boolean if User has offer
     */
    public boolean isSurveyAvailable() {
        return isSurveyAvailable(SessionManager.getInstance().getPlayer(), true, null);
    }

    /**
     * Determines if the user should see the TapResearch survey wall based on their
     * “Player Group”and if the TapResearch panel contains available surveys for the current user.
     *
     * @param offerIdentifier : The id of the offer in question
     * @return boolean if User has offer
     */
    public boolean isSurveyAvilable(String offerIdentifier) {
        return isSurveyAvailable(SessionManager.getInstance().getPlayer(), true, offerIdentifier);
    }

    /**
     * Determines if the user should see the TapResearch survey wall based on their
     * “Player Group”
     *
     * @param player                  : The player User
     * @param makeRestCallOnImpression: if true, makes a rest call of the offer impression
     * @param offerIdentifier         : The id of the offer in question
     * @return boolean if User has offer
     */
    public boolean isSurveyAvailable(Player player, boolean makeRestCallOnImpression, @Nullable String offerIdentifier) {
        // Stays false until a version call has succeeded in SessionManager, so no impression
        // request is queued before then.
        if (!SessionManager.getInstance().isConfigured()) {
            return false;
        }

        // Same abandon URL check as hasOffer. It runs before the impression, so no impression is
        // queued for a player that would be rejected.
        for (Player.Offer offer : player.getOffers()) {
            if (offer.getAbandonurl() == null) {
                Logger.d("abandonURL is null");
                return false;
            }
        }

        // The impression uses the session player's offers, while the answer below is computed from
        // the player passed in.
        if (makeRestCallOnImpression) {
            Player.Offer offer = null;
            if (offerIdentifier != null) {
                offer = SessionManager.getInstance().getPlayer().getOffer(offerIdentifier);
            } else {
                // Without an identifier the first offer is used. For example, offers [a, b] record
                // the impression for a and log the multiple offers warning.
                offer = (SessionManager.getInstance().getPlayer().getOffers().size() > 0) ? SessionManager.getInstance().getPlayer().getOffers().get(0) : null;
                checkForMultipleOffers();
            }

            if (offer != null) {
                AppImpressionRequest request = new AppImpressionRequest(offer, new Callback() {
                    @Override
                    public void onCallSuccess(Request request, JSONObject response) {
                        if (response != null) {
                            // Kept for the rest of the session. A null response leaves the
                            // previous impression in place.
                            AppImpression appImpression = new AppImpression(response);
                            SessionManager.getInstance().setAppImpression(appImpression);
                        }
                    }

                    @Override
                    public void onCallFailed(Request request, Throwable error) {
                        // This event is ignored because: It is a fire-and-forget call.
                    }
                });
                RestClient.getInstance().addRequest(request);
            }
        }
        // The answer does not wait for the impression request, which is only queued.
        return hasOffer(player, offerIdentifier);
    }

    /**
     * Shows Survey from first offer on list. If you have multiple offers, please use
     * {@link Main#showSurvey(String)}
     */
    public void showSurvey() {
        // With no offers nothing is shown, not even the no offer dialog.
        if (SessionManager.getInstance().getPlayer().getOffers().size() > 0) {
            Player.Offer offer = SessionManager.getInstance().getPlayer().getOffers().get(0);
            showSurvey(offer.getIdentifier());
        }
        // Runs even after a survey was shown, so callers with more than one offer get the warning
        // on every call.
        checkForMultipleOffers();
    }

    /**
     * Shows Survey
     * Determines if the user should see the TapResearch survey wall based on their
     * “Player Group” and shows the survey wall if appropriate.
     *
     * @param offerIdentifier : The id of the offer in question
     */
    public void showSurvey(String offerIdentifier) {
        Player player = SessionManager.getInstance().getPlayer();
        Activity currentActivity = null;

        // The current activity is cleared on every pause, so this also returns early between a
        // pause and the next resume.
        if (SessionManager.getInstance().getCurrentActivity() == null) {
            Logger.e("No activity found. Did you call TapResearch.configure method from your mainActivity onCreate() method?");
            return;
        } else {
            currentActivity = SessionManager.getInstance().getCurrentActivity();
        }

        boolean hasOffer = hasOffer(player, offerIdentifier);
        // The dialog is only shown while the current activity exists and is not finishing.
        // Otherwise a missing offer is silent.
        if (!hasOffer && SessionManager.getInstance().isAlive()) {
            String message = player.getMessageForKey("no_offer");
            AlertDialog alertDialog = new AlertDialog.Builder(SessionManager.getInstance().getCurrentActivity()).create();
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, SessionManager.getInstance().getCurrentActivity().getString(R.string.ok_caps), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        } else if (hasOffer) {
            // offerIdentifier is passed through as given and may be null when called directly.
            Intent intent = SurveyActivity.getIntent(currentActivity, offerIdentifier);
            currentActivity.startActivityForResult(intent, 0x4201);

            // Both listeners are optional and are only told after the survey activity was asked to
            // start.
            TapResearchSurveyListener surveyListener = SurveyListenerManager.getInstance().getSurveyListener();
            if (surveyListener != null) {
                surveyListener.onSurveyModalOpened();
            }
            TapEventListener tapEventListener = TapEventManager.INSTANCE.getTapEventListener();
            if (tapEventListener != null) {
                tapEventListener.onTapEventOpened();
            }
        }
    }

    /**
     * Ensures that we warn developers if they have not called the showSurvey(offerIdentifier) method
     */
    private void checkForMultipleOffers() {
        if (SessionManager.getInstance().getPlayer().getOffers().size() > 1) {
            Logger.w("Please use showSurvery(offerIdentifier to ");
        }
    }

    /**
     * Handles rewards that a user has received from TapResearch. These rewards should be issued inside
     * the application containing TapResearch. The reward callbacks should be handled inside the
     * listener set with {@link Main#setOnRewardListener(TapResearchOnRewardListener)}.
     *
     * @param rewardsList List of TR Rewards received.
     */
    public void handleRewards(List rewardsList) {
        // Without a listener, rewards stay stored, because the redeemed request that clears them
        // is never queued.
        if (mRewardListener != null) {
            Logger.d(String.format(Locale.getDefault(), "Rewarding User: %d rewards", rewardsList.size()));
            for (Object object : rewardsList) {
                Logger.d("Reward Received");
                // Every element must be a Reward. Otherwise the cast throws after the earlier
                // rewards were already delivered.
                Reward trReward = (Reward) object;
                mRewardListener.onDidReceiveReward(trReward.getRewardAmount(), trReward.getTransactionIdentifier(), trReward.getCurrencyName(), trReward.getPayoutType());
            }

            RewardRedeemedRequest rrRequest = new RewardRedeemedRequest(new Callback() {
                @Override
                public void onCallSuccess(Request request, JSONObject response) {
                    // Stored rewards are cleared only once the server confirms. On failure they
                    // remain stored.
                    SharedPreferencesUtil.storeObject("TR Rewards Key", null);
                }

                @Override
                public void onCallFailed(Request request, Throwable error) {
                    // This event is ignored because: It is a fire-and-forget call.
                }
            });
            RestClient.getInstance().addRequest(rrRequest);
        } else {
            Logger.e("TapResearchOnRewardListener is null. Your app will not be notified when users earn a reward.");
        }
    }

    /**
     * Allows the user to set a unique identifier for the current user.
     *
     * @param uniqueUserIdentifier :The uniqueUserIdentifier token used to configure TapResearch
     *                             with.
     */
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        // Null and empty identifiers are only logged, and the stored identifier is left as it was.
        if ((uniqueUserIdentifier != null) && !uniqueUserIdentifier.isEmpty()) {
            SessionManager.getInstance().setUserIdentifier(uniqueUserIdentifier);
        } else {
            Logger.e("userIdentifier cannot be nil or blank.");
        }
    }

    /**
     * Allows the developer to set a listener that should be notified if a user has been granted
     * a reward.
     *
     * @param onRewardListener The TapResearch reward listener.
     */
    public void setOnRewardListener(TapResearchOnRewardListener onRewardListener) {
        // Written on the shared instance, which is the same object getInstance returns.
        SHARED_MANAGER.mRewardListener = onRewardListener;
    }

    /**
     * Allows the developer to set a listener that should be notified of survey modal events.
     *
     * @param tapResearchSurveyListener The TapResearch survey listener.
     */
    public void setSurveyListener(TapResearchSurveyListener tapResearchSurveyListener) {
        SurveyListenerManager.getInstance().setSurveyListener(tapResearchSurveyListener);
    }

    /**
     * Allows the developer to set a listener that should be notified when the survey wall
     * opens and is dismissed.
     *
     * @param tapEventListener The TapResearch tap event listener.
     */
    public void setTapEventListener(TapEventListener tapEventListener) {
        TapEventManager.INSTANCE.setTapEventListener(tapEventListener);
    }
}
