/*
 * Sends push text addressed to one target user uid.
 */
package com.normerex.network.request

class PushRequest(to_user_uid:String, pushContent:String) : BaseRequest(){
    val to_user_uid:String = to_user_uid
    val pushContent:String = pushContent
}
