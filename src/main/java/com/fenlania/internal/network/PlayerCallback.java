/*
 * Handles a successful player request by building a Player from the response, notifying the survey
 * listener when the session is new or offer availability has changed, storing the new player in
 * the session, and registering the app session for new sessions. Failed calls are ignored.
 */
package com.fenlania.internal.network;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.SurveyListenerManager;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.util.Logger;
import com.fenlania.sdk.TapResearchSurveyListener;

import org.json.JSONObject;

public class PlayerCallback implements Callback{


    /**
     * True when this request starts a new session; it forces a listener notification and triggers
     * session registration.
     */
    private final boolean mNewSession;

    public PlayerCallback(boolean newSession){
        mNewSession = newSession;
    }

    @Override
    public void onCallSuccess(Request request, JSONObject response) {

            if(response!=null) {
                TapResearchSurveyListener surveyListener = SurveyListenerManager.getInstance().getSurveyListener();

                Player oldPlayer = SessionManager.getInstance().getPlayer();

                Player newPlayer = new Player(response);
                // The stored old player must be non-null; example: old player had an offer, new
                // one does not, not a new session, so onSurveyNotAvailable fires.
                if ((mNewSession || oldPlayer.isHasOffer() != newPlayer.isHasOffer()) && surveyListener != null) {
                    if (newPlayer.isHasOffer()) {
                        surveyListener.onSurveyAvailable();
                    } else {
                        Logger.i("No avilable survyes - "+response.toString());
                        surveyListener.onSurveyNotAvailable();
                    }
                }
                // The new player is stored whether or not a listener exists or was notified.
                SessionManager.getInstance().setPlayer(newPlayer);

                if (mNewSession) {
                    SessionManager.getInstance().registerAppSession();
                }
            }else{
                Logger.e("TRLogTag", "Empty response");
            }


    }

    /**
     * Failures leave the stored player unchanged and notify no listener.
     */
    @Override
    public void onCallFailed(Request request, Throwable throwable) {
    }

}
