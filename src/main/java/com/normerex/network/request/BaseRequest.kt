/*
 * Shared fields for request bodies. Token, channel and language are read once, when each instance
 * is constructed.
 */
package com.normerex.network.request

import com.renvovan.rainbowchat.MyApplication
import java.util.Locale

open class BaseRequest {
    val osType: Int = 0
    val token: String? = MyApplication.token
    val channel: String? = MyApplication.channel
    val version: Int = 663
    val device_type: String = "android"
    val language_code: String = Locale.getDefault().language
}
