/*
 * Holds one analytics event: at construction it captures the event name plus a snapshot of
 * platform, OS level, screen orientation, display density, connection type, device name, carrier
 * and the session's API token, and it derives a crash or user type from the name. Optional content
 * is attached afterwards by the package's builder, and getPayload turns all fields into a
 * key-value map. The class is Serializable so whole events can be written to and read back from
 * preferences storage by the cache manager, and equals and hashCode compare every field.
 */
package com.fenlania.internal.events;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.util.DeviceUtil;
import com.fenlania.internal.util.NetworkUtil;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

public class Event implements Serializable {


    /**
     * With SOURCE retention this check exists only for lint at compile time: int values annotated
     * with EventType must be one of the two type constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EVENT_TYPE_CRASH, EVENT_TYPE_USER})
    public @interface EventType {
    }


    /**
     * Restricts the event-name arguments annotated with TapEvents to the three name constants;
     * like EventType, it is checked at source level only.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CRASH_EVENT, SEND_FAIL_EVENT, CLEAN_CACHE_EVENT})
    public @interface TapEvents {
    }

    /**
     * A fixed serial id lets events serialized earlier still deserialize while the class layout
     * stays compatible; changing it makes previously stored events unreadable.
     */
    private static final long serialVersionUID = -8001318264389947645L;

    /**
     * These strings become the keys of the map returned by getPayload, so renaming one changes
     * what every consumer of the payload receives.
     */
    private static final String KEY_EVENT_TYPE = "event_type",
            KEY_EVENT_NAME = "event_name",
            KEY_PLATFORM = "platform",
            KEY_SDK_VERSION = "sdk_version",
            KEY_OS_VERSION = "os_version",
            KEY_ORIENTATION = "orientation",
            KEY_DENSITY = "density",
            KEY_CONNECTION_TYPE = "connection_type",
            KEY_DEVICE_NAME = "device_name",
            KEY_CARRIER = "carrier",
            KEY_APP_ID = "app_id",
            KEY_CONTENT = "content";

    public static final int EVENT_TYPE_CRASH = 0,
                            EVENT_TYPE_USER = 1;

    public static final String CRASH_EVENT = "crash",
                            SEND_FAIL_EVENT = "fail_send_event",
                            CLEAN_CACHE_EVENT= "clean_cache";

    private static final String PLATFORM = "android";

    /**
     * Not final because initEventType assigns it after the constructor has set the name.
     */
    private int mEventType;
    private final String mEventName, mPlatform, mSdkVersion, mOrientation, mDensity, mConnectionType, mDeviceName,
            mCarrier, mAppId;

    /**
     * The only field that can change after construction; getPayload omits it when it is null or
     * empty.
     */
    private String mContent;

    private final int mOsVersion;


    /**
     * Package-private, so code outside this package creates events through EventBuilder; every
     * device value is read here, once, so it reflects the moment of creation, and sessionManager
     * must be non-null because its API token is read.
     */
    Event(@TapEvents String eventName, SessionManager sessionManager, @NonNull Context context) {
        mEventName = eventName;
        mPlatform = PLATFORM;
        mSdkVersion = "1.3.5-test";
        mOsVersion = Build.VERSION.SDK_INT;
        mOrientation = DeviceUtil.getScreenOrientation(context);
        mDensity = DeviceUtil.getDisplayDensity(context);
        mConnectionType = NetworkUtil.getConnectionType(context);
        mDeviceName = DeviceUtil.getDeviceName();
        mCarrier = NetworkUtil.getCarrier(context);
        mAppId = sessionManager.getApiToken();
        // Must run after mEventName is assigned; a null name makes the string switch throw
        // NullPointerException.
        initEventType();

    }

    private void initEventType() {
        // Example: "crash" gives type 0, while "fail_send_event", "clean_cache" or any other name
        // falls to the default and gives type 1.
        switch (mEventName) {
            case CRASH_EVENT:
                mEventType = EVENT_TYPE_CRASH;
                break;
            default:
                mEventType = EVENT_TYPE_USER;
        }
    }

