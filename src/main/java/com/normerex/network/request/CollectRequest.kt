/*
 * Builds a collect body for one message. chat_type is fixed at 1, and fingerprint may be null.
 */
package com.normerex.network.request

class CollectRequest(user_uid:String, fingerprint:String?, msg_type:Int, msg_content:String) : BaseRequest(){
    val user_uid:String = user_uid
    val fingerprint:String? = fingerprint
    val chat_type:Int = 1
    val msg_type:Int = msg_type
    val msg_content:String = msg_content
}
