/*
 * Base class without token or channel: only version 663, the device type and the locale language.
 */
package com.normerex.network.request

import java.util.Locale

open class TemporaryRequest() {
    val version: Int = 663
    val device_type:String = "android"
    val language_code:String = Locale.getDefault().language
}
