/*
 * Declares callbacks for a tap event being opened or dismissed; every implementation must also be
 * Serializable.
 */
package com.fenlania.sdk

import androidx.annotation.Keep
import java.io.Serializable

@Keep
interface TapEventListener : Serializable {

    fun onTapEventOpened()

    fun onTapEventDismissed()

}
