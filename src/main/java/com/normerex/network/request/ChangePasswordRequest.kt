/*
 * Sends the new payment password twice, as two separate fields.
 */
package com.normerex.network.request

class ChangePasswordRequest(new_pay_pass1:String, new_pay_pass2:String) : BaseRequest(){
    val new_pay_pass1:String = new_pay_pass1
    val new_pay_pass2:String = new_pay_pass2
}
