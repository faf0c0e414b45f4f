/*
 * Saves Serializable objects as Base64 strings in the application's default SharedPreferences
 * under a caller-given key, and reads them back by reversing Java serialization. Both methods need
 * TRSessionManager's mainApplication; without it they do nothing, and a read returns null. A
 * stored value that fails to decode is overwritten with a serialized null.
 */
package com.fenlania.internal.he;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.fenlania.internal.TRSessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TRObjectStore {

    /**
     * A null object is written as a serialized null, not removed. commit writes synchronously, and
     * an IOException is printed without saving anything.
     */
    public static void storeObject(Serializable object, String key) {
        Application application = TRSessionManager.getInstance().mainApplication;
        if (application == null) {
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(object);
            byte[] data = bo.toByteArray();
            so.close();
            bo.close();

            String encoded = Base64.encodeToString(data, Base64.DEFAULT);

            editor.putString(key, encoded);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Object retrieveObjectForKey(String key) {
        Application application = TRSessionManager.getInstance().mainApplication;
        if (application == null) {
            return null;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        // A missing key reads as "" and gives null, the same result as an absent value.
        String string = preferences.getString(key, "");

        if(string.equals("")) {
            return null;
        }

        Object result;
        try {
            byte[] b = Base64.decode(string, Base64.DEFAULT);
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            ObjectInputStream si = new ObjectInputStream(bi);

            result = si.readObject();
            bi.close();
            si.close();
        }
        catch (Exception e) {
            storeObject(null, key);
            e.printStackTrace();
            return null;
        }
        return result;
    }

}
