/*
 * Stores objects in the default shared preferences of the application that SessionManager holds,
 * and reads them back by key and class. Objects are written with Java object serialization and
 * kept as Base64 strings. Until SessionManager has an application, storing does nothing and
 * reading returns null.
 */
package com.fenlania.internal.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.fenlania.internal.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores serializable objects in the host application's shared preferences.
 */
public class SharedPreferencesUtil {

    private static SharedPreferences getPreferences() {
        Application application = SessionManager.getInstance().getMainApplication();
        return application == null ? null : PreferenceManager.getDefaultSharedPreferences(application);
    }

    public static void storeObject(String key, Serializable object) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // commit writes synchronously, so a read made straight after sees the new value.
            preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (IOException e) {
            Logger.e("Could not store " + key, e);
        }
    }

    public static <T> T retrieveObjectForKey(String key, Class<T> type) {
        SharedPreferences preferences = getPreferences();
        String encoded = preferences == null ? "" : preferences.getString(key, "");
        // An absent key, an empty stored string and a missing application all end here with null.
        if (encoded.equals("")) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
            Object result = in.readObject();
            in.close();
            return type.cast(result);
        } catch (Exception e) {
            // Any read failure, such as bad Base64, an unknown class or a wrong type from
            // type.cast, overwrites the entry with a serialized null. Later reads then return null
            // without decoding the bad bytes again.
            storeObject(key, null);
            Logger.e("Could not retrieve " + key, e);
            return null;
        }
    }
}
