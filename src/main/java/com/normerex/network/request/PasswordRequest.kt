/*
 * Sends one password as both password and pay_psw, with state 4.
 */
package com.normerex.network.request

class PasswordRequest(password:String):BaseRequest(){
    val password:String = password
    val pay_psw:String? = password
    val state = 4
}