    void setContent(String content) {
        this.mContent = content;
    }

    public String getEventName() {
        return mEventName;
    }

    /**
     * A new HashMap is built on every call, so callers may change it without touching the event;
     * the two int fields are boxed to Integer.
     */
    public Map<String,Object> getPayload()
    {
        Map<String,Object> map = new HashMap<>();
        map.put(KEY_EVENT_TYPE,mEventType);
        map.put(KEY_EVENT_NAME,mEventName);
        map.put(KEY_PLATFORM,mPlatform);
        map.put(KEY_SDK_VERSION,mSdkVersion);
        map.put(KEY_OS_VERSION,mOsVersion);
        map.put(KEY_ORIENTATION,mOrientation);
        map.put(KEY_DENSITY,mDensity);
        map.put(KEY_CONNECTION_TYPE,mConnectionType);
        map.put(KEY_DEVICE_NAME,mDeviceName);
        map.put(KEY_CARRIER, mCarrier);
        map.put(KEY_APP_ID,mAppId);
        // The content key is added only for non-empty content, so the map holds 11 entries without
        // content and 12 with it.
        if (mContent != null && mContent.length()>0)
            map.put(KEY_CONTENT,mContent);

        return map;

    }

    @EventType
    public int getEventType() {
        return mEventType;
    }

    /**
     * All twelve fields are compared, including the device snapshot, so two events with the same
     * name created under different orientations or connections are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        if (mEventType != event.mEventType) return false;
        if (mOsVersion != event.mOsVersion) return false;
        if (mEventName != null ? !mEventName.equals(event.mEventName) : event.mEventName != null)
            return false;
        if (mPlatform != null ? !mPlatform.equals(event.mPlatform) : event.mPlatform != null)
            return false;
        if (mSdkVersion != null ? !mSdkVersion.equals(event.mSdkVersion) : event.mSdkVersion != null)
            return false;
        if (mOrientation != null ? !mOrientation.equals(event.mOrientation) : event.mOrientation != null)
            return false;
        if (mDensity != null ? !mDensity.equals(event.mDensity) : event.mDensity != null)
            return false;
        if (mConnectionType != null ? !mConnectionType.equals(event.mConnectionType) : event.mConnectionType != null)
            return false;
        if (mDeviceName != null ? !mDeviceName.equals(event.mDeviceName) : event.mDeviceName != null)
            return false;
        if (mCarrier != null ? !mCarrier.equals(event.mCarrier) : event.mCarrier != null)
            return false;
        if (mAppId != null ? !mAppId.equals(event.mAppId) : event.mAppId != null)
            return false;
        return mContent != null ? mContent.equals(event.mContent) : event.mContent == null;

    }

    /**
     * Combines the same twelve fields that equals compares, so equal events hash alike; the
     * repeated multiply by 31 wraps on int overflow, which is harmless for hashing.
     */
    @Override
    public int hashCode() {
        int result = mEventType;
        result = 31 * result + (mEventName != null ? mEventName.hashCode() : 0);
        result = 31 * result + (mPlatform != null ? mPlatform.hashCode() : 0);
        result = 31 * result + (mSdkVersion != null ? mSdkVersion.hashCode() : 0);
        result = 31 * result + mOsVersion;
        result = 31 * result + (mOrientation != null ? mOrientation.hashCode() : 0);
        result = 31 * result + (mDensity != null ? mDensity.hashCode() : 0);
        result = 31 * result + (mConnectionType != null ? mConnectionType.hashCode() : 0);
        result = 31 * result + (mDeviceName != null ? mDeviceName.hashCode() : 0);
        result = 31 * result + (mCarrier != null ? mCarrier.hashCode() : 0);
        result = 31 * result + (mAppId != null ? mAppId.hashCode() : 0);
        result = 31 * result + (mContent != null ? mContent.hashCode() : 0);
        return result;
    }
}
