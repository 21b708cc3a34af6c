/*
 * Sends one password under three names: password, enter_psw and enter_psw_again.
 */
package com.normerex.network.request

class SavePasswordRequest(password:String) : BaseRequest(){
    val password:String = password
    val enter_psw:String = password
    val enter_psw_again:String = password
}
