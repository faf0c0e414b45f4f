/*
 * Gathers an event name, session, context and optional content, then create() builds the Event,
 * taking its device snapshot only at that moment, and attaches the content. Each setter returns
 * the builder so calls can be chained.
 */
package com.fenlania.internal.events;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fenlania.internal.SessionManager;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EventBuilder {
    private final String mEventName;
    private String mContent;
    private final SessionManager mSessionManager;
    private final Context mContext;

    public EventBuilder(@Event.TapEvents String eventName, SessionManager sessionManager, @NonNull Context context) {
        mEventName = eventName;
        mSessionManager = sessionManager;
        mContext = context;
    }

    public EventBuilder setContent(String content) {
        mContent = content;
        return this;
    }

    /**
     * The content becomes the full printed stack trace, causes included; ex must be non-null, and
     * either setter replaces whatever content was set before.
     */
    public EventBuilder setContent(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        mContent = sw.toString();
        return this;
    }

    public Event create() {
        Event event = new Event(mEventName, mSessionManager,mContext);
        // Empty content is skipped, so the event's content stays null and no content key appears
        // in its payload.
        if (mContent != null && mContent.length() > 0) {
            event.setContent(mContent);
        }
        return event;
    }

}
