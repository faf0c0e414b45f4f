/*
 * Request that posts cached events to events as a single list of their payloads.
 */
package com.fenlania.internal.network.request;

import com.fenlania.internal.events.Event;
import com.fenlania.internal.network.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventsRequest extends Request {

    public EventsRequest(List<Event> events, Callback callback) {
        super("events", callback);
        // The list is built once here, so events added to the caller's list afterwards are not
        // included.
        List<Map<String, Object>> payloads = new ArrayList<>();
        for (Event event : events) {
            payloads.add(event.getPayload());
        }
        mPayload.put("events", payloads);
    }
}
