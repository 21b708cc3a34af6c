/*
 * Pairs debug text with the device model, SDK and brand, without any BaseRequest fields.
 */
package com.normerex.network.request

import android.os.Build

class Problems(debug:String) {
    val version = 663
    val model = Build.MODEL
    val sdk = Build.VERSION.SDK
    val brand  = Build.BRAND
    val debug  = debug
}
