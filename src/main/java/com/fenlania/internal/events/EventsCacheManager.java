/*
 * Batches events in memory and persists them to shared preferences under one key, asking the
 * registered OnRequireFlush callback to send them once five accumulate or after a failed send. The
 * sender reports back through sendEventsSuccess or sendEventsFail; getEvents always merges
 * in-memory events with stored ones. Crash events are stored separately under their own key by
 * cacheCrashEvent.
 */
package com.fenlania.internal.events;

import android.support.annotation.Nullable;

import com.fenlania.BuildConfig;
import com.fenlania.internal.SessionManager;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class EventsCacheManager {

    private static final int EVENT_FLUSH_COUNT = 5,
                            RETRY_COUNT = 3,
                            MAX_CACHE_SIZE = 20;


    /**
     * Counts failed sends since the last success; only sendEventsSuccess resets it.
     */
    private int mRetryCount = 0;

    private OnRequireFlush mOnRequireFlush;

    private final ArrayList<Event> mEvents = new ArrayList<>();

    public void setOnRequireFlush(OnRequireFlush onRequireFlush) {
        this.mOnRequireFlush = onRequireFlush;
    }


    /**
     * Clears the in-memory list, the stored list and the retry counter.
     */
    public void sendEventsSuccess() {
        mEvents.clear();
        SharedPreferencesUtil.storeObject("events_cache_key",null);
        mRetryCount = 0;
    }

    /**
     * Example: failures one and two bring the counter to 1 and 2, both below 3, so a flush is
     * requested again; the third reaches 3, so a fail_send_event is recorded and persisted
     * instead, and later failures take that branch too until a success.
     */
    public void sendEventsFail() {
        cacheEvents();
        if (++mRetryCount < RETRY_COUNT) {
            if(mOnRequireFlush!=null){
                mOnRequireFlush.onFlushEvents(getEvents());
            }else {
                Logger.e("No flush callback was attached to the event manager");
            }
        } else {
            Event failedToSendEvent = new EventBuilder(Event.SEND_FAIL_EVENT,SessionManager.getInstance(), SessionManager.getInstance().getMainApplication()).create();
            mEvents.add(failedToSendEvent);
            cacheEvents();
        }

    }

    public void addEvent(Event event) {
        mEvents.add(event);
        // Uses >=, so once five events are in memory, every further add requests a flush until the
        // list is cleared or moved into storage.
        if(mEvents.size() >= EVENT_FLUSH_COUNT) {
            if (mOnRequireFlush != null) {
                mOnRequireFlush.onFlushEvents(getEvents());
            } else {
                Logger.e("No flush callback was attached to the event manager");
            }
        }
    }

    /**
     * When more than 20 events are stored, the stored list is dropped and a clean_cache event is
     * added to the in-memory ones; otherwise stored events are appended to memory, and the
     * combined list is written back and memory emptied.
     */
    public void cacheEvents() {
        List<Event> cachedEvents = getSavedEvents();
        if(cachedEvents!=null){
            if(cachedEvents.size() > MAX_CACHE_SIZE){
                SharedPreferencesUtil.storeObject("events_cache_key",null);
                Event cleanCacheEvent = new EventBuilder(Event.CLEAN_CACHE_EVENT, SessionManager.getInstance(), SessionManager.getInstance().getMainApplication()).create();
                // if cache is too big, clean it and keep the last events
                mEvents.add(cleanCacheEvent);
            }else {
                mEvents.addAll(cachedEvents);
            }
        }

        // With nothing in memory, the stored entry is left untouched.
        if (mEvents.size()>0){
            SharedPreferencesUtil.storeObject("events_cache_key",mEvents);
            mEvents.clear();
        }

    }

    /**
     * Returns a copy, in-memory events first and then stored ones, so changing the result leaves
     * mEvents alone.
     */
    public List<Event> getEvents() {
        List<Event> events = new ArrayList<>(mEvents);
        List<Event> cachedEvents = getSavedEvents();
        if(cachedEvents!=null){
            events.addAll(cachedEvents);
        }
        return events;

    }

    /**
     * Non-crash events throw in debug builds and are only logged in release; crash events, and
     * null, are stored under the "crash" key.
     */
    public void cacheCrashEvent(Event event) {
        if (event != null && event.getEventType() !=Event.EVENT_TYPE_CRASH) {
            String errorMessage = "Trying to cache a non crash event";
            if (BuildConfig.DEBUG) {
                throw new RuntimeException(errorMessage);
            } else {
                Logger.e(errorMessage);
            }

        } else {
            SharedPreferencesUtil.storeObject("crash", event);
        }
    }

    public Event getCrashEventCache() {
        return SharedPreferencesUtil.retrieveObjectForKey("crash", Event.class);
    }

    @Nullable
    private List<Event> getSavedEvents(){
        // mEvents.getClass() is ArrayList, so the stored list is read back as an ArrayList of
        // events.
        return SharedPreferencesUtil.retrieveObjectForKey("events_cache_key", mEvents.getClass());
    }


    //---------------------------------INTERFACES---------------------------------
    public interface OnRequireFlush{
        void onFlushEvents(List<Event> events);
    }
}
