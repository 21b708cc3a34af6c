package com.normerex.network.response

import java.io.Serializable

/**
 * A red packet and who has claimed it so far.
 */
class PacketInfoResponse(
    val src_uid: String? = null,
    val nickname: String? = null,
    val notes: String? = null,
    /** The number of packets. */
    val amount: Int = 0,
    val money: String? = null,
    val type: Int = 0,
    val packet_type: Int = 0,
    val getredpacketperson: List<Info>? = null
) : Serializable {
    class Info(
        val src_uid: String? = null,
        val src_nickname: String? = null,
        val get_time: String? = null,
        val money: String? = null
    ) : Serializable
}
