package com.fenlania.internal.he;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TRJsonHelper {

    /**
     * Returns the JSON object under the key as a map of its values.
     */
    public static Map<String, Object> getMap(JSONObject obj, String key) throws JSONException {
        // Throws JSONException if the key is missing or not an object. Only the top level is
        // copied; nested values stay JSONObject or JSONArray.
        JSONObject object = obj.getJSONObject(key);
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            map.put(k, object.get(k));
        }
        return map;
    }
}
