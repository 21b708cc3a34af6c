/*
 * The shape of a list reply: entries with title, icon and link.
 */
package com.normerex.network.response

class ExploreResponse : ArrayList<ExploreResponse.Bean>() {
    class Bean(val title: String? = null, val icon: String? = null, val link: String? = null)
}
