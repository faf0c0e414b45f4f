/*
 * Keeps one process-wide TapEventListener in a singleton object; each set call replaces any
 * earlier listener.
 */
package com.fenlania.internal

import androidx.annotation.Keep
import com.fenlania.sdk.TapEventListener

@Keep
internal object TapEventManager {

    private var mTapEventListener: TapEventListener? = null

    /**
     * Returns null until setTapEventListener has been called.
     */
    fun getTapEventListener(): TapEventListener? {
        return mTapEventListener
    }

    fun setTapEventListener(tapEventListener: TapEventListener) {
        mTapEventListener = tapEventListener
    }
}
