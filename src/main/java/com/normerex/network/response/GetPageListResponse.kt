/*
 * The shape of a list reply: pages, each with title and URL.
 */
package com.normerex.network.response

class GetPageListResponse : ArrayList<GetPageListResponse.Bean>() {
    class Bean(val title: String? = null, val url: String? = null)
}
