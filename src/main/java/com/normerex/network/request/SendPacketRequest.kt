/*
 * Builds a packet-sending body whose from uid is read from MyApplication.user at construction. The
 * three-argument constructor keeps amount 1, typeu 3 and chat_type 0. The five-argument
 * constructor runs those initializers first and then overwrites amount and reb_packet_type,
 * setting chat_type 2 and typeu 44.
 */
package com.normerex.network.request

import com.renvovan.rainbowchat.MyApplication

class SendPacketRequest(
    //总金额
    val money:Double,
    val to:String,
    //备注
    val notes:String = "恭喜发财"
) : BaseRequest() {

    constructor(
        //总金额
        money:Double,
        to:String,
        //备注
        notes:String,
        //个数或人数
        packet_total: Int,
        //类型
        packet_type: Int)
            : this(money, to, notes)

    {
        amount = packet_total
        reb_packet_type = packet_type
        chat_type = 2
        typeu = 44
    }
   //发包人uid
    val from = MyApplication.user.user_uid
    //类型 9
    val msg_type = 9
    //个数
    var amount = 1
    //消息类型
    var typeu = 3
    //消息类型
    var chat_type = 0
    //红包类型
    var reb_packet_type = 0
    val status = 0
}
