/*
 * Public SDK entry point, kept as one process-wide instance, that hands setup, user identity and
 * listeners to the session, network and survey-listener singletons. init must run first: it gives
 * the Application to the session manager, which tracks the current activity that showSurvey needs,
 * and it stores the API token for requests. isSurveyAvailable and showSurvey read the player state
 * held by the session manager. handleRewards passes rewards to the registered listener and then
 * queues an acknowledgement request.
 */
package com.fenlania.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.fenlania.internal.c.TRSurveyActivity;
import com.fenlania.internal.m.TRAppImpressionRequest;
import com.fenlania.internal.m.TRPlayer;
import com.fenlania.internal.m.TRReward;
import com.fenlania.internal.m.TRRewardRedeemedRequest;
import com.fenlania.sdk.TapResearch;
import com.fenlania.sdk.TapResearchOnRewardListener;
import com.fenlania.sdk.TapResearchSurveyListener;

import java.util.List;

public class TRMain extends TapResearch {

  /**
   * Created eagerly when the class loads, and getInstance returns this same object every time.
   */
  private static TRMain sharedManager = new TRMain();

  public static TapResearch getInstance() {
    return TRMain.sharedManager;
  }

  /**
   * Read by handleRewards; while it is null, rewards are only logged and no redeemed request is
   * queued.
   */
  private TapResearchOnRewardListener rewardListener;

  @Override
  public TRMain init(String api_token, Application app) {
    TRSessionManager.getInstance().init(app);
    TRNetworkManager.getInstance().apiToken = api_token;
    return this;
  }

  // HELPER METHODS

  public boolean hasOffer() {
    TRPlayer p = TRSessionManager.getInstance().getPlayer();
    String uid = TRSessionManager.getInstance().getUserIdentifier();
    // This only logs: the offer flag is still returned for a server-to-server player that has no
    // identifier.
    if (p.serverToServer && (uid == null || uid.equals(""))) {
      Log.e("TRLogTag", "You opted for server to server postback on complete. Please use the setUniqueUserIdentifier method to pass in a unique user identifier.");
    }
    return p.hasOffer;
  }

  @Override
  public boolean isSurveyAvailable() {
    // Check if we are configured. Return false otherwise.
    if(!TRSessionManager.getInstance().configured) {
      return false;
    }

    // Add request to log that this view has been viewed.
    TRAppImpressionRequest appImpression = new TRAppImpressionRequest();
    // Queued on every call that passes the check, so each availability check counts as one
    // impression.
    TRNetworkManager.getInstance().addRequest(appImpression);

    return hasOffer();
  }

  @Override
  public void showSurvey() {
    TRPlayer p = TRSessionManager.getInstance().getPlayer();
    // currentActivity is set when an activity resumes and cleared on pause, so it is null while
    // none of the app's activities is in the foreground.
    if (TRSessionManager.getInstance().currentActivity == null) {
      Log.e("TRLogTag", "No activity found. Did you call TapResearch.configure method from your mainActivity onCreate() method?");
      return;
    }

    if (this.hasOffer() == false) {
      // The dialog text comes from the player's server-provided messages under the no_offer key.
      String msg = p.messageForKey("no_offer");
      final AlertDialog alertDialog = new AlertDialog.Builder(TRSessionManager.getInstance().currentActivity).create();
      alertDialog.setMessage(msg);
      alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      alertDialog.show();
    } else {
      Activity a = TRSessionManager.getInstance().currentActivity;
      Intent intent = new Intent(a, TRSurveyActivity.class);
      a.startActivity(intent);

      TapResearchSurveyListener surveyListener = TRSurveyListenerManager.getInstance().surveyListener;
      if (surveyListener != null) {
        surveyListener.onSurveyModalOpened();
      }
    }
  }

  @Override
  public void handleRewards(List rewards) {
        if (rewardListener != null) {
          // Each element is cast to TRReward and reported with its amount and transaction
          // identifier, in list order.
          for (Object o : rewards) {
            Log.d("TRLogTag", "Reward Received");
            TRReward r = (TRReward) o;
            rewardListener.onDidReceiveReward(r.rewardAmount, r.transactionIdentifier);
          }
          // Queued once after the whole list has been delivered, not once per reward.
          TRRewardRedeemedRequest rrRequest = new TRRewardRedeemedRequest();
          TRNetworkManager.getInstance().addRequest(rrRequest);
        }else{
          Log.e("TRLogTag", "TapResearchOnRewardListener is null. Your app will not be notified when users earn a reward.");
        }

  }

  @Override
  public void setUniqueUserIdentifier(String userIdentifier) {
    // Null or empty values stop here; the session manager also skips the re-login when the same
    // identifier is already stored.
    if (userIdentifier == null || userIdentifier.isEmpty()) {
      Log.e("TRLogTag", "userIdentifier cannot be nil or blank.");
      return;
    }
    TRSessionManager.getInstance().setUserIdentifier(userIdentifier);
  }

  @Override
  public void setOnRewardListener(TapResearchOnRewardListener listener) {
    // Written to the shared instance, which is the one getInstance returns and whose handleRewards
    // reads it.
    TRMain.sharedManager.rewardListener = listener;
  }

  @Override
  public void setSurveyListener(TapResearchSurveyListener listener) {
    TRSurveyListenerManager.getInstance().surveyListener = listener;
  }


}
