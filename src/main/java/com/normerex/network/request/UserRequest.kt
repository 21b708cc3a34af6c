/*
 * Sends the one username as both username and user_uid.
 */
package com.normerex.network.request

class UserRequest(username:String):BaseRequest(){
    val username:String = username
    val user_uid:String  = username
}
