/*
 * Returns the current Unix time in whole seconds, with the milliseconds truncated.
 */
package com.fenlania.internal.he;

@SuppressWarnings("WeakerAccess")
public class TRUtility {

    public static Long timeIntervalSince1970() {
        return System.currentTimeMillis()/1000;
    }

}
