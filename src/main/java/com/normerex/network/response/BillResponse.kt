/*
 * A bill list parses straight into this class, because the class is itself an ArrayList of
 * BillResponseItem entries.
 */
package com.normerex.network.response

import com.renvovan.rainbowchat.R
import java.io.Serializable

class BillResponse : ArrayList<BillResponse.BillResponseItem>() {
    class BillResponseItem(
        /** BillRequest's type of this entry: 1 recharge, 2 packet sent, 3 packet received, 4 withdrawal. */
        val type: Int = 0,
        /** Epoch seconds. */
        val transfer_time: Long? = null,
        val content: String? = null,
        val transfer_amount: String? = null,
        val message: String? = null,
        val remarks: String? = null,
        val flow_id: String? = null
    ) : Serializable {
        /**
         * Packet entries, types 2 and 3, get the packet drawable; any other type gets the default
         * icon.
         */
        val icon: Int
            get() = if (type == 2 || type == 3) R.drawable.btn_packet else R.mipmap.icon_default
    }
}
