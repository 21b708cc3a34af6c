/*
 * Sends reb_packet_id, which may be null, with msg_type fixed at 10.
 */
package com.normerex.network.request

class GetPacketRequest(reb_packet_id:String?) : BaseRequest(){
    val reb_packet_id = reb_packet_id
    val msg_type = 10
}
