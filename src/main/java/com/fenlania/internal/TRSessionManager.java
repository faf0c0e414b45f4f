/*
 * Tracks the foreground activity through Application lifecycle callbacks and, while one is
 * resumed, runs a five-second timer that starts a new server session after a gap of more than
 * thirty seconds. The first resume fetches the advertising ID in the background, and when that
 * finishes it resumes again, now with an ID, which starts the timer. Every resume also restarts
 * the network manager's polling, and a pause while the timer runs stops both. A new session wakes
 * the network manager, sends the versions request directly and queues player-login, app-session
 * and reward requests. The cached player and app-session objects and the stored user identifier
 * are kept here too.
 */
package com.fenlania.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.fenlania.internal.he.TRObjectStore;
import com.fenlania.internal.m.TRAppImpression;
import com.fenlania.internal.m.TRAppSession;
import com.fenlania.internal.m.TRAppSessionRequest;
import com.fenlania.internal.m.TRPlayer;
import com.fenlania.internal.m.TRPlayerRequest;
import com.fenlania.internal.m.TRRewardDeltaRequest;
import com.fenlania.internal.m.TRVersionRequest;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TRSessionManager {

  private static TRSessionManager sharedManager = new TRSessionManager();

  public static TRSessionManager getInstance() {
    return TRSessionManager.sharedManager;
  }

  private ScheduledExecutorService dateService;
  /**
   * Read by showSurvey to show dialogs and start the survey activity, and cleared on pause.
   */
  public Activity currentActivity;
  /**
   * Null until the lookup task finishes. It then holds the ID, or "" when tracking is limited or
   * the lookup failed, and "" stops new sessions from starting.
   */
  private String advertisingID;
  private Date lastDate;
  public Application mainApplication;

  /**
   * Set to true by the network manager after a successful versions response.
   */
  public boolean configured = false;

  private TRPlayer player;
  private TRAppSession appSession;
  private TRAppImpression appImpression;

  public void init(Application application) {
    this.mainApplication = application;
    // Runs before the callbacks are registered, because those callbacks only report later
    // lifecycle events and never an activity that has already resumed.
    handleUnity();

    mainApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //do nothing
      }

      @Override
      public void onActivityStarted(Activity activity) {
        //do nothing
      }

      @Override
      public void onActivityResumed(Activity activity) {
        TRSessionManager.getInstance().resume(activity);
      }

      @Override
      public void onActivityPaused(Activity activity) {
        TRSessionManager.getInstance().pause();
      }

      @Override
      public void onActivityStopped(Activity activity) {
        //do nothing
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //do nothing
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        //do nothing
      }
    });

  }

  public void pause(){
    // With no timer running, for example while the ID lookup is still pending, this returns before
    // clearing currentActivity or pausing the network manager.
    if(dateService == null){
      return;
    }

    dateService.shutdown();
    dateService = null;
    currentActivity = null;
    TRNetworkManager.getInstance().pause();
  }

  public void resume(Activity activity){
    pause();
    currentActivity = activity;

    // No timer is started on this path; the lookup task calls resume again once the ID is known.
    if (advertisingID == null) {
      new TRSessionManager.getAdvertisingIDTask().execute();
    } else {
      dateService = Executors.newScheduledThreadPool(1);
      dateService.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          checkNewSession();
        }
      }, 5000, 5000, TimeUnit.MILLISECONDS);
    }
    TRNetworkManager.getInstance().resume();
  }

  private void checkNewSession() {
    Date date = new Date();
    // Each timer tick updates lastDate, so ticks 5000 ms apart never exceed 30000 ms. A new
    // session only follows the first check, where getLastDate gives now minus 35000, or a pause
    // long enough to stop the ticks.
    Boolean newSession = date.getTime() - getLastDate().getTime() > 30000L;
    lastDate = date;
    // advertisingID is not null here because the timer only runs after the lookup has set it.
    if (newSession && !advertisingID.equals("")) {
      // Start new session
      TRNetworkManager.getInstance().asleep = false;
      TRNetworkManager.getInstance().isWorking = false;
      TRVersionRequest v = new TRVersionRequest();
      // Sent synchronously on this timer thread rather than queued, and its success turns on
      // configured.
      TRNetworkManager.getInstance().submitRequest(v);
      playerLogin();
      registerAppSession();
      getRewards();
    }
  }

  private void handleUnity() {
    // Force the session manager to resume on the currently running activity if it's a unity activity
    try {
      Class activityThreadClass = Class.forName("android.app.ActivityThread");
      Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
      Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
      activitiesField.setAccessible(true);
      Map<Object, Object> activities = (Map) activitiesField
          .get(activityThread);
      if (activities == null)
        return;
      for (Object activityRecord : activities.values()) {
        Class activityRecordClass = activityRecord.getClass();
        Field pausedField = activityRecordClass.getDeclaredField("paused");
        pausedField.setAccessible(true);
        if (!pausedField.getBoolean(activityRecord)) {
          Field activityField = activityRecordClass.getDeclaredField("activity");
          activityField.setAccessible(true);
          Activity activity = (Activity) activityField.get(activityRecord);
          Class<?> cls = activity.getClass();
          // Class.toString gives "class " plus the full name, so the last dot-separated part is
          // the simple name; for example, UnityPlayerActivity contains "unity" once lowercased.
          String[] names = cls.toString().split("\\.");
          int l = names.length;
          if (l > 0) {
            String lastName = names[l - 1];
            if (lastName.toLowerCase().contains("unity")) {
              resume(activity);
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void playerLogin() {
    TRPlayerRequest pRequest = new TRPlayerRequest();
    TRNetworkManager.getInstance().addRequest(pRequest);
  }

  public void getRewards(){
    TRRewardDeltaRequest rdRequest = new TRRewardDeltaRequest();
    TRNetworkManager.getInstance().addRequest(rdRequest);
  }

  private void registerAppSession() {
    TRAppSessionRequest asRequest = new TRAppSessionRequest();
    TRNetworkManager.getInstance().addRequest(asRequest);
  }

  private class getAdvertisingIDTask extends AsyncTask<String, Integer, String> {
    @Override
    protected String doInBackground(String... strings) {
      try {
        Context context = TRSessionManager.getInstance().mainApplication.getApplicationContext();
        AdvertisingIdClient.Info adInfo;
        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // Returns null when the user has limited ad tracking, and onPostExecute turns that into an
        // empty ID.
        if (adInfo.isLimitAdTrackingEnabled()) {
          return null;
        }
        return adInfo.getId();
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }

    @Override
    protected void onPostExecute(String adID) {
      if (adID == null) {
        TRSessionManager.getInstance().advertisingID = "";

      } else {
        TRSessionManager.getInstance().advertisingID = adID;
      }

      // Runs on the main thread after the lookup, and this second resume now takes the timer
      // branch.
      TRSessionManager.getInstance().resume(TRSessionManager.getInstance().currentActivity);
    }
  }

  public void setPlayer(TRPlayer player) {
    this.player = player;
  }

  public void setAppSession(TRAppSession appSession) {
    this.appSession = appSession;
  }

  public void setAppImpression(TRAppImpression appImpression) {
    this.appImpression = appImpression;
  }

  public String getAdvertisingID() {
    return this.advertisingID;
  }

  public void setUserIdentifier(String s) {
    String uid = this.getUserIdentifier();
    // If the identifier matches the stored one, nothing is written and no requests are queued.
    if (uid != null && uid.equals(s))
      return;

    TRObjectStore.storeObject(s, "TR User Identifier Key");

    // A changed identifier triggers a fresh player login and a reward fetch.
    TRSessionManager.getInstance().playerLogin();
    TRSessionManager.getInstance().getRewards();
  }

  public TRPlayer getPlayer() {
    if (this.player == null) {
      this.player = new TRPlayer();
    }
    return this.player;
  }

  public TRAppSession getAppSession() {
    if (this.appSession == null) {
      this.appSession = new TRAppSession();
    }
    return this.appSession;
  }

  public String getUserIdentifier() {
    return (String)TRObjectStore.retrieveObjectForKey("TR User Identifier Key");
  }

  private Date getLastDate() {
    Date ld = lastDate;
    if (ld == null) {
      Date date = new Date();
      // Sets the last tick 35000 ms in the past, so the first check exceeds the 30000 ms gap and
      // starts a session.
      ld = new Date(date.getTime() - 30000L - 5000L);
    }
    return ld;
  }



}
