/*
 * Re-exports the generated BuildConfig.DEBUG flag as a shared constant.
 */
package com.fenlania.internal.he;

import com.fenlania.BuildConfig;

public class TRConstants {

    public static final boolean TR_IS_DEBUG = BuildConfig.DEBUG;
}
