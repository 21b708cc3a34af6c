/*
 * Extends TemporaryRequest, so it carries no token or channel, and enter_psw is sent twice.
 */
package com.normerex.network.request

class ResetPasswordRequest(enter_psw:String,username:String) : TemporaryRequest(){
    val enter_psw:String = enter_psw
    val enter_psw_again:String = enter_psw
    val username = username
}
