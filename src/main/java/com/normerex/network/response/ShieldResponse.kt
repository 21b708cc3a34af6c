/*
 * A list reply whose entries each carry only a title.
 */
package com.normerex.network.response

/**
 * The sensitive words.
 */
class ShieldResponse : ArrayList<ShieldResponse.Shield>() {
    class Shield(val title: String? = null)
}
