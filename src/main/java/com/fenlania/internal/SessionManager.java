/*
 * Tracks the SDK's runtime state in one shared instance and starts sessions from the host
 * application's activity lifecycle. init stores the application and API token, sets up event
 * flushing and crash capture, and registers lifecycle callbacks: each resume restarts a 5-second
 * checker and the RestClient, and each pause stops both. The checker starts a session when more
 * than 30 seconds have passed since its previous run, queuing the version, player and rewards
 * requests; their callbacks write the configured flag, the app session and the stored rewards back
 * here. Requests read the player, app session, token, advertising id and user identifier from this
 * instance at send time.
 */
package com.fenlania.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenlania.internal.events.Event;
import com.fenlania.internal.events.EventBuilder;
import com.fenlania.internal.events.EventsCacheManager;
import com.fenlania.internal.network.Callback;
import com.fenlania.internal.network.PlayerCallback;
import com.fenlania.internal.network.RestClient;
import com.fenlania.internal.network.request.AppSessionRequest;
import com.fenlania.internal.network.request.EventsRequest;
import com.fenlania.internal.network.request.PlayerRequest;
import com.fenlania.internal.network.request.Request;
import com.fenlania.internal.network.request.RewardDeltaRequest;
import com.fenlania.internal.network.request.VersionRequest;
import com.fenlania.internal.network.response.AppImpression;
import com.fenlania.internal.network.response.AppSession;
import com.fenlania.internal.network.response.Player;
import com.fenlania.internal.network.response.Reward;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.SharedPreferencesUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the state of the SDK's session with the survey server: the host application, its
 * current activity, the player, the app session, and starts a new session when one is due.
 */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private static final String USER_IDENTIFIER_KEY = "TR User Identifier Key";

    private final EventsCacheManager mEventsCacheManager = new EventsCacheManager();

    /**
     * Executor that runs checkNewSession; it is non-null only between a resume and the next pause.
     */
    private ScheduledExecutorService mDateService;
    private Application mMainApplication;
    /**
     * Set on resume and cleared on pause, so it is null while no activity of the host is resumed.
     */
    private Activity mCurrentActivity;
    private String mApiToken;
    /**
     * Null until the first check, then the device's advertising id, or empty when ad tracking is
     * limited or the lookup failed. Only null triggers a lookup, so the first result is kept for
     * the rest of the process.
     */
    private String mAdvertisingId;
    /**
     * Time of the previous checkNewSession run, used to measure the gap that starts a new session.
     */
    private Date mLastDate;
    /**
     * Set when a version request succeeds; nothing here resets it.
     */
    private boolean mConfigured = false;
    /**
     * Null until setPlayer runs; getPlayer substitutes an empty player meanwhile.
     */
    private Player mPlayer;
    private AppSession mAppSession;
    private AppImpression mAppImpression;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * An activity that resumed before this call is not seen until it resumes again, because the
     * lifecycle callbacks are what start session checks and request sending.
     */
    public void init(Application application, String apiToken) {
        mMainApplication = application;
        mApiToken = apiToken;
        // Event setup comes first, so a crash cached by the previous run is queued before any
        // session request, which is only queued after a resume.
        initEvents();

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume and pause matter. Android pauses one activity before resuming the
                // next, so the checker and request sending restart across screen changes instead
                // of stopping.
                resume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                pause();
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Attaches the events' flush to the server, caches a crash event on an uncaught exception,
     * and sends the crash event cached by the last run.
     */
    private void initEvents() {
        final EventsCacheManager.OnRequireFlush flush = new EventsCacheManager.OnRequireFlush() {
            @Override
            public void onFlushEvents(List<Event> events) {
                RestClient.getInstance().addRequest(new EventsRequest(events, new Callback() {
                    @Override
                    public void onCallSuccess(Request request, JSONObject response) {
                        mEventsCacheManager.sendEventsSuccess();
                    }

                    @Override
                    public void onCallFailed(Request request, Throwable throwable) {
                        mEventsCacheManager.sendEventsFail();
                    }
                }));
            }
        };
        mEventsCacheManager.setOnRequireFlush(flush);

        // The previous handler is kept and called after caching, so the platform's normal crash
        // handling still follows.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The crash is cached rather than queued, because queued requests only go out on
                // the request thread after a delay; the next init reads the cache back.
                mEventsCacheManager.cacheCrashEvent(new EventBuilder(Event.CRASH_EVENT, SessionManager.this, mMainApplication).setContent(throwable).create());
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });

        // At launch, a crash cached by the previous run is added to the events and all pending
        // events are flushed at once. The cache is then cleared so the same crash is not sent
        // twice.
        Event crashEvent = mEventsCacheManager.getCrashEventCache();
        if (crashEvent != null) {
            mEventsCacheManager.addEvent(crashEvent);
            flush.onFlushEvents(mEventsCacheManager.getEvents());
            mEventsCacheManager.cacheCrashEvent(null);
        }
    }

    private synchronized void pause() {
        if (mDateService == null) {
            return;
        }
        // shutdown lets a check that is already running finish but starts no new ones.
        mDateService.shutdown();
        mDateService = null;
        mCurrentActivity = null;
        RestClient.getInstance().pause();
    }

    /**
     * Calls pause first, so a resume without a pause in between does not leave a second checker
     * running. Both methods are synchronized, so the executor field is never swapped halfway.
     */
    private synchronized void resume(Activity activity) {
        pause();
        mCurrentActivity = activity;
        mDateService = Executors.newScheduledThreadPool(1);
        // The first check runs at once, then every 5000 ms. While an activity is resumed,
        // mLastDate is therefore never much more than 5 s old and no new session starts.
        mDateService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkNewSession();
            }
        }, 0, 5000, TimeUnit.MILLISECONDS);
        RestClient.getInstance().resume();
    }

    private void checkNewSession() {
        // This runs on the checker thread, which matters because getAdvertisingIdInfo blocks and
        // may not be called on the main thread.
        if (mAdvertisingId == null) {
            mAdvertisingId = getAdvertisingIdFromDevice();
        }
        Date date = new Date();
        // A session is new on the first check of the process, or when more than 30000 ms have
        // passed since the previous check, which in practice means a pause longer than 30 s. For
        // example, a last check at t=0 s and a resume at t=45 s give 45000 > 30000 and a new
        // session; a resume at t=20 s gives 20000 and no session.
        boolean newSession = mLastDate == null || date.getTime() - mLastDate.getTime() > 30000L;
        mLastDate = date;
        // An empty advertising id suppresses sessions entirely, so no version, login or rewards
        // request is queued.
        if (newSession && !mAdvertisingId.equals("")) {
            // Wakes the queue, which a should_sleep header or an encryption failure may have put
            // to sleep, before this session's requests are queued.
            RestClient.getInstance().setAsleep(false);
            // The requests are queued as version, player login, then rewards, and RestClient sends
            // one at a time in order. The login answer is therefore handled before the rewards
            // request reaches the head and is checked for a player id.
            RestClient.getInstance().addRequest(new VersionRequest(new Callback() {
                @Override
                public void onCallSuccess(Request request, JSONObject response) {
                    mConfigured = true;
                    // A null response is treated as status 0.
                    logVersionStatus(response == null ? 0 : response.optInt("status"));
                }

                @Override
                public void onCallFailed(Request request, Throwable throwable) {
                    Logger.w("Version call was unsuccessful. All subsequent calls will be put on hold.");
                }
            }));
            playerLogin(true);
            getRewardsFromServer();
        }
    }

    private static void logVersionStatus(int status) {
        // Status 2 empties the request queue; 1 and every other value only log.
        if (status == 2) {
            Logger.e("Your version of the TapResearchSDK is no longer supported and all features have been turned off. Please visit www.sdk-vendor.example for more information. ");
            RestClient.getInstance().removeAllRequests();
        } else if (status == 1) {
            Logger.i("There is a new version of the TapResearchSDK available. Please visit www.sdk-vendor.example for more information.");
        } else {
            Logger.i("TapResearchSDK is up to date");
        }
    }

    private String getAdvertisingIdFromDevice() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mMainApplication);
            // Limited ad tracking yields an empty id, the same as a failed lookup.
            return info.isLimitAdTrackingEnabled() ? "" : info.getId();
        } catch (Exception e) {
            Logger.e("Could not get the advertising id", e);
            return "";
        }
    }

    /**
     * newSession is passed to PlayerCallback, which handles the login answer.
     */
    public void playerLogin(boolean newSession) {
        RestClient.getInstance().addRequest(new PlayerRequest(new PlayerCallback(newSession)));
    }

    public void registerAppSession() {
        RestClient.getInstance().addRequest(new AppSessionRequest(new Callback() {
            @Override
            public void onCallSuccess(Request request, JSONObject response) {
                // A null response keeps the previous app session, and a failed call changes
                // nothing.
                if (response != null) {
                    mAppSession = new AppSession(response);
                }
            }

            @Override
            public void onCallFailed(Request request, Throwable throwable) {
            }
        }));
    }

    public void getRewardsFromServer() {
        RestClient.getInstance().addRequest(new RewardDeltaRequest(new Callback() {
            @Override
            public void onCallSuccess(Request request, JSONObject response) {
                // A null response, a missing array or an empty array returns before anything is
                // stored, so storage and Main only ever receive non-empty lists.
                JSONArray rewardArray = response == null ? null : response.optJSONArray("rewards");
                if (rewardArray == null || rewardArray.length() == 0) {
                    return;
                }
                final ArrayList<Reward> rewards = new ArrayList<>();
                for (int i = 0; i < rewardArray.length(); i++) {
                    rewards.add(new Reward(rewardArray.optJSONObject(i)));
                }
                SharedPreferencesUtil.storeObject("TR Rewards Key", rewards);
                // Callbacks run on the request thread, so the handoff to Main is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Main.getInstance().handleRewards(rewards);
                    }
                });
            }

            @Override
            public void onCallFailed(Request request, Throwable throwable) {
            }
        }));
    }

    public Application getMainApplication() {
        return mMainApplication;
    }

    public String getApiToken() {
        return mApiToken;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public boolean isAlive() {
        // False between a pause and the next resume, and while the current activity is finishing.
        return mCurrentActivity != null && !mCurrentActivity.isFinishing();
    }

    public boolean isConfigured() {
        return mConfigured;
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public Player getPlayer() {
        // Lazily returns an empty Player with id 0 until setPlayer runs. Callers never get null,
        // and requests that need a player are dropped rather than sent.
        if (mPlayer == null) {
            mPlayer = new Player();
        }
        return mPlayer;
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public AppSession getAppSession() {
        // Same lazy default; its id of 0 is what AppImpressionRequest sends when no session has
        // been registered.
        if (mAppSession == null) {
            mAppSession = new AppSession();
        }
        return mAppSession;
    }

    public void setAppImpression(AppImpression appImpression) {
        mAppImpression = appImpression;
    }

    public String getUserIdentifier() {
        return SharedPreferencesUtil.retrieveObjectForKey(USER_IDENTIFIER_KEY, String.class);
    }

    public void setUserIdentifier(String userIdentifier) {
        // userIdentifier must not be null. An unchanged identifier does nothing; a new one is
        // stored, then a login without a new session and a rewards fetch are queued, and both read
        // the new value at send time.
        if (userIdentifier.equals(getUserIdentifier())) {
            return;
        }
        SharedPreferencesUtil.storeObject(USER_IDENTIFIER_KEY, userIdentifier);
        playerLogin(false);
        getRewardsFromServer();
    }
}
