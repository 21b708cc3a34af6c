package com.normerex.network.response

class CollectResponse : ArrayList<CollectResponse.Item>() {
    class Item(
        val collect_id: Int = 0,
        /** 0 text, 1 image. */
        val msg_type: Int = 0,
        /** The text, or the image's file name. */
        val msg_content: String? = null
    )
}
